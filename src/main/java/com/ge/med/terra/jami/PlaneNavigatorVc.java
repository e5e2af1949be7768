/*
 * Lets the user move and resize a region of interest with the mouse, inside a navigation domain
 * whose pixel size is outerWidth by outerHeight of the component's size. The region is a rectangle
 * in normalized 0..1 domain units. inner holds the committed region, and inner_draw holds the
 * clamped copy that is painted and reported during a drag. A press places the domain so the region
 * is centred under the cursor and turns painting on. Dragging with button 1 moves the region and
 * button 3 resizes it; the release commits inner_draw, hides the frames and fires ROI_PROPERTY.
 */
package com.ge.med.terra.jami;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.event.MouseInputAdapter;

/**
 * Implements a 2D plane navigator. Instances of this class are visual components governed by the stack layout.
 * 
 */
public class PlaneNavigatorVc extends XpVisualComponent {

    public static final String ROI_PROPERTY = "ROI_PROPERTY";
    
    /**
     * The icon and both frames are painted only between a mouse press and its release.
     */
    private boolean paintStuff = false;
    /**
     * Fractions of the component size that give the domain size in pixels; for example, an 800x400
     * component has a 320x80 domain.
     */
    private double outerWidth = 0.4, outerHeight=0.2;
    private Rectangle2D inner = new Rectangle2D.Double();
    private Rectangle2D inner_draw = new Rectangle2D.Double();
    private Rectangle2D drawOuter = new Rectangle2D.Double();
    private Rectangle2D drawInner = new Rectangle2D.Double();
    private MouseNavigator mn = new MouseNavigator();
    private BufferedImage icon = null;
    private boolean continuousUpdate = false;
    /**
     * The initial region depends on the component's aspect ratio, so it is set on the first paint,
     * when the size is known.
     */
    private boolean init = true;
    
    
    /**
     * Creates a 2D plane navigator.
     */
    public PlaneNavigatorVc(){
        
        setForeground(Color.orange);
        addMouseListener(mn);
        addMouseMotionListener(mn);
    }
    
    /**
     * Always return <code>true</code>.
     */
    @Override
    public boolean contains (int x, int y) {
        // Returning true for every point makes the component receive mouse events over its whole
        // area.
        return true;
    }   
    
    @Override
    public void paintComponent(Graphics g) {
        Graphics2D g2d = (Graphics2D)g;
        double ratio = (double)getWidth()/getHeight();
        
        if (init) {
            double domainRatio = outerWidth/outerHeight;
            // For example, an 800x400 component gives ratio 2 and domainRatio 0.4/0.2 = 2, so the
            // region is (.2, .2, .2, .2); a 400x400 component gives a width of .1.
            inner.setFrame(.2, .2, .2*ratio/domainRatio, .2);
            init = false;
        }
        
        if (paintStuff) {
            if (icon != null) {
                // The icon is drawn unscaled, with its top-left corner at the domain origin chosen
                // in mousePressed.
                AffineTransform at = AffineTransform.getTranslateInstance(drawOuter.getX(), drawOuter.getY());
                g2d.drawRenderedImage(icon, at);
            }
            double w = getNavigationDomainWidth();
            double h = getNavigationDomainHeight();
            // Converts the normalized inner_draw into pixels within the placed domain.
            double frameWidth = w * inner_draw.getWidth();
            double frameHeight = h * inner_draw.getHeight();
            double x = drawOuter.getX() + w*inner_draw.getX();
            double y = drawOuter.getY() + h*inner_draw.getY();
            g2d.draw(drawOuter);
            drawInner.setFrame(x, y, frameWidth, frameHeight);
            g2d.draw(drawInner);
        }
    }
    
    public boolean isContinuousUpdate() {
        return continuousUpdate;
    }
    

    public void setContinuousUpdate(boolean b) {
        this.continuousUpdate = b;
    }
    
    public void setNavigationImage(BufferedImage img) {
        icon = img;
    }
    
    
    /**
     * Both domain sizes are recomputed from the current component size on every call.
     */
    public double getNavigationDomainWidth() {
        return outerWidth*getWidth();
    }
    
    public double getNavigationDomainHeight() {
        return outerHeight*getHeight();
    }
    
    
    /**
     * Demo that draws a grid with 16-pixel spacing into a 512x512 image as the background and
     * stacks a navigator over it with XpStackLayout.
     */
    public static void main(String[] argv) {
        JFrame frame = new JFrame("PlaneNavigatorVc");
        BufferedImage bimg = new BufferedImage(512, 512, BufferedImage.TYPE_INT_RGB);
        Graphics2D gd = (Graphics2D)bimg.getGraphics();
        Line2D line = new Line2D.Double();
        gd.setColor(new Color(0x90EFE0E0, true));       
        for (int k=0; k<512; k+=16)
        {
            line.setLine(0 , k, 511, k);
            gd.draw(line);
            for (int i = 0; i<512; i+=16)
            {
                line.setLine(i , 0, i, 511);
                gd.draw(line);
            }
        }
        JPanel mainpanel = new JPanel() {
            @Override
            public void  paintComponent(Graphics g){
                
                
                Graphics2D gd = (Graphics2D)g;
                gd.drawRenderedImage(bimg, null);
            }
        };
        frame.setContentPane(mainpanel);
        mainpanel.setPreferredSize(new Dimension(512,512));
        mainpanel.setLayout(new XpStackLayout());
        
        PlaneNavigatorVc navigator = new PlaneNavigatorVc();
        mainpanel.add(navigator);
        frame.pack();
        frame.setVisible(true);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    }
    
