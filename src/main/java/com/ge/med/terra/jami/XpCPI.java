/*
 * Converts between image scenes and a presentation-state model built from DICOM-style modules:
 * displayed area, softcopy VOI and presentation LUTs, graphic and text annotations, shutters and a
 * spatial transformation. The createCPI and add2CPI path reads each scene's frame, render
 * attributes, ROIs and user annotations, and records them as module items that reference frames by
 * SOP UIDs or by frame index. The instance applyCPI(List) runs the other way: it resolves those
 * references to scenes through SceneCache, rebuilds ROIs and text, and sets colormap, pan, zoom,
 * orientation and windowing on the render attributes. Static scratch objects and the VP_DIM
 * viewport are shared by both directions.
 */
package com.ge.med.terra.jami;

import com.ge.med.idc.ClipCapable;
import com.ge.med.jnu.JnMatrix;
import com.ge.med.jnu.JnVector;
import com.ge.med.terra.jami.capable.GraphicEditable;
import com.ge.med.terra.jami.filter.XpImageLut;
import com.ge.med.terra.jami.render.XpColorOverlay;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;
import com.ge.med.terra.jami.roi.XpPolygonRoi;
import com.ge.med.terra.jami.roi.XpRectangularRoi;
import com.ge.med.terra.jami.roi.XpStatisticsRoi;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Each instance holds one presentation state: the module lists and objects below are filled by
 * add2CPI and read back by the instance applyCPI. The static methods do the conversions, sharing
 * the static scratch fields and the debug and editable flags across all instances.
 */
public class XpCPI
{
    /////////////////////////////////////////
    // Constant Values
    /////////////////////////////////////////
    private static final double EPSILON = 0.0001;
    /**
     * Scratch 3x3 system and vectors that applyCPI reuses to solve for the displayed-area affine
     * transform. Every solve overwrites them, so their contents only mean something within one
     * pass of the displayed-area loop.
     */
    private static JnMatrix matrix = new JnMatrix(3,3);
    private static JnVector rhs    = new JnVector(3);
    private static JnVector solutionX = new JnVector(3);
    private static JnVector solutionY = new JnVector(3);
    /**
     * Scratch DICOM elements shared by createCPI, add2CPI and SceneCache. The code reads value
     * right after each getValue call on them and before it queries another image.
     */
    private static XpDicomElement sopUID = new XpDicomElement(0x0008,0x0018);
    private static XpDicomElement sopClassUID = new XpDicomElement(0x0008,0x0016);
    /**
     * Scratch points for the pan and zoom arithmetic in applyCPI. tempPt1 holds the input point,
     * and tempPt2 and tempPt3 receive inverse-transformed points; each use overwrites them.
     */
    private static Point2D tempPt1 = new Point2D.Double();
    private static Point2D tempPt2 = new Point2D.Double();
    private static Point2D tempPt3 = new Point2D.Double();
    /**
     * When true, the builder and the applier print corners, transforms, pan and zoom to standard
     * output. It is set through setDebug and shared by all instances.
     */
    private static boolean debug = false;
    /**
     * Read only when objects are created. createROI passes it to every GraphicEditable ROI, and
     * applyCPI turns off editing and resizing of restored text annotations when it is false.
     * Changing it later does not affect ROIs or annotations that already exist.
     */
    private static boolean editable = true;

    /**
     * Largest x spread, measured after rotation, that createROI still accepts as a vertical
     * rectangle edge when it decides whether a closed five-point polyline is a rectangle.
     */
    private static double SMALL_NUM = 1.0E-3;
    /**
     * Side of the square viewport. add2CPI maps displayed-area corners through a VP_DIM by VP_DIM
     * viewport and applyCPI solves against a reference of the same size, so both directions share
     * one frame of reference whatever refSize is passed to add2CPI.
     */
    private static final int VP_DIM = 512;
    /////////////////////////////////////////
    //Constant Values Specific to the enums  present in the DICOM Definitions
    /////////////////////////////////////////
    //Presentation Size mode
    public static final String SCALE_TO_FIT = "SCALE TO FIT";
    /**
     * add2CPI maps presentation size modes 100, 101 and 102 to SCALE_TO_FIT, TRUE_SIZE and
     * MAGNIFY, and applyCPI maps the names back to those numbers.
     */
    public static final String TRUE_SIZE = "TRUE SIZE";
    public static final String MAGNIFY = "MAGNIFY";
    //Justification
    public static final String LEFT = "LEFT";
    public static final String RIGHT = "RIGHT";
    public static final String CENTER = "CENTER";
    //Graphic Type
    public static final String POINT = "POINT";
    /**
     * createROI dispatches on these graphic-type names. POINT yields no ROI, POLYLINE yields
     * either a rotated rectangle or a polygon, INTERPOLATED always yields a polygon, and CIRCLE
     * and ELLIPSE yield ellipse ROIs.
     */
    public static final String POLYLINE = "POLYLINE";
    public static final String INTERPOLATED = "INTERPOLATED";
    public static final String CIRCLE = "CIRCLE";
    public static final String ELLIPSE = "ELLIPSE";
    //Shutter shape
    public static final String RECTANGULAR = "RECTANGULAR";
    /**
     * addDisplayShutter picks one of these names from the Java shape class, and getShape turns the
     * name back into a shape. Bitmap shutters are kept apart in BitmapDisplayShutter.
     */
    public static final String CIRCULAR = "CIRCULAR";
    public static final String POLYGONAL = "POLYGONAL";
    //Overlay Subtype
    public static final String USER = "USER";
    public static final String AUTOMATED = "AUTOMATED";
    //Overlay Shutter Shape
    public static final String BITMAP = "BITMAP";
    //Shape of Presentation LUT
    public static final String IDENTITY = "IDENTITY";
    /**
     * pLutShape is INVERSE only when the first image added is video-inverted and no later image
     * disagrees. applyCPI sets inversion on every scene from whether the shape equals INVERSE.
     */
    public static final String INVERSE = "INVERSE";

    //////////////////////////////////////////////////////////////////////
    //JAMI Implementation of the Common Presentation-State Data Structures & Modules
    //////////////////////////////////////////////////////////////////////
    private List displayedAreaModule = new ArrayList();
    /**
     * These lists hold DisplayedArea, GraphicAnnotation and SoftcopyVoiLut items. The getters
     * return the lists themselves, so the items that add2CPI adds are the ones applyCPI later
     * walks.
     */
    private List graphicAnnoModule = new ArrayList();
    private List softcopyVoiModule = new ArrayList();
    /**
     * One presentation LUT is shared by every image of the state. add2CPI fills it from the first
     * image and clears the parts that later images contradict.
     */
    private SoftcopyPresentationLut softPresModule = new SoftcopyPresentationLut();
    private ModalityLut modalityLutModule = new ModalityLut();

    ///////////////////////////////////////////////////////////////////////////////
    //Implementation Specific Presentation-State Module Objects
    ///////////////////////////////////////////////////////////////////////////////
    private SpatialTransformation st = new SpatialTransformation();
    /**
     * idShutter is the image-coordinate shutter (system 0) and dShutter the display shutter
     * (system 1). Both stay null until addDisplayShutter or setDisplayShutter assigns them, and
     * applyCPI(XpCPI, ClipCapable) skips a null one.
     */
    private DisplayShutter idShutter = null;
    private DisplayShutter dShutter = null;
    /**
     * Assigned only by setBitmapDisplayShutter.
     */
    private BitmapDisplayShutter bdShutter = null;

    /**
     * Counts the images passed through add2CPI into this instance. While it is zero, the next
     * image sets the presentation LUT shape and data; once it is nonzero, later images are only
     * compared against them.
     */
    private int nImages = 0;//Keep track of # of images in this CPI

    public final List getDisplayedArea()
    {
        return(displayedAreaModule);
    }

    /**
     * Returns the image shutter for coordinate system 0, the display shutter otherwise.
     */
    public final DisplayShutter getDisplayShutter(int system)
    {
        // Any value other than 0, not only 1, selects the display shutter.
        if (system == 0)
            return(idShutter);
        else
            return(dShutter);
    }

    /**
     * Sets the image shutter for coordinate system 0, the display shutter otherwise.
     */
    public final void setDisplayShutter(DisplayShutter s,int system)
    {
        if (system == 0)
            this.idShutter = s;
        else
            this.dShutter = s;
    }
    /**
     * getBitmapDisplayShutter
     *
     * @return BitmapDisplayShutter
     */
    public final BitmapDisplayShutter getBitmapDisplayShutter()
    {
        return(bdShutter);
    }

    public final List getGraphicAnnotation()
    {
        return(graphicAnnoModule);
    }

    public final List getSoftcopyVoiLut()
    {
        return(softcopyVoiModule);
    }

    public final SoftcopyPresentationLut getSoftcopyPresentationLut()
    {
        return(softPresModule);
    }

    public final ModalityLut getModalityLut()
    {
        return(modalityLutModule);
    }

    public static void setDebug(boolean b)
    {
        debug = b;
    }

    public static void setEditable(boolean b)
    {
        editable = b;
    }

    /**
     *
     * @return SpatialTransformation
     */
    public final SpatialTransformation getSpatialTransformation()
    {
        return(st);
    }

    public final void setSpatialTransformation(XpImageOrientation ior)
    {
        st.flipHorizontal = ior.getFlip();
        double theta = ior.getAngle();
        // The angle is stored negated when the flip is set, and applyCPI negates it again before
        // applying it. For example, an angle of 30 with a flip is stored as -30 and applied as 30.
        st.angle = (st.flipHorizontal) ? -theta : theta;
    }



    //////////////////////////////////////////////////////////////////////////////////////////
    // Helper Method:  duplicate a list of Point2D objects.
    //////////////////////////////////////////////////////////////////////////////////////////
    private static List dupPointList(List src)
    {
        // Each point is copied into a new Point2D.Double, so createROI can rotate the copies in
        // place without moving the caller's graphic data. An element that is not a Point2D throws
        // ClassCastException.
        List newList = new ArrayList();
        for (int index = 0; index < src.size(); index++) {
            Point2D p = (Point2D)src.get(index);
            Point2D dup = new Point2D.Double();
            dup.setLocation(p);
            newList.add(dup);
        }
        return(newList);
    }


