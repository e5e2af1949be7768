package com.ge.med.terra.xpv.cuiPanels;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

/**
 * The strings of the CUI panels. The bundle is the one named by the
 * "cuiPanel.resources" system property, or this one when it is not set.
 */
public class CuiPanelResources extends ListResourceBundle
{
    public static final ResourceBundle STRING_RESOURCES =
        ResourceBundle.getBundle(System.getProperty("cuiPanel.resources", CuiPanelResources.class.getName()));

    protected Object[][] getContents()
    {
        return new Object[][] {
            {"MouseButtonController.SELECT", "Select"},
            {"MouseButtonController.PAGE", "Paging"},
            {"MouseButtonController.PAN", "Pan"},
            {"MouseButtonController.ZOOM", "Zoom"},
            {"MouseButtonController.WINDOWING", "Window/Level"},
            {"MouseButtonController.ROTATE", "Rotate"},
        };
    }
}
