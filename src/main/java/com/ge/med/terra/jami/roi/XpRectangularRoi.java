/*
 * A region-of-interest whose outline is a rectangle, ellipse or round rectangle held as an
 * image-space frame, drawn rotated, and hit-tested along its border. render maps the frame's four
 * corners to display space and derives the display centre, edge lengths and rotation angle from
 * them. It caches these in ccache and marks the hit-test shapes stale, so render must run before
 * containsROI gives useful answers. Corner handles resize the frame symmetrically about its centre
 * from a snapshot taken on press, and edge-midpoint handles set the angle. The nested subclasses
 * supply ideal area and length, cloning, creation gestures and GSPS descriptions, and custom
 * serialization rebuilds the transient geometry.
 */
package com.ge.med.terra.jami.roi;

import com.ge.med.idc.ComponentCreator;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.GSPSGraphic;
import com.ge.med.terra.jami.RoiActor;
import com.ge.med.terra.jami.XpGeomUtils;
import com.ge.med.terra.jami.XpHandle;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpPixelStatistics;
import com.ge.med.terra.jami.XpPropertiesManager;
import com.ge.med.terra.jami.XpRoiComponentCreator;
import com.ge.med.terra.jami.XpSlice;
import com.ge.med.terra.jami.XpVisualComponent;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.swing.JComponent;

public class XpRectangularRoi extends XpStatisticsRoi implements Cloneable, Serializable
{
    /**
     * Set from the "jami.dualscreenbad" property. When true, anchorDragged clamps the pointer to
     * the component bounds and skips the rotation step whenever clamping changed the pointer.
     */
    protected static boolean badscreendual = false;
    /**
     * Total display-pixel width removed from the drawn frame to form the inner hit-test shape;
     * each side gets half, by integer division. With the default 12, each side moves in 6 pixels.
     */
    private static int INNER_TOLERANCE = 12;
    /**
     * Total display-pixel width added to the drawn frame to form the outer hit-test shape; with
     * the default 10, each side grows by 5 pixels.
     */
    private static int OUTER_TOLERANCE = 10;
    /**
     * Decides whether the four edge-midpoint rotation handles exist, giving 8 handles, or only the
     * corner handles, giving 4.
     */
    private static boolean DO_ROTATE = true;
    /**
     * Runs once at class load, so changing the properties later has no effect on these statics.
     */
    static
    {
        String forceTopLeftPriority = XpPropertiesManager.getProperty("jami.dualscreenbad", "false");
        if (forceTopLeftPriority.toLowerCase().equals("true"))
        {
            badscreendual = true;
        }

        // The value must parse to at least two integers, taken as inner and then outer. Any
        // shorter list leaves both defaults in place.
        String tolerance = XpPropertiesManager.getProperty("jami.roi.rectangular.tolerance");
        if (tolerance != null)
        {
            int[] values = XpPropertiesManager.parseIntList(tolerance, ", ");
            if ((values != null) && values.length>=2)
            {
                INNER_TOLERANCE = values[0];
                OUTER_TOLERANCE = values[1];
            }
        }
        String rotate = XpPropertiesManager.getProperty("jami.roi.rectangular.rotate");
        // Only the text "false", in any case, disables rotation. A missing property or any other
        // value keeps it enabled.
        if (rotate != null && rotate.toUpperCase().equals("FALSE"))
        {
            DO_ROTATE = false;
        }
    }
    /**
     * Handle indices in the unrotated frame: 0 is top-left, 1 top-right, 2 bottom-right and 3
     * bottom-left. When rotation is on, 4 is top-middle, 5 bottom-middle, 6 left-middle and 7
     * right-middle.
     */
    private transient XpHandle[] handles = null;
    private transient JComponent[] components = null;
    /**
     * The image-space frame given at construction. setFrame changes this object in place.
     */
    private transient RectangularShape rs = null;
    /**
     * The unrotated display-space frame, centred on the display centre. render sets it, and the
     * rotation is applied to the graphics rather than to the shape.
     */
    private transient RectangularShape drawRs = null;
    /**
     * Cloned from rs so the hit-test bands have the same outline type as the ROI; for example, an
     * ellipse ROI gets elliptical bands.
     */
    private transient RectangularShape outerShape = null;
    private transient RectangularShape innerShape = null;
    /**
     * Scratch points reused by render, containsROI and anchorDragged, so these paths avoid
     * allocating.
     */
    private transient Point2D tmpPoint1 = new Point2D.Double();
    private transient Point2D tmpPoint2 = new Point2D.Double();
    private transient Point2D tmpPoint3 = new Point2D.Double();
    private transient Point2D tmpPoint4 = new Point2D.Double();
    /**
     * Rotation applied to the graphics during render; invT holds its inverse and restores the
     * graphics afterwards.
     */
    private AffineTransform at = new AffineTransform();
    /**
     * Scratch point pair: processAngle fills cpDisp with the pointer position and converts it into
     * cpImg.
     */
    private CPoint cpDisp = new CPoint((byte) 1);
    private CPoint cpImg = new CPoint((byte) 0);
    /**
     * Filled by render with the display centre, display edge lengths and angle; containsROI reads
     * it to undo the rotation.
     */
    private ContainmentCache ccache = new ContainmentCache();
    /**
     * Set by render and cleared by containsROI once it has rebuilt the outer and inner shapes from
     * drawRs.
     */
    private boolean dirtyContains = true;
    private transient XpGeomUtils gu = new XpGeomUtils();
    private AffineTransform invT = new AffineTransform();
    
    //
    // The following quantities are used in the process of dragging
    // anchor points to resize the ROI.  They are valid only for the
    // duration of a drag.
    //
    protected transient RectangularShape accumRS = null;
    
    /**
     * When set, createRoiStatLabel reports getIdealArea instead of getArea.
     */
    private boolean idealStatistics = false;
    /**
     * When set, corner drags apply one offset to both axes. Width and height then change by the
     * same amount, so a square frame stays square.
     */
    private boolean squareConstraints = false;
    /**
     * super must run first, because init adds handles to this component and updateHandles calls
     * the superclass.
     */
    public XpRectangularRoi(RectangularShape rs)
    {
        super(rs);
        init(rs);
    }
    
