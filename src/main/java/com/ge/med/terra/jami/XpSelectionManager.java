package com.ge.med.terra.jami;

import com.ge.med.idc.Selectable;

import java.awt.Component;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeListener;
import java.util.List;

/**
 * Keeps the selection of the selectable items of the components registered
 * with it, selecting on mouse presses, and fires "ComponentSelection"
 * property changes.
 */
public interface XpSelectionManager extends MouseListener {

    public List getSelected();

    public void addComponent(Component c);

    public void removeComponent(Component c);

    public void addSelectable(Selectable s);

    public void removeSelectable(Selectable s);

    public void clearSelection();

    public void addPropertyChangeListener(PropertyChangeListener listener);

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);

    public void removePropertyChangeListener(PropertyChangeListener listener);

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);
}