    private class MouseNavigator extends MouseInputAdapter {
        private int start_x = 0, start_y = 0;
        private Rectangle2D rect_start = new Rectangle2D.Double();
        
        @Override
        public void mouseDragged(MouseEvent e) {
            super.mouseDragged(e);
            int mods = e.getModifiers();
            boolean b1 = 0!=(mods&InputEvent.BUTTON1_MASK);
            boolean b2 = 0!=(mods&InputEvent.BUTTON2_MASK);
            boolean b3 = 0!=(mods&InputEvent.BUTTON3_MASK);
            boolean shift = 0!=(mods&InputEvent.SHIFT_MASK);
            double ratio = (double)getWidth()/getHeight();
            
            // compute the x,y deltas in pixels
            double dx = (double)(e.getX() - start_x);
            // For example, a 32-pixel drag to the right on an 800-wide component gives a domain
            // width of 320, so dx = 0.1.
            double dy = (double)(e.getY() - start_y);
            // Convert to normalized displacements
            dx /= getNavigationDomainWidth();
            dy /= getNavigationDomainHeight();
            // inner keeps the unclamped position, so the frame follows the cursor again after an
            // overshoot; inner_draw is shifted back inside 0..1 and keeps its size. For example, x
            // .9 with w .2 becomes x .8.
            if (b1) {
                   inner.setFrame(rect_start.getX() + dx, rect_start.getY() + dy, rect_start.getWidth(), rect_start.getHeight());
                   inner_draw.setFrame(inner);
                   double x = inner_draw.getX();
                   double y = inner_draw.getY();
                   double w = inner_draw.getWidth();
                   double h = inner_draw.getHeight();
                   if (x < 0)   x = 0;
                   if (y < 0)   y = 0;
                   if (x+w > 1) x = 1-w;
                   if (y+h > 1) y = 1-h;
                   inner_draw.setFrame(x, y, w, h);                   
            }
            else if (b3) {
                   // Only the horizontal displacement resizes: dx is added to every side, and a
                   // negative dx shrinks the frame. Each corner is clamped separately, so at an
                   // edge the frame gets smaller instead of shifting.
                   inner.setFrame(rect_start.getX() - dx, rect_start.getY() - dx, rect_start.getWidth() + 2*dx, rect_start.getHeight() + 2*dx);
                   inner_draw.setFrame(inner);
                   double x1 = inner_draw.getX();
                   double y1 = inner_draw.getY();
                   double x2 = x1+inner_draw.getWidth();
                   double y2 = y1+inner_draw.getHeight();
                   if (x1 < 0)   x1 = 0;
                   if (y1 < 0)   y1 = 0;
                   if (x2 > 1) x2 = 1;
                   if (y2 > 1) y2 = 1;
                   inner_draw.setFrameFromDiagonal(x1, y1, x2, y2);
                   
            }
            // The old value is the frame as it was at the press; JComponent fires nothing when the
            // old and new values are equal.
            if (isContinuousUpdate())
                firePropertyChange(ROI_PROPERTY, rect_start, inner_draw);
            repaint();
        }
        
        @Override
        public void mousePressed(MouseEvent e) {
            super.mousePressed(e);
            start_x = e.getX();
            start_y = e.getY();
            rect_start.setFrame(inner);
            inner_draw.setFrame(inner);
            
            double w = getNavigationDomainWidth();
            double h = getNavigationDomainHeight();
            double fw =  w * inner.getWidth();
            double fh = h * inner.getHeight();
            double x = w*inner.getX();
            double y = h*inner.getY();
            // Top-left corner the region must have, in component pixels, for its centre to sit
            // under the cursor.
            double cx = start_x - 0.5*fw;
            double cy = start_y - 0.5*fh;
            
            // Subtracting the region's pixel offset inside the domain gives the domain origin;
            // this is what keeps the current region centred on the press point.
            drawOuter.setFrame(cx-x, cy-y, w, h);     
            paintStuff = true;
            repaint();
        }
        
        @Override
        public void mouseReleased(MouseEvent e) {
            super.mouseReleased(e);
            // Commits the clamped frame, so any overshoot is dropped and the next press starts
            // from the region the user saw.
            inner.setFrame(inner_draw);
            paintStuff = false;
            repaint();
            firePropertyChange(ROI_PROPERTY, rect_start, inner_draw);
            
        }
    }
   
    
    
}
