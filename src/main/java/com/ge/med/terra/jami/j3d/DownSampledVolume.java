package com.ge.med.terra.jami.j3d;

/**
 * A volume whose voxels are the means of groups of voxels of an original volume:
 * getDownSampleXY() x getDownSampleXY() in plane and getDownSampleZ() across slices.
 */
public interface DownSampledVolume {
	public int getDownSampleXY();

	public int getDownSampleZ();

	/** Returns the dimensions of the original volume in dim (or a new array when dim is null). */
	public int[] getOriginalDimensions(int[] dim);
}
