package com.ge.med.terra.jami.image.patterns;

/**
 * The cut of a cone by an image plane: a disk whose radius grows with the distance of the plane
 * from the apex, brightest at its rim.
 */
public class ConeSlice {

    /**
     * Fills grey pixels with values up to the largest of the pixel format.
     *
     * @param shift how far the disk centre lies right of the first quarter of the width
     * @param distance distance of the image plane from the apex, in pixels
     * @param halfAngle half the opening angle of the cone in degrees
     * @param hollow whether only the rim of the disk is drawn
     */
    public void create(short[] data, int width, int height, int shift, int distance,
                       double halfAngle, boolean hollow, int pixelFormat) {
        int max = GVTK.maxValue(pixelFormat);
        double radius = distance * Math.tan(Math.toRadians(halfAngle));
        double cx = width / 4.0 + shift;
        double cy = height / 2.0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double r = Math.sqrt((x - cx) * (x - cx) + (y - cy) * (y - cy));
                double v = 0.0;
                if (r <= radius && !(hollow && r < radius - 3)) {
                    v = 0.5 + 0.5 * r / radius;
                }
                data[y * width + x] = (short) (max * v);
            }
        }
    }
}