    public XpRectangularRoi(RoiShapeModel rsm)
    {
        super(rsm);
        // Assumes the model's shape is a RectangularShape; any other shape throws
        // ClassCastException.
        RectangularShape rs = (RectangularShape)rsm.getShape();
        init(rs);
    }
    
    /**
     * Clones the frame for the drawn and hit-test shapes so they share its concrete type but can
     * be resized independently, then builds the handles.
     */
    private void init(RectangularShape rs)
    {
        this.rs = rs;
        drawRs = (RectangularShape)rs.clone();
        outerShape = (RectangularShape)rs.clone();
        innerShape = (RectangularShape)rs.clone();
        createHandles();
    }
    
    /**
     * Copies the two flags into the target clone after the superclass has copied its own state;
     * callers pass the freshly built clone, not this instance.
     */
    protected void copyObject(Object obj)
    {
        XpRectangularRoi ellipse = (XpRectangularRoi)obj;
        super.copyObject(ellipse);
        ellipse.idealStatistics = idealStatistics;
        ellipse.squareConstraints = squareConstraints;
    }
    
    // Ideal-space length and area are not supported by default;
    // subclasses override these.
    public double getIdealLength()
    {
        // Always 0 here; the Ellipse, Circle and Rectangle subclasses return real values.
        return 0;
    }
    
    public double getIdealArea()
    {
        return 0;
    }
    
    /*
     *  Return the holding rectangular shape's bounds.
     */
    
    public Rectangle2D getBounds2D()
    {
        return rs.getBounds2D();
    }
    
    /**
     * Returns null for an out-of-range index or before the handles exist. For example, when
     * rotation is off, indices 4 to 7 give null.
     */
    public final XpHandle getHandle(int point)
    {
        if (handles!=null &&
                point>=0 && point<handles.length)
        {
            return handles[point];
        }
        return null;
    }
    
    protected final void setSquareConstraints(boolean bool)
    {
        squareConstraints = bool;
    }
    
    protected final boolean getSquareConstraints()
    {
        return squareConstraints;
    }
    
    public final void getFrame(Rectangle2D rect)
    {
        rect.setFrame(rs.getX(), rs.getY(), rs.getWidth(), rs.getHeight());
    }
    
    public final Rectangle2D getFrame()
    {
        Rectangle2D.Double rect = new Rectangle2D.Double();
        getFrame(rect);
        return rect;
    }
    
    /**
     * Checks each axis separately against the domain, or against the slice size when there is no
     * domain. Although named rw and rh, these hold the right and bottom limits, not sizes. If
     * either edge of the new span lies outside, that axis keeps its current position and size.
     * Example: slice width 512 with x=500 and w=20 gives x2=520 >= 512, so the horizontal change
     * is dropped while a valid vertical change still applies. The model is then synchronised.
     */
    public void setFrame(double x, double y, double w, double h)
    {
        XpSlice slice = getImage().getSlice();
        double rx=0.0, ry=0.0, rw=slice.width, rh=slice.height;
        Rectangle2D domain = getDomain();
        if (domain!=null)
        {
            rx = domain.getX();
            ry = domain.getY();
            rw = rx + domain.getWidth();
            rh = ry + domain.getHeight();
        }
        double x2 = x + w;
        double y2 = y + h;
        if (x<rx || x>=rw || x2<rx || x2>=rw)
        {
            x = rs.getX();
            w = rs.getWidth();
        }
        if (y<ry || y>=rh || y2<ry || y2>=rh)
        {
            y = rs.getY();
            h = rs.getHeight();
        }
        rs.setFrame(x, y, w, h);
        syncModel();
    }
    
    /*
     *  getCenter -
     *  Returns the center point of the enclosing rectangle.
     */
    
    public final void getCenter(Point2D point)
    {
        // This is the unrotated frame's centre in image coordinates, which is also the rotation
        // centre.
        double x = rs.getX();
        double y = rs.getY();
        point.setLocation(x + rs.getWidth()/2.0, y + rs.getHeight()/2.0);
    }
    
    public Shape getDrawShape()
    {
        return drawRs;
    }
    
    /*
     *  updateHandles -
     *  Places the handles at the rotated corners and, when rotation
     *  is enabled, at the rotated edge midpoints.
     */
    
    protected void updateHandles()
    {
        // The corners always get handles 0 to 3; handles 4 to 7 are placed only when they exist.
        super.updateHandles();
        
        double x = rs.getX();
        double y = rs.getY();
        double w = rs.getWidth();
        double h = rs.getHeight();
        getRotatedPoint(x, y, handles[0]);
        getRotatedPoint(x+w, y, handles[1]);
        getRotatedPoint(x+w, y+h, handles[2]);
        getRotatedPoint(x, y+h, handles[3]);
        if(DO_ROTATE)
        {
            getRotatedPoint(x+w/2.0, y, handles[4]);
            getRotatedPoint(x+w/2.0, y + h, handles[5]);
            getRotatedPoint(x, y + h/2.0, handles[6]);
            getRotatedPoint(x+w, y + h/2.0, handles[7]);
        }
    }
    
    /**
     * Edge handles get the crosshair-in-box shape, which sets them apart from the hollow corner
     * handles. updateHandles runs last because it needs every array slot filled.
     */
    private void createHandles()
    {
        if (components==null)
        {
            handles = new XpHandle[8];
            if(!DO_ROTATE)
            {
                handles = new XpHandle[4];
            }
            int hlen = handles.length;
            for (int i=0; i<hlen; i++)
            {
                handles[i] = new XpHandle(this, i, 16);
                add(handles[i]);
                handles[i].setFilled(false);
            }
            if(DO_ROTATE)
            {
                handles[4].setShape(XpHandle.HANDLE_CROSSHAIR, XpHandle.HANDLE_BOX);
                handles[5].setShape(XpHandle.HANDLE_CROSSHAIR, XpHandle.HANDLE_BOX);
                handles[6].setShape(XpHandle.HANDLE_CROSSHAIR, XpHandle.HANDLE_BOX);
                handles[7].setShape(XpHandle.HANDLE_CROSSHAIR, XpHandle.HANDLE_BOX);
            }
            updateHandles();
        }
    }

