package com.ge.med.terra.jami.autoviewer;

import com.ge.med.terra.jami.XpMedicalImage;

/**
 * Selects the images an XpAutoViewport shows.
 */
public interface XpMedicalImageFilter {

    /**
     * Returns true for an image to show.
     */
    public boolean filter(XpMedicalImage image);
}
