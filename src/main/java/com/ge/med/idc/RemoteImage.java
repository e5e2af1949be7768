package com.ge.med.idc;

import java.awt.Shape;

/**
 * This interface can be implemented by any {@code XjImage} subclass that is capable of providing data from some
 * remote source. Remote images are of course also XjImage, so this interface extends XjImage
 * 
 */

public interface RemoteImage extends XjImage {

    /**
     * Provides a textual description of the remote image.
     * 
     * @return the string descriptor
     */
    public String getRemoteDescriptor();

    /**
     * Gets pixel statistics for an image.
     * 
     * @param sizeLimit The region for which
     * statistics/histogram information should be collected.
     * @param sampleRate what fraction of the pxiels will be used.  1 would be all pixels.
     * @return The following are provided as the return value: mean,N,maxpixel,
     * standard deviation, variance, center of mass x, center of mass y
     */
    public double[] getStatistics(Shape sizeLimit, double sampleRate);

    /**
     * Returns a portion of the image in a pixel array. The raw image data in
     * this remote image is fetched from the remote location and then scaled to
     * pixels units and returned.
     * 
     * @param x x-coordinate of upper left corner of image
     * @param y y-coordinate of upper left corner of image
     * @param width image width
     * @param height image height
     * @param pixels array where pixel data will be stored
     * @return pixel array
     */

    public int[] getPixels(int x, int y, int width, int height, int[] pixels);
}
