package com.ge.med.idc;

import java.io.InputStream;

/**
 * Saves and restores the state of a 3D view as a stream.
 */
public interface T3DStateCapable {

    public InputStream getT3DState();

    public void setT3DState(InputStream state);
}
