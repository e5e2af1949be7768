package com.ge.med.idc;

import javax.swing.JComponent;

/**
 * Creates components (ROIs, markers, annotations) from mouse input on the viewports it is
 * attached to.
 */
public interface ComponentCreator {

    /**
     * @param mainView the viewport that receives the created components
     * @param viewport the component whose mouse input drives the creation
     */
    public void addViewport(JComponent mainView, JComponent viewport);

    public void removeViewport(JComponent mainView, JComponent viewport);

    public void addComponentCreationListener(ComponentCreationListener listener);

    public void removeComponentCreationListener(ComponentCreationListener listener);
}
