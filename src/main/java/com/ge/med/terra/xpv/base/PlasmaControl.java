package com.ge.med.terra.xpv.base;

import com.ge.med.idc.Capable;

/**
 * A control (button, action) that acts on the Capable it is pointed at.
 */
public interface PlasmaControl
{
    void setCapable(Capable capable);
}
