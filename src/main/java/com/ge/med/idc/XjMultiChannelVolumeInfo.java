package com.ge.med.idc;

/**
 * Describes a volume with several channels (for example several echoes or time points) of one
 * geometry.
 */
public interface XjMultiChannelVolumeInfo extends XjVolumeInfo {

    public int getNumChannels();

    public String getChannelName(int channel);

    /** @return what the channels differ in */
    public String getMultiChannelType();

    public Object getVSliceValue(int channel, int slice, int group, int element);
}
