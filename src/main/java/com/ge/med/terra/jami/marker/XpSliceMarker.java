package com.ge.med.terra.jami.marker;

import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.CTransform;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpSlice;
import com.ge.med.terra.jami.capable.SliceControlledCapable;
import com.ge.med.terra.jami.capable.SliceSourceCapable;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

/**
 * The XpSliceMarker draws a line across a viewport that is used to select
 * a slice using a sliceControlledCapable interface.
 */
public class XpSliceMarker extends XpSliceControlledMarker {
    private SliceControlledCapable scc = null;
    private SliceSourceCapable ssc = null;

    /**
     * Scratch points reused by updateDisplayCoordinates on every paint, so painting allocates no
     * new points.
     */
    private CPoint imgPt = new CPoint((byte) 0);
    private CPoint dispPt = new CPoint((byte) 1);

    private Point2D p1 = new Point2D.Double();
    private Point2D p2 = new Point2D.Double();

    private Point dp1 = new Point();
    private Point dp2 = new Point();

    /**
     * Filled in place by getImageIntersectionPoints when the source is not slice-controlled.
     */
    private Point2D[] pts = new Point2D[2];

    /**
     * x and y are not used; the line position comes only from the slice source.
     */
    public XpSliceMarker(double x, double y) {
        pts[0] = new Point2D.Double();
        pts[1] = new Point2D.Double();

        setForeground(Color.red);    
    }

    public void setImage(XpImage img) {
        super.setImage(img);
        computeIntersection();
    }

    public void updateDisplayCoordinates() {
        // Without a transform, dp1 and dp2 keep their previous values and the line is drawn where
        // it was.
        CTransform img2parent = getTransform((byte) 0, (byte) 1);

        if (img2parent != null) {
            imgPt.setPoint(p1.getX(), p1.getY(), 0.0, (byte) 0);
            img2parent.transform(imgPt, dispPt);
            dp1.setLocation(dispPt.x, dispPt.y);

            imgPt.setPoint(p2.getX(), p2.getY(), 0.0, (byte) 0);
            img2parent.transform(imgPt, dispPt);
            dp2.setLocation(dispPt.x, dispPt.y);
        }
    }

    public boolean contains(int x, int y) {
        // true when the point lies within 6 pixels of the displayed line
        if (!((dp1.x==dp2.x) && (dp1.y==dp2.y))) {
            // The probe is the diagonal segment from (x-6,y-6) to (x+6,y+6). A hit means the
            // marker line crosses that segment, and a zero-length line never hits.
            if (intersects(x-6, y-6, x+6, y+6, dp1.x, dp1.y, dp2.x, dp2.y)) {
                return true;
            }
        }
        return false;
    }

    public void mouseDragged(MouseEvent e) {
        // change the active slice while the mouse is dragged
        if (scc != null) {
            boolean changeSlice = true;  // this should query the contains(x,y) function

            Point p = e.getPoint();

            if (changeSlice) {
                int cid = scc.getActiveSliceIndex();
                // -1 means no nearest slice. The index is only set when it differs from the active
                // one, so dragging within a slice sends no notification.
                int sid = getNearestSliceIndex(scc, p);

                if (sid != -1 && (sid != cid)) {
                    //notify the sliceControlledCapable of the changed index
                    scc.setActiveSliceIndex(sid);
                }
                
                repaint();
            }
        }
    }

    public void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D)g;

        Stroke old = g2.getStroke();
        // Recomputed on every paint, so contains() uses the endpoints from the most recent paint.
        updateDisplayCoordinates();

        g2.setStroke(getMarkerStroke());
        g2.setColor(getForeground());
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);

        if (!((dp1.x==dp2.x) && (dp1.y==dp2.y))) {
            g2.drawLine((int)dp1.getX(), (int)dp1.getY(),
                (int)dp2.getX(), (int)dp2.getY());
        }

        // The previous stroke is restored so later painting with this Graphics keeps its own
        // stroke.
        g2.setStroke(old);
    }

    private void computeIntersection() {
        Point2D[] intersectionPoints = null;

        if (scc != null) {
            int sliceIndex = scc.getActiveSliceIndex();

            intersectionPoints = getImageIntersectionPoints(scc, sliceIndex);

        }
        else {
            getImageIntersectionPoints(ssc, pts);
            intersectionPoints = pts;
        }

        // setLocation copies the coordinates, so p1 and p2 hold values rather than references into
        // the returned array.
        p1.setLocation(intersectionPoints[0]);
        p2.setLocation(intersectionPoints[1]);
    }

    public void setSliceSourceCapable(SliceSourceCapable ssc) {
        // The listener is removed from the old source first, so it stops sending slice events
        // here.
        if (this.ssc != null) {
            this.ssc.removeSliceListener(this);
        }

        this.ssc = ssc;
        // Cleared so that a source that is not slice-controlled does not leave the previous
        // controller active.
        scc = null;

        // with slice controlled capable
        if(ssc instanceof SliceControlledCapable) {
            scc = (SliceControlledCapable)ssc;

            resetSliceControlledCapable(scc);
        }

        ssc.addSliceListener(this);

        computeIntersection();
    }

    public void setActiveSlice(Object updater, XpSlice slice) {
        computeIntersection();
        repaint();
    }

    /** Tests if a line from (x1,y1) to (x2,y2) intersects with the line
     *  Line 2 from (x3,y3) to (x4,y4).
     *  @param x1 x-coordinate of the first point of line 1.
     *  @param y1 y-coordinate of the first point of line 1.
     *  @param x2 x-coordinate of the second point of line 1.
     *  @param y2 y-coordinate of the second point of line 1.
     *  @param x3 x-coordinate of the first point of line 2.
     *  @param y3 y-coordinate of the first point of line 2.
     *  @param x4 x-coordinate of the second point of line 2.
     *  @param y4 y-coordinate of the second point of line 2.
     *  @return True if the two lines intersect.
     */
    protected static boolean intersects(
            int x1, int y1, int x2, int y2,
            int x3, int y3, int x4, int y4) {

        // This solves for parameters s on line 1 and t on line 2. For A(10,10) B(20,20) C(10,20)
        // D(20,10), num1 = -100, num2 = -100 and den = -200, so s = t = 0.5.
        int a1x = x4-x3;
        int a1y = y1-y3;
        int b1x = y4-y3;
        int b1y = x1-x3;
        int c1x = x2-x1;
        int c1y = y2-y1;

        int num1 = a1x*a1y - b1x*b1y;
        int den = b1x*c1x - a1x*c1y;

        int num2 = c1x*a1y - c1y*b1y;

        // den == 0 means the lines are parallel. With a zero numerator they are collinear, and
        // they count as intersecting only where their extents overlap.
        if ((den==0) && ((num1 == 0) || (num2 == 0))) {
            // A(10,10) B(20,20) C(15,15) D(40,40)
            return Math.max(x1, x2) >= Math.min(x3, x4) && Math.max(x3, x4) >= Math.min(x1, x2)
                && Math.max(y1, y2) >= Math.min(y3, y4) && Math.max(y3, y4) >= Math.min(y1, y2);
        }
        else if (den == 0) {
            // parallel but not overlapping
            // A(10,10) B(20,20) C(30,40) D(40,30)
            return false;
        }
        else {
            // settle for s and t
            double s = (double)num1/(double)den;

            double t = (double)num2/(double)den;

            if (s < 0 || s > 1 || t < 0 || t > 1) {
                // A(10,10) B(20,10) C(15,10) D(25,30)
                return false;
            }
            else {
                // A(10,10) B(20,20) C(10,20) D(20,10)
                return true;
            }
        }
    }
}
