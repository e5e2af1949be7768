package com.ge.med.terra.jami.image.patterns;

/**
 * Vertical black and white stripes of STRIPE pixels, black first.
 */
public class VerticalBW {

    private static final int STRIPE = 16;

    private static boolean white(int x) {
        return (x / STRIPE) % 2 == 1;
    }

    /**
     * Fills 8 bit grey pixels.
     */
    public void create(byte[] data, int width, int height) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                data[y * width + x] = (byte) (white(x) ? 255 : 0);
            }
        }
    }

    /**
     * Fills BGR byte triplets.
     */
    public void createRGB(byte[] data, int width, int height) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = 3 * (y * width + x);
                data[i] = data[i + 1] = data[i + 2] = (byte) (white(x) ? 255 : 0);
            }
        }
    }
}
