package com.ge.med.terra.jami.marker;

import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.CTransform;
import com.ge.med.terra.jami.XpGeomUtils;
import com.ge.med.terra.jami.XpSlice;
import com.ge.med.terra.jami.capable.SliceControlledCapable;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

/**
 * Displays lines on a <i>Destination Image</i> showing the intersections of the slices from two other <i>Source Images</i> along with a bulls-eye effect to represent
 * the intersection of the source slices.
 */
public class XpCrossMarker extends XpSliceControlledMarker {
    /** The slice controlled capable for the first source images */
    private SliceControlledCapable scc1 = null;

    /** The slice controlled capable for the second source images */
    private SliceControlledCapable scc2 = null;

    /**
     * The size of what is referred to as the focus center
     */
    private double focusCenterSize = 0.05;

    /** The size to display the bulls-eye target on the center of the intersection lines */
    private int bullsDim = 19;

    /** Ellipse that represents the bulls eye target */
    private Ellipse2D bullsEye = new Ellipse2D.Double(0, 0, bullsDim, bullsDim);

    /** The current slice index for the first source image */
    private int sliceIdx1 = -1;

    /** The current slice index for the second source image */
    private int sliceIdx2 = -1;

    /** The starting in-plane location of the intersection line of the first source image */
    private Point2D img1Start = new Point2D.Double();

    /** The ending in-plane location of the intersection line of the first source image */
    private Point2D img1End = new Point2D.Double();

    /** The starting in-plane location of the intersection line of the second source image */
    private Point2D img2Start = new Point2D.Double();

    /** The ending in-plane location of the intersection line of the second source image */
    private Point2D img2End = new Point2D.Double();

    /** Scratch point in <i>Image Coordinate</i> */
    private CPoint imgPt = new CPoint((byte) 0);

    /** Scratch point in <i>Display Coordinate</i> */
    private CPoint dispPt = new CPoint((byte) 1);


    /**
     * The starting point of the intersection line of the first source image in <i>Display Coordinate</i>
     */
    private Point2D disp1Start = new Point2D.Double();

    /**
     * The ending point of the intersection line of the first source image in <i>Display Coordinate</i>
     */
    private Point2D disp1End = new Point2D.Double();

    /**
     * The starting point of the intersection line of the second source image in <i>Display Coordinate</i>
     */
    private Point2D disp2Start = new Point2D.Double();

    /**
     * The ending point of the intersection line of the second source image in <i>Display Coordinate</i>
     */
    private Point2D disp2End = new Point2D.Double();

    /** Utility calculation object */
    private XpGeomUtils gu = new XpGeomUtils();
    /** First line representing disp1Start and disp1End */
    private Line2D line1 = new Line2D.Double();
    /** Second line representing disp2Start and disp2End */
    private Line2D line2 = new Line2D.Double();
    /**
     * True when the two display lines intersect in a single point
     */
    private boolean focusOn = false;

    /**
     * First intersection output of line1 and line2
     */
    private Point2D intersection0 = new Point2D.Double();
    /**
     * Second intersection output of line1 and line2
     */
    private Point2D intersection1 = new Point2D.Double();

    /** Squared radius used in the containment test for the bulls-eye target and the mouse pointer */
    private int radiusSq = 0;
    /** Indication of which intersection being moved */
    private int containsType = -1;

    /** True while a mouse button is held down */
    private boolean pressed = false;
    // --------------------------------------------------------------------------
    // constructors
    // --------------------------------------------------------------------------
    public XpCrossMarker() {
        // register for Mouse updates
        addMouseListener(this);

        // register for Mouse Motion updates
        addMouseMotionListener(this);

        // color the lines green
        setForeground(Color.green);
        
        // Replaces the 2-pixel default stroke from the superclass; paintComponent applies it to
        // both lines and the bulls-eye.
        setMarkerStroke(new BasicStroke(1.5f));
    }

