package com.ge.med.terra.jami.image.patterns;

/**
 * A cone seen along its axis, apex towards the viewer, lit from the upper left and fading into
 * a grey haze with depth.
 */
public class Hazed3DCone {

    /**
     * Fills BGR byte triplets.
     *
     * @param apexDepth depth of the apex
     * @param baseDepth depth of the base
     * @param radiusPercent base radius in percent of half the smaller image side
     * @param hazeNear depth where the haze starts
     * @param hazeFar depth where the haze hides everything
     * @param inverted whether the haze thins with depth instead
     */
    public void create(byte[] data, int width, int height, int apexDepth, int baseDepth,
                       double radiusPercent, int hazeNear, int hazeFar, boolean inverted) {
        double radius = radiusPercent / 100.0 * Math.min(width, height) / 2.0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double dx = x - width / 2.0;
                double dy = y - height / 2.0;
                double r = Math.sqrt(dx * dx + dy * dy) / radius;
                double depth = baseDepth;
                double shade = 0.0;
                if (r <= 1.0) {
                    depth = apexDepth + (baseDepth - apexDepth) * r;
                    shade = 0.6 + 0.4 * Math.cos(Math.atan2(dy, dx) + 3 * Math.PI / 4);
                }
                double haze = (depth - hazeNear) / (double) (hazeFar - hazeNear);
                haze = Math.min(1.0, Math.max(0.0, haze));
                if (inverted) {
                    haze = 1.0 - haze;
                }
                int i = 3 * (y * width + x);
                data[i] = (byte) ((1 - haze) * 60 * shade + haze * 128);
                data[i + 1] = (byte) ((1 - haze) * 160 * shade + haze * 128);
                data[i + 2] = (byte) ((1 - haze) * 255 * shade + haze * 128);
            }
        }
    }
}
