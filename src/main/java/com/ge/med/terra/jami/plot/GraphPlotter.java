/*
 * A Swing panel that draws one or more series of points as line graphs inside a framed region with
 * ticks and a grid, and lets the user pan, zoom and refit the view with the mouse. Each series
 * sits in a PlotScene slot, whose id the add and set methods return. Storing points also widens
 * the visible range through updateRange. The view is kept as a center and a range per axis, which
 * syncTransform turns into a pair of affine transforms between pixel and plot coordinates on every
 * paint. MouseController reads those fields and the display-to-plot transform on press, then
 * rewrites center or range while dragging and asks for a repaint.
 */
package com.ge.med.terra.jami.plot;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.event.MouseInputAdapter;

/**
 * Plots a XY list of points (via a List of Point2D objects)
 */
public class GraphPlotter extends JPanel {

    /**
     * Tick labels show at most two decimals, so 3.14159 prints as 3.14 and 2.0 as 2.
     */
    private static final DecimalFormat df = new DecimalFormat("##.##");

    private static final String fontFamily = "Helvetica";
    /**
     * paintComponent picks one of these by panel size, smallest font first.
     */
    private static Font[] fonts = new Font[] {
            new Font( fontFamily, Font.PLAIN, 8 ),
            new Font( fontFamily, Font.PLAIN, 10 ),
            new Font( fontFamily, Font.PLAIN, 12 ),
            new Font( fontFamily, Font.PLAIN, 14 )
    };

    private static final int MAX_GRAPHSCENES = 16; //max number of PlotScene objects
    private static final int MAX_GRAPHTYPES = 2;
    /**
     * Shared by all PlotScene instances; index 0 is a solid zero-width (thinnest line) stroke and
     * index 1 the dashed one built below.
     */
    private static Stroke[] strokeDictionary = new Stroke[MAX_GRAPHTYPES];
    private static Paint[] paintDictionary = new Paint[MAX_GRAPHTYPES];

    static {
        // The dash pattern alternates drawn and skipped lengths: a long dash, a gap, a short dash,
        // a gap.
        float[] dash = { 30f, 10f, 10f, 10f };
        strokeDictionary[0] = new BasicStroke(0);
        strokeDictionary[1] = new BasicStroke(0, BasicStroke.CAP_BUTT,
                BasicStroke.JOIN_MITER, 10f, dash, 0f);

        // Both colors are partly transparent (alpha 100 of 255) and are handed out in turn to
        // PlotRegion objects.
        paintDictionary[0] = new Color(245, 128, 0, 100);
        paintDictionary[1] = new Color(50, 198, 28, 100);
    }

    /* 2 methods for plotting graphs */
    public static final int CUBIC_INTERPOLATION = 0;
    public static final int LINEAR_INTERPOLATION = 1;

    /**
     * Counts successful addPlot calls; while it is zero, updateRange sizes the view from the new
     * points alone instead of widening the current view.
     */
    private int numPlotId = 0;

    /* major/minor tick marks along the axes */
    private int majorTicks = 5;
    private int minorTicks = 4;

    /* constraints on x/y axes */
    private boolean dynamicRangeX = true;
    private boolean dynamicRangeY = true;
    /**
     * The starting range is negative; the first add replaces it because numPlotId is still zero
     * then.
     */
    private double rangeX = -99999;
    private double rangeY = -99999;
    private double centerX = 0;
    private double centerY = 0;

    /* axes-related */
    private boolean xaxisVisible = true;
    private boolean yaxisVisible = true;

    /* list of Points and other stuff that represent the plot */
    private PlotScene[] pscenes = new PlotScene[MAX_GRAPHSCENES];

    /* transforms between display (window) and plot coordinate systems */
    private AffineTransform displayToPlot = new AffineTransform();
    private AffineTransform plotToDisplay = new AffineTransform();

    /* scratch variables */
    private Point2D srcpoint = new Point2D.Double();
    private Point2D point0 = new Point2D.Double();
    private Point2D point1 = new Point2D.Double();

    /**
     * Fraction of width and height left blank around the plot region, split equally, so 0.15
     * leaves 7.5% on each side.
     */
    private Point2D plotMargins = new Point2D.Double(0.15,0.15);

    private Rectangle2D fillRect = new Rectangle2D.Double();
    private Line2D axisLine = new Line2D.Double();
    private Line2D majorTick = new Line2D.Double();
    private Line2D minorTick = new Line2D.Double();

