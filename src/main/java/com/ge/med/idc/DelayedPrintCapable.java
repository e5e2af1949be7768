package com.ge.med.idc;

import java.awt.print.Printable;

/**
 * Viewports that hand out a Printable of their current state, to be printed later.
 */
public interface DelayedPrintCapable extends Capable {

    public Printable getPrintable();
}
