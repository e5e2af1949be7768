package com.ge.med.idc;

/**
 * 3D views that know the depth of what they show at each display pixel.
 */
public interface T3DDepthCapable extends Capable {

    /**
     * @param x display column
     * @param y display row
     * @param ras array to fill, or null for a new one
     * @return the RAS coordinates of the surface seen at (x, y)
     */
    public double[] getRASCoords(int x, int y, double[] ras);
}
