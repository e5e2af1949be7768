package com.ge.med.terra.jami.roi;

import com.ge.med.idc.Selectable;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * This class maintains the data model for the XpRoi class. A copy of the
 * XpRoi.shape reference, the rotation angle and listener information
 * is maintained by this class, which is part of the Model in an
 * MVC arch.
 *
 */
public class RoiShapeModel implements Selectable, Serializable
{
    public static final String      ROI_SHAPE_MODEL = "ROI_SHAPE_MODEL";
    private static int              shapeCounter = 1;
    private transient Shape         shape = null;
    private double                  angle = 0;
    private PropertyChangeSupport   pcs = new PropertyChangeSupport(this);
    private boolean                 selected = false;
    private boolean                 editable = true;
    private int                     shapeId = 0;
    private String                  tooltip = null;

    static boolean debug=false;

    /** Construct a new RoiShapeModel object.
      * @param shape     the shape of the object
      */
    public RoiShapeModel(Shape shape)
    {
        this.shape = shape;
        this.shapeId = RoiShapeModel.shapeCounter++;
        if (debug) new RuntimeException().printStackTrace();
    }

    /** Get the shape of the ROI.
     * @return  the shape object
     */
    public final Shape getShape()
    {
        return shape;
    }

    /** Get the shape id of this ROI. This is assigned at the time
      * the RoiShapeModel object is created.
      * @return  the ROI's shape Id.
      */
    public final int getShapeId()
    {
        return shapeId;
    }

    /* The following methods simply pass-thru to the Shape object */

    public final Rectangle getBounds() { return shape.getBounds(); }
    public final Rectangle2D getBounds2D() { return shape.getBounds2D(); }
    public final boolean contains(double x, double y) { return shape.contains(x,y); }
    public final boolean contains(Point2D pt) { return shape.contains(pt); }
    public final boolean intersects(double x, double y, double w, double h) { return shape.intersects(x, y, w, h); }
    public final boolean intersects(Rectangle2D r) { return shape.intersects(r); }
    public final boolean contains(double x, double y, double w, double h) { return shape.contains(x, y, w, h); }
    public final boolean contains(Rectangle2D r) { return shape.contains(r); }
    public final PathIterator getPathIterator(AffineTransform at) { return shape.getPathIterator(at); }
    public final PathIterator getPathIterator(AffineTransform at, double flatness) { return shape.getPathIterator(at, flatness); }

    /**
     * Set the tip text shown when the user moves the mouse over the graphic.
     * 
     * @param text  The tip text to display.
     */
    public final void setToolTipText(String text) {
        tooltip = text;
    }

    /**
     * Get the tip text shown when the user moves the mouse over the graphic.
     * 
     * @return String  The tip text.
     */
    public final String getToolTipText() {
        return tooltip;
    }

    /** Get the current angle of the ROI
      * @return the angle of the roi
      */
    public final double getAngle()
    {
        return angle;
    }

    /**
     * This method can be used by extended classes to cause a
     * PropertyChangeEvent to be generated and the roiManager
     * informed of any roi changes.
     */
    public final void syncModel()
    {
        firePropertyChange(ROI_SHAPE_MODEL, this);
    }

    /**
      * Update the rotation angle for this ROI.
      */
    public final void setAngle(double angle)
    {
        this.angle = angle;
        syncModel();
    }

    /**
      * Select or un-select this roi component.
      *
      * @param selected    set truth iff the component is selected
      */
    public final void setSelected(boolean selected)
    {
        if (selected && !editable)
            return;

        if (this.selected == selected)
            return;

        this.selected = selected;

        if (this.selected)
            pcs.firePropertyChange("COMPONENT_SELECTED", null, this);
        else
            pcs.firePropertyChange("COMPONENT_UNSELECTED", null, this);
    }

    /** Is this component selected?
      * @return the selected state of this roi
      */
    public final boolean isSelected()
    {
        return selected;
    }

    /** Mark this component as editable.
      * @param   editable    set truth iff this component can be edited.
      */
    public final void setEditable(boolean editable)
    {
        this.editable = editable;

        if (isSelected() && !editable)
            setSelected(false);
    }

    /** Is this component editable?
      * @return     truth iff this component can be edited
      */
    public final boolean isEditable()
    {
        return editable;
    }

    /**
     *  Remove a listener from those that are registered for this
     *  changeable.
     *
     * @param propertyName  The property to remove the listener from
     * @param listener      A listener
     */
    public final void removePropertyChangeListener(String propertyName, PropertyChangeListener listener)
    {
        pcs.removePropertyChangeListener(propertyName, listener);
    }

    /**
     *  Add a listener to those that are registered for this changeable.
     *
     * @param propertyName  The property to add the listener to
     * @param listener      A listener
     */
    public final void addPropertyChangeListener(String propertyName, PropertyChangeListener listener)
    {
        pcs.addPropertyChangeListener(propertyName, listener);
    }

    /**
     *  Fire a property change event
     *
     * @param propertyName  The name of the changed property
     * @param newValue      The new value of the property
     */
    private void firePropertyChange(String propertyName, Object newValue)
    {
        PropertyChangeEvent pce = new PropertyChangeEvent(this, propertyName, null, newValue);
        pcs.firePropertyChange(pce);
    }

    /** Get the center of this RoiShapeModel.
     *
     * @param pt    point object to get result.
     */
    public void getCenter(Point2D pt)
    {
        Rectangle2D r2d = shape.getBounds2D();
        pt.setLocation(
                r2d.getX() + r2d.getWidth() / 2.0,
                r2d.getY() + r2d.getHeight() / 2.0);
    }

    public Object clone() { return this; }

    private void writeObject(java.io.ObjectOutputStream out) throws IOException
    {
        try
        {
            out.defaultWriteObject();
            // The shape field is transient, so it is written by hand after the default fields:
            // as it is where it can be serialized, else as a GeneralPath of its outline.
            out.writeObject(shape == null || shape instanceof Serializable ? shape : new GeneralPath(shape));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw ex;
        }
    }

    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        try
        {
            in.defaultReadObject();
            shape = (Shape) in.readObject();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw ex;
        }
    }
};