	/**
	 * Returns an empty string when stats is null. The standard deviation is the square root of the
	 * variance; for example, a variance of 25 is shown as sd 5. The area is the ideal or the plain
	 * area, depending on idealStatistics.
	 */
	public String createRoiStatLabel(final XpPixelStatistics stats) {
     	String sl = "";
    	if (stats!=null) {
   	        double mean = stats.getMean();
   	        double variance = stats.getVariance();
    	    double area = isIdealStatistics() ? getIdealArea() : getArea();
            sl = getRoiLabel() + ": m " + statFormat(mean) + ", sd " +
 	            statFormat(Math.sqrt(variance)) + ", " + "a " + statFormat(area) + " mm2";
	    }
	    return sl;
	}
    
    /*
     *  containsROI
     *------------------------------------------------------
     *  The RoiActor interface defines containsROI(vc, x, y)
     *  in terms of image coordinates x and y.  But the input
     *  value pair is the mouse press point, defined in
     *  display coordinates.
     */
    
    private static class ContainmentCache implements Serializable
    {
        /**
         * angle is the top edge's direction in display space in radians, cx and cy are the display
         * centre, and w and h are the display edge lengths.
         */
        public double angle;
        public double cx, cy;
        public double w, h;
    }
    
    /**
     * x and y are a display point. It is rotated by minus the cached angle about the cached
     * display centre, so it can be tested against the axis-aligned drawRs-based shapes. A hit
     * means inside the outer shape but outside the inner one, so only a border band picks the ROI.
     * Small ROIs count their whole area, and the label can also count as a hit.
     */
    public boolean containsROI(XpVisualComponent vc, int x, int y)
    {
        if (dirtyContains)
        {
            if (vc==null)
                return false;
            // This local shadows the field; it reads the current model shape rather than the rs
            // field.
            RectangularShape rs = (RectangularShape)getModelShape();
            double imgx = rs.getX();
            double imgy = rs.getY();
            double imgw = rs.getWidth();
            double imgh = rs.getHeight();
            double x1 = imgx;
            double y1 = imgy;
            double x2 = imgx + imgw;
            double y2 = imgy;
            double x3 = imgx;
            double y3 = imgy + imgh;
            double x4 = imgx + imgw;
            double y4 = imgy + imgh;
            cpImg.x = x1; cpImg.y = y1;
            vc.transform(cpImg, cpDisp, (byte) 1);
            cpImg.x = x2; cpImg.y = y2;
            vc.transform(cpImg, cpDisp, (byte) 1);
            cpImg.x = x3; cpImg.y = y3;
            vc.transform(cpImg, cpDisp, (byte) 1);
            cpImg.x = x4; cpImg.y = y4;
            vc.transform(cpImg, cpDisp, (byte) 1);
            x1 = drawRs.getX();
            y1 = drawRs.getY();
            double dw = drawRs.getWidth();
            double dh = drawRs.getHeight();
            // With the defaults, the outer shape extends 5 pixels beyond drawRs on each side, and
            // the inner shape sits 6 pixels inside, so the band is 11 pixels wide.
            int innerTolerance = INNER_TOLERANCE/2;
            int outerTolerance = OUTER_TOLERANCE/2;
            outerShape.setFrame(x1 - outerTolerance, y1 - outerTolerance, dw + OUTER_TOLERANCE, dh + OUTER_TOLERANCE);
            innerShape.setFrame(x1 + innerTolerance, y1 + innerTolerance, dw - INNER_TOLERANCE, dh - INNER_TOLERANCE);
            
            dirtyContains = false;
        }
        double w = ccache.w;
        double h = ccache.h;
        
        getRotatedPoint(x, y, -ccache.angle, ccache.cx, ccache.cy, tmpPoint1);
        boolean inside = outerShape.contains(tmpPoint1);
        if (inside)
        {
            // The hollow test applies only when both display sides exceed 6 pixels. On thinner
            // shapes the inner shape would be degenerate, so the whole outer area counts as a hit.
            if (w>6 && h > 6)
            {
                boolean hollow = !innerShape.contains(tmpPoint1);
                inside = hollow;
            }
        }
        // A label hit is checked with the raw, unrotated display point, since the label is not
        // drawn rotated.
        if (isDragByRoiLabel())
        {
            if (!inside)
            {
                Rectangle2D rlb = getRoiLabelBounds();
                if (rlb!=null)
                {
                    if (rlb.contains(x, y))
                        inside = true;
                }
            }
        }
        return inside;
    }
    
    /*
     *  render -
     *--------------------------------------------------------
     *  Draws the shape rotated about its display center and
     *  caches the geometry used by containsROI.
     */
    
