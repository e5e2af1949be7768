package com.ge.med.terra.jami.capable;

import com.ge.med.idc.Capable;

/**
 * Implemented by 3D views and engines that show a segmentation mask over the
 * volume. The masks hold one value per voxel.
 */
public interface SegmentationCapable extends Capable {

    public boolean applySegmentation(byte[] mask);

    /**
     * Marks the voxels whose label has the bits of setOnMask.
     */
    public boolean applySegmentation(short[] labels, int setOnMask);

    public boolean intersect(byte[] mask);

    public boolean union(byte[] mask);

    public boolean negation();

    public void clearSegmentation();

    public void setSegmentationVisible(boolean visible);

    public boolean isSegmentationVisible();

    public void setSegmentationColorMap(int[] colorMap);

    public int[] getSegmentationColorMap();
}
