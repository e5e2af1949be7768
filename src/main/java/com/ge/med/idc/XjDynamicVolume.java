package com.ge.med.idc;

import java.beans.PropertyChangeListener;

/**
 * A volume that grows while it is in use; each new slice is reported as an "IMAGE_ADDED" property
 * change.
 */
public interface XjDynamicVolume extends XjVolume {

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);
}