    /**
     * The white foreground is the fill color of the plot region, while the surrounding margin uses
     * the background color.
     */
    public GraphPlotter() {
        setForeground(Color.white);
        displayToPlot.setToIdentity();
        plotToDisplay.setToIdentity();

        // One controller takes both press/click and drag events, so the snapshot taken on press is
        // visible to the drag handler.
        MouseController mouseController = new MouseController();
        this.addMouseListener(mouseController);
        this.addMouseMotionListener(mouseController);
    }

    /**
     * Maps a segment from plot to pixel coordinates through the shared scratch points, so it must
     * run after syncTransform has set plotToDisplay.
     */
    private void transformLine(double x0, double y0, double x1, double y1,
                               Line2D line) {
        srcpoint.setLocation(x0, y0);
        plotToDisplay.transform(srcpoint, point0);

        srcpoint.setLocation(x1, y1);
        plotToDisplay.transform(srcpoint, point1);

        line.setLine(point0, point1);
    }

    private void syncTransform() {
        try {
            int w = getWidth();
            int h = getHeight();
            // Example: a 400-pixel-wide panel with the 0.15 margin gives x0 = 30 and a plot width
            // x1 = 340.
            double x0 = w*plotMargins.getX()*0.5;
            double y0 = h*plotMargins.getY()*0.5;
            double x1 = w - x0*2;
            double y1 = h - y0*2;

            // The view spans center plus or minus half the range, so center 0 and range 10 gives
            // -5..5.
            double xmin = centerX - rangeX * 0.5;
            double xmax = centerX + rangeX * 0.5;
            double ymin = centerY - rangeY * 0.5;
            double ymax = centerY + rangeY * 0.5;

            // Plot units per pixel; with the numbers above, 10/340 is about 0.0294 per pixel.
            double xf = (xmax-xmin)/x1;
            // Negative because pixel y grows downward while plot y grows upward; the translation
            // below then puts ymax at the top edge y0 and xmin at the left edge x0.
            double yf = (ymin-ymax)/y1;

            //transform from display (pixel) coordinates to plot coordinates
            displayToPlot.setTransform(xf,0.0,0.0,yf,xmin-x0*xf,ymax-y0*yf);

            // A zero range makes the matrix singular, which setMinMaxX/Y avoid but setRangeX/Y
            // and a zoom drag can still give. The exception is then only printed, and
            // plotToDisplay keeps the value it had from the last successful call.
            AffineTransform temp = displayToPlot.createInverse();
            plotToDisplay.setTransform(temp);

        } catch (NoninvertibleTransformException e) {
            e.printStackTrace();
        }
    }

    /**
     * Paints in a fixed order: margin, framed plot region, ticks and labels, then, under a clip,
     * the zero axes, the grid and the series. Here x1 and y1 are the plot region's width and
     * height, as in syncTransform.
     */
    public void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        int w = getWidth();
        int h = getHeight();

        double x0 = w*plotMargins.getX()*0.5;
        double y0 = h*plotMargins.getY()*0.5;
        double x1 = w - w*plotMargins.getX();
        double y1 = h - h*plotMargins.getY();

        Stroke savedStroke = g2.getStroke();

        double xmin = centerX - rangeX * 0.5;
        double xmax = centerX + rangeX * 0.5;
        double ymin = centerY - rangeY * 0.5;
        double ymax = centerY + rangeY * 0.5;

        // Rebuilds both transforms from the current size, center and range, so panning, zooming
        // and resizing take effect on this paint.
        syncTransform();

        //use anti-aliasing
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        fillRect.setFrame(0,0,w,h);
        g2.setColor(getBackground());
        g2.fill(fillRect);

        //fill background of graphing region
        fillRect.setFrame(x0,y0,x1,y1);
        g2.setColor(getForeground());
        g2.fill(fillRect);
        g2.setColor(Color.black);
        g2.draw(fillRect);

        //draw axes
        double xFactor = x1/majorTicks;
        // Pixel spacing between major ticks; with 5 ticks over a 340-pixel width that is 68
        // pixels, and 4 minor steps split it into 17-pixel intervals.
        double yFactor = y1/majorTicks;
        double xdelta = xFactor/minorTicks;
        double ydelta = yFactor/minorTicks;
        double major_y_len = y1*0.02;
        double major_x_len = x1 * 0.02;
        double minor_y_len = y1*0.01;
        double minor_x_len = x1 * 0.01;

