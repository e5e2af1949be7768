package com.ge.med.terra.jami.render;

/**
 * Filters a color overlay mask before it is blended over the image. The
 * source is read from srcOffset; the whole width x height mask is written
 * into dst from dstOffset.
 */
public interface XpOverlayFilter {

    public void filter(byte[] src, int srcOffset, byte[] dst, int dstOffset, int width, int height);

    public void filter(short[] src, int srcOffset, short[] dst, int dstOffset, int width, int height);
}
