package com.ge.med.idc;

/**
 * Where the voxels of a volume lie in RAS world space: voxel (i,j,k) sits at
 * origin + i*xDirection + j*yDirection + k*zDirection. The direction vectors are scaled by the
 * voxel spacing. Each getter fills the given array, or a new one when it is null, and returns it.
 */
public interface XjVolumeGeometry {

    /** @return the number of voxels in x, y and z */
    public int[] getVolumeDimensions(int[] dims);

    public double[] getRASOfOrigin(double[] origin);

    public double[] getXDirectionRAS(double[] xDirection);

    public double[] getYDirectionRAS(double[] yDirection);

    public double[] getZDirectionRAS(double[] zDirection);
}