        Font font = fonts[2];
        boolean smallFont = false;
        // Example: the 512 by 256 panel in main gets fonts[2] with labels outside the region, a
        // 180 by 180 panel gets fonts[1] with smallFont, and anything under 150 in either
        // dimension gets fonts[0].
        if( w >= 150 && h >= 150 ) {
            if( w >= 200 && h >= 200 ) {
                if( w <= 512 && h <= 512 ) {
                    //for big fonts, write labels to the left of the ticks
                    font = fonts[2];
                } else {
                    font = fonts[3];
                }
            } else {
                font = fonts[1];
                smallFont = true;
            }
        } else {
            font = fonts[0];
            smallFont = true;
        }

        g2.setFont(font);
        FontRenderContext frc = g2.getFontRenderContext();

        // Ticks start at the left and top edges, and tick i sits i fifths of the way across, so
        // the right and bottom edges get no tick of their own and show only the frame.
        for (int i = 0; i < majorTicks; i++) {
            double div1 = x0+xFactor*i;
            double div2 = y0+yFactor*i;
            // Labels come from the view range rather than the transform; with xmin -5 and xmax 5
            // the x labels are -5, -3, -1, 1 and 3, and the first of these is skipped below.
            String s1 = df.format(xmin+((xmax-xmin)/majorTicks)*i);
            // Y labels count down from ymax because tick i is placed i steps below the top edge.
            String s2 = df.format(ymax-((ymax-ymin)/majorTicks)*i);

            //draw x axis major divisions
            majorTick.setLine(div1,(y0+y1),div1,(y0+y1)-major_y_len);
            g2.draw(majorTick);
            // Index 0 is the corner shared by both axes, so neither axis labels it.
            if( i != 0 ) {
                Rectangle2D rect = font.getStringBounds(s1, frc);
                // Normal fonts put the label one text height below the bottom edge; small fonts
                // put it one height above, inside the region.
                double offset = smallFont? -rect.getHeight()
                        : rect.getHeight();
                g2.drawString(s1,(float)(div1-(rect.getWidth()*0.5)),
                        (float)((y0+y1)+offset));
            }

            //draw y axis major divisions
            majorTick.setLine(x0, div2, x0 + major_x_len, div2);
            g2.draw(majorTick);
            if( i != 0 ) {
                Rectangle2D rect = font.getStringBounds(s2, frc);
                // Normal fonts put the label its full width left of the left edge; small fonts
                // start it half a width to the right, inside the region. The quarter-height shift
                // below roughly centers it on the tick.
                double offset = smallFont? rect.getWidth()*0.5 :
                        -rect.getWidth();
                g2.drawString(s2,(float)(majorTick.getP1().getX()+offset),
                        (float)(majorTick.getP1().getY()
                                + rect.getHeight()*0.25));
            }

            //draw x and y axis minor divisions
            for (int j = 1; j < minorTicks; j++) {
                // Minor ticks fill only the gaps after each major tick, and j starts at 1 so they
                // don't draw over it.
                minorTick.setLine(div1+xdelta*j,(y0+y1),
                        div1+xdelta*j,(y0+y1)-minor_y_len);
                g2.draw(minorTick);

                minorTick.setLine(x0,div2+ydelta*j,
                        x0 + minor_x_len,div2+ydelta*j);
                g2.draw(minorTick);
            }
        }

        //ensure plot is drawn only within clipped region
        g2.clip(fillRect);

        //draw black axes lines
        transformLine(xmin, 0, xmax, 0, axisLine);
        // The zero axes span the full view; when 0 lies outside the view the clip hides them.
        g2.draw(axisLine);
        transformLine(0, ymin, 0, ymax, axisLine);
        g2.draw(axisLine);

        // The grid splits the view into ten equal steps whatever majorTicks is, so its lines need
        // not line up with the ticks.
        double gridIncrementX = (xmax-xmin)/10.0;
        double gridIncrementY = (ymax-ymin)/10.0;

        //draw transparent grey grid overlay
        g2.setColor(new Color(25, 25, 25, 10));

