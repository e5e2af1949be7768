package com.ge.med.terra.tap.util.tport.color;

import java.awt.Color;

/**
 * Named colour tables of 256 entries, each packed as 0xRRGGBB, for mapping pixel values to
 * colours.
 */
public class ColorTable {

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    private static int rgb(int r, int g, int b) {
        return (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
    }

    /**
     * @param name gray, hot, hotter, cool, colder, blue, rainbow, prism, thermal or isocontour
     *             (in any letter case)
     * @return the table, or null for an unknown name
     */
    public static int[] getColorTable(String name) {
        String n = name.toLowerCase();
        int[] table = new int[256];
        for (int i = 0; i < 256; i++) {
            int t;
            if (n.equals("gray"))
                t = rgb(i, i, i);
            else if (n.equals("hot"))
                t = rgb(3 * i, 3 * i - 255, 3 * i - 510);
            else if (n.equals("hotter"))
                t = rgb(4 * i, 4 * i - 255, 4 * i - 510);
            else if (n.equals("cool"))
                t = rgb(i, 255 - i, 255);
            else if (n.equals("colder"))
                t = rgb(3 * i - 510, 3 * i - 255, 3 * i);
            else if (n.equals("blue"))
                t = rgb(2 * i - 255, 2 * i - 255, 2 * i);
            else if (n.equals("rainbow"))
                t = i == 0 ? 0 : Color.HSBtoRGB((255 - i) / 255f * 2f / 3f, 1f, 1f) & 0xffffff;
            else if (n.equals("prism"))
                t = Color.HSBtoRGB((i % 6) / 6f, 1f, 1f) & 0xffffff;
            else if (n.equals("thermal"))
                // black, blue, magenta, red, yellow, white
                t = i < 51 ? rgb(0, 0, 5 * i) : i < 102 ? rgb(5 * (i - 51), 0, 255)
                        : i < 153 ? rgb(255, 0, 255 - 5 * (i - 102))
                        : i < 204 ? rgb(255, 5 * (i - 153), 0) : rgb(255, 255, 5 * (i - 204));
            else if (n.equals("isocontour"))
                // a gray ramp with a red contour line every 16 values
                t = (i % 16 == 0 && i > 0) ? rgb(255, 0, 0) : rgb(i, i, i);
            else
                return null;
            table[i] = t;
        }
        return table;
    }
}
