package com.ge.med.idc;

import java.awt.Component;

/**
 * A control laid over a viewport that works on the viewport's capabilities.
 */
public interface OnPortControl {

    /** Shows the control while the mouse is over the given component. */
    public void listenTo(Component component);

    public void setCapable(Capable capable);
}
