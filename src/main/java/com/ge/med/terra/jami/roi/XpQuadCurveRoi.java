/*
 * Keeps a quadratic curve ROI whose model curve is edited by dragging the whole ROI or by three
 * handles on its start, control and end points. It also builds a separate curve for drawing from
 * that model whenever one is asked for. Every edit reads the points from the model curve, adds the
 * drag offset, writes them back with setCurve and then calls syncModel. getDrawShape rebuilds
 * drawShape from the model on each call by mapping each point through getDisplayPoint. Custom
 * serialization stores the model curve as six doubles, and readObject rebuilds all transient
 * state, including the handles.
 */
package com.ge.med.terra.jami.roi;

import com.ge.med.idc.ComponentCreator;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.RoiActor;
import com.ge.med.terra.jami.XpHandle;
import com.ge.med.terra.jami.XpRoiComponentCreator;
import com.ge.med.terra.jami.XpVisualComponent;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * RoiActor implementation of a QuadCurve. This Roi displays the following handles:
 * <DL>
 * <DT>[0]<DD>at the start point
 * <DT>[1]<DD>at the control point
 * <DT>[2]<DD>at the end point
 * </DL>
 * By plain dragging the roi will be moved as a whole. Dragging [0] moves the starting point of the curve. Dragging [1]
 * moves the control point (and therefore changes the shape of the curve) and dragging [2] moves the end point.
 *
 */
public class XpQuadCurveRoi extends XpStatisticsRoi implements Cloneable, Serializable {

    /**
     * Handles for the start, control and end point, in that order; they are transient, so
     * readObject recreates them through createHandles.
     */
    private transient XpHandle _handle1 = null;
    private transient XpHandle _handle2 = null;
    private transient XpHandle _handle3 = null;
    /**
     * drawShape is a separate copy of the model curve that updateDrawShape overwrites with mapped
     * points, so drawing never changes the model itself.
     */
    private transient QuadCurve2D drawShape = null;
    private transient QuadCurve2D modelShape = null;
    /**
     * Scratch point reused by updateDrawShape for each getDisplayPoint result; readObject
     * allocates it again because the field initializer does not run during deserialization.
     */
    private transient Point2D tmpPoint1 = new Point2D.Double();

    /**
     * Construct a Roi with the <CODE>QuadCurve2D</CODE> model
     *
     * @param model the quadcurve model
     */
    public XpQuadCurveRoi(QuadCurve2D model) {
        super(model);
        modelShape = model;
        drawShape = (QuadCurve2D)model.clone();
        createHandles();
    }

    public Object clone() {
        // The clone gets its own copy of the model curve, so editing one ROI never moves the
        // other; copyObject then copies handle locations by index.
        QuadCurve2D cv = (QuadCurve2D)( (QuadCurve2D)getModelShape()).clone();
        XpQuadCurveRoi c = new XpQuadCurveRoi(cv);
        copyObject(c);
        return (Object)c;
    }

    /**
     * render the XpQuadCurveRoi to the XpVisualComponent.
     *
     * @param component the drawable component
     * @param g the Graphic device to use for drawing
     */
    public final void render(XpVisualComponent component, Graphics2D g) {
        super.render(component, g);
        drawRoiId(component, g, _handle1);
    }

    protected final void dragMouse(CPoint p) {
        Point2D myP1,myP2,myC;
        QuadCurve2D qc = (QuadCurve2D)getModelShape();
        myP1 = qc.getP1();
        myP2 = qc.getP2();
        myC = qc.getCtrlPt();

        // p is an offset added to all three points, e.g. start (10,10) with p (3,-2) becomes
        // (13,8); the QuadCurve2D getters return new point objects, so setCurve is needed to store
        // the moved points.
        myP1.setLocation(myP1.getX()+p.x,myP1.getY()+p.y);
        myP2.setLocation(myP2.getX()+p.x,myP2.getY()+p.y);
        myC.setLocation(myC.getX()+p.x,myC.getY()+p.y);
        qc.setCurve(myP1,myC,myP2);

        syncModel();
    }

    /**
     * Updates the anchor handles from the model
     */
    protected void updateHandles() {
        Point2D myP1,myP2,myC;
        QuadCurve2D qc = (QuadCurve2D)getModelShape();

        myP1 = qc.getP1();
        myP2 = qc.getP2();
        myC = qc.getCtrlPt();

        // Handle order matches createHandles: index 0 is the start point, 1 the control point, 2
        // the end point.
        _handle1.setLocation(myP1.getX(),myP1.getY());
        _handle2.setLocation(myC.getX(),myC.getY());
        _handle3.setLocation(myP2.getX(),myP2.getY());


    }

    /**
     * Create the handles for the Roi. This part is done seperated to be overridden if necessary.
     *
     */
    public void createHandles() {
        // Handles are added in index order 0, 1, 2; copyObject pairs handles by position, so this
        // order must stay the same in every instance.
        _handle1 = new XpHandle(this,0,16);
        add((XpHandle)_handle1);
        _handle2 = new XpHandle(this,1,16);
        add((XpHandle)_handle2);
        _handle3 = new XpHandle(this,2,16);
        add((XpHandle)_handle3);

        _handle1.setFilled(false);
        _handle2.setFilled(false);
        _handle3.setFilled(false);
    }