    //////////////////////////////////////////////////////////////////////////////////////////
    //createROI(..)
    //
    // Create A ROI based on Parameter.
    //////////////////////////////////////////////////////////////////////////////////////////
    public static RoiActor createROI(String roiType, List points, boolean filled, byte graphicUnits)
    {
        // The result stays null for POINT, for any unrecognised type and for an ELLIPSE whose
        // first two points coincide. Every non-null result is an XpStatisticsRoi, so applyCPI can
        // label it.
        XpStatisticsRoi roi = null;
        if (roiType.equals(XpCPI.POINT)) {
            // Points produce no ROI

        } else if  (roiType.equals(XpCPI.POLYLINE)) {

            // A polyline is first tested as a closed, possibly rotated rectangle. If that test
            // fails, it becomes a polygon through its original points.
            int sz = points.size();
            boolean isRectangle = false;

            List dupPoints = dupPointList(points);
            // If 5 points ==> rectangle
            if (sz == 5) {
                // Five points are read as four corners plus the first corner repeated. Any other
                // count goes straight to the polygon branch.
                Point2D pt0,pt1,pt2,pt3,pt4;
                pt0 = (Point2D)dupPoints.get(0);
                pt1 = (Point2D)dupPoints.get(1);
                pt2 = (Point2D)dupPoints.get(2);
                pt3 = (Point2D)dupPoints.get(3);
                pt4 = (Point2D)dupPoints.get(4);
                //If the polyline is closed at this point it may be
                //a (possibly rotated) rectangle
                if ((pt0.getX() == pt4.getX()) && (pt0.getY() == pt4.getY()))
                {
                    // The centroid averages only the first four points, because the fifth repeats
                    // the first.
                    double avgX = (double)(pt0.getX() + pt1.getX() + pt2.getX() + pt3.getX())/ (double)4;
                    double avgY = (double)(pt0.getY() + pt1.getY() + pt2.getY() + pt3.getY())/ (double)4;

                    //Calculate the angle that the upper horizontal line makes...that's our theta...
                    double denominator = pt1.getX() - pt0.getX();
                    double numerator   = pt0.getY() - pt1.getY();
                    // theta is the slope angle of edge 0-1. Example: corners
                    // (0,0),(10,0),(10,10),(0,10),(0,0) give numerator 0 and denominator 10, so
                    // theta is 0.
                    double theta = Math.atan(numerator/denominator);

                    // Each copy is rotated in place about the centroid by theta. The test below
                    // then checks whether edges 1-2 and 0-3 have become vertical.
                    XpGeomUtils geo = new XpGeomUtils();
                    geo.getRotatedPoint(pt0.getX(), pt0.getY(),theta,avgX,avgY,pt0);
                    geo.getRotatedPoint(pt1.getX(), pt1.getY(),theta,avgX,avgY,pt1);
                    geo.getRotatedPoint(pt2.getX(), pt2.getY(),theta,avgX,avgY,pt2);
                    geo.getRotatedPoint(pt3.getX(), pt3.getY(),theta,avgX,avgY,pt3);
                    geo.getRotatedPoint(pt4.getX(), pt4.getY(),theta,avgX,avgY,pt4);

                    // Both x spreads must stay under SMALL_NUM for a rectangle. The square example
                    // gives 0 for both and is accepted; a shape that leaves either spread at
                    // SMALL_NUM or more falls through to the polygon branch.
                    double widthTop = Math.abs(pt1.getX()-pt2.getX());
                    double widthBottom = Math.abs(pt0.getX()-pt3.getX());

                    if ( (widthTop < SMALL_NUM) && (widthBottom < SMALL_NUM) ) {

                        if (debug) {
                            System.out.println("A RECTANGLE FOUND....");
                        }
                        double px;
                        double py;

                        // The bounding box is taken over all five rotated points, giving the
                        // rectangle in its unrotated frame. For the square example it is
                        // (0,0,10,10) with angle 0.
                        double xMax = -Double.MAX_VALUE;
                        double xMin = Double.MAX_VALUE;
                        double yMax = -Double.MAX_VALUE;
                        double yMin = Double.MAX_VALUE;
                        for (int count = 0; count < dupPoints.size(); count++) {
                            Point2D pt = (Point2D)dupPoints.get(count);
                            px = pt.getX();
                            py = pt.getY();
                            if (px < xMin) {
                                xMin = px;
                            }
                            if (px > xMax) {
                                xMax = px;
                            }
                            if (py < yMin) {
                                yMin = py;
                            }
                            if (py > yMax) {
                                yMax = py;
                            }
                        }
                        double rectWidth = Math.abs((double)(xMin - xMax));
                        double rectHeight = Math.abs((double)(yMin - yMax));
                        Rectangle2D.Double bounds = new Rectangle2D.Double(xMin,yMin,rectWidth,rectHeight);
                        XpRectangularRoi rect = new XpRectangularRoi.Rectangle(bounds);
                        //Keep track of the angle this rectangle makes
                        rect.setAngle(theta);
                        roi = rect;
                        // Setting isRectangle here keeps the polygon branch below from replacing
                        // this ROI.
                        isRectangle = true;
                    }
                }
            }
            // FALLTHROUGH: not a rectangle ==> polygon
            if (!isRectangle) {
                // The polygon uses the caller's original points, not the rotated copies, so a
                // shape rejected as a rectangle keeps its drawn position.
                Point2D[] nodes = new Point2D[sz];

                double px;
                double py;
                for (int count = 0; count < sz; count++) {
                    Point2D pt = (Point2D)points.get(count);
                    px = pt.getX();
                    py = pt.getY();
                    nodes[count] = new Point2D.Double(px,py);
                }
                // More than 50 nodes passes false as the last constructor argument. Exactly 50
                // nodes still passes true.
                boolean doCalcs = (nodes.length > 50) ? false : true;
                roi = new XpPolygonRoi(nodes,false,doCalcs);
            }

        } else if (roiType.equals(XpCPI.INTERPOLATED)) {
            // An interpolated curve is stored as a polygon through its given points, with the same
            // 50-node threshold as the polyline branch.
            int sz = points.size();
            Point2D[] nodes = new Point2D[sz];

            double px;
            double py;
            for (int count = 0; count < sz; count++) {
                Point2D pt = (Point2D)points.get(count);
                px = pt.getX();
                py = pt.getY();
                nodes[count] = new Point2D.Double(px,py);
            }
            boolean doCalcs = (nodes.length > 50) ? false : true;
            roi = new XpPolygonRoi(nodes,false,doCalcs);
        } else if (roiType.equals(XpCPI.CIRCLE)) {
            double cx0;
            double cy0;

            // CIRCLE Need 2 points to generate (center,point-on-circle)
            Point2D centerPt = (Point2D)points.get(0);
            Point2D cornerPt = (Point2D)points.get(1);
            cx0 = centerPt.getX();
            cy0 = centerPt.getY();

            // Find the radius (point-on-circle - center)
            double dx = (cornerPt.getX() - cx0);
            double dy = (cornerPt.getY() - cy0);
            // The radius is the distance from the first point to the second, so at least two
            // points are needed. Example: center (5,5) and point (8,9) give dx 3, dy 4 and radius
            // 5, hence an ellipse frame at (0,0) of size 10x10.
            double radius = Math.sqrt(((dx*dx) + (dy*dy)));

            // Get an ellipse for the bound - center - radius
            double ellWidth = 2*radius;
            double ellHeight = ellWidth;
            double xOffset = radius;
            double yOffset = radius;
            double ulx = cx0  - xOffset;
            double uly = cy0 - yOffset;
            Ellipse2D.Double ellipse = new Ellipse2D.Double(ulx,uly,
            ellWidth,ellHeight);

            //Create The Actual Ellipse ROI
            roi = new XpRectangularRoi.Ellipse(ellipse);
        } else if (roiType.equals(XpCPI.ELLIPSE)) {
            // Ellipse Composed of 4 points (Need to fit the points to a rotated "bounding-rectangle" of sorts!!!
            List dupPoints = dupPointList(points);
            // Four points are read from rotated copies, so the caller's list is not changed. Fewer
            // than four points throws from get.
            double xMin = Double.MAX_VALUE;
            double xMax = -Double.MAX_VALUE;
            double yMin = Double.MAX_VALUE;
            double yMax = -Double.MAX_VALUE;
            double angle = 0.0;
            Point2D pt0 = (Point2D)dupPoints.get(0);
            Point2D pt1 = (Point2D)dupPoints.get(1);
            Point2D pt2 = (Point2D)dupPoints.get(2);
            Point2D pt3 = (Point2D)dupPoints.get(3);

            double avgX = (double)(pt0.getX() + pt1.getX() + pt2.getX() + pt3.getX())/ (double)4;
            double avgY = (double)(pt0.getY() + pt1.getY() + pt2.getY() + pt3.getY())/ (double)4;

            // The angle comes from edge 0-1. Example: pt0 (0,0) and pt1 (10,-10) give ydiff 10 and
            // xdiff 10, so the angle is atan(1), a quarter of pi.
            double ydiff = pt0.getY() - pt1.getY();
            double xdiff = pt1.getX() - pt0.getX();
            // EPSILON is the tolerance here. If the first two points are within it in both x and
            // y, nothing is rotated and the result stays null.
            if ((Math.abs(xdiff) > EPSILON) || (Math.abs(ydiff) > EPSILON)) {
                double px;
                double py;

                // Compute angle based on slope of 1st line of the ellipse
                // UNLESS that line is vertical ==> then angle = 0.0
                if (Math.abs(xdiff) > EPSILON) {
                    angle = Math.atan(ydiff/xdiff);
                }
                XpGeomUtils geo = new XpGeomUtils();
                geo.getRotatedPoint(pt0.getX(), pt0.getY(),angle,avgX,avgY,pt0);
                geo.getRotatedPoint(pt1.getX(), pt1.getY(),angle,avgX,avgY,pt1);
                geo.getRotatedPoint(pt2.getX(), pt2.getY(),angle,avgX,avgY,pt2);
                geo.getRotatedPoint(pt3.getX(), pt3.getY(),angle,avgX,avgY,pt3);
                // The bounding box of the four rotated points is the ellipse frame before
                // rotation. Example: (0,5),(10,5),(5,0),(5,10) give angle 0 and frame (0,0,10,10).
                for (int count = 0; count < dupPoints.size(); count++) {
                    Point2D pt = (Point2D)dupPoints.get(count);
                    px = pt.getX();
                    py = pt.getY();
                    if (px < xMin) {
                        xMin = px;
                    }
                    if (px > xMax) {
                        xMax = px;
                    }
                    if (py < yMin) {
                        yMin = py;
                    }
                    if (py > yMax) {
                        yMax = py;
                    }
                }
                double ellWidth = Math.abs((double)(xMin - xMax));
                double ellHeight = Math.abs((double)(yMin - yMax));

                Ellipse2D.Double ellipse = new Ellipse2D.Double(xMin,yMin,ellWidth, ellHeight);

                //Create The Actual Ellipse ROI
                XpRectangularRoi ell = new XpRectangularRoi.Ellipse(ellipse);

                //Keep track of the angle this ellipse makes
                ell.setAngle(angle);
                roi = ell;
            }
        }
        // Every ROI type that supports editing receives the global editable flag as it stood when
        // the ROI was created.
        if (roi instanceof GraphicEditable) {
            ((GraphicEditable)roi).setEditable(editable);
        }
        return(roi);
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    //createCPI(...)
    //
    //  Given an Array of Scene Model objects and a "universal" Reference Display Size, build a
    //  CPI that can be written out as DICOM Presentation State Storage object.
    //////////////////////////////////////////////////////////////////////////////////////////
    public static XpCPI createCPI(List scenes,Dimension refSize,boolean screenResolution)
    {
        XpCPI cpi;

        //Check if mult-frame
        int nImages = scenes.size();
        // Scenes count as frames of one multi-frame image when the first two both hold
        // XpMedicalImage frames whose SOP instance UID strings are equal. Only those two are
        // compared, and with fewer than two scenes the result is false.
        boolean isMultiFrame = false;

        if (nImages > 1)
        {
            XpImageScene scene0 = (XpImageScene)scenes.get(0);
            XpImageScene scene1 = (XpImageScene)scenes.get(1);
            XpImage im0 = scene0.getFrame();
            XpImage im1 = scene1.getFrame();

            //If Medical Image, then check SOP Instance UID for both
            if ((im0 instanceof XpMedicalImage) && (im1 instanceof XpMedicalImage))
            {
                XpMedicalImage mi0 = (XpMedicalImage)im0;
                XpMedicalImage mi1 = (XpMedicalImage)im1;
                mi0.getValue(sopUID);
                String str0 = "" + sopUID.value;
                mi1.getValue(sopUID);
                String str1 = "" + sopUID.value;

                if (str0.equals(str1))
                    isMultiFrame = true;
            }
        }

        // Every scene's frame must be an XpMedicalImage, or the cast throws ClassCastException.
        // The arrays share indices, so add2CPI pairs frame i with render attributes, ROIs and user
        // annotations i.
        XpMedicalImage[] images = new XpMedicalImage[nImages];
        XpImageRenderAttributes[] irs = new XpImageRenderAttributes[nImages];
        List[] refAnnotations = new List[nImages];
        List[] userAnnotations = new List[nImages];

        for (int index=0; index < nImages; index++) {
            XpImageScene scene = (XpImageScene)scenes.get(index);
            images[index] = (XpMedicalImage)scene.getFrame();
            irs[index] = scene.getImageRenderAttributes();
            refAnnotations[index] = scene.getRois();
            userAnnotations[index] = scene.getUserAnnos();
        }
        cpi = createCPI(images,irs,refAnnotations,userAnnotations,refSize,screenResolution,isMultiFrame);

        return(cpi);
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    //createCPI(...)
    //
    //  Given an Array of Medical Image Objects and rendering attribute Objects, build a "universal" CPI
    //  that can be written out as DICOM Presentation State Storage object.
    //////////////////////////////////////////////////////////////////////////////////////////
    public static XpCPI createCPI(XpMedicalImage[] images, XpImageRenderAttributes[] ramsArray,
                        List[] refAnnotations, List[] userAnnotations, Dimension refSize, boolean screenResolution,boolean isMultiFrame)
    {
            // A fresh instance starts with nImages at zero, so add2CPI captures the presentation
            // LUT from the first image.
            XpCPI cpi = new XpCPI();
            add2CPI(images,ramsArray,refAnnotations,userAnnotations,refSize,screenResolution,isMultiFrame,cpi);
            return(cpi);
    }


    /**
     * addDisplayShutter:
     *
     * Add shutter to the CPI object passed in as last parameter
     *
     * @param shape Shape
     * @param shutterCoord int (1 = display shutter, 0 = image shutter)
     * @param pValue int
     * @param cpi XpCPI
     */
    public static void addDisplayShutter(Shape shape, int shutterCoord, int pValue, XpCPI cpi)
    {
        // A new shutter replaces any earlier one for the same coordinate system. A shutterCoord
        // other than 0 or 1 creates nothing and leaves cpi unchanged.
        DisplayShutter s = null;
        if (shutterCoord == 1) {
            s = cpi.dShutter = new DisplayShutter();
        } else if (shutterCoord == 0) {
            s = cpi.idShutter = new DisplayShutter();
        }
        if (s != null) {
            s.coordSystem = shutterCoord;
            // Only the ellipse width is read: a frame 40 wide and 20 high is stored as radius 20
            // about the same center.
            if (shape instanceof Ellipse2D) {
                Ellipse2D ellipse = (Ellipse2D)shape;
                s.shutterShape = CIRCULAR;
                s.circularCenter.setLocation(ellipse.getCenterX(),ellipse.getCenterY());
                s.circularRadius = ellipse.getWidth()/2.0;
            } else if ((shape instanceof Rectangle2D) ||(shape instanceof RoundRectangle2D)){
                // The rectangle is stored by its corners. Frame (10,20,100,50) gives upper-left
                // (10,20) and bottom-right (110,70), which getShape turns back into the same
                // frame.
                RectangularShape rect = (RectangularShape)shape;
                s.shutterShape = RECTANGULAR;
                s.rectULPoint.setLocation(rect.getX(),rect.getY());
                s.rectBRPoint.setLocation(rect.getX() + rect.getWidth(),rect.getY() + rect.getHeight());
            } else if (shape instanceof Line2D) {
                Line2D line = (Line2D)shape;
                s.shutterShape = POLYGONAL;
                s.polygonalVertices = new ArrayList();
                Point2D p1 = line.getP1();
                Point2D p2 = line.getP2();
                s.polygonalVertices.add(new Point2D.Double(p1.getX(),p1.getY()));
                s.polygonalVertices.add(new Point2D.Double(p2.getX(),p2.getY()));
            } else if (shape instanceof GeneralPath) {
                GeneralPath general = (GeneralPath)shape;
                s.shutterShape = POLYGONAL;
                s.polygonalVertices = new ArrayList();

                // The identity transform leaves path coordinates as they are. The first coordinate
                // pair of each segment becomes a vertex, and getShape later joins the vertices
                // with straight lines.
                PathIterator iter = general.getPathIterator(new AffineTransform());
                double[] coords = new double[2];
                while (!iter.isDone()) {
                    iter.currentSegment(coords);
                    s.polygonalVertices.add(new Point2D.Double(coords[0],coords[1]));
                    iter.next();
                }
            }
            // pValue is stored for either coordinate system even when the shape matched none of
            // the classes above. In that case shutterShape stays empty and getShape returns null.
            s.shutterPValue = pValue;
        }
    }

    /**
     * applyBitmapDisplayShutter:
     *
     * Apply the bitmap shutter as a color overlay on the given render attributes
     *
     * @param bShutter BitmapDisplayShutter
     * @param ras XpImageRenderAttributes
     */
    public static void applyBitmapDisplayShutter(BitmapDisplayShutter bShutter,XpImageRenderAttributes ras)
    {
        // One byte is built per pixel from the plane's overlayData, which must hold at least
        // cols*rows entries. A nonzero plane value becomes 0 and a zero becomes -1, with all bits
        // set. After setBitmapDisplayShutter, an overlay byte of -1 is stored as 0 and comes back
        // here as -1, while a byte of 5 is stored as 1 and comes back as 0.
        int len = bShutter.overlayPlane.cols * bShutter.overlayPlane.rows;
        byte[] bmData = new byte[len];
        byte[] locData = bmData;
        byte black=(byte)0;
        byte white=(byte)-1;
        int[] rgb = new int[]{0xFF000000};

        for (int j=0; j < len; j++) {
            if (bShutter.overlayPlane.overlayData[j] != 0)
                locData[j] = black;
            else
                locData[j] = white;
        }
        ras.setColorOverlay(new XpColorOverlay(bmData,rgb,bShutter.overlayPlane.cols,bShutter.overlayPlane.rows));
    }

    /**
     * setBitmapDisplayShutter:
     *
     * Set the bitmap shutter of the CPI object passed in as last parameter
     *
     * @param overlay XpColorOverlay
     * @param pValue int
     * @param cpi XpCPI
     */
    public static void setBitmapDisplayShutter(XpColorOverlay overlay, int pValue, XpCPI cpi)
    {
        // Any earlier bitmap shutter is replaced. Rows and cols come from the overlay size, but
        // the plane holds getLength() entries copied from getOverlay() starting at getOffset(), so
        // the source array must reach offset plus length.
        cpi.bdShutter = new BitmapDisplayShutter();
        System.out.println("Setting bmap display shutter...");

        int w = overlay.getWidth();
        int h = overlay.getHeight();
        int len = w * h;
        cpi.bdShutter.shutterPValue = pValue;
        cpi.bdShutter.overlayPlane.cols = w;
        cpi.bdShutter.overlayPlane.rows = h;
        Object tmpData = overlay.getOverlay();
        int offset = overlay.getOffset();
        int dataLen = overlay.getLength();
        boolean isByte = (tmpData instanceof byte[]) ? true : false;
        // Byte and short overlays are treated alike: a negative source value becomes 0 and any
        // other value becomes 1. Example: bytes -1, 0 and 127 become 0, 1 and 1.
        if (isByte) {
            byte[] data = (byte[])tmpData;
            byte[] bmData = new byte[dataLen];
            cpi.bdShutter.overlayPlane.overlayData = bmData;

            for (int j=0; j < dataLen; j++) {
                if ((int)(data[j + offset]) < 0)
                    bmData[j] = 0;
                else
                    bmData[j] = 1;
            }
        } else {
            // Any overlay array that is not byte[] is cast to short[], and an array of another
            // type throws ClassCastException.
            short[] data = (short[])tmpData;
            byte[] bmData = new byte[dataLen];
            cpi.bdShutter.overlayPlane.overlayData = bmData;

            for (int j=0; j < dataLen; j++) {
                if ((int)(data[j + offset]) < 0)
                    bmData[j] = 0;
                else
                    bmData[j] = 1;
            }
        }
        // The plane keeps one byte per pixel holding 0 or 1, while nBitAllocated records 1 bit.
        // Origin (1,1) is the first row and column in DICOM's one-based convention.
        cpi.bdShutter.overlayPlane.nBitAllocated = 1;
        cpi.bdShutter.overlayPlane.overlayOrigin.setLocation(1,1);
        cpi.bdShutter.overlayPlane.overlaySubType = USER;
        cpi.bdShutter.overlayPlane.overlayType= "G";
        cpi.bdShutter.overlayPlane.overlayDescription = "BITMAP_SHUTTER";
        cpi.bdShutter.overlayPlane.overlayLabel = "BITMAP_SHUTTER";
    }




    //////////////////////////////////////////////////////////////////////////////////////////
    //add2CPI(...)
    //
    //  Given an Array of Medical Image Objects and rendering attribute Objects, add info to a "universal" CPI
    //  that can be written out as DICOM Presentation State Storage object.
    //////////////////////////////////////////////////////////////////////////////////////////
    public static void add2CPI(XpMedicalImage[] images, XpImageRenderAttributes[] ramsArray,
                        List[] refAnnotations, List[] userAnnotations, Dimension refSize, boolean screenResolution,
                        boolean isMultiFrame,XpCPI cpi)
    {
        // Fills cpi from arrays that share indices. ramsArray, refAnnotations and userAnnotations
        // must be at least as long as images, and every list in the annotation arrays must be
        // non-null. Calling this again on the same cpi appends further items, and because nImages
        // is then nonzero, the new images only compare against the existing presentation LUT.
        Rectangle displayViewPort = new Rectangle();
        XpGeomUtils pickMgr = new XpGeomUtils();

        XpMedicalImage image;
        XpImageRenderAttributes rams;
        XpUserAnnotationModel textAnnotation;
        RoiActor refAnnotation;

        AffineTransform DA_AffTrans = new AffineTransform();
        GraphicAnnotation graphicAnnotationItem = null;
        GSPSGraphic graphic;
        int width, height;
        Point2D DA_TLhcPt = new Point2D.Double();       //Top-Left Image Coordinate
        Point2D DA_TLhcPtAff = new Point2D.Double();    //Top-Left Affine Transformed Image Coordinate
        double wc;
        double ww;
        double prs;

        XpImageOrientation ipOrient =  new XpImageOrientation();

        //The reference display size is overridden with a fixed viewport
        displayViewPort.width = (int)(refSize.getWidth());
        displayViewPort.height = (int)(refSize.getHeight());
        // The viewport is VP_DIM square whatever refSize says, which matches the reference size
        // applyCPI solves against. refSize is still used below to normalise text bounding boxes.
        displayViewPort.width = VP_DIM;
        displayViewPort.height = VP_DIM;

        //Things to watch out for...
        // *either* 1)The colormap changing or 2) The modalityPResentationLt changing (either due to wwwl or inversion)
        int[] cachedRGB = null;
        // cachedRGB is reused while the map size stays the same. cacheData is recomputed only when
        // the colormap object differs from cachedCM.
        Integer[] cacheData = null;
        IndexColorModel cachedCM = null;



        //Set the Spatial Xform Module
        XpImageOrientation ior = new XpImageOrientation();
        // The orientation comes from the first image's azimuth and render orientation only, and
        // one SpatialTransformation then covers every image.
        XpGeomUtils.getDisplayOrientation(images[0].getAzimuth(),ramsArray[0].getImageOrientation(),ior);
        cpi.setSpatialTransformation(ior);

        // newItemNeeded is true only on the first pass. With screenResolution set, every image
        // then shares the DisplayedArea and SoftcopyVoiLut created on that pass, whose settings
        // come from the first image.
        boolean newItemNeeded = true;
        DisplayedArea da = null;
        SoftcopyVoiLut sv = null;

        for (int renderIndex=0; renderIndex < images.length; renderIndex++) {
            rams = ramsArray[renderIndex];

            image = images[renderIndex];
            double azimuth = image.getAzimuth();
            width = image.getSlice().width;
            height = image.getSlice().height;



            // Both UIDs are read into the shared scratch elements and copied into gspsFrame before
            // the next image is queried.
            image.getValue(sopUID);
            image.getValue(sopClassUID);

            //Frame Reference
            GSPSFrame gspsFrame = new GSPSFrame();
            // Multi-frame references use the zero-based loop index, which SceneCache.getScene uses
            // directly as a scene index. Otherwise the frame number keeps its default and scenes
            // are found by SOP instance UID.
            if (isMultiFrame)
                gspsFrame.ReferencedFrameNum = renderIndex;
            gspsFrame.SOPClassUID = "" + sopClassUID.value;
            gspsFrame.SOPInstanceUID =  "" + sopUID.value;



            //Displayed Presentation Area Module
            //  Unless screenResolution is set, every image gets its own items;
            //  otherwise only the first image creates them.
            if (!screenResolution || newItemNeeded) {
                da = new DisplayedArea();
                sv = new SoftcopyVoiLut();
                cpi.getDisplayedArea().add(da);
                cpi.getSoftcopyVoiLut().add(sv);
            }

            //Note the ref image..
            da.refImgSequence.add(gspsFrame);

            // When items are shared, each later image is only added to refImgSequence, and the
            // area, size mode and spacing set below come from the first image.
            if (!screenResolution || newItemNeeded) {
                da.pixelMagnificationRatio = 1.0;

                //Presentation Size Mode
                prs = (double)rams.getPresentationSizeMode();
                // Any mode other than 100, 101 or 102 leaves presSize at its default,
                // SCALE_TO_FIT.
                switch((int)prs) {
                    case 100:
                        da.presSize = SCALE_TO_FIT;
                        break;
                    case 101:
                        da.presSize = TRUE_SIZE;
                        break;
                    case 102:
                        da.presSize = MAGNIFY;
                        break;
                    default:
                        break;
                }

                //Presentation Pixel Spacing
                double xPixSz = image.getPixelDimensionX();
                double yPixSz = image.getPixelDimensionY();
                da.presPixelSpacing.setLocation(xPixSz,yPixSz);


                try {
                    if (debug) {
                        System.out.println("BUILD CPI: Saving pan (" + rams.getPanX() + "," + rams.getPanY() + ")");
                    }

                    // The displayed area is recorded as the image points that map to viewport
                    // corners (1,1) and (VP_DIM,VP_DIM), found by inverting the transform built
                    // from the viewport, render attributes and image size. If inversion fails, a
                    // message is printed and the corners not yet set keep their earlier values,
                    // which are (0,0) for a new item.
                    pickMgr.calcDisplayedAreaTransform(displayViewPort,rams,width,height,true,DA_AffTrans);

                    if (debug) {
                        System.out.println("BUILD CPI: disp area tx=" + DA_AffTrans);
                    }

                    //TL of Displayed Area
                    DA_TLhcPt.setLocation(1,1);
                    DA_AffTrans.inverseTransform(DA_TLhcPt,DA_TLhcPtAff);
                    da.tlDisplay.setLocation(DA_TLhcPtAff);

                    //BR of Displayed Area
                    DA_TLhcPt.setLocation(displayViewPort.width,displayViewPort.height);
                    DA_AffTrans.inverseTransform(DA_TLhcPt,DA_TLhcPtAff);
                    da.brDisplay.setLocation(DA_TLhcPtAff);

                    if (debug) {
                        System.out.println("BUILD CPI: tl=" + da.tlDisplay + "  br=" + da.brDisplay);
                    }

                } catch(NoninvertibleTransformException e) {
                    System.err.println("GSPS: Cannot invert current Affine Transform !!!");
                }
            }

            //Softcopy VOI LUT Module

            // Note the ref image..
            sv.refImgSequence.add(gspsFrame);

            if (!screenResolution || newItemNeeded) {

                //Currently only full width WWWL
                ww = rams.getWindowWidth();
                // Only window width and center are recorded. wwwlSpecified is what tells applyCPI
                // to restore them.
                sv.windowCenter = wc = rams.getWindowLevel();
                sv.windowWidth = ww;
                sv.wwwlExplanation = "GEMS JAMI ww/wl setting";
                sv.wwwlSpecified = true;
            }


            // Softcopy Presentation LUT Module
            //
            //  The LUT descriptor is 3 entries: number of entries, first value, bits per entry
            boolean videoInverted = rams.isVideoInverted();
            IndexColorModel cm = rams.getColormap();
            SoftcopyPresentationLut spl = cpi.getSoftcopyPresentationLut();
            // Only the first image added to cpi captures the LUT. A colormap is written only when
            // every entry has equal red, green and blue; otherwise the descriptor, data and
            // explanation stay null and only the shape is set.
            if (cpi.nImages == 0) {
                spl.pLutShape = (videoInverted) ? INVERSE : IDENTITY;
                if (cm != null) {
                        // Capture the colormap
                        int colormapSZ = cm.getMapSize();
                        if ((cachedRGB == null) || (cachedRGB.length != colormapSZ)) {
                            cachedRGB = new int[colormapSZ];
                        }
                        cm.getRGBs(cachedRGB);

                        // only write out grayscale LUTs for now...
                        if (isGreyScaleMap(cachedRGB)) {
                            // The colormap's toString becomes the explanation. applyCPI uses it to
                            // select a built-in LUT named g1, g2 or g3, and otherwise rebuilds the
                            // map from lutData.
                            spl.lutExplanation = cm.toString();
                            spl.lutDescriptor = new Integer[3];
                            // The descriptor is [entries, first value 0, 8 bits], and a
                            // 65536-entry map is written as 0 entries following the DICOM
                            // convention. Example: a 256-entry grey map gives [256, 0, 8] and 256
                            // values taken from the blue channel.
                            short nEntries = (short)colormapSZ;
                            if (colormapSZ == 64*1024)
                                nEntries = 0;
                            spl.lutDescriptor[0] = new Integer(nEntries);
                            spl.lutDescriptor[1] = new Integer(0);
                            spl.lutDescriptor[2] = new Integer(8);

                            if ((cacheData == null) || (cachedCM != cm)) {
                                cacheData = getLutData(cachedRGB);
                            }
                            cachedCM = cm;
                            spl.lutData = cacheData;
                        }
                }
            } else {
                // It is not the 1st time through, make sure something hasn't changed
                boolean lastWasInverted = (spl.pLutShape == INVERSE) ? true : false;
                String lastExpl = spl.lutExplanation;

                //reset spl.pLutShape if the inversion differs between images.
                if (lastWasInverted != videoInverted) {
                    spl.pLutShape = IDENTITY;
                }
                String str = "" + cm;
                boolean lutChanged = (str.equals("" + spl.lutExplanation)) ? false : true;
                if (lutChanged) {
                    spl.lutData = null;
                    spl.lutDescriptor = null;
                    spl.lutExplanation = null;
                }
            }

            // Each annotation item gets its own new layer object, all with the same name.
            GraphicLayer grxLayer = new GraphicLayer("GRX LAYER 0");

            //Graphic & Text Annotation Modules
            List uas = userAnnotations[renderIndex];
            List graphicROIs = refAnnotations[renderIndex];

            int grxLen = graphicROIs.size();
            int uasLen = uas.size();

            // An image with neither ROIs nor user annotations adds no GraphicAnnotation item, so
            // its frame is referenced only by the displayed-area and VOI items.
            if ((grxLen > 0) || (uasLen > 0))
            {
                graphicAnnotationItem = new GraphicAnnotation(grxLayer);
                cpi.getGraphicAnnotation().add(graphicAnnotationItem);

                // NOTE the ref image..
                graphicAnnotationItem.refImgSequence.add(gspsFrame);


                for (int index = 0; index < graphicROIs.size(); index++)
                {
                    refAnnotation = (RoiActor)graphicROIs.get(index);
                    GraphicObject go = new GraphicObject();
                    go.graphicUnits = 0;
                    go.filled = false;
                    // ROIs whose gspsDescription returns null are skipped. The others are copied
                    // point by point with graphic units 0, and a type name that createROI does not
                    // recognise restores as no ROI.
                    graphic = refAnnotation.gspsDescription();
                    if (graphic != null) {
                        if (debug) {
                            System.out.println("*** GSPS DESCRIPTION: " + graphic);
                        }

                        //Put GSPS Pixel Data
                        Point2D[] pdata = graphic.getPoints();
                        if (pdata != null) {
                            for (int sdx = 0; sdx < pdata.length; sdx++) {
                                Point2D.Double pt = new Point2D.Double(pdata[sdx].getX(),pdata[sdx].getY());
                                go.graphicData.add(pt);
                            }
                        }
                        go.graphicType = graphic.getGraphicType();//graphic model name
                        go.filled = graphic.isGraphicFilled();
                        go.graphicUnits = 0;

                        graphicAnnotationItem.graphicSequence.add(go);
                    }
                }

                for (int index = 0; index < uas.size(); index++)
                {
                    textAnnotation = (XpUserAnnotationModel)uas.get(index);
                    TextObject to = new TextObject();
                    CPoint sdf = textAnnotation.getTextAnchor();
                    // The anchor takes the target's coordinate system and the bounding box takes
                    // the text anchor's, each cast to byte.
                    CPoint tgt = textAnnotation.getTarget();

                    //anchor info
                    to.anchorUnits = (byte)tgt.csystem;
                    //boundingBox info
                    to.bboxUnits = (byte)sdf.csystem;
                    //Source
                    to.anchorPoint.setLocation(tgt.x, tgt.y);
                    double txtX = sdf.x;
                    double txtY = sdf.y;
                    double boundW = textAnnotation.getWidth();
                    double boundH = textAnnotation.getHeight();

                    // Normalize bounding box units 1 to units 3 relative to the reference size
                    if (to.bboxUnits == 1) {
                        // A bounding box in units 1 is divided by refSize to give fractions in
                        // units 3. Example: with refSize 1024x768, position (512,384) and size
                        // 256x192 become (0.5,0.5) and 0.25x0.25.
                        txtX /= refSize.getWidth();
                        txtY /= refSize.getHeight();
                        boundW /= refSize.getWidth();
                        boundH /= refSize.getHeight();
                        to.bboxUnits = 3;
                    }

                    to.boundingBox.setFrame(txtX, txtY, boundW, boundH);

                    to.anchorVisibility = textAnnotation.isShowTarget();
                    // Justification is always written as LEFT, whatever the annotation's layout.
                    to.bboxJustification = LEFT;
                    to.textValue = textAnnotation.getText();
                    graphicAnnotationItem.textSequence.add(to);
                }
            }

            // Clearing the flag after the first pass is what makes screenResolution reuse the
            // first items. nImages keeps counting across every add2CPI call on this cpi.
            newItemNeeded = false;
            cpi.nImages++;
        }
    }

    /**
     * Returns true when every packed RGB entry has equal red, green and blue bytes; the alpha byte
     * is ignored and an empty array returns true. Example: 0xFF808080 passes and 0xFF808081 fails.
     */
    private static boolean isGreyScaleMap(int[] rgbs){

       int red;
       int green;
       int blue;

       for (int index = 0; index < rgbs.length; index++) {
           int rgb = rgbs[index];
           blue = rgb & 0x000000ff;
           green = (rgb >> 8) & 0x000000ff;
           red = (rgb >> 16) & 0x000000ff;
           if ((blue != green) || (green != red)) {
               return(false);
           }
       }


       return(true);
    }

    /**
     * Keeps the blue byte of each entry as the LUT value; for a map that passed isGreyScaleMap it
     * equals red and green too. Example: 0xFF7F7F7F gives 127.
     */
    private static Integer[] getLutData(int[] rgbs) {

       Integer[] cacheData = new Integer[rgbs.length];
       for (int index = 0; index < rgbs.length; index++) {
           int rgb = rgbs[index];
           int blue = rgb & 0x000000ff;
           cacheData[index] = new Integer(blue);
       }
       return(cacheData);
    }

    /**
     * Scales each stored value from the bit depth in lutDescriptor[2] to 0-255 and repeats it in
     * red, green and blue, with no alpha byte. With 8 bits the divisor is 256, so 128 gives 127
     * (0x7F7F7F) and 255 gives 254.
     */
    private static int[] getLutData(Integer[] data, Integer[] lutDescriptor) {
        int divisor = (int)Math.pow(2.0,lutDescriptor[2].intValue());

        int[] rgb = new int[data.length];
        for (int index = 0; index < data.length; index++) {
             int val = (int)((double)(data[index].intValue())/(double)(divisor) * 255);
             val &= 255; // in case numbits > 8
             int rVal = (val << 16) & 0x00FF0000;
             int gVal = (val << 8) & 0x0000FF00;
             int bVal = val & 0x000000FF;
             rgb[index] = rVal | gVal | bVal;
        }
        return(rgb);
    }


    //////////////////////////////////////////////////////////////////////////////////////////
    //clearGraphics(..)
    //
    // Removes all ROIs and user annotations from the given scenes.
    //////////////////////////////////////////////////////////////////////////////////////////
    public static void clearGraphics(List scenes)
    {
        // applyCPI only adds ROIs and annotations, so clearing first keeps a state applied twice
        // to the same scenes from showing everything twice.
        XpImageScene scene;
        int nImages = scenes.size();
        for (int index = 0; index < nImages; index++) {
            scene = (XpImageScene)scenes.get(index);
            scene.getRois().clear();
            scene.getUserAnnos().clear();
        }
    }

    /**
     * Rebuilds the shape that addDisplayShutter described: RECTANGULAR from the two corners with
     * absolute width and height, CIRCULAR as the square frame around center and radius, POLYGONAL
     * as a path. Any other shutterShape, including the empty default, returns null.
     */
    private static Shape getShape(DisplayShutter shutter) {
        Shape shape = null;

        if (shutter.shutterShape.equals(RECTANGULAR)) {
             Point2D ulPt = (Point2D)shutter.rectULPoint;
             Point2D brPt = (Point2D)shutter.rectBRPoint;
             double width = Math.abs(ulPt.getX()- brPt.getX());
             double height = Math.abs(ulPt.getY()- brPt.getY());
             shape = new Rectangle2D.Double(ulPt.getX(), ulPt.getY(),
                                            width, height);
        } else if (shutter.shutterShape.equals(CIRCULAR)) {
            double radius = shutter.circularRadius;
            double ulPtX = shutter.circularCenter.getX() - radius;
            double ulPtY = shutter.circularCenter.getY() - radius;
            double height = 2*radius;
            double width = height;

            shape = new Ellipse2D.Double(ulPtX,ulPtY,width,height);
        }
        // The path returns to the first vertex only with more than two vertices, so a two-vertex
        // shutter from a Line2D stays an open segment. Coordinates are narrowed to float.
        if (shutter.shutterShape.equals(POLYGONAL)) {
            GeneralPath path = new GeneralPath();
            path.reset();

            int len = shutter.polygonalVertices.size();
            for (int index=0; index < len; index++) {
                Point2D point =
                        (Point2D)shutter.polygonalVertices.get(index);
                if (index == 0)
                    path.moveTo((float)point.getX(),(float)point.getY());
                else
                    path.lineTo((float)point.getX(),(float)point.getY());
            }

            // Close the shape
            if (len > 2) {
                Point2D point =
                        (Point2D)shutter.polygonalVertices.get(0);
                path.lineTo((float)point.getX(),(float)point.getY());
            }
            shape = path;
        }
        return(shape);
    }

    /**
     * The display shutter becomes the clip shape and the image shutter becomes the image clip. A
     * missing shutter, or one whose shape getShape cannot rebuild, leaves that clip untouched.
     */
    public static void applyCPI(XpCPI cpi,ClipCapable clipIt) {
        DisplayShutter dShutter = cpi.getDisplayShutter(1);
        DisplayShutter idShutter = cpi.getDisplayShutter(0);

        if (dShutter != null) {
            Shape shape = getShape(dShutter);
            if (shape != null) {
                clipIt.setClipShape(shape);
            }
        }
        if (idShutter != null) {
            Shape shape = getShape(idShutter);
            if (shape != null) {
                clipIt.setImageClip(shape);
            }
        }
    }

     // If no explicit Image references were given, populate the ref Array to hold all images
    public static void putAllImages(List scenes,List refImages)
    {
        // Adds one GSPSFrame per scene in scene order. A UID is copied only when getValue returns
        // 0 for it; otherwise that field keeps its empty default. Every scene's frame must be an
        // XpMedicalImage.
        int nImages = scenes.size();
        XpDicomElement classUid = new XpDicomElement(0x0008,0x0016);
        XpDicomElement instanceUid = new XpDicomElement(0x0008,0x0018);
        for (int index = 0; index < nImages; index++) {
            XpImageScene scene = (XpImageScene)scenes.get(index);
            XpMedicalImage mi = (XpMedicalImage)scene.getFrame();
            int classResult = mi.getValue(classUid);
            int result = mi.getValue(instanceUid);
            GSPSFrame gspsFrame = new GSPSFrame();
            if (classResult == 0)
                gspsFrame.SOPClassUID = "" + classUid.value;
            if (result == 0)
                gspsFrame.SOPInstanceUID = "" + instanceUid.value;

            // When SceneCache treats the scenes as multi-frame, frame 0 resolves to the first
            // scene.
            gspsFrame.ReferencedFrameNum = 0;
            refImages.add(gspsFrame);
        }
    }


    // APPLY CONTENT OF THIS CPI TO THE GIVEN XpImageScene list.
    public void applyCPI(List scenes)
    {
        // Restores this state onto the scenes in four stages: fill empty references, set inversion
        // and colormap on every scene, add ROIs and text, then derive pan, zoom and orientation
        // per displayed area and windowing per VOI item. refSize is VP_DIM square, matching the
        // viewport add2CPI used.
        Dimension refSize = new Dimension(VP_DIM,VP_DIM);
        int nImages = scenes.size();

        TextObject to;

        List da = getDisplayedArea();
        List sv = getSoftcopyVoiLut();
        List ga = getGraphicAnnotation();

        SpatialTransformation st = getSpatialTransformation();


        SoftcopyPresentationLut spl = getSoftcopyPresentationLut();

        int imgWidth = 0;
        int imgHeight = 0;

        PLutIndexColorModel cachedCM = null;

        SceneCache cache = new SceneCache(scenes);
        // 1.  ADD REFERENCED FRAMES TO those modules where none were specified
        for (int index = 0; index < da.size(); index++)
        {
            List refArray = ((DisplayedArea)da.get(index)).refImgSequence;

            // An item with no references applies to every scene. The stored item itself is
            // changed, so its references stay filled on later uses of this state.
            if (refArray.size() <= 0) {
                putAllImages(scenes,refArray);
            }
        }
        for (int index = 0; index < sv.size(); index++)
        {
            List refArray = ((SoftcopyVoiLut)sv.get(index)).refImgSequence;
            if (refArray.size() <= 0) {
                putAllImages(scenes,refArray);
            }
        }
        for (int index = 0; index < ga.size(); index++)
        {
            List refArray = ((GraphicAnnotation)ga.get(index)).refImgSequence;
            if (refArray.size() <= 0) {
                putAllImages(scenes,refArray);
            }
        }


        XpImageRenderAttributes rams;
        // Inversion and colormap go to every scene, not only referenced ones, because there is one
        // presentation LUT. imgWidth and imgHeight end up with the last scene's size, which the
        // displayed-area stage uses when a first reference matches no scene.
        for (int index = 0; index < nImages; index++) {
            XpImageScene scene = cache.get(index);
            rams = scene.getImageRenderAttributes();

            rams.setVideoInverted(spl.pLutShape.equals(INVERSE));

            String lutExplanation = spl.lutExplanation;
            Integer[] NQ_LutDescriptor = spl.lutDescriptor;
            Integer[] NQ_LutData = spl.lutData;

            if (lutExplanation != null) {
                // The names g1, g2 and g3 select built-in tables. Any other explanation rebuilds a
                // 16-bit map from lutData once and shares that one model across scenes, and a null
                // lutData leaves the scene's colormap as it was.
                if (lutExplanation.equals("g1")) {
                    IndexColorModel cm = XpImageLut.g1().getLUT();
                    rams.setColormap(cm);
               } else if (lutExplanation.equals("g2")) {
                    IndexColorModel cm = XpImageLut.g2().getLUT();
                    rams.setColormap(cm);
                } else if (lutExplanation.equals("g3")) {
                    IndexColorModel cm = XpImageLut.g3().getLUT();
                    rams.setColormap(cm);
                } else if (NQ_LutData != null) {
                    if (cachedCM == null) {
                        int[] myrgb = getLutData(NQ_LutData,NQ_LutDescriptor);
                        // 0xFFFFFFFF is -1, outside the map, so IndexColorModel marks no entry
                        // transparent. The model's toString returns lutExplanation, so building a
                        // state again from these scenes writes the same explanation.
                        cachedCM = new PLutIndexColorModel(lutExplanation,
                                                           16,myrgb.length,
                                                           myrgb, 0, false,
                                                           0xFFFFFFFF, DataBuffer.TYPE_USHORT);
                    }
                    rams.setColormap(cachedCM);
                }
            }
            scene.setImageRenderAttributes(rams);

            // Get the image width, height
            XpImage image = scene.getFrame();
            imgWidth = image.getSlice().width;
            imgHeight = image.getSlice().height;
        }

        // 2. BUILD THE GRAPHIC ANNOTATIONS & TEXT/User ANNOTATIONS
        if (ga != null)
        {
            List graphics;
            List textLayers;
            GraphicAnnotation annotation;
            GraphicObject go;
            RoiActor actor;

            int numAnnotations = ga.size();
            for (int index = 0; index < numAnnotations; index++)
            {
                annotation = (GraphicAnnotation)ga.get(index);
                graphics = annotation.graphicSequence;
                textLayers = annotation.textSequence;

                // Attach them each of the images in the ref array...
                int numRefImages = annotation.refImgSequence.size();
                // References that match no scene are skipped, so a state can be applied to a
                // subset of its images.
                for (int refIndex = 0; refIndex < numRefImages; refIndex++)
                {
                    //Hash this to the right scene, based on SOP Instance UID  s...
                    GSPSFrame gspsFrame =
                    (GSPSFrame)annotation.refImgSequence.get(refIndex);
                    XpImageScene refScene = cache.getScene(gspsFrame);

                    if (refScene != null) {

                        if (debug) {
                            System.out.println("ROI's: Found Image Scene: " + scenes.indexOf(refScene));
                        }
                        int numGraphics = graphics.size();
                        for (int gIndex = 0; gIndex < numGraphics; gIndex++)
                        {
                            go = (GraphicObject)graphics.get(gIndex);

                            // The stored type, points, fill and units go to createROI. POINT or an
                            // unrecognised type gives null and adds nothing.
                            actor = createROI(go.graphicType,go.graphicData,go.filled,go.graphicUnits);
                            // Special case for ROI number per port.
                            String roiNumberPerPort = XpPropertiesManager.getProperty(
                                "reset.roi.number.per.port","true" );
                            // Unless the property is set to something other than true (case
                            // ignored), ROIs are labelled 1, 2, 3 by their position in the graphic
                            // sequence, restarting for each referenced scene. The label follows
                            // the index even when an earlier graphic produced no ROI, so a POINT
                            // first leaves the next ROI labelled 2.
                            if ( "true".equalsIgnoreCase( roiNumberPerPort ) ) {
                                if (actor instanceof XpStatisticsRoi) {
                                    ((XpStatisticsRoi)actor).setRoiLabel((""+(gIndex + 1)));
                                }
                            }

                            if (actor != null) {
                                refScene.add(actor);
                            }
                        }
                        int numTextLayers = textLayers.size();
                        for (int textIndex=0; textIndex < numTextLayers; textIndex++)
                        {
                            // Text is rebuilt from the bounding-box corner and the anchor point in
                            // their stored units, the same coordinate-system bytes add2CPI wrote.
                            to = (TextObject)textLayers.get(textIndex);
                            double txtX = to.boundingBox.getX();
                            double txtY = to.boundingBox.getY();
                            byte units = to.bboxUnits;
                            CPoint tf =
                            new CPoint(txtX,txtY,0.0,units);
                            CPoint tlc = new CPoint(to.anchorPoint.getX(),to.anchorPoint.getY(),0.0,to.anchorUnits);
                            String txtValue = to.textValue;
                            XpUserAnnotationModel userAnno = new XpUserAnnotationModel(txtValue,tf,tlc);
                            refScene.add(userAnno);
                            userAnno.setShowTarget(to.anchorVisibility);
                            // A hidden anchor also hides the annotation's border.
                            if (!to.anchorVisibility) {
                                userAnno.setShowBorder(false);
                            }
                            if (!editable) {
                                userAnno.setEditable(false);
                                userAnno.setResize(false);
                            }
                        }
                    }
                }
            }
        }

        if (da != null) {
            int numDA = da.size();
            for (int index = 0; index < numDA; index++) {
                DisplayedArea dAL = (DisplayedArea)da.get(index);

                //NOTE:  The Assumption here is that the imgWidth and imgHeight will be same
                //  for all frames in a multiframe
                XpImageScene scene = cache.getScene((GSPSFrame)dAL.refImgSequence.get(0));
                if (scene != null) {
                    XpImage image = scene.getFrame();
                    imgWidth = image.getSlice().width;
                    imgHeight = image.getSlice().height;
                }


                if (debug) {
                    System.out.println("tlhc=" + dAL.tlDisplay);
                }
                if (debug) {
                    System.out.println("brhc=" + dAL.brDisplay);
                }

                double pmr = dAL.pixelMagnificationRatio;

                // CALCULATE THE PAN using the TL/BR...
                double tempX = dAL.tlDisplay.getX();
                double tempY = dAL.tlDisplay.getY();

                double brX = dAL.brDisplay.getX();
                double brY = dAL.brDisplay.getY();


                // The rows are TL, BR and the top-right corner (brX, tlY) in homogeneous form.
                // Solving against dataX and dataY gives the transform that sends them to (1,1),
                // (W,H) and (W,1) on the reference display. Example: TL (0,0) and BR (511,511)
                // with W = H = 512 give x' = x + 1 and y' = y + 1.
                double data[] = new double[]{
                                                tempX, tempY, 1.0,
                                                brX, brY, 1.0,
                                                brX, tempY, 1.0
                                            };
                double dataX[] = new double[]{
                                              1.0,refSize.getWidth(),refSize.getWidth()
                                             };
                double dataY[] = {
                                    1.0,refSize.getHeight(),1.0
                                 };
                // Solve for the affine transform mapping the displayed area corners
                // (TL, BR, TR) onto the reference display corners.
                matrix.set(data);
                // If either solve throws, the inputs are printed to standard error and the item is
                // skipped, leaving its scenes' pan, zoom and orientation unchanged.
                try {
                    rhs.set(dataX);
                    matrix.LUDSolve(rhs,solutionX);
                    rhs.set(dataY);
                    matrix.LUDSolve(rhs,solutionY);
               } catch(Exception e) {
                  System.err.println("ERROR Solving Linear System.");
                  System.err.println("tlhc[" + index + "]=" + dAL.tlDisplay);
                  System.err.println("brhc[" + index + "]=" + dAL.brDisplay);
                  System.err.print("data: ");
                  for (int tmp=0; tmp < data.length;tmp++) {
                      System.err.print("" + data[tmp] + " ");
                  }
                  System.err.println("");
                  System.err.print("dataX: ");
                  for (int tmp=0; tmp < dataX.length;tmp++) {
                      System.err.print("" + dataX[tmp] + " ");
                  }
                  System.err.println("");
                  System.err.print("dataY: ");
                  for (int tmp=0; tmp < dataY.length;tmp++) {
                      System.err.print("" + dataY[tmp] + " ");
                  }
                  System.err.println("");
                  continue;
               }
                // AffineTransform takes m00, m10, m01, m11, m02, m12 in that order, so solutionX
                // fills the first row and solutionY the second.
                double m00 = solutionX.data[0], m01 = solutionX.data[1], m02 = solutionX.data[2];
                double m10 = solutionY.data[0], m11 = solutionY.data[1], m12 = solutionY.data[2];

                // Start with scene pixel coords...
                AffineTransform affineXform = new AffineTransform(m00,m10,m01,m11,m02,m12);

                //Now calculate the panX, PanY corresp. to the displayed center: image center minus
                //the inverse-transformed reference display center
                double refSysCtrX = 0.5 * refSize.getWidth();
                double refSysCtrY = 0.5 * refSize.getHeight();

                double imgCtrX = 0.5 * imgWidth;
                double imgCtrY = 0.5 * imgHeight;
                //Actual Affine Transformed
                tempPt1.setLocation(imgCtrX,imgCtrY);
                affineXform.transform(tempPt1,tempPt2);
                // The pan is the image center minus the image point shown at the reference center.
                // In the example above, reference center (256,256) maps back to (255,255), so a
                // 512x512 image gets pan (1,1).
                tempPt1.setLocation(refSize.getWidth()/2.0,refSize.getHeight()/2.0);
                try {
                    affineXform.inverseTransform(tempPt1,tempPt2);
                } catch(NoninvertibleTransformException e) {
                    e.printStackTrace();
                }
                double panX = imgCtrX - tempPt2.getX();
                double panY = imgCtrY - tempPt2.getY();

                if (debug) {
                    System.out.println("-------------------------------------------------------------");
                    System.out.println("APPLY CPI: tlhc[" + index + "]=" + dAL.tlDisplay);
                    System.out.println("APPLY CPI: brhc[" + index + "]=" + dAL.brDisplay);
                    System.out.println("APPLY CPI: panX =" + panX + " panY=" + panY);
                    System.out.println("APPLY CPI: imgWidth=" + imgWidth + "  imgHeight=" + imgHeight + "  txCenter=" + tempPt2);
                    System.out.println("APPLY CPI: vpDIM          =" + refSize);
                    System.out.println("APPLY CPI: AffineTransform=" + affineXform);
                    System.out.println("-------------------------------------------------------------");
                }
                //Calculate the ZOOM (relative to orig resolution) and set the render attributes
                //relative to the various scenes.
                double zoom = 1.0;
                try {
                    // Zoom is the image extent divided by the image span that the full reference
                    // width covers, or the height for images taller than wide. A displayed area
                    // from (128,128) to (384,384) on a 512-wide image spans about 256 image
                    // pixels, giving a zoom of about 2; the identity example gives 1.
                    if (imgWidth >= imgHeight) {
                          tempPt1.setLocation(refSize.getWidth(),refSysCtrY);
                          affineXform.inverseTransform(tempPt1,tempPt2);
                          tempPt1.setLocation(0.0,refSysCtrY);
                          affineXform.inverseTransform(tempPt1,tempPt3);
                          double xoffsetTf = tempPt2.getX();
                          double xoffsetTl = tempPt3.getX();
                          zoom = (double)imgWidth/Math.abs(xoffsetTl - xoffsetTf);
                    } else {
                          tempPt1.setLocation(refSysCtrX,refSize.getHeight());
                          affineXform.inverseTransform(tempPt1,tempPt2);
                          tempPt1.setLocation(refSysCtrX,0.0);
                          affineXform.inverseTransform(tempPt1,tempPt3);
                          double yoffsetTf = tempPt2.getY();
                          double yoffsetTl = tempPt3.getY();
                          zoom = imgHeight/Math.abs(yoffsetTl - yoffsetTf);
                    }
                } catch(NoninvertibleTransformException e) {
                    System.err.println("ERROR inverting affine transform....");
                    continue;
                }

                // MAGNIFY replaces the computed zoom with the stored magnification ratio, which
                // add2CPI writes as 1.0. TRUE_SIZE keeps the computed zoom and only changes the
                // mode, and any other name gives mode 100.
                int pSizeMode = 100;
                if (dAL.presSize.equals(MAGNIFY)) {
                    zoom = pmr;
                    pSizeMode = 102;
                } else if (dAL.presSize.equals(TRUE_SIZE)) {
                    pSizeMode = 101;
                }

                if (debug) {
                    System.out.println("-- ZOOM = " + zoom + " PRES. SIZE=" + dAL.presSize);
                }

                int fcount2 = dAL.refImgSequence.size();
                for (int refIndex02 = 0; refIndex02 < fcount2; refIndex02++)
                {
                    GSPSFrame gspsFrame2 =
                             (GSPSFrame)dAL.refImgSequence.get(refIndex02);
                    XpImageScene refScene2 = cache.getScene(gspsFrame2);
                    if (refScene2 != null)
                    {
                        rams = refScene2.getImageRenderAttributes();
                        rams.setPan(panX,panY);

                        XpImageOrientation ir = rams.getImageOrientation();
                        // st.angle was stored negated for flipped images, so negating it again
                        // hands ir.apply the angle the orientation had when the state was built.
                        double angle = st.angle;
                        if (st.flipHorizontal) {
                            angle = -angle;
                        }
                        ir.apply(angle,st.flipHorizontal);

                        if (debug) {
                            System.out.println("APPLY CPI: px=" + panX + "  py=" + panY + "  angle=" +
                                                st.angle + "  flip=" + st.flipHorizontal);
                        }

                        rams.setZoom(zoom);

                        rams.setPresentationSizeMode(pSizeMode);
                        refScene2.setImageRenderAttributes(rams);
                        // Compensate for the image azimuth
                        XpImage tmp = refScene2.getFrame();
                        if (tmp instanceof XpMedicalImage) {
                            // A nonzero azimuth adds a rotation by minus that azimuth in radians,
                            // combined with the current orientation, and the combined result
                            // replaces ir's contents.
                            double azimuth = XpImageUtils.gehcAzimuth((XpMedicalImage)tmp);
                            if (azimuth != 0.0) {
                                    XpImageOrientation azor = new XpImageOrientation();
                                    azor.rotate(-Math.toRadians(azimuth));
                                    int iorstate = ir.getState();
                                    // At 270 degrees the pan is also remapped according to the
                                    // orientation state before the rotation is combined. Example:
                                    // a pan of (10,4) becomes (-4,10) in state 0, (-10,-4) in
                                    // state 1, and stays (10,4) in state 2.
                                    if (azimuth == 270.0) {
                                        System.err.println("iorstate=" + iorstate);
                                        ir.setPan(-panX,-panY);
                                        double temp =  0.0;
                                        // Remap the pan according to the orientation state
                                        switch(iorstate) {
                                            case 0:
                                                    temp = panX;
                                                    panX = -panY;
                                                    panY = temp;

                                                    break;
                                            case 1:
                                                    panY = -panY;
                                                    panX = -panX;
                                                    break;
                                            case 2:
                                                   break;
                                            case 3:
                                                    temp = panX;
                                                    panX = panY;
                                                    panY = -temp;
                                                   break;
                                            case 4:
                                                    temp = panX;
                                                    panX = panY;
                                                    panY = temp;
                                                    break;
                                            case 5:
                                                    panX = -panX;
                                                    break;
                                            case 6:
                                                    panY = -panY;
                                                    break;
                                            case 7:
                                                    temp = panX;
                                                    panX = -panY;
                                                    panY = -temp;
                                                    break;
                                            default:
                                                break;
                                        }
                                        ir.setPan(panX,panY);
                                    }
                                    azor.apply(ir);
                                    ir.set(azor);
                            }
                        }
                        // The orientation is set back and the attributes are stored again, because
                        // the azimuth step may have changed ir after the first
                        // setImageRenderAttributes.
                        rams.setImageOrientation(ir);
                        refScene2.setImageRenderAttributes(rams);
                    }
                }
                if (debug) {
                    System.out.println("-------------------------------------------");
                }
            }
        }
        if (sv != null)
        {
            int numLut = sv.size();
            for (int index=0; index < numLut; index++) {
               SoftcopyVoiLut softcopyVoi = (SoftcopyVoiLut)sv.get(index);
               // Items without wwwlSpecified leave the referenced scenes' windowing as it was;
               // unmatched references are skipped.
               if (softcopyVoi.wwwlSpecified) {
                   double width = softcopyVoi.windowWidth;
                   double center = softcopyVoi.windowCenter;
                   // Attach them each of the images in the ref array...
                   int numRefs = softcopyVoi.refImgSequence.size();
                   for (int refIndex = 0; refIndex < numRefs; refIndex++) {
                    //Hash this to the right scene, based on SOP Instance UID  s...
                    GSPSFrame gspsFrame =
                    (GSPSFrame)softcopyVoi.refImgSequence.get(refIndex);
                    XpImageScene refScene= cache.getScene(gspsFrame);

                    if (refScene != null)
                    {
                        rams = refScene.getImageRenderAttributes();
                        // WW WL
                        rams.setWindowing(width,center);
                        refScene.setImageRenderAttributes(rams);
                    }
                   }
               }
            }
        }
    }

    /**
     * IndexColorModel whose toString returns the LUT explanation it was built with. This lets
     * add2CPI store that name back as lutExplanation and compare colormaps by it.
     */
    private static class PLutIndexColorModel extends IndexColorModel
    {
        private String plutName = "";
        public PLutIndexColorModel(String plutName, int nBits, int size, int[] cmap, int start, boolean hasAlpha,
            int trans, int transferType) {

            super(nBits, size, cmap, start, hasAlpha, trans, transferType);
            this.plutName = plutName;
        }
        @Override
        public final String toString() {
            return(plutName);
        }

    }

    /**
     * Resolves GSPSFrame references to scenes for one applyCPI call. The first getScene call
     * decides, from the first two scenes' SOP instance UIDs, whether the scenes are frames of one
     * image. That decision, and the UID map built on the first lookup that is not multi-frame, are
     * kept for all later calls.
     */
    private static class SceneCache
    {
        private boolean multiFrameCheck = false;
        private boolean isMultiFrame = false;
        private List scenes = null;
        private Map cache = new HashMap();
        private boolean cacheBuild;

        public SceneCache(List allScenes)
        {
            this.cacheBuild = true;
            scenes = allScenes;
        }


        public XpImageScene getScene(GSPSFrame gspsFrame) {
            XpImageScene refScene2 = null;

            int  nImages = scenes.size();
            if (!multiFrameCheck) {
                multiFrameCheck = true;

                if (nImages > 1) {
                  XpImageScene scene2 = (XpImageScene)scenes.get(0);
                  XpImageScene scene3 = (XpImageScene)scenes.get(1);
                  XpImage im2 = scene2.getFrame();
                  XpImage im3 = scene3.getFrame();

                  //If Medical Image, then check SOP Instance UID for both
                  if ((im2 instanceof XpMedicalImage) && (im3 instanceof XpMedicalImage)) {
                    XpMedicalImage mi2 = (XpMedicalImage)im2;
                    XpMedicalImage mi3 = (XpMedicalImage)im3;
                    mi2.getValue(sopUID);
                    String str2 = "" + sopUID.value;
                    mi3.getValue(sopUID);
                    String str3 = "" + sopUID.value;

                    if (str2.equals(str3))
                      isMultiFrame = true;
                  }
                }
            }
            // In multi-frame mode the zero-based frame number indexes the scene list directly, and
            // a number outside 0 to n-1 gives null; for example, frame 3 with three scenes returns
            // null.
            if (isMultiFrame) {
                if ((gspsFrame.ReferencedFrameNum < nImages) &&
                    (gspsFrame.ReferencedFrameNum >= 0)) {
                    refScene2 = (XpImageScene)scenes.get(gspsFrame.ReferencedFrameNum);
                }
            } else {
                if (cacheBuild) {
                    cacheBuild = false;
                    // Map keys are the scenes' UID values. If two scenes share a UID the later one
                    // wins, and a scene whose UID value is null or whose frame is not an
                    // XpMedicalImage is never found.
                    for (int index2 = 0; index2 < nImages; index2++) {
                        XpImageScene scene2 = (XpImageScene)scenes.get(index2);
                        XpImage im2 = scene2.getFrame();
                        if (im2 instanceof XpMedicalImage) {
                            XpMedicalImage mi2 = (XpMedicalImage)im2;
                            mi2.getValue(sopUID);
                            if (sopUID.value != null) {
                                cache.put(sopUID.value,scene2);
                            }
                        }
                    }
                }
                refScene2 = (XpImageScene)cache.get(gspsFrame.SOPInstanceUID);
            }
            return(refScene2);
        }

        /**
         * Positional access used for the per-scene colormap stage, bypassing the UID lookup.
         */
        public XpImageScene get(int index)
        {
            return((XpImageScene)scenes.get(index));
        }
        public final int size()
        {
            return(scenes.size());
        }
    }

 //////////////////////////////////////////////////////////////////////
 //  Spatial Transformation Module
 //////////////////////////////////////////////////////////////////////
 public static class SpatialTransformation
 {
     /**
      * Angle as handed to XpImageOrientation, stored negated when flipHorizontal is set; see
      * setSpatialTransformation.
      */
     public double angle = 0.0;
     public boolean flipHorizontal = false;
     public SpatialTransformation()
     {
     }
 }


    //////////////////////////////////////////////////////////////////////
    //
    //  GRAPHIC LAYER OBJECT
    //
    //////////////////////////////////////////////////////////////////////
    public static class GraphicLayer
    {
        public String layerUID = "Graphic Layer";
        public int layerOrder = 1; //an integer > 0
        public short recommendedLuminance = (short)-1;  //-1 = not specified
        public short[] recommendedRGB = new short[3];
        public String layerDescription = null;
        public GraphicLayer(String myName)
        {
            layerDescription = myName;
            // All three recommended RGB components start at -1, the same not-specified marker used
            // for the luminance.
            for (int index = 0; index < recommendedRGB.length; index++) {
                recommendedRGB[index] = (short)-1;
            }
        }
    }

    //////////////////////////////////////////////////////////////////////
    //
    //  GRAPHIC OBJECT
    //
    //////////////////////////////////////////////////////////////////////
     public static class GraphicObject
    {
        // ROI info (copied to an ROI before application)
        public byte graphicUnits = 0;
        public int graphicDim = 2;
        /**
         * Point2D entries in the order createROI reads them: center then a point on the circle for
         * CIRCLE, four points for ELLIPSE, and five with the last equal to the first for a
         * rectangle.
         */
        public List graphicData = new ArrayList();  // A list of point-Coordinates
        public String graphicType = "";
        public boolean filled = false;

        public GraphicObject(){}


    }


    //////////////////////////////////////////////////////////////////////
    //
    //  TEXT OBJECT
    //
    //////////////////////////////////////////////////////////////////////
    public static class TextObject
    {
        // USER ANNOTATION INFO (copied to a user Annotation before application)
        public byte bboxUnits = 1;
        /**
         * Defaults are bounding-box units 1 and anchor units 0. add2CPI overwrites both from the
         * annotation and converts bounding-box units 1 to 3.
         */
        public byte anchorUnits = 0;
        public String textValue = null;

        // Bounding Box & Bounding Box Info
        public Rectangle2D boundingBox = new Rectangle2D.Double();
        public String bboxJustification = LEFT;


        public Point2D anchorPoint = new Point2D.Double();
        public boolean anchorVisibility = false;


        public TextObject(){}
    }

     //////////////////////////////////////////////////////////////////////////////////////////
    //
    //  LUT item
    //
    //////////////////////////////////////////////////////////////////////////////////////////
    public static class LUTItem
    {
        //number of items
        public int numEntries = 0;

        //value of 1st item
        public int firstValue = 0;

        //number of bits/item
        public int numBits = 16;

        //explanation
        public String lutExplanation = "";

        //data for each item
        public Vector lutData = new Vector();
        public LUTItem() {}
    }


    //////////////////////////////////////////////////////////////////////////////////////////
    //
    //  overlay plane module
    //
    //////////////////////////////////////////////////////////////////////////////////////////
    public static class OverlayPlane
    {
        public int rows = 0;
        public int cols = 0;
        public String overlayType = "";//G (graphic) or R (region of interest)
        public Point2D overlayOrigin = new Point2D.Double();
        public int nBitAllocated = 0;
        /**
         * setBitmapDisplayShutter fills this with one byte per pixel, each 0 or 1, and
         * applyBitmapDisplayShutter reads cols*rows of them.
         */
        public byte[] overlayData = null;
        public String overlayDescription = "";
        public String overlaySubType = "";// USER | AUTOMATED
        public String overlayLabel = "";
        public double roiArea = 0.0; //in pixels
        public double roiMean = 0.0; //in pixels
        public double roiStdDev = 0.0; //in pixels

        public OverlayPlane(){}


    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Bitmap shutter
    //////////////////////////////////////////////////////////////////////////////////////////
    public static class BitmapDisplayShutter
    {
       /**
        * Fixed to BITMAP. getShape does not handle bitmap shutters; they are applied as color
        * overlays instead.
        */
       public final String shutterShape = BITMAP;

       public OverlayPlane overlayPlane = new OverlayPlane();

       public int shutterPValue = 0;
       public BitmapDisplayShutter(){}
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // basic (geometric) shutter
    //////////////////////////////////////////////////////////////////////////////////////////
    public static class DisplayShutter
    {
        /**
         * 1 means display coordinates and 0 image coordinates, the same values as the shutterCoord
         * argument of addDisplayShutter.
         */
        public int coordSystem = 1;


        public String shutterShape = "";// RECTANGULAR | CIRCULAR | POLYGONAL

        // Rectangular stuff
        public Point2D rectULPoint = new Point2D.Double();
        public Point2D rectBRPoint = new Point2D.Double();

        // Circular stuff
        public Point2D circularCenter = new Point2D.Double();
        public double circularRadius = 0.0;

        // Polygonal Stuff...
        public List polygonalVertices = null; // As List of Points

        public int shutterPValue = 0;
        public DisplayShutter(){}
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    //SOFTCOPY Presentation LUT module
    //////////////////////////////////////////////////////////////////////////////////////////
    public static class SoftcopyPresentationLut
    {
        public Integer[] lutDescriptor = null; // 3 Element array of [#Entries, FirstItem value,numberBitsPerEntry]
        public String lutExplanation = null;
        public Integer[] lutData = null; // mono-color map data...
        public String pLutShape = IDENTITY;  // IDENTITY | INVERSE

        public SoftcopyPresentationLut(){}
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    //Softcopy VOI LUT Items
    //////////////////////////////////////////////////////////////////////////////////////////
    public static class SoftcopyVoiLut extends GSPSItem
    {
        public LUTItem lItem = new LUTItem();

        // ww/wl
        public double windowCenter = 0.0;
        public double windowWidth = 0.0;
        public String wwwlExplanation = "";
        /**
         * applyCPI applies windowCenter and windowWidth only when this is true; add2CPI sets it
         * together with them.
         */
        public boolean wwwlSpecified = false;

        public SoftcopyVoiLut(){}
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    //Modality LUT module
    //////////////////////////////////////////////////////////////////////////////////////////
    public static class ModalityLut
    {
        public Integer[] lutDescriptor = null; // 3 Element array of [#Entries, FirstItem value,numberBitsPerEntry]
        public String lutExplanation = null;
        public String modalityLUTType = "";
        public Integer[] lutData = null; // mono-color map data...

        public double rescaleIntercept = 0.0;
        public double rescaleSlope = 1.0;


        public ModalityLut(){}
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Graphic Annotation
    ///////////////////////////////////////////////////////////////////////////////////////////
    public static class GraphicAnnotation extends GSPSItem
    {
        private static  int uid = 0;
        /**
         * add2CPI creates one item per image that has ROIs or text. Its graphics and text are
         * added to every scene its refImgSequence resolves to.
         */
        public GraphicLayer grxLayer = null;
        public List textSequence = new ArrayList();
        public List graphicSequence  = new ArrayList();

        public GraphicAnnotation(GraphicLayer myLayer)
        {
            grxLayer = myLayer;
        }
    }

     ////////////////////////////////////////////////////////////////////////////
    // DICOM Displayed Area Module
    ///////////////////////////////////////////////////////////////////////////
    public static class DisplayedArea extends GSPSItem
    {
        /**
         * tlDisplay and brDisplay are the image coordinates shown at viewport corners (1,1) and
         * (VP_DIM,VP_DIM); applyCPI derives pan and zoom from them.
         */
        public Point2D tlDisplay = new Point2D.Double();
        public Point2D brDisplay = new Point2D.Double();
        public String presSize = SCALE_TO_FIT;  // TRUE SIZE, MAGNIFY, SCALE TO FIT
        public Point2D presPixelSpacing = new Point2D.Double();
        public Point2D presPixelAspectRatio  = new Point2D.Double();
        public double pixelMagnificationRatio = 1.0;

        public DisplayedArea(){}
    }

    //
    // Base class for items referencing image frames
    //
    public static abstract class GSPSItem
    {
        /**
         * Holds GSPSFrame entries. applyCPI replaces an empty list with one entry per scene before
         * resolving references.
         */
        public List refImgSequence = new ArrayList();
        public GSPSItem(){}
    }

    //
    // Stuff to keep track of references between annotations of Item & Frame
    //
    public static class GSPSFrame
    {
        public String SOPClassUID = "";
        public String SOPInstanceUID = "";
        /**
         * The default of 1 is kept for single-frame references; add2CPI writes the zero-based
         * index for multi-frame sets and putAllImages writes 0. Only multi-frame lookups read this
         * field.
         */
        public int ReferencedFrameNum = 1;
        public GSPSFrame(){}
    }
}
