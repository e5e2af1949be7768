package com.ge.med.ptk.border;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Path2D;

import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;

/**
 * Rounded, raised button border of the CUI look and feel. The corner radii are given
 * in the order top-left, bottom-left, bottom-right, top-right; the four flags tell
 * which sides (top, left, bottom, right) are drawn. A side that is not drawn is left
 * open so that the button joins its neighbour there.
 */
public class CuiButtonBorder extends AbstractBorder
{
    protected double lineWidth;
    protected double bevel;
    protected double[] corner;
    protected boolean top;
    protected boolean left;
    protected boolean bottom;
    protected boolean right;

    public CuiButtonBorder(double lineWidth, double bevel, double[] corner,
                           boolean top, boolean left, boolean bottom, boolean right)
    {
        this.lineWidth = lineWidth;
        this.bevel = bevel;
        this.corner = corner;
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
    }

    /** The outline of a w x h box with per-corner radii (TL, BL, BR, TR). */
    public static Shape createOutline(double x, double y, double w, double h, double[] c)
    {
        Path2D.Double p = new Path2D.Double();
        p.moveTo(x + c[0], y);
        p.lineTo(x + w - c[3], y);
        p.quadTo(x + w, y, x + w, y + c[3]);
        p.lineTo(x + w, y + h - c[2]);
        p.quadTo(x + w, y + h, x + w - c[2], y + h);
        p.lineTo(x + c[1], y + h);
        p.quadTo(x, y + h, x, y + h - c[1]);
        p.lineTo(x, y + c[0]);
        p.quadTo(x, y, x + c[0], y);
        p.closePath();
        return p;
    }

    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
    {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.clipRect(x, y, width, height);

        // open sides are pushed out of the clip
        double half = lineWidth / 2;
        double extra = lineWidth + bevel + 2;
        double x0 = x + half - (left ? 0 : extra);
        double y0 = y + half - (top ? 0 : extra);
        double x1 = x + width - half + (right ? 0 : extra);
        double y1 = y + height - half + (bottom ? 0 : extra);

        Color light = UIManager.getColor("P9");
        Color dark = UIManager.getColor("P2");
        if (light == null)
        {
            light = Color.lightGray;
        }
        if (dark == null)
        {
            dark = Color.darkGray;
        }

        g2.setStroke(new BasicStroke((float) lineWidth));
        Shape outline = createOutline(x0, y0, x1 - x0, y1 - y0, corner);
        // raised: the upper left half in the light colour, the lower right half dark
        Shape clip = g2.getClip();
        Path2D.Double upperLeft = new Path2D.Double();
        upperLeft.moveTo(x, y);
        upperLeft.lineTo(x + width, y);
        upperLeft.lineTo(x, y + height);
        upperLeft.closePath();
        g2.clip(upperLeft);
        g2.setColor(light);
        g2.draw(outline);
        g2.setClip(clip);
        Path2D.Double lowerRight = new Path2D.Double();
        lowerRight.moveTo(x + width, y);
        lowerRight.lineTo(x + width, y + height);
        lowerRight.lineTo(x, y + height);
        lowerRight.closePath();
        g2.clip(lowerRight);
        g2.setColor(dark);
        g2.draw(outline);
        g2.dispose();
    }

    public Insets getBorderInsets(Component c)
    {
        return getBorderInsets(c, new Insets(0, 0, 0, 0));
    }

    public Insets getBorderInsets(Component c, Insets insets)
    {
        int e = (int) Math.ceil(lineWidth + bevel);
        insets.top = top ? e : 0;
        insets.left = left ? e : 0;
        insets.bottom = bottom ? e : 0;
        insets.right = right ? e : 0;
        return insets;
    }

    public boolean isBorderOpaque()
    {
        return false;
    }
}
