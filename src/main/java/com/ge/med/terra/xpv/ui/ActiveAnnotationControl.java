package com.ge.med.terra.xpv.ui;

import com.ge.med.idc.Capable;

import javax.swing.event.MouseInputListener;

/**
 * A mouse listener that edits a port through one of its annotation segments. The
 * ports create it by class name, hand it the port and register it under the segment.
 */
public interface ActiveAnnotationControl extends MouseInputListener
{
    /** The tool tip of the annotation segment. */
    String getShortDescription();

    void setCapable(Capable capable);
}
