package com.ge.med.terra.jami.autoviewer;

import java.util.EventListener;

/**
 * Receives the images of a real time image provider as they arrive.
 */
public interface XpMedicalImageListener extends EventListener {

    public void newImage(XpMedicalImageEvent e);
}
