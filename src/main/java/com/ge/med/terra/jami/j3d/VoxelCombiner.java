package com.ge.med.terra.jami.j3d;

/**
 * Combines the voxels that several volumes of equal size hold at one place into the single value
 * a multi-volume rendering shows.
 */
public interface VoxelCombiner {
	/** Sets the data the combination depends on (for example weights or a transfer table). */
	public void setData(Object data);

	/** Sets how many render threads call combine at once. */
	public void setNumberOfThreads(int n);

	/** Combines values[i], the voxel of volume i; called by several render threads at once. */
	public short combine(short[] values);

	/** Rescale slope of the combined values. */
	public double getRescaleSlope();

	/** Rescale intercept of the combined values. */
	public double getRescaleIntercept();
}
