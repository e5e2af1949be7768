package com.ge.med.terra.jami.capable;

import com.ge.med.terra.jami.j3d.VoxelCombiner;

/**
 * Implemented by volumes that can be merged with others for display. The combiner and its data are
 * set separately, so either can change without the other.
 */
public interface MultiVolumeCapable {

    /**
     * @return the VoxelCombiner for this volume.
     */
    VoxelCombiner getVoxelCombiner();

    /**
     * Set the VoxelCombiner method to use to combine multiple volumes for display using J3D
     * @param vol - the VoxelCombiner to use in future rendering calls for this volume.
     */
    void setVoxelCombiner(VoxelCombiner vol);

    /**
     * Set any data the voxel combiner may need to make the requested combine.  This can be any object.
     * J3D will check the data object, know how to cast and use it.
     *
     * @param vcData - the data for the voxel combiner to know what to use.
     */
    void setVoxelCombinerData(Object vcData);
}
