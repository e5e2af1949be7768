package com.ge.med.terra.jami;

import com.ge.med.idc.Selectable;
import com.ge.med.terra.jami.roi.XpRoiEventListener;

import java.awt.Graphics2D;
import java.beans.PropertyChangeListener;

import javax.swing.event.MouseInputListener;

/**
 * A region of interest drawn over an image by an XpImageRoiVc. The actor
 * paints itself, answers hit tests in the coordinates of the drawing
 * component and tells its listeners of model changes ("ROI_MODEL").
 */
public interface RoiActor extends Selectable {

    /**
     * Paints the ROI (shape and handles) on the component.
     */
    public void paintRoi(XpVisualComponent component, Graphics2D g);

    /**
     * True if the point (component coordinates) hits the ROI or one of its handles.
     */
    public boolean contains(XpVisualComponent component, int x, int y);

    /**
     * True if the point (component coordinates) hits the ROI itself.
     */
    public boolean containsROI(XpVisualComponent component, int x, int y);

    /**
     * The listener that the drawing component forwards its mouse events to, or null.
     */
    public MouseInputListener getMouseInputListener();

    public void setSelected(boolean v);

    public boolean isSelected();

    /**
     * The image the ROI is measured on.
     */
    public void setImage(XpImage img);

    public XpImage getImage();

    public void addPropertyChangeListener(String property, PropertyChangeListener l);

    public void removePropertyChangeListener(String property, PropertyChangeListener l);

    public void addRoiEventListener(XpRoiEventListener l);

    public void removeRoiEventListener(XpRoiEventListener l);

    /**
     * The description of the ROI as a GSPS graphic object, or null if it has none.
     */
    public GSPSGraphic gspsDescription();
}