    public final void render(XpVisualComponent vc, Graphics2D g)
    {
        // Marks the hit-test shapes stale, so the next containsROI rebuilds them from the drawRs
        // this call sets.
        dirtyContains = true;
        double x1, x2, x3, x4;
        double y1, y2, y3, y4;
        {
            x1 = rs.getX(); y1 = rs.getY();
            x2 = rs.getX() + rs.getWidth(); y2 = rs.getY();
            x3 = rs.getX(); y3 = rs.getY() + rs.getHeight();
            x4 = rs.getX() + rs.getWidth(); y4 = rs.getY() + rs.getHeight();
            getDisplayPoint(x1, y1, tmpPoint1);
            getDisplayPoint(x2, y2, tmpPoint2);
            getDisplayPoint(x3, y3, tmpPoint3);
            getDisplayPoint(x4, y4, tmpPoint4);
            x1 = tmpPoint1.getX();
            y1 = tmpPoint1.getY();
            x2 = tmpPoint2.getX();
            y2 = tmpPoint2.getY();
            x3 = tmpPoint3.getX();
            y3 = tmpPoint3.getY();
            x4 = tmpPoint4.getX();
            y4 = tmpPoint4.getY();
        }
        // The display centre is the mean of the four transformed corners; this holds under any
        // display scaling or rotation.
        double cx = (x1+x2+x3+x4)/4.0;
        double cy = (y1+y2+y3+y4)/4.0;
        ccache.cx = cx;
        ccache.cy = cy;
        double dx = x2 - x1;
        double dy = y2 - y1;
        // Width and height are the lengths of the transformed top and left edges, so display zoom
        // is included.
        double w = Math.sqrt(dx*dx + dy*dy);
        double dx1 = x3 - x1;
        double dy1 = y3 - y1;
        double h = Math.sqrt(dx1*dx1 + dy1*dy1);
        double x = cx - w/2.0;
        double y = cy - h/2.0;
        // atan returns only -pi/2 to pi/2, so pi is added when the top edge points left to reach
        // the opposite half-plane. Example: dx=-1 and dy=1 gives atan(-1) = -pi/4, plus pi, which
        // is 3pi/4.
        double angle = Math.atan(dy/dx);
        if (dy<0.0 && dx<0.0)
        {
            angle += Math.PI;
        }
        else if (dx<0.0 && dy>0.0)
        {
            angle += Math.PI;
        }
        ccache.w = w;
        ccache.h = h;
        ccache.angle = angle;
        {
            // The rotation is applied before the superclass draws drawRs and undone by the inverse
            // afterwards. Without the inverse, the rotation would leak into later drawing with the
            // same graphics.
            at.setToIdentity();
            drawRs.setFrame(x, y, w, h);
            at.setToRotation(angle, cx, cy);
            gu.calcInverse(at, invT);
            g.transform(at);
            super.render(vc, g);
            g.transform(invT);
        }
        // The ROI id is drawn at the left-midpoint handle, or at the top-left corner handle when
        // only four handles exist.
        int pos = 6;
        if(!DO_ROTATE)
        {
            pos = 0;
        }
        drawRoiId(vc, g, handles[pos]);
    }
    
    /*
     *  dragMouse -
     *  Moves the shape by the provided deltas (image coordinates).
     */
    
    protected void dragMouse(CPoint cp)
    {
        // cp is a move delta in image coordinates. setFrame may still reject the move on either
        // axis when it would leave the domain.
        double x = rs.getX() + cp.x;
        double y = rs.getY() + cp.y;
        setFrame(x, y, rs.getWidth(), rs.getHeight());
    }
    
    /*
     *  processAngle -
     *-------------------------------------
     *  Sets the rotation angle from the position of a dragged
     *  edge handle relative to the shape center.
     */
    
    protected void processAngle(int anchorIdx, Point origPoint)
    {
        // cnt is the image-space rotation centre and origPoint is the pointer in display space,
        // converted to image space. Left and right handles use -atan(dy/dx), and top and bottom
        // handles use atan(dx/dy). Example: the right handle at dx=10, dy=10 gives -pi/4. Because
        // of atan, the opposite handle at dx=-10, dy=-10 gives the same value. Any other index
        // keeps the current angle.
        getCenter(cnt);
        double cx = cnt.getX();
        double cy = cnt.getY();
        cpDisp.setLocation(origPoint.getX(), origPoint.getY(), 0.0);
        displayToImage(cpDisp, cpImg);
        double origX = cpImg.x;
        double origY = cpImg.y;
        
        double picAngle = getAngle();
        double dx = origX-cx;
        double dy = origY-cy;
        if(anchorIdx == 7 || anchorIdx == 6)
        {
            picAngle = -Math.atan(dy/dx);
        }
        else
        {
            if(anchorIdx == 4 || anchorIdx == 5)
            {
                picAngle = Math.atan(dx/dy);
            }
        }
        setAngle(picAngle);
    }
    
    /**
     * Snapshots the current model frame into accumRS, reusing the object after the first drag.
     * anchorDragged then works from this snapshot rather than from the live shape.
     */
    public void anchorPressed(MouseEvent me, Object anchor)
    {
        XpHandle xpch = (XpHandle)anchor;
        RectangularShape rede = (RectangularShape)getModelShape();
        if (accumRS==null)
        {
            accumRS = (RectangularShape)rede.clone();
        }
        else
        {
            accumRS.setFrame(rede.getX(), rede.getY(), rede.getWidth(), rede.getHeight());
        }
        super.anchorPressed(me, anchor);
    }
    
    
    /**
     * For corner handles, the image delta cp is rotated by the ROI angle about the origin, which
     * turns it into a pure vector in the frame's own axes. The frame is then resized
     * symmetrically, so its centre stays fixed: each component changes the size twice and the
     * origin once, in the opposite direction. Example: w=100 with corner 2 dragged by rx=5 gives
     * w=110 and x moved by -5. Edge handles instead change only the angle.
     */
    public void anchorDragged(MouseEvent me, CPoint cp, Object anchor)
    {
        // Get the modified position.
        
        int anchorNum = ((XpHandle)anchor).getAnchorPointIndex();
        Point dp = me.getPoint();
        // Adjust the width and height depending on the anchor point.
        
        double x = accumRS.getX();
        double y = accumRS.getY();
        double w = accumRS.getWidth();
        double h = accumRS.getHeight();
        if(anchorNum>=0 && anchorNum<=3)
        {
            getRotatedPoint(cp.x, cp.y, getAngle(), 0, 0, tmpPoint1);
            double rx = tmpPoint1.getX();
            double ry = tmpPoint1.getY();
            if(squareConstraints)
            {
                // Under square constraints, only the rotated vertical component is used, for both
                // axes.
                double sqCord = ry;
                switch(anchorNum)
                {
                    case 0:
                        x += sqCord;
                        y += sqCord;
                        w -= 2*sqCord;
                        h -= 2*sqCord;
                        break;
                    case 1:
                        y += sqCord;
                        h -= 2*sqCord;
                        w -= 2*sqCord;
                        x += sqCord;
                        break;
                    case 2:
                        w += 2*sqCord;
                        h += 2*sqCord;
                        x -= sqCord;
                        y -= sqCord;
                        break;
                    case 3:
                        x -= sqCord;
                        w += 2*sqCord;
                        h += 2*sqCord;
                        y -= sqCord;
                        break;
                }
            }
            else
            {
                switch(anchorNum)
                {
                    case 0:
                        x += rx;
                        y += ry;
                        w -= 2*rx;
                        h -= 2*ry;
                        break;
                    case 1:
                        y += ry;
                        h -= 2*ry;
                        w += 2*rx;
                        x -= rx;
                        break;
                    case 2:
                        w += 2*rx;
                        h += 2*ry;
                        x -= rx;
                        y -= ry;
                        break;
                    case 3:
                        x += rx;
                        w -= 2*rx;
                        h += 2*ry;
                        y -= ry;
                        break;
                }
            }
        }
        else
        {
            // The clamped coordinates are used only to detect that the pointer has left the
            // component. In that case the superclass is notified and accumRS and the frame stay
            // unchanged.
            if (badscreendual)
            {
                int px = dp.x;
                int py = dp.y;
                java.awt.Rectangle db = getComponentBounds();
                if (db.width>0 && db.height>0)
                {
                    int ddx = db.width;
                    int ddy = db.height;
                    if (px<0)
                        px = 0;
                    if (px>=ddx)
                        px = ddx-1;
                    if (py<0)
                        py = 0;
                    if (py>=ddy)
                        py = ddy-1;
                    // Pointer outside the component: skip the rotation.
                    if (px!=dp.x || dp.y!=py)
                    {
                        super.anchorDragged(me, cp, anchor);
                        return;
                    }
                }
            }
            switch (anchorNum)
            {
                case 4: processAngle(4, dp); break;
                case 5: processAngle(5, dp); break;
                case 6: processAngle(6, dp); break;
                case 7: processAngle(7, dp); break;
            }
        }
        // accumRS always keeps the computed frame, even when it is too small to apply. A later
        // drag back outward can then recover from it. Example: a width of 0.3 is stored here but
        // not pushed to the model.
        accumRS.setFrame(x, y, w, h);
        // Ignore frames that are too small.
        if (w>=0.5 && h>=0.5)
        {
            setFrame(accumRS.getX(), accumRS.getY(), accumRS.getWidth(), accumRS.getHeight());
        }
        super.anchorDragged(me, cp, anchor);
    }
    
