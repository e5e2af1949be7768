package com.ge.med.terra.jami.image.patterns;

/**
 * A globe with red and white latitude and longitude fields, turned about the x and the y axis
 * and seen from the front.
 */
public class Sphere {

    /**
     * Fills BGR byte triplets.
     *
     * @param rotX degrees the globe turns about the horizontal axis
     * @param rotY degrees the globe turns about the vertical axis
     * @param radiusPercent the radius in percent of half the smaller image side
     * @param shaded whether the globe is lit from the viewer's upper left
     */
    public void create(byte[] data, int width, int height, int rotX, int rotY,
                       double radiusPercent, boolean shaded) {
        double radius = radiusPercent / 100.0 * Math.min(width, height) / 2.0;
        double ax = Math.toRadians(rotX);
        double ay = Math.toRadians(rotY);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = 3 * (y * width + x);
                double nx = (x - width / 2.0) / radius;
                double ny = (y - height / 2.0) / radius;
                double d = nx * nx + ny * ny;
                if (d > 1.0) {
                    data[i] = data[i + 1] = data[i + 2] = 0;
                    continue;
                }
                double nz = Math.sqrt(1.0 - d);
                // turn the surface point about x, then about y
                double py = ny * Math.cos(ax) - nz * Math.sin(ax);
                double pz = ny * Math.sin(ax) + nz * Math.cos(ax);
                double px = nx * Math.cos(ay) + pz * Math.sin(ay);
                pz = -nx * Math.sin(ay) + pz * Math.cos(ay);
                int lat = (int) ((Math.asin(py) + Math.PI / 2) / Math.PI * 6);
                int lon = (int) ((Math.atan2(px, pz) + Math.PI) / (2 * Math.PI) * 12);
                double light = shaded ? Math.max(0.2, (-nx - ny + nz) / Math.sqrt(3.0)) : 1.0;
                boolean red = (lat + lon) % 2 == 0;
                data[i] = (byte) (red ? 0 : 255 * light);
                data[i + 1] = (byte) (red ? 0 : 255 * light);
                data[i + 2] = (byte) (255 * light);
            }
        }
    }
}
