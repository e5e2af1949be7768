package com.ge.med.idc;

/**
 * Renderers that hand out their depth buffer.
 */
public interface T3DDepthBufferCapable extends Capable {

    public void getDepthBuffer(float[] output);

    public void getDepthBuffer(float[] output, int x, int y, int width, int height);
}
