package com.ge.med.idc;

/**
 * Describes a volume made of slices: its geometry, its voxel format and the DICOM attributes of
 * the volume and of each slice.
 */
public interface XjVolumeInfo extends XjDicomObject, XjVolumeGeometry {

    /** @return the value of a tag of the given slice, or null when the slice lacks it */
    public Object getVSliceValue(int slice, int group, int element);

    /** @return a name of the composite (series) the volume was built from */
    public String getRelatedComposite();

    public int getBitsPerVoxel();

    public int getPixelType();
}
