/*
 * Static helpers for painting code: one turns on shape and text antialiasing, and the others look
 * up UI properties by type. Each typed getter calls getUIProperty and keeps the value only if it
 * has the expected type. Otherwise it falls back to null, false or 0.
 */
package com.ge.med.ptk.laf;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * Helpers of the CUI look and feel. A UI property is read from the component's
 * client properties first, then from the look and feel defaults.
 */
public class Utilities
{
    public static void antiAlias(Graphics2D g2)
    {
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    public static Object getUIProperty(JComponent component, String key)
    {
        // A null component skips the client property and goes straight to the UIManager defaults,
        // as does a key the component has no client property for.
        Object value = (component == null ? null : component.getClientProperty(key));
        return (value != null ? value : UIManager.get(key));
    }

    public static Dimension getUIPropertyDimension(JComponent component, String key)
    {
        Object value = getUIProperty(component, key);
        // A value of another type, for example Insets stored under a dimension key, gives null
        // just as a missing key does.
        return (value instanceof Dimension ? (Dimension) value : null);
    }

    public static Insets getUIPropertyInsets(JComponent component, String key)
    {
        Object value = getUIProperty(component, key);
        return (value instanceof Insets ? (Insets) value : null);
    }

    public static Border getUIPropertyBorder(JComponent component, String key)
    {
        Object value = getUIProperty(component, key);
        return (value instanceof Border ? (Border) value : null);
    }

    public static Color getUIPropertyColor(JComponent component, String key)
    {
        Object value = getUIProperty(component, key);
        return (value instanceof Color ? (Color) value : null);
    }

    public static boolean getUIPropertyBoolean(JComponent component, String key)
    {
        Object value = getUIProperty(component, key);
        // A wrong type and an unset key both give false, so callers cannot tell them apart.
        return (value instanceof Boolean ? ((Boolean) value).booleanValue() : false);
    }

    public static int getUIPropertyInt(JComponent component, String key)
    {
        Object value = getUIProperty(component, key);
        // Any Number is accepted and intValue truncates, so a Float of 2.9 gives 2; a missing key
        // or non-number gives 0.
        return (value instanceof Number ? ((Number) value).intValue() : 0);
    }
}
