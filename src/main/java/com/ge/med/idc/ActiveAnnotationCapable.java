package com.ge.med.idc;

import javax.swing.event.MouseInputListener;

/**
 * Viewports whose annotation segments react to the mouse: a listener is attached to a named
 * annotation item.
 */
public interface ActiveAnnotationCapable extends Capable {

    public void setActiveAnnotationListener(String item, MouseInputListener listener);

    public void setActiveAnnotationListener(String item, MouseInputListener listener, String cursorName);

    public void clearActiveAnnotationListener(String item);

    public void clearActiveAnnotationListeners();
}