    /**
     * This base class has no GSPS form; RoundRectangle inherits this null.
     */
    public GSPSGraphic gspsDescription()
    {
        return null;
    }
    
    /**
     * Turns a create-drag into a resize of the newly created ROI. The press goes to the
     * bottom-right handle. Each drag goes to handle 2 while the pointer is at or below the press
     * row, and to handle 0 when it is above. prevy is set only on press.
     */
    private abstract static class RectComponentCreator extends XpRoiComponentCreator
    {
        private final int resizeSE = 2;
        private final int resizeNW = 0;
        int prevy;
        
        public void mouseDragged(MouseEvent me)
        {
            XpRectangularRoi cree = (XpRectangularRoi)getCreatedRoiActor();
            int y = me.getY();
            int hand = resizeSE;
            if (y<prevy)
                hand = resizeNW;
            // getCreatedRoiActor may return null, for example before a press has created an ROI,
            // in which case the event is ignored.
            if (cree!=null)
                cree.getHandle(hand).handleDragged(me);
        }
        public void mousePressed(MouseEvent me)
        {
            super.mousePressed(me);
            
            XpRectangularRoi cree = (XpRectangularRoi)getCreatedRoiActor();
            prevy = me.getY();
            if (cree!=null)
                cree.getHandle(resizeSE).handlePressed(me);
        }
        
        public void mouseReleased(MouseEvent me)
        {
            XpRectangularRoi cree = (XpRectangularRoi)getCreatedRoiActor();
            // The superclass release is reached only when a created ROI exists.
            if (cree!=null)
            {
                cree.getHandle(resizeSE).handleReleased(me);
                super.mouseReleased(me);
            }
        }
    }
    
    //
    //------------------------------------------------------------------
    // Ellipse -
    // A base class for ellipses and circles.
    //------------------------------------------------------------------
    public static class Ellipse extends XpRectangularRoi implements Cloneable, Serializable
    {
        /**
         * Scratch point for gspsDescription, recreated with the object because it is transient.
         */
        private transient Point2D gspsTemp = new Point2D.Double();
        
        public Ellipse(Ellipse2D ell)
        {
            super(ell);
        }
        
       public Ellipse(RoiShapeModel rsm)
       {
            super(rsm);
        }
        
        /**
         * Only option 0 has a creator; every other value returns null, as in the sibling classes.
         */
        public static ComponentCreator getComponentCreator(int option)
        {
            if (option==0)
            {
                return new EllipseCreator();
            }
            return null;
        }
        
        /**
         * Pi times the two semi-axes in physical units, written as full width times full height
         * over 4. Example: a 10 by 20 pixel frame with 0.5 mm pixels gives pi*5*10/4, about 39.27.
         * It returns 0 when there is no image.
         */
        public double getIdealArea()
        {
            double area = 0.0;
            XpImage image = getImage();
            if (image!=null)
            {
                double pdx = image.getPixelDimensionX();
                double pdy = image.getPixelDimensionY();

                RectangularShape rs = (RectangularShape)getModelShape();
                area = Math.PI * (pdx*rs.getWidth()) * (pdy*rs.getHeight()) / 4.0;
            }
            return area;
        }
        
