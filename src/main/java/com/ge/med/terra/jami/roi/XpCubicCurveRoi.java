/*
 * Region of interest shaped as a cubic Bézier curve, with one handle each for its start point, two
 * control points and end point. The model curve, in image coordinates, is changed in place by
 * dragMouse, which shifts all four points, and by anchorDragged, which shifts one; both then call
 * syncModel. drawShape is a separate copy that getDrawShape refills in display coordinates through
 * getDisplayPoint on each call. Handles 0 to 3 stand for p1, c1, c2 and p2. Serialization writes
 * the eight curve coordinates and rebuilds the model, draw copy and handles from them.
 */
package com.ge.med.terra.jami.roi;

import com.ge.med.idc.ComponentCreator;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.GSPSGraphic;
import com.ge.med.terra.jami.RoiActor;
import com.ge.med.terra.jami.XpHandle;
import com.ge.med.terra.jami.XpRoiComponentCreator;
import com.ge.med.terra.jami.XpVisualComponent;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A cubic curve ROI
 *
 */
public class XpCubicCurveRoi extends XpStatisticsRoi implements Cloneable, Serializable
{
    private transient XpHandle      _handle1 = null;
    private transient XpHandle      _handle2 = null;
    private transient XpHandle      _handle3 = null;
    private transient XpHandle      _handle4 = null;

    /**
     * The display-coordinate copy, rebuilt from the model before each draw. It is kept apart so
     * the model's image coordinates never change through it.
     */
    private transient CubicCurve2D drawShape = null;
    private transient CubicCurve2D modelShape = null;

    private transient Point2D tmpPoint1 = new Point2D.Double();

    /**
     * The model field refers to the same curve passed to super, while drawShape is a clone, so
     * display updates cannot alter it.
     */
    public XpCubicCurveRoi(CubicCurve2D shape)
    {
        super(shape);
        modelShape = shape;
        this.drawShape = (CubicCurve2D) shape.clone();
        createHandles();
    }

    /**
     * Clones the model curve so the copy and this ROI do not share geometry, then applies
     * copyObject to the new ROI.
     */
    public Object clone()
    {
        CubicCurve2D s = (CubicCurve2D) ((CubicCurve2D) getModelShape()).clone();
        XpCubicCurveRoi copy = new XpCubicCurveRoi(s);
        copyObject(copy);
        return copy;
    }

    public final void render(XpVisualComponent canvas, Graphics2D g2d)
    {
        super.render(canvas, g2d);
        // The ROI id is drawn at handle 0, which sits on the curve's start point.
        drawRoiId(canvas, g2d, get(0));
    }

    public Shape getDrawShape()
    {
        updateDrawShape();
        return drawShape;
    }

    /**
     * tmpPoint1 is overwritten by each getDisplayPoint call, so each x and y is read before the
     * next conversion.
     */
    private void updateDrawShape()
    {
        CubicCurve2D mshape = (CubicCurve2D) getModelShape();
        CubicCurve2D dshape = drawShape;

        Point2D p1 = mshape.getP1();
        Point2D p2 = mshape.getP2();
        Point2D c1 = mshape.getCtrlP1();
        Point2D c2 = mshape.getCtrlP2();

        // x1 y1 ctrlx1 ctrly1 ctrlx2 ctrly2 x2 y2

        // convert from image coords to canvas coords
        getDisplayPoint(p1, tmpPoint1);
        double x1 = tmpPoint1.getX(); double y1 = tmpPoint1.getY();
        getDisplayPoint(p2, tmpPoint1);
        double x2 = tmpPoint1.getX(); double y2 = tmpPoint1.getY();
        getDisplayPoint(c1, tmpPoint1);
        double ctrlx1 = tmpPoint1.getX(); double ctrly1 = tmpPoint1.getY();
        getDisplayPoint(c2, tmpPoint1);
        double ctrlx2 = tmpPoint1.getX(); double ctrly2 = tmpPoint1.getY();

        // setCurve takes its arguments in the order start, first control, second control, end.
        dshape.setCurve(x1, y1,
                        ctrlx1, ctrly1,
                        ctrlx2, ctrly2,
                        x2, y2);

}

    /**
     * CubicCurve2D's getP1 and the related getters return new points, so the shifted values only
     * reach the curve through setCurve.
     */
    protected final void dragMouse(CPoint delta)
    {
        CubicCurve2D shape = (CubicCurve2D) getModelShape();

        Point2D p1 = shape.getP1();
        Point2D p2 = shape.getP2();
        Point2D c1 = shape.getCtrlP1();
        Point2D c2 = shape.getCtrlP2();

        p1.setLocation(p1.getX() + delta.x,
                        p1.getY() + delta.y);
        p2.setLocation(p2.getX() + delta.x,
                        p2.getY() + delta.y);
        c1.setLocation(c1.getX() + delta.x,
                        c1.getY() + delta.y);
        c2.setLocation(c2.getX() + delta.x, 
                        c2.getY() + delta.y);

        shape.setCurve(p1, c1, c2, p2);

        syncModel();
    }

