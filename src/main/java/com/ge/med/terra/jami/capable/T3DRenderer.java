package com.ge.med.terra.jami.capable;

/**
 * Implemented by the objects that render a 3D volume model into an image.
 */
public interface T3DRenderer {
}
