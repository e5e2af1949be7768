package com.ge.med.terra.jami.marker;

import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpSlice;
import com.ge.med.terra.jami.capable.SliceControlledCapable;
import com.ge.med.terra.jami.capable.SliceListener;
import com.ge.med.terra.jami.capable.SliceSourceCapable;

import java.awt.BasicStroke;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Map;

/**
 * Defines an <i>XpSliceControlledMarker</i> that is able to extend the <i>Marker</i> to maintain references and cached values that depend on the
 * <i>XpSliceControlledCapable</i> object on which it is displayed.
 * <p>
 * Used as the super class for drawing cross images and diagonal references on other images.
 * 
 * 
 * @see com.ge.med.terra.jami.marker.XpMarker
 * @see com.ge.med.terra.jami.capable.SliceControlledCapable
 */
public abstract class XpSliceControlledMarker extends XpMarker implements SliceListener {
    /**
     * Keys are SliceControlledCapable sources. Each value is a Point2D[][] indexed by slice, then
     * start and end in image coordinates.
     */
    protected Map intPtsMap = new HashMap();

    /** The <i>Stroke</i> to draw the <i>Marker</i> with */
    private Stroke markerStroke = new BasicStroke(2);

    /** Coordinate representation of point clicked on in <i>Display System</i> */
    private CPoint cpDisp = new CPoint((byte) 1);

    /** Coordinate representation of point clicked on in <i>Image System</i> */
    private CPoint cpImg = new CPoint((byte) 0);

    /**
     * Temporary point used for calculating nearest source image.
     */
    private Point dp = new Point();
    // --------------------------------------------------------------------------------
    // constructor
    // --------------------------------------------------------------------------------
    /**
     * Registers this marker for its own mouse events.
     */
    public XpSliceControlledMarker() {
        // register for mouse and mouse motion events
        addMouseListener(this);
        addMouseMotionListener(this);
    }

    // ---------------------------------------------------------------------------------------
    // public methods
    // ---------------------------------------------------------------------------------------


    /**
     * Used to set the <i>Image</i> of which this <i>Marker</i> will be displayed on. This method must be overriden because the intersection points of the given
     * <i>Image</i> parameter must be reset as it has a (possibly) new in-plane set of slices.
     * 
     * @param image
     *            Image being set
     */
    @Override
    public void setImage(XpImage image) {
        // let the superclass store the image
        super.setImage(image);

        // clear the map for any set source capable
        intPtsMap.clear();
    }

    // ---------------------------------------------------------------------------------------
    // protected methods
    // ---------------------------------------------------------------------------------------
    /**
     * This <i>Marker</i> will keep cached values for each set <i>SliceSourceCapable</i> object that will map the set of calculated intersection points that need to be
     * drawn per slice of the <i>SliceContollerCapable</i> object. Whenever the <i>SliceSourceCapable</i> object is removed as a slice source, it must be removed from
     * the map.
     * 
     * @param capable
     *            The slice source being set
     */
    protected void resetSliceControlledCapable(SliceControlledCapable capable) {
        // Must be called when a source is replaced, or its stale intersections stay cached.
        intPtsMap.remove(capable);
    }

    /**
     * Used by sub-classes to set the <i>Stroke</i> of the <i>Marker</i>.
     * 
     * @param newStroke
     *            The <i>Stroke</i> to use to draw the <i>Marker</i> with
     */
    public final void setMarkerStroke(Stroke newStroke) {
        markerStroke = newStroke;
    }

    /**
     * Returns the <i>Stroke</i> used to draw the <i>Marker</i> with.
     * 
     * @return The <i>Stroke</i> used to draw the <i>Marker</i> with
     */
    public final Stroke getMarkerStroke() {
        return markerStroke;
    }

    /**
     * This <i>Marker</i> will calculate the point of intersection for the <i>image</i> slice that this <i>Marker</i> is set to for intersections with the given
     * <i>SliceSourceCapable</i> object. The intersections will be in <i>Image Coordinate System</i> and will be saved in the points array given
     * 
     * @param capable
     *            <i>SliceSourceCapable</i> determining the <i>Image Slice</i> to be intersected with
     * @param points
     *            Output array for the start and end points of the intersections. These values will be in <i>Image Volume Coordinate System</i>
     * @return <tt>true</tt> if the <i>Image</i> of this <i>Marker</i> instance has been set and the given <i>SliceSourceCapable</i> object is not null.
     *         Returns <tt>false</tt> otherwise.
     * @see com.ge.med.terra.jami.capable.SliceSourceCapable
     */
    protected final boolean getImageIntersectionPoints(SliceSourceCapable capable, Point2D[] points) {
        // Computes directly from the active slice and bypasses intPtsMap.
        XpImage i = getImage();
        if ((i != null) && (capable != null)) {
            XpSlice is = capable.getActiveSlice();
            XpSlice dicomSlice = i.getSlice();
            dicomSlice.getIntersection(is, points);
            return true;
        } else
            return false;
    }

