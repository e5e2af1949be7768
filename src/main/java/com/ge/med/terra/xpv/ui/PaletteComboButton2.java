/*
 * A button that shows one Action at a time and runs it on click, with a small triangle button in
 * its lower right corner that opens a popup of further actions. Choosing a popup item runs that
 * item's action and, through the shared listener al, makes it the button's current action. The
 * button then shows that action's icon or name and its tooltip. The button paints itself into an
 * offscreen image, and while hovered it draws a two-tone diagonal edge beside the corner arrow.
 * Its mouse listener methods track the hover flag and run the current action.
 */
package com.ge.med.terra.xpv.ui;

import com.ge.med.ptk.PtkBorderFactory;
import com.ge.med.ptk.laf.Utilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.MouseInputListener;

public class PaletteComboButton2 extends JButton implements MouseInputListener{

    /**
     * Corner geometry in pixels: the arrow is an 8-pixel square placed 2 pixels in from the bottom
     * right.
     */
    static final int ARROW_SIZE = 8;
    static final int ARROW_MARGIN = 2;
    static final int CORNER_BUTTON_MARGIN = 2;
    
    static final Color CORNER_BUTTON_EDGE_DARK = new Color(0x41,0x41,0x41);
    static final Color CORNER_BUTTON_EDGE_BRIGHT = new Color(0xcb,0xcb,0xcb);
    static final Color CORNER_BUTTON_ROLLOVER_COLOR = Color.YELLOW;
    static final Color CORNER_BUTTON_NORMAL_COLOR = Color.BLACK;
    
    /**
     * Holds the actions after the first; the first is shown on the button but never added here.
     */
    protected JPopupMenu popup = new JPopupMenu();
    protected JButton arrowButton = new JButton();
    /**
     * Keeps every action passed to the constructor, the first one included.
     */
    protected Vector actionVector = new Vector();
    /**
     * Current action, run by mouseClicked and shown by setButtonProp.
     */
    protected Action action_;
    
    // makes the chosen popup item the button's main action
    ActionListener al = new ActionListener(){
        public void actionPerformed(ActionEvent e){
            setButtonProp(((JMenuItem)e.getSource()).getAction());
        }
    };
    
    
    /**
     * Offscreen buffer for paint, reallocated only when the button's size changes.
     */
    BufferedImage im;
    boolean inArrow = false;
    boolean inButton = false;
    
    /**
     * Defaults to one no-op action named dummy, which leaves the popup empty.
     */
    public PaletteComboButton2(){
        this(new Action[]{new AbstractAction("dummy"){
             public void actionPerformed(ActionEvent e){
                 
             }
        }});
    }
    
    /**
     * actions must be non-null and hold at least one element; element 0 becomes the current
     * action.
     */
    public PaletteComboButton2(Action[] actions) 
    {
    	super();
         setFocusable(false);
         setBorder(PtkBorderFactory.createButtonBorder(false,false,false,false));
         
        this.setMargin(new Insets(0,0,0,0));
        
        actionVector.add(actions[0]);
        for(int i = 1; actions != null  && i < actions.length; i++){
            addItem(actions[i]);
            actionVector.add(actions[i]);
        }
        // The button itself gets no ActionListener here, so its current action runs from
        // mouseClicked.
        addMouseListener(this);
        addMouseMotionListener(this);
        setButtonProp(actions[0]);
        
        // Places only arrowButton, as an 8x8 square at (w - 10, h - 10), which is (30, 30) in a
        // 40x40 button. The constraint given with add is ignored.
        setLayout(new LayoutManager(){

            public void addLayoutComponent(String name, Component comp) {
            }

            public void layoutContainer(Container parent) {
                int w = parent.getWidth();
                int h = parent.getHeight();
                
                arrowButton.setBounds(w - ARROW_SIZE - CORNER_BUTTON_MARGIN,
                        h - ARROW_SIZE - CORNER_BUTTON_MARGIN,
                        ARROW_SIZE,
                        ARROW_SIZE);
                
            }

            public Dimension minimumLayoutSize(Container parent) {

                return new Dimension(10,10);
            }

            public Dimension preferredLayoutSize(Container parent) {
                return new Dimension(10, 10);
            }

            public void removeLayoutComponent(Component comp) {
            }
            
        });
        add(arrowButton,"South");
        arrowButton.setRolloverEnabled(true);
        arrowButton.setRolloverIcon(new TriangleIcon(CORNER_BUTTON_ROLLOVER_COLOR,ARROW_SIZE));
        arrowButton.setIcon(new TriangleIcon(CORNER_BUTTON_NORMAL_COLOR,ARROW_SIZE));
        arrowButton.setMargin(new Insets(0,0,0,0));
        arrowButton.setBorder(new EmptyBorder(0,0,0,0));
        arrowButton.setBorderPainted(false);
        arrowButton.setFocusable(false);
        arrowButton.setContentAreaFilled(false);
        arrowButton.setOpaque(false);
        
        // Opens the popup just below the button, with its left edge 10 pixels in from the button's
        // right edge.
        arrowButton.addActionListener(new ActionListener(){

            public void actionPerformed(ActionEvent e){
                popup.show(PaletteComboButton2.this,getWidth() - ARROW_SIZE - ARROW_MARGIN, getHeight());
            }
        });
        
        // Arrow events reach the same handlers, but mouseClicked ignores them because their source
        // is the arrow.
        arrowButton.addMouseListener(this);
    }
    