    /**
     * Moves each handle to its point by index: 0 to p1, 1 to c1, 2 to c2 and 3 to p2. These match
     * the indices the handles are created with.
     */
    protected void updateHandles()
    {
        CubicCurve2D shape = (CubicCurve2D) getModelShape();

        Point2D p1 = shape.getP1();
        Point2D p2 = shape.getP2();
        Point2D c1 = shape.getCtrlP1();
        Point2D c2 = shape.getCtrlP2();

        get(0).setLocation(p1);
        get(1).setLocation(c1);
        get(2).setLocation(c2);
        get(3).setLocation(p2);
    }

    private void createHandles()
    {
        // Handles are added in index order 0 to 3, the same order updateHandles uses when placing
        // them.
        _handle1 = new XpHandle(this, 0, 16);
        add(_handle1);
        _handle2 = new XpHandle(this, 1, 16);
        add(_handle2);
        _handle3 = new XpHandle(this, 2, 16);
        add(_handle3);
        _handle4 = new XpHandle(this, 3, 16);
        add(_handle4);

        _handle1.setFilled(false);
        _handle2.setFilled(false);
        _handle3.setFilled(false);
        _handle4.setFilled(false);
    }

    /**
     * Only the point of the matching handle moves. For an unrecognised anchor the curve is
     * unchanged, but syncModel and the superclass are still called.
     */
    public void anchorDragged(MouseEvent e, CPoint delta, Object anchor)
    {
        XpHandle mh = (XpHandle) anchor;
        CubicCurve2D shape = (CubicCurve2D) getModelShape();

        Point2D p1 = shape.getP1();
        Point2D p2 = shape.getP2();
        Point2D c1 = shape.getCtrlP1();
        Point2D c2 = shape.getCtrlP2();

        if (mh == _handle1)
        {
            p1.setLocation(p1.getX() + delta.x, p1.getY() + delta.y);
            shape.setCurve(p1, c1, c2, p2);
        }
        else
        if (mh == _handle2)
        {
            c1.setLocation(c1.getX() + delta.x, c1.getY() + delta.y);
            shape.setCurve(p1, c1, c2, p2);
        }
        else
        if (mh == _handle3)
        {
            c2.setLocation(c2.getX() + delta.x, c2.getY() + delta.y);
            shape.setCurve(p1, c1, c2, p2);
        }
        else
        if (mh == _handle4)
        {
            p2.setLocation(p2.getX() + delta.x, p2.getY() + delta.y);
            shape.setCurve(p1, c1, c2, p2);
        }

        syncModel();
        super.anchorDragged(e, delta, anchor);
    }

    /**
     * Only module id 0 has a creator; every other id gets null.
     */
    public static ComponentCreator getComponentCreator(int moduleId)
    {
        if (moduleId == 0)
            return new CubicCurveCreator();
        return null;
    }

    private static class CubicCurveCreator extends XpRoiComponentCreator
    {
        /**
         * Builds a default curve anchored at the clicked image point. For a click at (10,20) it
         * gives start (10,20), controls (35,55) and (85,35), and end (108,68). Here dx/4 is
         * integer division, giving 25.
         */
        public RoiActor getRoiActor(double imgX, double imgY)
        {
            int dx = 100;
            int dy = 50;

            double x = imgX;
            double y = imgY;

            return new XpCubicCurveRoi(new CubicCurve2D.Double(
                        x, y,
                        x+dx/4,y+dy-15,
                        x+dx*0.75,y+15,
                        x+dx-2,y+dy-2));
        }
    }

    /**
     * No GSPS graphic is produced for this ROI.
     */
    public final GSPSGraphic gspsDescription() { return null; }

    /**
     * Every field of this class is transient, so the curve is written by hand as eight doubles in
     * constructor order. readObject must read them back in that same order.
     */
    private void writeObject(java.io.ObjectOutputStream out) throws IOException
    {
        try
        {
            out.defaultWriteObject();

            // persist the modelshape points
            out.writeDouble(modelShape.getX1());
            out.writeDouble(modelShape.getY1());
            out.writeDouble(modelShape.getCtrlX1());
            out.writeDouble(modelShape.getCtrlY1());
            out.writeDouble(modelShape.getCtrlX2());
            out.writeDouble(modelShape.getCtrlY2());
            out.writeDouble(modelShape.getX2());
            out.writeDouble(modelShape.getY2());
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();;
            throw ioe;
        }

    }

    /**
     * Transient fields are null after deserialization, so the model, its RoiShapeModel, the draw
     * copy, the scratch point and the handles are all rebuilt here.
     */
    private void readObject(java.io.ObjectInputStream in) throws IOException
    {
        try
        {
            in.defaultReadObject();

            modelShape = new CubicCurve2D.Double(
                                    in.readDouble(),
                                    in.readDouble(),
                                    in.readDouble(),
                                    in.readDouble(),
                                    in.readDouble(),
                                    in.readDouble(),
                                    in.readDouble(),
                                    in.readDouble());

            setRoiShapeModel(new RoiShapeModel(modelShape));

            drawShape = (CubicCurve2D) modelShape.clone();
            tmpPoint1 = new Point2D.Double();

            createHandles();
        }
        catch (ClassNotFoundException cnfe)
        {
            cnfe.printStackTrace();
            // This method declares only IOException, so a ClassNotFoundException is rethrown
            // wrapped in one, keeping the original as the cause.
            throw new IOException(cnfe.getMessage(), cnfe);
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            throw ioe;
        }
    }
};
