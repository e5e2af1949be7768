package com.ge.med.terra.jami.image.patterns;

import com.ge.med.terra.jami.image.XpPatternImage;

/**
 * The GVTK test pattern: a diagonal ramp crossed by a grid, with a disk in the middle whose size
 * follows the image number, so that the images of a sequence differ.
 */
public class GVTK {

    /**
     * Returns the largest pixel value of an XpPatternImage grey pixel format.
     */
    static int maxValue(int pixelFormat) {
        switch (pixelFormat) {
            case XpPatternImage.L8u:
                return 255;
            case XpPatternImage.L10u:
                return 1023;
            case XpPatternImage.L16:
                return Short.MAX_VALUE;
            case XpPatternImage.L16u:
                return 65535;
            default:
                return 4095;
        }
    }

    /**
     * Returns the pattern level, from 0 to 1, of pixel (x,y).
     */
    private static double level(int x, int y, int width, int height, int imageNumber) {
        int cx = x - width / 2;
        int cy = y - height / 2;
        int r = (imageNumber % 10 + 1) * Math.min(width, height) / 24;
        if (cx * cx + cy * cy <= r * r) {
            return 1.0;
        }
        if (x % (width / 8 + 1) == 0 || y % (height / 8 + 1) == 0) {
            return 0.5;
        }
        return (double) (x + y) / Math.max(1, width + height - 2);
    }

    /**
     * Fills grey pixels with values from 0 to the largest of the pixel format.
     */
    public void fillWithTestPattern(short[] data, int width, int height, int pixelFormat, int imageNumber) {
        int max = maxValue(pixelFormat);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                data[y * width + x] = (short) (max * level(x, y, width, height, imageNumber));
            }
        }
    }

    /**
     * Fills 8 bit grey pixels.
     */
    public void fillWithTestPattern(byte[] data, int width, int height, int imageNumber) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                data[y * width + x] = (byte) (255 * level(x, y, width, height, imageNumber));
            }
        }
    }

    /**
     * Fills BGR byte triplets: the grey pattern tinted by eight vertical colour bars.
     */
    public void fillWithColorTestPattern(byte[] data, int width, int height, int imageNumber) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double v = level(x, y, width, height, imageNumber);
                int bar = x * 8 / width;
                int i = 3 * (y * width + x);
                data[i] = (byte) ((bar & 1) != 0 || v == 1.0 ? 255 * v : 0);
                data[i + 1] = (byte) ((bar & 4) != 0 || v == 1.0 ? 255 * v : 0);
                data[i + 2] = (byte) ((bar & 2) != 0 || v == 1.0 ? 255 * v : 0);
            }
        }
    }
}