    /**
     * Function will return the array of <tt>Point2D</tt>s that mapped the given index with the given <i>SliceControlledCapable</i> object.
     * 
     * 
     * <i>Caching Scheme:</i> This <i>Marker</i> caches slice intersection points for each given <i>SliceControlledCapable</i> object. If a
     * <i>SliceControlledCapable</i> object is not part of the map, the <i>Point2D</i> objects are calculated for all of its slices and stored.
     * 
     * @param capable
     *            the source whose slices are intersected with the image slice
     * @param index
     *            the slice index of the source
     * @return The array of <tt>Point2D</tt>s that maps the slice intersection points for the given <i>SliceControlledCapable</i> object indexed by the given argument.
     *         Dynamically calculated if the object does not currently exist in the <i>intPtsMap</i> object. Returns <tt>null</tt> if this <i>XpSliceControlledMarker</i>
     *         component does not have an <i>Image</i> set.
     * @see com.ge.med.terra.jami.capable.SliceControlledCapable
     * @see com.ge.med.terra.jami.capable.SliceListener
     */
    protected Point2D[] getImageIntersectionPoints(SliceControlledCapable capable, int index) {
        XpImage image = getImage();
        if (image != null) {
            // On a miss, every slice of the source is intersected at once. The cache lasts until
            // setImage or resetSliceControlledCapable.
            Point2D[][] intPts = (Point2D[][]) intPtsMap.get(capable);

            if (intPts == null) {
                // create exact number of arrays
                int n = capable.getNumSlices();
                intPts = new Point2D[n][];

                // the slice of the image this marker is drawn on
                XpSlice dicomSlice = image.getSlice();

                // perform the intersections
                for (int i = 0; i < n; i++) {
                    XpSlice is = capable.getSlice(i);
                    intPts[i] = new Point2D[2];
                    intPts[i][0] = new Point2D.Double();
                    intPts[i][1] = new Point2D.Double();
                    dicomSlice.getIntersection(is, intPts[i]);
                }

                // place in the map
                intPtsMap.put(capable, intPts);
            }
            // index must be in [0, getNumSlices()). The array is shared with the cache, so callers
            // copy rather than modify it.
            return intPts[index];
        }
        return null;
    }

    /**
     * Used to test for the intersection of two line segments.
     * 
     * @param lX1
     *            Start point <i>X</i> coordinate of the first line
     * @param lY1
     *            Start point <i>Y</i> coordinate of the first line
     * @param lX2
     *            End point <i>X</i> coordinate of the first line
     * @param lY2
     *            End point <i>Y</i> coordinate of the first line
     * @param rX1
     *            Start point <i>X</i> coordinate of the second line
     * @param rY1
     *            Start point <i>Y</i> coordinate of the second line
     * @param rX2
     *            End point <i>X</i> coordinate of the second line
     * @param rY2
     *            End point <i>Y</i> coordinate of the second line
     * @return <tt>true</tt> if the two lines intersect and <tt>false</tt> otherwise.
     */
    protected static boolean intersects(int lX1, int lY1, int lX2, int lY2, int rX1, int rY1, int rX2, int rY2) {
        // direction vectors and offset between the two start points
        int rdx = rX2 - rX1;
        // Parametric segment test: ua and ub locate the crossing along each segment.
        int startDy = lY1 - rY1;
        int rdy = rY2 - rY1;
        int startDx = lX1 - rX1;
        int ldx = lX2 - lX1;
        int ldy = lY2 - lY1;

        // denom 0 means parallel; both numerators zero as well means coincident.
        int denom = rdy * ldx - rdx * ldy;
        int numA = rdx * startDy - rdy * startDx;
        int numB = ldx * startDy - ldy * startDx;

        // parallel and coincident lines, intersecting only where their extents overlap
        if ((denom == 0) && (numA == 0) && (numB == 0))
            return Math.max(lX1, lX2) >= Math.min(rX1, rX2) && Math.max(rX1, rX2) >= Math.min(lX1, lX2)
                && Math.max(lY1, lY2) >= Math.min(rY1, rY2) && Math.max(rY1, rY2) >= Math.min(lY1, lY2);
        else
            // parallel but not coincident
        if (denom == 0) {
            return false;
        } else {
            // For (0,0)-(10,10) against (0,10)-(10,0), denom is -200 and numA and numB are -100,
            // so ua = ub = 0.5, meeting at (5,5). Endpoints count as hits.
            double ua = (double) numA / denom;
            double ub = (double) numB / denom;

            return ((ua >= 0.0) && (ua <= 1.0) && (ub >= 0.0) && (ub <= 1.0));
        }
    }

    /**
     * Returns the index of the slice of the given source whose intersection line center is nearest to the given display point, or -1 if there is none.
     */
    protected final int getNearestSliceIndex(SliceControlledCapable capable, Point p) {
        // Pointer display coordinates are mapped to image coordinates to match the cached points.
        cpDisp.setLocation(p.x, p.y, 0.0);
        transform(cpDisp, cpImg, (byte) 0);
        double minDist = Double.MAX_VALUE;
        int minIndex = -1;
        // With zero slices the loop is skipped and -1 is returned.
        int numSlices = capable.getNumSlices();

        for (int i = 0; i < numSlices; i++) {
            Point2D[] intPts = getImageIntersectionPoints(capable, i);
            // dp is an integer Point, so the midpoint is rounded, e.g. (5,2.5) becomes (5,3).
            dp.setLocation((intPts[0].getX() + intPts[1].getX()) / 2, (intPts[0].getY() + intPts[1].getY()) / 2);

            double dx = (double) dp.getX() - cpImg.x;
            double dy = (double) dp.getY() - cpImg.y;
            // Squared distances keep the same order without a square root. The strict comparison
            // gives ties to the lower index.
            double distSq = dx * dx + dy * dy;

            if (distSq < minDist) {
                minDist = distSq;
                minIndex = i;
            }
        }

        return minIndex;
    }
}
