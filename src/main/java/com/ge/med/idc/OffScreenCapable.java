package com.ge.med.idc;

import java.awt.image.BufferedImage;

/**
 * Views that draw themselves into an image.
 */
public interface OffScreenCapable extends Capable {

    /**
     * @param image the image to draw into, or null for a new one the size of the view
     * @param option drawing options such as "annotation= off", or null
     * @return the image drawn into
     */
    public BufferedImage getImage(BufferedImage image, String option);
}
