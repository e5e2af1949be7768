package com.ge.med.terra.jami;

/**
 * Called back by a composite port for each port (frame visualizer) it
 * creates, so that the port can be set up (mouse controllers, listeners).
 */
public interface XpViewportManager {

    public void createViewportCB(XpFrameVisualizer eventSource);
}