    /**
     * Used to translate a line start point and end point from <i>Image Coordinate</i> to <i>Display Coordinate</i>.
     * 
     * @param disp1
     *            Start point for the line in <i>Display Coordinate</i>
     * @param disp2
     *            End point for the line in <i>Display Coordinate</i>
     * @param img1
     *            Start point for the line in <i>Image Coordinate</i>
     * @param img2
     *            End point for the line in <i>Image Coordinate</i>
     * @return the length of the line in <i>Display Coordinate</i>
     */
    public double updateDisplayCoordinates(Point2D disp1, Point2D disp2, Point2D img1, Point2D img2) {
        // get the matrix for the transformation we need (image to display)
        CTransform t = getTransform((byte) 0, (byte) 1);

        // update the start point
        imgPt.setPoint(img1.getX(), img1.getY(), 0.0, (byte) 0);
        // Both endpoints share the imgPt/dispPt scratch pair, so each result is copied into disp1
        // or disp2 before the next transform overwrites it. z is 0.0 because the endpoints lie in
        // the image plane.
        t.transform(imgPt, dispPt);
        disp1.setLocation(dispPt.x, dispPt.y);

        // update the end point
        imgPt.setPoint(img2.getX(), img2.getY(), 0.0, (byte) 0);
        t.transform(imgPt, dispPt);
        disp2.setLocation(dispPt.x, dispPt.y);

        // Length is measured in display pixels, e.g. (0,0) to (3,4) gives 5.
        double dx = disp2.getX() - disp1.getX();
        double dy = disp2.getY() - disp1.getY();
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Returns the dim of the target marker.
     * 
     * @return the dim of the target marker.
     */
    public final int getTargetDim() {
        // The full width of the bulls-eye; paintComponent squares it to get the hit radius.
        return bullsDim;
    }

    /**
     * Sets the dim of the target marker.
     * 
     * @param dim
     *            the dim of the target marker.
     */
    public final void setTargetDim(int dim) {
        // The hit radius follows this value, recomputed on the next paint; the drawn ellipse is
        // resized to the same width and height.
        this.bullsDim = dim;
        bullsEye.setFrame(bullsEye.getX(), bullsEye.getY(), dim, dim);
    }

    /**
     * Returns true if this component can be grabbed to be moved or resized.
     * 
     * @param x
     *            Mouse <i>Display Coordinate</i> x value
     * @param y
     *            Mouse <i>Display Coordinate</i> y value
     */
    @Override
    public boolean contains(int x, int y) {
        // Hit zone for the lines: the diagonal from (x-6,y-6) to (x+6,y+6) is tested against each
        // line segment, so a line counts as hit when it crosses this 12-pixel diagonal.
        int x1 = x - 6;
        int x2 = x + 6;
        int y1 = y - 6;
        int y2 = y + 6;
        // containsType changes only while no button is held. This keeps the grabbed target fixed
        // for the whole drag even after the pointer leaves it. Values are -1 for none, 1 for the
        // first line, 2 for the second and 3 for both.
        if (!pressed) containsType = -1;

        // check if mouse is in focus center (in which case, move both slices)
        if (focusOn) {
            // The focus center is tested before the lines, so near the crossing both slices are
            // grabbed. With bullsDim 19, radiusSq is 361, so a pointer within 19 pixels of the
            // crossing counts. Coordinates come from the last paint.
            int xdiff = (int) (intersection0.getX() - x);
            int ydiff = (int) (intersection0.getY() - y);
            if (xdiff * xdiff + ydiff * ydiff < radiusSq) {
                if (!pressed) containsType = 3;
                return true;
            }
        }

        // is mouse in on the first slice
        if (intersects(x1, y1, x2, y2, (int) disp1Start.getX(), (int) disp1Start.getY(), (int) disp1End.getX(), (int) disp1End.getY())) {
            if (!pressed) containsType = 1;
            return true;
        }
        // is mouse on the second slice?
        if (intersects(x1, y1, x2, y2, (int) disp2Start.getX(), (int) disp2Start.getY(), (int) disp2End.getX(), (int) disp2End.getY())) {
            if (!pressed) containsType = 2;
            return true;
        }


        // A miss leaves containsType at -1 when no button is held, so a later drag moves nothing.
        return false;
    }

    /**
     * Update image slice intersection coordinates.
     */
    private void computeIntersection() {
        // get the source1 slice intersection
        Point2D[] intPts = getImageIntersectionPoints(scc1, sliceIdx1);

        // The cached points are copied into the fields rather than kept by reference, so the
        // shared cache entries are never modified here. Both sources must already be set.
        img1Start.setLocation( intPts[0] );
        img1End.setLocation( intPts[1] );

        // get the source2 slice intersection
        intPts = getImageIntersectionPoints(scc2, sliceIdx2);

        img2Start.setLocation( intPts[0]);
        img2End.setLocation( intPts[1]);
    }

    /**
     * Invoked when the active <i>Image Slice</i> changes.
     * 
     * @param slice
     *            new <i>Image Slice</i>
     * @param source
     *            source component whose <i>Image Slice</i> was changed
     */
    public void setActiveSlice(Object source, XpSlice slice) {
        // get index for the two source images
        sliceIdx1 = scc1.getActiveSliceIndex();
        // The arguments are ignored and both indices are re-read, so a change from either source
        // refreshes both lines. setSliceControlledCapable must have been called first.
        sliceIdx2 = scc2.getActiveSliceIndex();

        // update intersection coordinates
        computeIntersection();

        // force redrawing of the component
        repaint();
    }

    /**
     * Used to set the two <i>Image Sources</i> whose slice intersections are drawn on the image of this marker.
     * 
     * @param ds
     *            First <i>Image Source</i>
     * @param ds2
     *            Second <i>Image Source</i>
     */
    public void setSliceControlledCapable(SliceControlledCapable ds, SliceControlledCapable ds2) {
        // deregister to no longer receive updates from old sources
        if (scc1 != null) scc1.removeSliceListener(this);
        // Detach from the old sources before replacing them; on the first call both are null and
        // are skipped.
        if (scc2 != null) scc2.removeSliceListener(this);

        // Drop the cached intersection arrays of the old sources, so a source that is added again
        // is recomputed.
        resetSliceControlledCapable(scc1);
        resetSliceControlledCapable(scc2);

        // set the objects to receive updates to the current
        // slice controlled capables.
        scc1 = ds;
        // ds and ds2 must be non-null; both are dereferenced here.
        ds.addSliceListener(this);
        scc2 = ds2;
        ds2.addSliceListener(this);

        // get index for the two source images
        sliceIdx1 = ds.getActiveSliceIndex();
        sliceIdx2 = ds2.getActiveSliceIndex();

        // update the coordinates of the intersection points
        computeIntersection();
    }
    //------------------------------------------------------------------
    // public methods
    //------------------------------------------------------------------

    @Override
    public void mousePressed(MouseEvent e) {
        // While pressed, contains no longer changes containsType.
        pressed = true;
    }
    
    @Override
    public void mouseReleased(MouseEvent e) {
        // Releasing lets the next hover choose a new target.
        pressed = false;
    }

    /**
     * Called when the mouse pointer is moved while the button is down. Moves the active slice of the grabbed source(s) to the slice nearest to the mouse
     * pointer and updates the in-screen component.
     * 
     * @param e
     *            Mouse event triggering the call
     */
    @Override
    public void mouseDragged(MouseEvent e) {
        // With containsType -1 no source moves, but the component still repaints.
        Point p = e.getPoint();

        // check the first source image
        if ((containsType == 3) || (containsType == 1)) {
            // setActiveSliceIndex is only called when the nearest slice differs from the active
            // one. An index of -1 means the source has no slices.
            int oldIdx = scc1.getActiveSliceIndex();

            // get nearest index
            int newIdx = getNearestSliceIndex(scc1, p);

            if ((newIdx != -1) && (newIdx != oldIdx)) scc1.setActiveSliceIndex(newIdx);
        }

        // check the second source image
        if ((containsType == 3) || (containsType == 2)) {
            int oldIdx = scc2.getActiveSliceIndex();

            // get new index
            int newIdx = getNearestSliceIndex(scc2, p);

            if ((newIdx != -1) && (newIdx != oldIdx)) scc2.setActiveSliceIndex(newIdx);
        }

        // update the component
        repaint();
    }

    /**
     * Called when the cross image component needs to update itself on the display. This method updates the four current end point coordinates to be relative to
     * <i>Display Coordinates</i>. Once the position on the display is known, the image slice intersection can be rendered on the <i>Destination Image</i>.
     * 
     * @param g
     *            Graphics context to render on
     */
    @Override
    public void paintComponent(Graphics g) {
        // Reset on every paint, so the bulls-eye and the focus-center hit exist only when this
        // paint found a single crossing.
        focusOn = false;
        int type;
        // cache the current values of the graphic context
        Graphics2D g2 = (Graphics2D) g;
        // Only the stroke is restored at the end; the color and antialiasing hint stay set on the
        // context.
        Stroke tempStroke = g2.getStroke();

        // Display endpoints are recomputed on every paint so the lines follow the current
        // image-to-display transform; contains relies on the values from the last paint.
        updateDisplayCoordinates(disp1Start, disp1End, img1Start, img1End);
        updateDisplayCoordinates(disp2Start, disp2End, img2Start, img2End);
        
        // try to determine display intersection
        line1.setLine(disp1Start, disp1End);
        line2.setLine(disp2Start, disp2End);
        // Only result type 1, a single crossing point in intersection0, turns the focus on;
        // intersection1 is not read here.
        type = gu.intersect2DSegments(line1, line2, intersection0, intersection1);
        if( type == 1 )
            focusOn = true;                

        // set component stroke color to the marker stroke
        g2.setStroke(getMarkerStroke());

        // set second component stroke color
        g2.setColor(getForeground());

        // turn on antialiasing of the lines being drawn
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        if (focusOn) {
            // Squared so contains can compare without a square root, e.g. 19 gives 361.
            radiusSq = bullsDim * bullsDim;
            double w = bullsEye.getWidth();
            double h = bullsEye.getHeight();                
            double halfW = w/2;
            double halfH = h/2;
            double xPos, yPos;
            // Centers the ellipse on the crossing, e.g. width 19 shifts it up and left by 9.5.
            xPos = intersection0.getX() - halfW;
            yPos = intersection0.getY() - halfH;
            bullsEye.setFrame(xPos, yPos, w, h);
            g2.draw(bullsEye);
        }
        // draw the first source image slice intersection
        g2.drawLine((int) disp1Start.getX(), (int) disp1Start.getY(), (int) disp1End.getX(), (int) disp1End.getY());

        // draw the second source image slice intersection
        g2.drawLine((int) disp2Start.getX(), (int) disp2Start.getY(), (int) disp2End.getX(), (int) disp2End.getY());

        // reset to original graphics context values
        g2.setStroke(tempStroke);
    }
}
