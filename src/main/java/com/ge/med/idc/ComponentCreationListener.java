package com.ge.med.idc;

/**
 * Told by a ComponentCreator when it creates a component and when it adds one to a viewport.
 */
public interface ComponentCreationListener {

    public void componentCreationNotification(ComponentCapable component);

    public void componentAddedNotification(ComponentCapable component);
}
