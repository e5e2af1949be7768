package com.ge.med.idc;

/**
 * A volume whose slices stand in files: slice k is read from getVSlicePath(k) at byte
 * getVSliceOffset(k).
 */
public interface XjVolume extends XjVolumeInfo {

    public String getVSlicePath(int slice);

    public long getVSliceOffset(int slice);

    public boolean isVolumeLittleEndian();
}
