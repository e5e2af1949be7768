/*
 * Paints a filled triangle inside a width x height box inset 3 pixels on each side. Directions 0
 * to 3 point down, up, right or left, and any other direction value draws the left-pointing one.
 * The colour comes from the look-and-feel key P6 when the component is disabled and from P7
 * otherwise, falling back to the component's foreground or to black.
 */
package com.ge.med.terra.xpv.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Polygon;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * A filled arrow head of the given size. Direction 0 points down, 1 up, 2 right and 3 left.
 */
public class ArrowIcon implements Icon
{
    int width;
    int height;
    int direction;

    public ArrowIcon(int width, int height, int direction)
    {
        this.width = width;
        this.height = height;
        this.direction = direction;
    }

    public void paintIcon(Component c, Graphics g, int x, int y)
    {
        int m = 3;
        int l = x + m, r = x + width - m, t = y + m, b = y + height - m;
        // The tip sits at the box centre on the axis across the arrow; e.g. width 12 gives cx = x
        // + 6.
        int cx = x + width / 2, cy = y + height / 2;
        Polygon p = new Polygon();
        switch (direction)
        {
            case 0: p.addPoint(l, t); p.addPoint(r, t); p.addPoint(cx, b); break;
            case 1: p.addPoint(l, b); p.addPoint(r, b); p.addPoint(cx, t); break;
            case 2: p.addPoint(l, t); p.addPoint(l, b); p.addPoint(r, cy); break;
            default: p.addPoint(r, t); p.addPoint(r, b); p.addPoint(l, cy); break;
        }
        Color color = (c != null && !c.isEnabled()) ? UIManager.getColor("P6") : UIManager.getColor("P7");
        g.setColor(color != null ? color : (c != null ? c.getForeground() : Color.black));
        g.fillPolygon(p);
    }

    public int getIconWidth()
    {
        return width;
    }

    public int getIconHeight()
    {
        return height;
    }
}
