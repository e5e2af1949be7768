package com.ge.med.terra.xpv.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Polygon;

import javax.swing.Icon;

/**
 * A size x size right triangle filling the lower right half of the icon, in one colour.
 */
public class TriangleIcon implements Icon
{
    Color color;
    int size;

    public TriangleIcon(Color color, int size)
    {
        this.color = color;
        this.size = size;
    }

    public void paintIcon(Component c, Graphics g, int x, int y)
    {
        Polygon p = new Polygon();
        p.addPoint(x + size, y);
        p.addPoint(x + size, y + size);
        p.addPoint(x, y + size);
        g.setColor(color);
        g.fillPolygon(p);
    }

    public int getIconWidth()
    {
        return size;
    }

    public int getIconHeight()
    {
        return size;
    }
}
