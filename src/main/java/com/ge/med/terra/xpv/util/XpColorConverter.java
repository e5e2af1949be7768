package com.ge.med.terra.xpv.util;

import java.awt.Color;
import java.lang.reflect.Field;
import java.util.logging.Level;

/**
 * Converts a colour written in a property into a Color. Accepted forms: a name of a
 * java.awt.Color constant ("yellow", "lightGray"), "r,g,b" and "#rrggbb" / "0xrrggbb".
 */
public class XpColorConverter
{
    /** Returns null when the text is not a colour. */
    public static Color getColor(String text)
    {
        if (text == null)
        {
            return null;
        }
        String s = text.trim();
        try
        {
            if (s.indexOf(',') >= 0)
            {
                String[] rgb = s.split("\\s*,\\s*");
                if (rgb.length != 3)
                {
                    return null;
                }
                return new Color(Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2]));
            }
            if (s.startsWith("#") || s.toLowerCase().startsWith("0x"))
            {
                return Color.decode(s);
            }
            Field f = Color.class.getField(s);
            if (f.getType() == Color.class)
            {
                return (Color) f.get(null);
            }
        }
        catch (Exception e)
        {
            XPutil.getLogger().log(Level.FINE, "not a colour: " + text);
        }
        return null;
    }
}
