package com.ge.med.terra.jami.image.patterns;

import com.ge.med.terra.jami.image.XpPatternImage;

/**
 * A black and white checker board of CHECKER_BLOCK_DIM pixel blocks.
 */
public class CheckerBW {

    /**
     * Fills grey pixels with 0 and the largest value of the pixel format.
     */
    public void create(short[] data, int width, int height, int pixelFormat) {
        int max = GVTK.maxValue(pixelFormat);
        int dim = XpPatternImage.CHECKER_BLOCK_DIM;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                data[y * width + x] = (short) ((((x / dim) + (y / dim)) % 2 == 0) ? 0 : max);
            }
        }
    }
}
