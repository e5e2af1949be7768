package com.ge.med.idc;

/**
 * Viewports into which a ComponentCreator inserts the components (ROIs, markers, annotations)
 * that it creates.
 */
public interface ComponentCapable extends Capable {
}