    /**
     * Shows the icon alone when SMALL_ICON is set, otherwise the NAME text. The tooltip is cleared
     * when SHORT_DESCRIPTION is absent. act must not be null.
     */
    private void setButtonProp(Action act){
        action_ = act;
        Icon icon = (Icon)act.getValue(Action.SMALL_ICON);
        if(icon != null){
            this.setIcon(icon);
            setText("");
        }
        else {
            setIcon(null);
            setText((String)act.getValue(Action.NAME));
        }
        
        String sd = (String)act.getValue(Action.SHORT_DESCRIPTION);
        if(sd != null){
            this.setToolTipText(sd);
        }
        else this.setToolTipText( null );
    }
    
    /**
     * A JMenuItem built from an Action runs that action when chosen, and al then makes it current.
     * Items with an icon show no text.
     */
    public void addItem(Action act){
        JMenuItem jbutt = new JMenuItem(act);
        if(jbutt.getIcon() != null) jbutt.setText("");
        popup.add(jbutt);
        jbutt.addActionListener(al);
    }
    
    public void removeItem(Action act){
        
    }

    /**
     * Paints into a translucent ARGB buffer and then copies the buffer to the screen, so the hover
     * lines lie over the normal button image.
     */
    public void paint(Graphics g){
        int w = getWidth();
        int h = getHeight();
        
        if(im == null || im.getWidth() != w || im.getHeight() != h){
            im = new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
        }
        
        Graphics2D g2 = (Graphics2D)im.createGraphics();
        Utilities.antiAlias(g2);
        super.paint(g2);
        // On a 40x40 button, the dark line runs from (38,28) to (28,38) and the bright one from
        // (38,29) to (29,38), one pixel inside it.
        if(inButton){
            g2.setColor(CORNER_BUTTON_EDGE_DARK);
            g2.drawLine(getWidth() - CORNER_BUTTON_MARGIN,getHeight() - CORNER_BUTTON_MARGIN - ARROW_SIZE - ARROW_MARGIN,
                    getWidth() - CORNER_BUTTON_MARGIN - ARROW_SIZE - ARROW_MARGIN,getHeight() - CORNER_BUTTON_MARGIN);
            g2.setColor(CORNER_BUTTON_EDGE_BRIGHT);
            g2.drawLine(getWidth() - CORNER_BUTTON_MARGIN,getHeight() - CORNER_BUTTON_MARGIN + 1 - ARROW_SIZE - ARROW_MARGIN,
                    getWidth() - CORNER_BUTTON_MARGIN + 1 - ARROW_SIZE - ARROW_MARGIN,getHeight() - CORNER_BUTTON_MARGIN);
        }
        
        g2.dispose();
        g.drawImage(im,0,0,null);
        
    }

    public void mouseClicked(MouseEvent e){
        // Runs the current action with event id 0 and the action's ACTION_COMMAND_KEY value, which
        // may be null. Swing reports a click only when press and release happen without movement.
        if(action_ != null && (e.getSource()==this))action_.actionPerformed(
                new ActionEvent(this,
                    0,
                    (String)action_.getValue(Action.ACTION_COMMAND_KEY)));
    }

    /**
     * Repaints only when the hover flag changes.
     */
    public void mouseEntered(MouseEvent e){
        if(!inButton){
            inButton = true;
            repaint();
        }
    }

    public void mouseExited(MouseEvent e){
        if(inButton){
            inButton = false;
            repaint();
        }
        
        if(inArrow){
            inArrow = false;
            repaint();
        }
        
    }

    public void mouseDragged(MouseEvent e){
    }

    public void mouseMoved(MouseEvent e){
    }

    public void mousePressed(MouseEvent e){
    }

    public void mouseReleased(MouseEvent e){
    }


    /**
     * Demo frame with two combo buttons of two actions each and a plain button; each action prints
     * its event.
     */
    public static void main(String[] args){
        SwingUtilities.invokeLater(new Runnable(){
            
            public void run(){
                
                JFrame f = new JFrame("PaletteComboButton test");
                
                f.getContentPane().setLayout(new FlowLayout());
                
                Action actions[] = new AbstractAction[]{
                        new AbstractAction("left"){
                            {
                                putValue(Action.SHORT_DESCRIPTION,"Short description Left");
                        }
                            public void actionPerformed(ActionEvent e){
                                System.out.println(e);
                        }
                        },
                        new AbstractAction("right"){
                            {
                                putValue(Action.SHORT_DESCRIPTION,"Short description Right");
                        }
                                public void actionPerformed(ActionEvent e){
                                System.out.println(e);
                        }
                        },
                        
                };
                
                PaletteComboButton2 c = new PaletteComboButton2(actions);
                f.getContentPane().add(c);
                
               actions = new AbstractAction[]{
                        new AbstractAction("hup"){
                                {
                                putValue(Action.SHORT_DESCRIPTION,"Short description HUP");
                        }
                            public void actionPerformed(ActionEvent e){
                            System.out.println(e);
                    }
                    },
                    new AbstractAction("hdown"){
                        {
                    putValue(Action.SHORT_DESCRIPTION,"Short description HDown");
            }
                        public void actionPerformed(ActionEvent e){
                    System.out.println(e);
            }
            },
            
            };

               PaletteComboButton2 d = new PaletteComboButton2(actions);

                f.getContentPane().add(d);

                f.getContentPane().add(new JButton("A normal"));

                f.pack();f.show();
                
            }
        });
    }
}
