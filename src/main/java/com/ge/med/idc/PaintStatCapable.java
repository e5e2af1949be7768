package com.ge.med.idc;

/**
 * Components that count how often they have been painted.
 */
public interface PaintStatCapable extends Capable {

    public long getPaintCount();
}