    public void anchorDragged(MouseEvent cause, CPoint pos, Object handle) {

        XpHandle h = (XpHandle)handle;
        QuadCurve2D qc = (QuadCurve2D)getModelShape();
        Point2D myP1,myP2,myC;

        myP1 = qc.getP1();
        myP2 = qc.getP2();
        myC = qc.getCtrlPt();

        // Handles are compared by identity and only the dragged handle's point is offset by pos; a
        // handle that matches none leaves the curve unchanged but still reaches
        // super.anchorDragged.
        if (h == _handle1) {
            myP1.setLocation(myP1.getX()+pos.x,myP1.getY()+pos.y);
            qc.setCurve(myP1,myC,myP2);
            syncModel();
        }
        else if (h == _handle2) {
            myC.setLocation(myC.getX()+pos.x,myC.getY()+pos.y);
            qc.setCurve(myP1,myC,myP2);
            syncModel();
        }
        else if (h == _handle3) {
            myP2.setLocation(myP2.getX()+pos.x,myP2.getY()+pos.y);
            qc.setCurve(myP1,myC,myP2);
            syncModel();
        }

        super.anchorDragged(cause,pos,handle);
    }

    /**
     * Only style 0 has a creator; any other style returns null, which callers must handle.
     */
    public static ComponentCreator getComponentCreator(int style) {
        switch (style) {
        case 0:
            return (ComponentCreator)(new QuadCurveCreator());
        default:
            return null;
        }
    }

    public final Shape getDrawShape() {
        // The display curve is recomputed on every call, so it always follows the current model
        // and mapping without caching.
        updateDrawShape();
        return drawShape;
    }

    private void updateDrawShape() {
        QuadCurve2D qc = (QuadCurve2D)getModelShape();
        QuadCurve2D qc2 = drawShape;
        Point2D myP1,myP2,myC;

        myP1 = qc.getP1();
        myP2 = qc.getP2();
        myC = qc.getCtrlPt();

        // tmpPoint1 is overwritten by each getDisplayPoint call, so its coordinates are copied
        // into locals before the next point is mapped.
        getDisplayPoint(myP1,tmpPoint1);

        double x1 = tmpPoint1.getX();
        double y1 = tmpPoint1.getY();

        getDisplayPoint(myP2,tmpPoint1);
        double x2 = tmpPoint1.getX();
        double y2 = tmpPoint1.getY();

        getDisplayPoint(myC,tmpPoint1);
        double cx = tmpPoint1.getX();
        double cy = tmpPoint1.getY();

        qc2.setCurve(x1,y1,cx,cy,x2,y2);
    }


    private void writeObject(ObjectOutputStream out) throws IOException {
        try {
            out.defaultWriteObject();
            // Six doubles are written in the order x1, y1, ctrlX, ctrlY, x2, y2; readObject must
            // read them back in exactly this order.
            out.writeDouble(modelShape.getX1());
            out.writeDouble(modelShape.getY1());
            out.writeDouble(modelShape.getCtrlX());
            out.writeDouble(modelShape.getCtrlY());
            out.writeDouble(modelShape.getX2());
            out.writeDouble(modelShape.getY2());
        }
        catch (IOException e) { e.printStackTrace(); throw e; }
    }


    private void readObject(ObjectInputStream in) throws IOException {
        try {
            // A ClassNotFoundException from defaultReadObject is wrapped in an IOException because
            // this method declares only IOException.
            in.defaultReadObject();
            // Java evaluates constructor arguments left to right, so these reads line up with the
            // write order in writeObject.
            modelShape = new QuadCurve2D.Double(in.readDouble(),in.readDouble(),in.readDouble(),in.readDouble(),in.readDouble(),in.readDouble());
            // All transient state is rebuilt here: the model curve, the shape model, the draw
            // copy, the scratch point and the handles.
            setRoiShapeModel(new RoiShapeModel(modelShape));
            drawShape = (QuadCurve2D)modelShape.clone();
            tmpPoint1 = new Point2D.Double();
            createHandles();
        }
        catch (ClassNotFoundException e) { e.printStackTrace(); throw new IOException(e.getMessage(), e); }
        catch (IOException e) { e.printStackTrace(); throw e; }
    }


    private static class QuadCurveCreator extends XpRoiComponentCreator {
        public RoiActor getRoiActor(double x, double y) {
            int sw = 100;
            int sh = 50;

            // Default curve for a click at (x,y): sw/4 is integer division giving 25, so the curve
            // runs from (x,y) through control (x+25, y+35) to end (x+98, y+48).
            QuadCurve2D cv = new QuadCurve2D.Double(x,y, x+sw/4,y+sh-15.0, x+sw-2.0,y+sh-2.0);

            XpQuadCurveRoi roiC = new XpQuadCurveRoi(cv);

            return (RoiActor)roiC;
        }
    }

}