        public double getIdealLength()
        {
            double length = 0.0;
            XpImage image = getImage();
            if (image!=null)
            {
                // Ramanujan's approximation for circumference of an ellipse.
                double pdx = image.getPixelDimensionX();
                double pdy = image.getPixelDimensionY();
                RectangularShape rs = (RectangularShape)getModelShape();
                double dx = (rs.getWidth()/2.0)*pdx;
                double dy = (rs.getHeight()/2.0)*pdy;
                // dx and dy are the semi-axes in physical units; equal semi-axes take the exact
                // circle formula 2*pi*r.
                double maxDim = Math.max(dx, dy);
                double minDim = Math.min(dx, dy);
                if (maxDim==minDim)
                {
                    length = 2.0*Math.PI*maxDim;
                }
                else
                {
                    double numerator = maxDim-minDim;
                    double denominator = maxDim+minDim;
                    double h = (numerator*numerator) / (denominator*denominator); // h
                    // eccentricity
                    double i_eccentricity = Math.sqrt(1 - ((minDim*minDim) / (maxDim*maxDim)));
                    // Semi-axes 4 and 2 give h = (2/6)^2 = 1/9 and eccentricity sqrt(1-4/16),
                    // about 0.866, so the series branch is used. Only eccentricities of 0.999 and
                    // above take the asymptotic branch.
                    if (i_eccentricity<0.999)
                    {
                        length = 0.7853981633974483096156608458199*(maxDim+minDim)*(3.0*(1.0+(1.0/4.0)*h)+1.0/(1.0-(1.0/4.0)*h)); //- Combined series.
                    }
                    else
                    {
                        // For very eccentric ellipses, switch to an asymptotic approximation
                        // with a = maxDim and b = minDim.
                        double c1 = 1.7168146928204136832454004833394;
                        double c2 = 0.825056;
                        length = 4.0 * (maxDim+minDim) - (c1*maxDim*minDim/Math.pow((Math.pow(maxDim,c2)/2.0)+(Math.pow(minDim,c2)/2.0), (1.0/c2)));
                    }
                }
            }
            return length;
        }
        
        
        /**
         * Clones the model shape so the copy does not share geometry with this ROI; copyObject
         * then carries the flags over.
         */
        public Object clone()
        {
            Ellipse2D eref = (Ellipse2D)getModelShape();
            Ellipse2D ntgc = (Ellipse2D)eref.clone();
            Ellipse ntge = new XpRectangularRoi.Ellipse(ntgc);
            copyObject(ntge);
            return ntge;
        }
        
        private static class EllipseCreator extends RectComponentCreator
        {
            public RoiActor getRoiActor(double x, double y)
            {
                // The initial 5 by 3 frame has its bottom-right corner at the press point,
                // matching the creator's first drag on handle 2.
                return new Ellipse(new Ellipse2D.Double(x-5,y-3,5,3));
            }
        }
        
        /**
         * An equal-sided frame gives CIRCLE as the centre plus the point below it on the outline;
         * that point is not rotated. Otherwise it gives ELLIPSE with the long-axis endpoints first
         * and the short-axis endpoints second, each passed through getRotatedPoint.
         */
        public final GSPSGraphic gspsDescription()
        {
            GSPSGraphic gsg = null;
            RectangularShape rs = (RectangularShape)getModelShape();
            double rx = rs.getX();
            double ry = rs.getY();
            double rw = rs.getWidth();
            double rh = rs.getHeight();
            if(rw==rh)
            {
                //Circle
                Point2D cp = new Point2D.Double(rx+rw/2, ry+rh/2);
                Point2D rp1 = new Point2D.Double(rx+rw/2, ry+rh/2+rh/2);
                Point2D[] rpoints = new Point2D[2];
                rpoints[0] = cp;
                rpoints[1] = rp1;
                gsg = new XpRoiHandleContainer.GraphicDescriptor("CIRCLE", rpoints);
            }
            else if(rw>rh)
            {
                //Horizontal
                double x1 = rx;
                double y1 = ry+rh/2;
                double x2 = rx+rw;
                double y2 = ry+rh/2;
                double x3 = rx+rw/2;
                double y3 = ry;
                double x4 = rx+rw/2;
                double y4 = ry+rh;
                getRotatedPoint(x1, y1, gspsTemp);
                x1 = gspsTemp.getX();
                y1 = gspsTemp.getY();
                getRotatedPoint(x2, y2, gspsTemp);
                x2 = gspsTemp.getX();
                y2 = gspsTemp.getY();
                getRotatedPoint(x3, y3, gspsTemp);
                x3 = gspsTemp.getX();
                y3 = gspsTemp.getY();
                getRotatedPoint(x4, y4, gspsTemp);
                x4 = gspsTemp.getX();
                y4 = gspsTemp.getY();
                Point2D[] rpoints = new Point2D[4];
                rpoints[0] = new Point2D.Double(x1, y1);
                rpoints[1] = new Point2D.Double(x2, y2);
                rpoints[2] = new Point2D.Double(x3, y3);
                rpoints[3] = new Point2D.Double(x4, y4);
                gsg = new XpRoiHandleContainer.GraphicDescriptor("ELLIPSE", rpoints);
            }
            else
            {
                //Vertical
                double x1 = rx+rw/2;
                double y1 = ry;
                double x2 = rx+rw/2;
                double y2 = ry+rh;
                double x3 = rx;
                double y3 = ry+rh/2;
                double x4 = rx+rw;
                double y4 = ry+rh/2;
                getRotatedPoint(x1, y1, gspsTemp);
                x1 = gspsTemp.getX();
                y1 = gspsTemp.getY();
                getRotatedPoint(x2, y2, gspsTemp);
                x2 = gspsTemp.getX();
                y2 = gspsTemp.getY();
                getRotatedPoint(x3, y3, gspsTemp);
                x3 = gspsTemp.getX();
                y3 = gspsTemp.getY();
                getRotatedPoint(x4, y4, gspsTemp);
                x4 = gspsTemp.getX();
                y4 = gspsTemp.getY();
                Point2D[] rpoints = new Point2D[4];
                rpoints[0] = new Point2D.Double(x1, y1);
                rpoints[1] = new Point2D.Double(x2, y2);
                rpoints[2] = new Point2D.Double(x3, y3);
                rpoints[3] = new Point2D.Double(x4, y4);
                gsg = new XpRoiHandleContainer.GraphicDescriptor("ELLIPSE", rpoints);
            }
            return gsg;
        }
        
        
    }
    
    //
    //------------------------------------------------------------------
    // Circle -
    // A special case of the above for which the shape bound is square.
    //------------------------------------------------------------------
    
    public static class Circle extends XpRectangularRoi.Ellipse implements Cloneable, Serializable
    {
        /**
         * The bounds are the square around the centre with side 2r, and square constraints keep
         * corner drags equal on both axes.
         */
        public Circle(double cx, double cy, double r)
        {
            super(new Ellipse2D.Double(cx-r, cy-r, 2*r, 2*r));
            setSquareConstraints(true);
        }
        
        public Circle(RoiShapeModel rsm)
        {
            super(rsm);
        }
        
