package com.ge.med.terra.jami.image.patterns;

/**
 * Whorls of fine ridges around the image centre, like a finger print.
 */
public class FingerPrints {

    /**
     * Fills BGR byte triplets with dark ridges on a light skin tone.
     */
    public void create(byte[] data, int width, int height) {
        double cx = width / 2.0;
        double cy = height / 2.0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double dx = x - cx;
                double dy = (y - cy) * 0.8;
                double r = Math.sqrt(dx * dx + dy * dy);
                double theta = Math.atan2(dy, dx);
                double ridge = 0.5 + 0.5 * Math.sin(r * 0.6 + 2.0 * Math.sin(3.0 * theta));
                int i = 3 * (y * width + x);
                data[i] = (byte) (150 * ridge);
                data[i + 1] = (byte) (180 * ridge);
                data[i + 2] = (byte) (230 * ridge);
            }
        }
    }
}
