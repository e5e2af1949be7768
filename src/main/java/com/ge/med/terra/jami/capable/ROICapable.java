package com.ge.med.terra.jami.capable;

import com.ge.med.idc.ComponentCapable;
import com.ge.med.idc.ComponentCreator;
import com.ge.med.terra.jami.RoiActor;

import java.util.List;

/**
 * Implemented by views that hold regions of interest over their images.
 */
public interface ROICapable extends ComponentCapable {

    public void add(RoiActor roi);

    public boolean remove(RoiActor roi);

    public List getRois();

    /**
     * @return the last ROI added, or null
     */
    public RoiActor getRoi();

    /**
     * Sets the creator that makes new ROIs from mouse input.
     */
    public void setComponentCreator(ComponentCreator creator);

    public ComponentCreator getComponentCreator();
}
