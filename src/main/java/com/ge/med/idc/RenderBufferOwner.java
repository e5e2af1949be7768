package com.ge.med.idc;

/**
 * Owner of the buffers a render goes into: the pixel buffer (an int[] of packed RGB or a
 * short[] of luminance values), and a z buffer of the same size.
 */
public interface RenderBufferOwner {

    public Object getPixelBuffer();

    public short[] getZBuffer();

    public int getBufferWidth();

    public int getBufferHeight();

    /** @return the bits per channel of the pixel buffer */
    public int getBPP();

    /** @return 3 for packed RGB, 1 for luminance */
    public int getNumChannels();
}
