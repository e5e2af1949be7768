package com.ge.med.terra.xpv.base;

import com.ge.med.terra.tap.dm.DMObject;

import java.util.Properties;

import javax.swing.JComponent;

/**
 * A control of an auto-control panel; the panel passes on its screen, properties,
 * control area and the changes of the selected port.
 */
public interface CapableListener
{
    void setData(DMObject[] dmObjects);

    void setProperties(Properties properties);

    void selectionChanged(JComponent oldPort, JComponent newPort);

    void setScreen(XPscreen screen);

    void setControlArea(XPcontrolArea area);
}