        //draw vertical lines first, then horizontal lines
        for (int i = 0; i < 10; i++) {
            // Lines run from the min edge through nine steps; the max edge is covered by the
            // frame.
            double xval = xmin+i*gridIncrementX;
            transformLine(xval, ymin, xval, ymax, axisLine);
            g2.draw(axisLine);
        }
        for (int i = 0; i < 10; i++) {
            double yval = ymin+i*gridIncrementY;
            transformLine(xmin, yval, xmax, yval, axisLine);
            g2.draw(axisLine);
        }

        //draw plots themselves
        g2.transform(plotToDisplay);
        // Series are drawn in plot units because the graphics transform now maps plot to display.
        // Every series uses red and its scene's stroke, and slot order decides which is drawn on
        // top.
        for (int i = 0; i < pscenes.length; i++) {
            if( pscenes[i] == null ) continue;
            PlotScene scene = pscenes[i];
            g2.setStroke(scene.stroke);
            g2.setColor(Color.red);
            g2.draw(scene.path);
        }
        // Applying the inverse transform returns the graphics to pixel coordinates; the clip set
        // above stays in force.
        g2.transform(displayToPlot);
        g2.setStroke(savedStroke);
    }

    public double getCenterX() {
        return centerX;
    }

    public void setCenterX(double centerX) {
        this.centerX = centerX;
    }

    public double getCenterY() {
        return centerY;
    }

    public void setCenterY(double centerY) {
        this.centerY = centerY;
    }

    public boolean isDynamicRangeX() {
        return dynamicRangeX;
    }

    public void setDynamicRangeX(boolean dynamicRangeX) {
        this.dynamicRangeX = dynamicRangeX;
    }

    public boolean isDynamicRangeY() {
        return dynamicRangeY;
    }

    public void setDynamicRangeY(boolean dynamicRangeY) {
        this.dynamicRangeY = dynamicRangeY;
    }

    public double getRangeX() {
        return rangeX;
    }

    public void setRangeX(double rangeX) {
        this.rangeX = rangeX;
    }

    public double getRangeY() {
        return rangeY;
    }

    public void setRangeY(double rangeY) {
        this.rangeY = rangeY;
    }

    public void setMinMaxX(double minX, double maxX) {
        // For example, min 2 and max 10 give center 6 and range 8. min > max gives a negative
        // range, which flips the axis. An empty range is widened by 1.0 on both sides, as in
        // XpPlotter, so a flat 5..5 becomes 4..6.
        centerX = (minX + maxX) * 0.5;
        rangeX = maxX == minX ? 2.0 : maxX - minX;
    }

    /**
     * Same rule as setMinMaxX, for the y axis.
     */
    public void setMinMaxY(double minY, double maxY) {
        centerY = (minY + maxY) * 0.5;
        rangeY = maxY == minY ? 2.0 : maxY - minY;
    }

    public AffineTransform getDisplayToPlot() {
        return displayToPlot;
    }

    public AffineTransform getPlotToDisplay() {
        return plotToDisplay;
    }

    /**
     * Counts occupied slots, so it drops after removePlot while the ids of the other plots stay
     * the same.
     */
    public int getNumPlots() {
        int count = 0;
        for (int i = 0; i < pscenes.length; i++) if( pscenes[i] != null ) count++;
        return count;
    }

    /**
     * Finds the bounds of pts and applies them to each dynamic axis, and to both axes when no plot
     * has been added yet.
     */
    private void updateRange(List pts) {
        double minX, maxX, minY, maxY;
        minX = maxX = minY = maxY = 0;

        //get the minimum/maximum X and Y ranges for this dataset
        if( numPlotId == 0 ) {
            // These starting bounds are large enough that the first point replaces them; pts is
            // never empty here because setPlot rejects empty lists.
            minX = minY = 99999999;
            maxX = maxY = -99999999;
        } else {
            // Starting from the current view makes the new range the union of the old view and the
            // new points, so it can grow but not shrink. Example: a view of 0..10 and points with
            // x from -2 to 4 gives -2..10.
            minX = centerX - rangeX * 0.5;
            maxX = centerX + rangeX * 0.5;
            minY = centerY - rangeY * 0.5;
            maxY = centerY + rangeY * 0.5;
        }

        for (int i = 0; i < pts.size(); i++) {
            Point2D pt = (Point2D)pts.get(i);
            if( minX > pt.getX() ) minX = pt.getX();
            if( maxX < pt.getX() ) maxX = pt.getX();
            if( minY > pt.getY() ) minY = pt.getY();
            if( maxY < pt.getY() ) maxY = pt.getY();
        }

        //set dynamic range
        if( dynamicRangeX || numPlotId == 0 ) setMinMaxX(minX,maxX);
        if( dynamicRangeY || numPlotId == 0 ) setMinMaxY(minY,maxY);
    }

    /**
     * The scene rebuilds its path first, then the view is widened; both steps need pts to hold
     * Point2D values already.
     */
    private void updatePlot(int i, List pts) {
        pscenes[i].setPlot(pts);
        updateRange(pts);
    }

    public int addPlot(List pts) {
        // Ids are indexes into pscenes, and a slot freed by removePlot is reused. An add while all
        // slots are full throws ArrayIndexOutOfBoundsException. An empty or unsupported list
        // returns -1 and does not use up an id.
        int id = 0;
        while( id < pscenes.length && pscenes[id] != null ) id++;
        // The search stops at the first free slot, and id equals pscenes.length only when every
        // slot is full.
        if( !setPlot(id,pts) ) {
            id = -1;
        } else numPlotId++;
        return id;
    }

    /**
     * Frees the slot for reuse and leaves the view range as it was. An id outside 0..15 throws.
     */
    public void removePlot(int id) {
        pscenes[id] = null;
    }

    /**
     * Plots each value as its share of the sum, so vals {1, 3} gives points (0, 0.25) and (1,
     * 0.75). A zero sum makes every y NaN or infinite through double division.
     */
    public int addPdf(int[] vals) {
        List pts = new ArrayList();
        int total = 0;
        for (int i = 0; i < vals.length; i++) total += vals[i];
        for (int i = 0; i < vals.length; i++) {
            pts.add(new Point2D.Double(i,((double)vals[i])/total));
        }
        return addPlot(pts);
    }

    public int addPlot(int[] vals) {
        List pts = new ArrayList();
        for (int i = 0; i < vals.length; i++) {
            pts.add(new Point2D.Double(i,vals[i]));
        }
        return addPlot(pts);
    }

    public int addPlot(short[] vals) {
        List pts = new ArrayList();
        for (int i = 0; i < vals.length; i++) {
            pts.add(new Point2D.Double(i,vals[i]));
        }
        return addPlot(pts);
    }

    public int addPlot(float[] vals) {
        List pts = new ArrayList();
        for (int i = 0; i < vals.length; i++) {
            pts.add(new Point2D.Double(i,vals[i]));
        }
        return addPlot(pts);
    }

    public int addPlot(double[] vals) {
        List pts = new ArrayList();
        for (int i = 0; i < vals.length; i++) {
            pts.add(new Point2D.Double(i,vals[i]));
        }
        return addPlot(pts);
    }

    public int addPlot(byte[] vals) {
        List pts = new ArrayList();
        for (int i = 0; i < vals.length; i++) {
            pts.add(new Point2D.Double(i,vals[i]));
        }
        return addPlot(pts);
    }

    public int addPlot(boolean[] vals) {
        List pts = new ArrayList();
        for (int i = 0; i < vals.length; i++) {
            pts.add(new Point2D.Double(i,vals[i] ? 1.0 : 0));
        }
        return addPlot(pts);
    }

    public int addPlot(Number[] vals) {
        List pts = new ArrayList();
        for (int i = 0; i < vals.length; i++) {
            pts.add(new Point2D.Double(i,vals[i].doubleValue()));
        }
        return addPlot(pts);
    }

    public int addPlot(Point2D[] vals) {
        List pts = new ArrayList();
        for (int i = 0; i < vals.length; i++) {
            pts.add(vals[i]);
        }
        return addPlot(pts);
    }

    /**
     * Stores pts under slot id, creating the scene if needed. It returns false and changes nothing
     * for an empty list or an unsupported element type. Only the first element decides the type,
     * so a list that mixes types fails with ClassCastException in the loops below. A Point2D list
     * is kept as the same list object, so later changes to it show up in fit and fitToPlotArea but
     * not in the drawn path until it is set again.
     */
    public boolean setPlot(int id, List pts) {
        if( pts.size() > 0 ) {
            boolean validType = false;
            List newpts = pts;
            if( pts.get(0) instanceof Point2D )  {
                validType = true;
            } else if( pts.get(0) instanceof Number ) {
                // Numbers and Booleans become points whose x is the list index, so {7, 9} gives
                // (0,7) and (1,9).
                newpts = new ArrayList();
                for (int j = 0; j < pts.size(); j++) {
                    Number num = (Number)pts.get(j);
                    newpts.add(new Point2D.Double(j,num.doubleValue()));
                }
                validType = true;
            } else if( pts.get(0) instanceof Boolean ) {
                newpts = new ArrayList();
                for (int j = 0; j < pts.size(); j++) {
                    Boolean b = (Boolean)pts.get(j);
                    newpts.add(new Point2D.Double(j,b.booleanValue() ? 1.0 : 0.0));
                }
                validType = true;
            }

            //if validType is false, do nothing
            if( !validType ) return false;

            // An existing scene keeps its stroke; only a new slot takes the next stroke from the
            // shared rotation.
            if( pscenes[id] == null ) {
                pscenes[id] = new PlotScene();
            }
            updatePlot(id, newpts);
            return true;
        }
        return false;
    }

    public boolean setPlot(int id, int[] vals) {
        List pts = new ArrayList();
        for (int i = 0; i < vals.length; i++) {
            pts.add(new Point2D.Double(i,vals[i]));
        }
        return setPlot(id,pts);
    }

    public boolean setPlot(int id, float[] vals) {
        List pts = new ArrayList();
        for (int i = 0; i < vals.length; i++) {
            pts.add(new Point2D.Double(i,vals[i]));
        }
        return setPlot(id,pts);
    }

    public boolean setPlot(int id, double[] vals) {
        List pts = new ArrayList();
        for (int i = 0; i < vals.length; i++) {
            pts.add(new Point2D.Double(i,vals[i]));
        }
        return setPlot(id,pts);
    }

    public boolean setPlot(int id, byte[] vals) {
        List pts = new ArrayList();
        for (int i = 0; i < vals.length; i++) {
            pts.add(new Point2D.Double(i,vals[i]));
        }
        return setPlot(id,pts);
    }

    public boolean setPlot(int id, boolean[] vals) {
        List pts = new ArrayList();
        for (int i = 0; i < vals.length; i++) {
            pts.add(new Point2D.Double(i,vals[i] ? 1.0 : 0));
        }
        return setPlot(id,pts);
    }

    public boolean setPlot(int id, Number[] vals) {
        List pts = new ArrayList();
        for (int i = 0; i < vals.length; i++) {
            pts.add(new Point2D.Double(i,vals[i].doubleValue()));
        }
        return setPlot(id,pts);
    }

    public boolean setPlot(int id, Point2D[] vals) {
        List pts = new ArrayList();
        for (int i = 0; i < vals.length; i++) {
            pts.add(vals[i]);
        }
        return setPlot(id,pts);
    }

    public boolean isXaxisVisible() {
        return xaxisVisible;
    }

    public void setXaxisVisible(boolean xaxisVisible) {
        this.xaxisVisible = xaxisVisible;
    }

    public boolean isYaxisVisible() {
        return yaxisVisible;
    }

    public void setYaxisVisible(boolean yaxisVisible) {
        this.yaxisVisible = yaxisVisible;
    }

    /**
     * Sets the view to the exact bounds of all stored points and ignores the dynamicRange flags.
     * With no scenes the starting bounds pass through unchanged, giving center 0 and a negative
     * range that flips both axes.
     */
    public void fitToPlotArea() {
        double minX, maxX, minY, maxY;
        minX = minY = 99999999;
        maxX = maxY = -99999999;

        for (int i = 0; i < pscenes.length; i++) {
            if( pscenes[i] == null ) continue;
            List pts = pscenes[i].getPlot();
            for (int j = 0; j < pts.size(); j++) {
                Point2D pt = (Point2D)pts.get(j);
                if( minX > pt.getX() ) minX = pt.getX();
                if( maxX < pt.getX() ) maxX = pt.getX();
                if( minY > pt.getY() ) minY = pt.getY();
                if( maxY < pt.getY() ) maxY = pt.getY();
            }
        }
        setMinMaxX( minX, maxX );
        setMinMaxY( minY, maxY );
    }

    /**
     * Works like fitToPlotArea, but only points with |y| above 10 count, and the view stays as it
     * is when none of them qualify.
     */
    public void fit() {
        double minX, maxX, minY, maxY;
        minX = minY = 99999999;
        maxX = maxY = -99999999;

        boolean found = false;
        for (int i = 0; i < pscenes.length; i++) {
            if( pscenes[i] == null ) continue;
            List pts = pscenes[i].getPlot();
            for (int j = 0; j < pts.size(); j++) {
                Point2D pt = (Point2D)pts.get(j);
                if( Math.abs(pt.getY()) > 10 ) {
                    if( minX > pt.getX() ) minX = pt.getX();
                    if( maxX < pt.getX() ) maxX = pt.getX();
                    if( minY > pt.getY() ) minY = pt.getY();
                    if( maxY < pt.getY() ) maxY = pt.getY();
                    found = true;
                }
            }
        }
        if( found ) {
            setMinMaxX( minX, maxX );
            setMinMaxY( minY, maxY );
        }
    }

    /**
     * Demo: one full sine period over 4096 samples in a 512 by 256 window.
     */
    public static void main(String[] args) {
        JFrame frame = new JFrame( "SimplePlotter" );
        GraphPlotter plotter = new GraphPlotter();

        double[] pts = new double[4096];
        for (int i = 0; i < pts.length; i++)
            pts[i] = Math.sin((i/(double)pts.length)*Math.PI*2.0);

        plotter.addPlot(pts);
        // Every sample lies within -1..1, so fit finds no point with |y| above 10 and keeps the
        // range addPlot already set: x 0..4095 (center 2047.5, range 4095) and y about -1..1.
        plotter.fit();

        plotter.setPreferredSize( new Dimension( 512, 256 ) );

        frame.setLocation( 100, 100 );
        frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
        frame.setContentPane( plotter );
        frame.pack();
        frame.setVisible( true );
    }

    /**
     * Holds one series: its points, the GeneralPath built from them and the stroke it is drawn
     * with.
     */
    private static class PlotScene {
        /**
         * Static, so the solid/dashed alternation runs across every scene made by any plotter, not
         * per panel.
         */
        private static int nscenes = 0;

        public static final int MAX_REGIONS = 8;
        private List pts = new ArrayList();
        public int interpolation = LINEAR_INTERPOLATION;
        public Stroke stroke = null;
        public Color color = Color.black;
        public PlotRegion[] pregions = new PlotRegion[MAX_REGIONS];
        public GeneralPath path = new GeneralPath();

        public PlotScene() {
            // With MAX_GRAPHTYPES at 2, scenes get strokes 0, 1, 0, 1 in the order they are
            // created.
            stroke = strokeDictionary[nscenes];
            nscenes = (nscenes + 1) % MAX_GRAPHTYPES;
        }

        public List getPlot() {
            return pts;
        }

        /**
         * Replaces the points and rebuilds the path at once, so pts must already hold Point2D
         * values.
         */
        public void setPlot(List pts) {
            this.pts = pts;
            syncPlot();
        }

        /**
         * Get the interpolated y value of a given x coordinate.  If the requested x
         * value does not exist, return 0.0.
         *
         * @param x requested x value
         * @param type interpolation method to use
         *
         * @return interpolated y value or 0	if the requested
         * 			x value can't be found
         */
        public final double getValue(double x, int type) {
            int index = -1;
            Point2D p1 = null;
            Point2D p2 = null;
            double value = 0.0;

            // A linear search for the segment with p1.x <= x < p2.x, which relies on x ascending.
            // An x before the first point, or at or after the last one, finds nothing and yields
            // 0.0. Example: points (0,0) and (2,4) with x = 1 give 0 + (1/2)*4 = 2.
            for (int i = 0; i < pts.size() - 1; i++) {
                p1 = (Point2D)pts.get(i);
                p2 = (Point2D)pts.get(i+1);
                if( x >= p1.getX() && x < p2.getX() ) {
                    index = i;
                    break;
                }
            }
            if( index != -1 ) {
                double deltaX = p2.getX() - p1.getX();
                double deltaY = p2.getY() - p1.getY();

                switch( type ) {
                    case CUBIC_INTERPOLATION:
                        //cubic interpolation falls back to a linear one
                        value = p1.getY() + ((x-p1.getX()) / deltaX)*deltaY;
                        break;
                    case LINEAR_INTERPOLATION:
                        value = p1.getY() + ((x-p1.getX()) / deltaX)*deltaY;
                }
            }

            return value;
        }

        /**
         * Coordinates are narrowed to float for GeneralPath; the first point starts the path and
         * each later one adds a straight segment.
         */
        private void syncPlot() {
            path.reset();
            switch( interpolation ) {
                case CUBIC_INTERPOLATION:
                    //cubic curves are drawn as straight segments as well
                case LINEAR_INTERPOLATION:
                default:
                    for (int i = 0; i < pts.size(); i++) {
                        Point2D p1 = (Point2D)pts.get(i);
                        if( i == 0 ) path.moveTo((float)p1.getX(),(float)p1.getY());
                        else path.lineTo((float)p1.getX(),(float)p1.getY());
                    }
                    break;
            }
        }
    }

    /**
     * Holds a paint taken in turn from paintDictionary.
     */
    private static class PlotRegion {
        private static int nregions = 0;

        public double x0 = 0.0;
        public double x1 = 0.0;
        public Paint paint = null;

        public PlotRegion() {
            // A static counter, so paints alternate across all regions ever created.
            paint = paintDictionary[nregions];
            nregions = (nregions + 1) % MAX_GRAPHTYPES;
        }
    }

    /**
     * Left-drag pans, right-drag zooms and a left double-click refits; each drag is measured from
     * the state captured on press.
     */
    private static class MouseController extends MouseInputAdapter {
        private double origRangeX = 0.0;
        private double origRangeY = 0.0;
        private double origCenterX = 0.0;
        private double origCenterY = 0.0;

        private Point2D start = new Point2D.Double();
        private Point2D plotStart = new Point2D.Double();
        private AffineTransform disp2plot = new AffineTransform();

        /**
         * Snapshots center, range and the press point in plot units, so every drag step works from
         * the same start rather than from the view it has already moved.
         */
        public void mousePressed(MouseEvent e) {
            GraphPlotter plotter = (GraphPlotter)e.getSource();
            origRangeX = plotter.getRangeX();
            origRangeY = plotter.getRangeY();
            origCenterX = plotter.getCenterX();
            origCenterY = plotter.getCenterY();
            start.setLocation(e.getPoint());

            AffineTransform dispToPlot = plotter.getDisplayToPlot();
            // Copies the matrix values, so the drag math keeps using the press-time mapping even
            // as later paints rebuild displayToPlot.
            disp2plot.setTransform(dispToPlot);
            disp2plot.transform(start,plotStart);
        }

        public void mouseClicked(MouseEvent e) {
            GraphPlotter plotter = (GraphPlotter)e.getSource();
            // getModifiers reports the button that was clicked, so a right double-click does
            // nothing.
            boolean panButton = 0 != (e.getModifiers() & InputEvent.BUTTON1_MASK);
            int clicks = e.getClickCount();

            if( panButton && clicks > 1 ) {
                plotter.fitToPlotArea();
                plotter.repaint();
            }
        }

        public void mouseDragged(MouseEvent e) {
            GraphPlotter plotter = (GraphPlotter)e.getSource();

            int x = e.getX();
            int y = e.getY();

            //hard-coded mouse buttons
            int modifiers = e.getModifiers();
            boolean panButton = 0 != (modifiers & InputEvent.BUTTON1_MASK);
            boolean zoomButton = 0 != (modifiers & InputEvent.BUTTON3_MASK);

            //convert mouse points to plot coordinate system
            Point2D end = new Point2D.Double();
            // Mapping through the press-time transform makes dx and dy the drag distance in the
            // units of the view the drag started in.
            disp2plot.transform(new Point2D.Double(x,y),end);

            //calculate delta (rise/run)
            double dx = end.getX() - plotStart.getX();
            double dy = end.getY() - plotStart.getY();

            // Subtracting the delta moves the view against the drag, so the content follows the
            // pointer. Example: center 0 and a drag of +2 plot units gives center -2, which shifts
            // the curve right by 2.
            if( panButton ) {
                //pan left/right/up/down
                plotter.setCenterX(origCenterX - dx);
                plotter.setCenterY(origCenterY - dy);
                plotter.repaint();
            } else if( zoomButton ) {
                //zoom in/out
                plotter.setRangeX(origRangeX - dx);
                // Dragging right or up by d shrinks the range by d and zooms in, while dragging
                // left or down widens it. A drag longer than the original range makes the range
                // negative and flips that axis.
                plotter.setRangeY(origRangeY - dy);
                plotter.repaint();
            }
        }
    }
}
