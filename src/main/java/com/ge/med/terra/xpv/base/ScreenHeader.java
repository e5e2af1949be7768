package com.ge.med.terra.xpv.base;

/**
 * The header shown above the screen, handed to the control panels.
 */
public interface ScreenHeader
{
}
