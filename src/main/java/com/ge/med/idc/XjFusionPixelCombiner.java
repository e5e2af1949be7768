package com.ge.med.idc;

/**
 * Blends the RGB images of several layers into one.
 */
public interface XjFusionPixelCombiner {

    /**
     * @param sources packed RGB pixels of each layer, width x height each
     * @param width image width
     * @param height image height
     * @param result the blended packed RGB pixels
     */
    public void blendRGB(int[][] sources, int width, int height, int[] result);
}
