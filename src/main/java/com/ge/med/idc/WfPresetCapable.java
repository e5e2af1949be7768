package com.ge.med.idc;

/**
 * Viewports whose window presets depend on the modality of what they show.
 */
public interface WfPresetCapable extends Capable {

    public String getModality();
}