        public static ComponentCreator getComponentCreator(int option)
        {
            if (option==0)
            {
                return new CircleCreator();
            }
            return null;
        }
        
        /**
         * Uses only the X pixel size and the frame width. Example: width 10 and pixel size 0.5
         * give r=2.5, so the area is about 19.63. It returns 0 without an image.
         */
        public double getIdealArea()
        {
            double imageArea = 0.0;
            XpImage image = getImage();
            if (image!=null)
            {
                double pixelDimX = image.getPixelDimensionX();
                RectangularShape wgt = (RectangularShape)getModelShape();
                double r = 0.5*pixelDimX*wgt.getWidth();
                imageArea = Math.PI*r*r;
            }
            return imageArea;
        }
        
        /**
         * Same radius as getIdealArea. Example: r=2.5 gives about 15.71.
         */
        public double getIdealLength()
        {
            double length = 0.0;
            XpImage image = getImage();
            if (image!=null)
            {
                double pixelDimX = image.getPixelDimensionX();
                RectangularShape wgt = (RectangularShape)getModelShape();
                double r = 0.5*pixelDimX*wgt.getWidth();
                length = r*2*Math.PI;
            }
            return length;
        }
        
        /**
         * Rebuilds through the centre-and-radius constructor, taking the radius from the model
         * width.
         */
        public Object clone()
        {
            Ellipse2D eref = (Ellipse2D)getModelShape();
            double r = eref.getWidth()/2.0;
            Circle ntgc = new Circle(eref.getX()+r, eref.getY()+r, r);
            copyObject(ntgc);
            return ntgc;
        }
        
        private static class CircleCreator extends RectComponentCreator
        {
            public RoiActor getRoiActor(double x, double y)
            {
                // Creates a radius-5 circle centred on the press point.
                return new Circle(x, y, 5.0);
            }
        }
    }
    
    //
    //---------------------------------
    // Square -
    //---------------------------------
    //
    public static class Square extends XpRectangularRoi.Rectangle implements Cloneable, Serializable
    {
        /**
         * The frame has its top-left corner at x, y, and square constraints are enabled.
         */
        public Square(double x, double y, double side)
        {
            super(new Rectangle2D.Double(x, y, side, side));
            setSquareConstraints(true);
        }
        
        public Square(RoiShapeModel rsm)
        {
            super(rsm);
        }
        
        public static ComponentCreator getComponentCreator(int option)
        {
            if (option==0)
            {
                return new SquareCreator();
            }
            return null;
        }
        
        /**
         * Rebuilt from the model's position and width, so the copy is square with the original's
         * width as its side.
         */
        public Object clone()
        {
            Rectangle2D rref = (Rectangle2D)getModelShape();
            Square ntgs = new Square(rref.getX(), rref.getY(), rref.getWidth());
            copyObject(ntgs);
            return ntgs;
        }
        
        private static class SquareCreator extends RectComponentCreator
        {
            public RoiActor getRoiActor(double x, double y)
            {
                // Creates a 5 by 5 square whose top-left corner is at the press point.
                return new Square(x, y, 5.0);
            }
        }
    }

    //
    //---------------------------------
    // Rectangle -
    //---------------------------------
    //
    public static class Rectangle extends XpRectangularRoi implements Cloneable, Serializable
    {
        private transient Point2D gspsTemp = new Point2D.Double();
        public Rectangle(Rectangle2D rc)
        {
            super(rc);
        }
        
        public Rectangle(RoiShapeModel rsm)
        {
            super(rsm);
        }
        
        /**
         * Width and height are scaled by their own pixel sizes. Example: 10 by 20 pixels at 0.5 mm
         * gives 5*10 = 50. It returns 0 without an image.
         */
        public double getIdealArea()
        {
            double area = 0.0;
            XpImage image = getImage();
            if (image!=null)
            {
                double pdx = image.getPixelDimensionX();
                double pdy = image.getPixelDimensionY();
                
                RectangularShape rs = (RectangularShape)getModelShape();
                area = (pdx*rs.getWidth()) * (pdy*rs.getHeight());
            }
            return area;
        }
        
        /**
         * The perimeter in physical units; the same example gives 2*5 + 2*10 = 30.
         */
        public double getIdealLength()
        {
            double length = 0.0;
            XpImage image = getImage();
            if (image!=null)
            {
                double pdx = image.getPixelDimensionX();
                double pdy = image.getPixelDimensionY();
                
                RectangularShape rs = (RectangularShape)getModelShape();
                length = 2.0*(pdx*rs.getWidth())+2.0*(pdy*rs.getHeight());
            }
            return length;
        }
        
        /**
         * Emits a closed POLYLINE of five points: top-left, top-right, bottom-right, bottom-left,
         * then top-left again. Each corner is passed through getRotatedPoint, so the outline
         * follows the ROI's rotation.
         */
        public final GSPSGraphic gspsDescription()
        {
            Point2D[] rpoints = new Point2D[5];
            RectangularShape rs = (RectangularShape)getModelShape();
            double x1 = rs.getX();
            double y1 = rs.getY();
            double wdt = rs.getWidth();
            double hgt = rs.getHeight();
            getRotatedPoint(x1, y1, gspsTemp);
            rpoints[0] = new Point2D.Double(gspsTemp.getX(), gspsTemp.getY());
            x1 += wdt; //+x
            getRotatedPoint(x1, y1, gspsTemp);
            rpoints[1] = new Point2D.Double(gspsTemp.getX(), gspsTemp.getY());
            y1 += hgt; //+y
            getRotatedPoint(x1, y1, gspsTemp);
            rpoints[2] = new Point2D.Double(gspsTemp.getX(), gspsTemp.getY());
            x1 -= wdt; //-x
            getRotatedPoint(x1, y1, gspsTemp);
            rpoints[3] = new Point2D.Double(gspsTemp.getX(), gspsTemp.getY());
            y1 -= hgt; //-y
            getRotatedPoint(x1, y1, gspsTemp);
            rpoints[4] = new Point2D.Double(gspsTemp.getX(), gspsTemp.getY());
            
            return new XpRoiHandleContainer.GraphicDescriptor("POLYLINE", rpoints);
        }
        
