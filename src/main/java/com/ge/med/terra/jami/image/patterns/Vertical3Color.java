package com.ge.med.terra.jami.image.patterns;

/**
 * Three vertical bands: red, green and blue from left to right.
 */
public class Vertical3Color {

    /**
     * Fills BGR byte triplets.
     */
    public void create(byte[] data, int width, int height) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int band = x * 3 / width;
                int i = 3 * (y * width + x);
                data[i] = (byte) (band == 2 ? 255 : 0);
                data[i + 1] = (byte) (band == 1 ? 255 : 0);
                data[i + 2] = (byte) (band == 0 ? 255 : 0);
            }
        }
    }
}
