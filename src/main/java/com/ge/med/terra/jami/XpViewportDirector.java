package com.ge.med.terra.jami;

/**
 * Links the behaviour of the viewports connected to it (selection, cross
 * reference, linked cursors, ...).
 */
public interface XpViewportDirector {

    public void connectViewport(XpViewport viewport);

    public void disconnectViewport(XpViewport viewport);

    public void disconnectAllViewports();
}
