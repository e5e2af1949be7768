package com.ge.med.idc;

/**
 * A multi-channel volume whose slices stand in files, per channel.
 */
public interface XjMultiChannelVolume extends XjMultiChannelVolumeInfo, XjVolume {

    public String getVSlicePath(int channel, int slice);

    public long getVSliceOffset(int channel, int slice);
}
