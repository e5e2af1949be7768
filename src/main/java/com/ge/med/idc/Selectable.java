package com.ge.med.idc;

import java.beans.PropertyChangeListener;

/**
 * Objects the user can select. A change of selection is reported as a property change.
 */
public interface Selectable {

    public void setSelected(boolean selected);

    public boolean isSelected();

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);
}
