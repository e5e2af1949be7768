/*
 * The resource bundle of the auto-control strings, loaded once by its class name when the class is
 * initialized.
 */
package com.ge.med.terra.xpv.autoControls;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

/**
 * The strings of the auto controls.
 */
public class AutoControlResources extends ListResourceBundle
{
    public static final ResourceBundle STRING_RESOURCES =
        ResourceBundle.getBundle(AutoControlResources.class.getName());

    protected Object[][] getContents()
    {
        // The base bundle holds no entries.
        return new Object[0][];
    }
}
