package com.ge.med.idc;

/**
 * A volume held in memory: slice k starts at getSliceOffset(k) in the array getSliceData(k)
 * (a short[] or byte[]). In a contiguous volume all slices share one array, back to back.
 */
public interface XjMemVolume extends XjVolumeInfo {

    public Object getSliceData(int slice);

    public int getSliceOffset(int slice);

    public boolean isContiguous();
}
