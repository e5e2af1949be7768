/*
 * Paints four square outlines in a 2x2 grid inside a fixed 16-pixel square, in the look-and-feel
 * colour P7, or in the component's foreground or black when that key is unset.
 */
package com.ge.med.terra.xpv.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * The 16x16 picture of a 2x2 port grid shown on the row/column button.
 */
public class RowColIcon implements Icon
{
    private static final int SIZE = 16;

    public void paintIcon(Component c, Graphics g, int x, int y)
    {
        Color color = UIManager.getColor("P7");
        g.setColor(color != null ? color : (c != null ? c.getForeground() : Color.black));
        // Integer division gives cell = 15 / 2 = 7; each outline covers 7 pixels, so the grid
        // spans 14.
        int cell = (SIZE - 1) / 2;
        for (int i = 0; i < 2; i++)
        {
            for (int j = 0; j < 2; j++)
            {
                g.drawRect(x + i * cell, y + j * cell, cell - 1, cell - 1);
            }
        }
    }

    public int getIconWidth()
    {
        return SIZE;
    }

    public int getIconHeight()
    {
        return SIZE;
    }
}