        public static ComponentCreator getComponentCreator(int option)
        {
            if (option==0)
            {
                return new RectangleCreator();
            }
            return null;
        }
        
        public Object clone()
        {
            Rectangle2D rref = (Rectangle2D)getModelShape();
            Rectangle2D ntgr = (Rectangle2D)rref.clone();
            Rectangle ntgrc = new XpRectangularRoi.Rectangle(ntgr);
            copyObject(ntgrc);
            return ntgrc;
        }
        
        private static class RectangleCreator extends RectComponentCreator
        {
            public RoiActor getRoiActor(double x, double y)
            {
                // The initial 5 by 3 frame has its bottom-right corner at the press point, as in
                // EllipseCreator.
                return new Rectangle(new Rectangle2D.Double(x-5,y-3,5,3));
            }
        }
    }
    
    //
    //------------------------------------------------------------------
    // RoundRectangle -
    //------------------------------------------------------------------
    //
    public static class RoundRectangle extends XpRectangularRoi implements Serializable
    {
        public RoundRectangle(RoundRectangle2D rr)
        {
            super(rr);
        }
        
        public RoundRectangle(RoiShapeModel rsm)
        {
            super(rsm);
        }
        
        public static ComponentCreator getComponentCreator(int option)
        {
            if (option==0)
            {
                return new RoundRectangleCreator();
            }
            return null;
        }
        
        public Object clone()
        {
            RoundRectangle2D rref = (RoundRectangle2D)getModelShape();
            RoundRectangle2D ntgr = (RoundRectangle2D)rref.clone();
            RoundRectangle ntgrc = new XpRectangularRoi.RoundRectangle(ntgr);
            copyObject(ntgrc);
            return ntgrc;
        }
        
        private static class RoundRectangleCreator extends RectComponentCreator
        {
           public RoiActor getRoiActor(double x, double y)
            {
                // The initial 5 by 2 frame has its bottom-right corner at the press point, with
                // arc width and height of 5.
                return new RoundRectangle(new RoundRectangle2D.Double(x-5,y-2,5,2,5,5));
            }
        }
    }
    
    /**
     * rs is transient, so after the default fields this writes a type tag and the frame values by
     * hand. The round rectangle also writes its arc height and then its arc width. readObject must
     * read them in this same order.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException
    {
        try {
            oos.defaultWriteObject();
            if(rs instanceof Rectangle2D.Double){
                oos.writeObject(new String("Rectangle2D.Double"));
                oos.writeDouble(rs.getX());
                oos.writeDouble(rs.getY());
                oos.writeDouble(rs.getWidth());
                oos.writeDouble(rs.getHeight());
            }else if(rs instanceof Ellipse2D.Double){
                oos.writeObject(new String("Ellipse2D.Double"));
                oos.writeDouble(rs.getX());
                oos.writeDouble(rs.getY());
                oos.writeDouble(rs.getWidth());
                oos.writeDouble(rs.getHeight());
            }else if(rs instanceof RoundRectangle2D.Double){
                oos.writeObject(new String("RoundRectangle2D.Double"));
                RoundRectangle2D.Double newRs=(RoundRectangle2D.Double)rs;
                oos.writeDouble(newRs.getX());
                oos.writeDouble(newRs.getY());
                oos.writeDouble(newRs.getWidth());
                oos.writeDouble(newRs.getHeight());
                oos.writeDouble(newRs.getArcHeight());
                oos.writeDouble(newRs.getArcWidth());
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }
    
    /**
     * Reads the tag written by writeObject, rebuilds the shape, installs it as the model, and runs
     * init so the handles and derived shapes exist again. It then recreates the transient scratch
     * objects that deserialization leaves null. An unknown tag raises IOException, and
     * ClassNotFoundException is rethrown wrapped in an IOException.
     */
    private void readObject(ObjectInputStream ois) throws IOException
    {
        try {
            ois.defaultReadObject();
            
            String shape = (String)ois.readObject();
            
            if (shape.compareTo("Rectangle2D.Double")==0){
                Rectangle2D.Double newRs = null;
                newRs  = new Rectangle2D.Double(ois.readDouble(), ois.readDouble(), ois.readDouble(), ois.readDouble());
                
                setRoiShapeModel(new RoiShapeModel(newRs));
                init(newRs);
            }else if(shape.compareTo("Ellipse2D.Double")==0){
                Ellipse2D.Double newRs = null;
                newRs  = new Ellipse2D.Double(ois.readDouble(), ois.readDouble(), ois.readDouble(), ois.readDouble());
                
                setRoiShapeModel(new RoiShapeModel(newRs));
                init(newRs);
            }else if(shape.compareTo("RoundRectangle2D.Double")==0){
                RoundRectangle2D.Double newRs = null;
                double rrx = ois.readDouble();
                double rry = ois.readDouble();
                double rrw = ois.readDouble();
                double rrh = ois.readDouble();
                double arcH = ois.readDouble();
                double arcW = ois.readDouble();
                // The arc values were read height first, then width, and are passed in the
                // constructor's width-then-height order.
                newRs  = new RoundRectangle2D.Double(rrx, rry, rrw, rrh, arcW, arcH);
                
                setRoiShapeModel(new RoiShapeModel(newRs));
                init(newRs);
            }else{
                throw new IOException("Unknown shape type: " + shape);
            }
            
            tmpPoint1 = new Point2D.Double();
            tmpPoint2 = new Point2D.Double();
            tmpPoint3 = new Point2D.Double();
            tmpPoint4 = new Point2D.Double();
            gu = new XpGeomUtils();
            cnt = new Point2D.Double();
            
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            throw new IOException(e.getMessage(), e);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }
    
    protected void setRoiShapeModel(RoiShapeModel rsm)
    {
        super.setRoiShapeModel(rsm);
    }
    
    /**
     * Scratch centre for processAngle. It is transient, so readObject recreates it.
     */
    private transient Point2D cnt = new Point2D.Double();
    
    public boolean isIdealStatistics()
    {
        return idealStatistics;
    }

    /**
     * Selects which area createRoiStatLabel reports.
     */
    public void setIdealStatistics(boolean iss)
    {
        idealStatistics = iss;
    }
    
}
