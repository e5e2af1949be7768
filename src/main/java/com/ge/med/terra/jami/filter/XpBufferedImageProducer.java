package com.ge.med.terra.jami.filter;

import java.awt.image.BufferedImage;

/**
 * Produces the pixels of keyed images on demand, all of one size and BufferedImage type.
 */
public interface XpBufferedImageProducer {

    public int getWidth();

    public int getHeight();

    public int getBufferedImageType();

    /**
     * Fills bi, created with the producer's size and type, with the pixels of image key.
     */
    public void fillBufferedImage(BufferedImage bi, int key);
}
