package com.ge.med.terra.jami.capable;

import com.ge.med.terra.jami.j3d.vr.RayTracer;
import com.ge.med.terra.jami.j3d.vr.VrPreset;

/**
 * Implemented by render engines that volume render: the preset and ray tracer
 * set how the volume is shown; the segmentation mask limits it.
 */
public interface VrCapable extends SegmentationCapable {

    public void setPreset(VrPreset preset);

    public void setRayTracer(RayTracer tracer);

    /**
     * Gives the volume coordinates of the voxel seen at the screen point (x,y)
     * in voxl, or null if no voxel is seen there.
     */
    public double[] getVolumeCoords(int x, int y, double[] voxl);

    public void repaint();
}
