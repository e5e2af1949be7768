package com.ge.med.idc;

/**
 * Viewports whose image list may grow while they are shown.
 */
public interface DynamicLoadCapable extends Capable {
}
