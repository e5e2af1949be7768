package com.ge.med.terra.xpv.mouseController;

/**
 * A mouse controller whose left button works in one of several numbered modes, each
 * with its properties ("name_property", "icon_property", "cursor_property", ...).
 */
public interface LeftMouseButtonModeCapable
{
    int getLeftMouseButtonMode();

    Object getModeProperty(int mode, String prop);
}
