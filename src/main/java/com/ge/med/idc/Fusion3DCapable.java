package com.ge.med.idc;

/**
 * 3D views that combine their rendered layers through fragment programs.
 */
public interface Fusion3DCapable extends Capable {

    public int addFragmentProgram(XjFragmentProgram program);

    public int removeFragmentProgram(XjFragmentProgram program);
}
