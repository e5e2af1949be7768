package com.ge.med.idc;

/**
 * Viewports that show one frame of a series at a time.
 */
public interface FramePositioningCapable extends Capable {

    public int getNumFrames();

    public void setFrameIndex(int frameIndex);

    public int getFrameIndex();
}
