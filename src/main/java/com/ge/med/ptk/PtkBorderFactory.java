package com.ge.med.ptk;

import com.ge.med.ptk.border.CuiButtonBorder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;

/**
 * Factory of the borders of the CUI look and feel. Corner radii are given in the order
 * top-left, bottom-left, bottom-right, top-right.
 */
public class PtkBorderFactory
{
    private static final double EDGE = 1.5;
    private static final double[] CORNER = {2, 2, 2, 2};

    /** A raised border, rounded on all four corners. */
    public static Border createRaisedBorder()
    {
        return new CuiButtonBorder(EDGE, EDGE, CORNER, true, true, true, true);
    }

    /**
     * A button border; a true flag (top, left, bottom, right) leaves that side open
     * where the button joins a neighbour.
     */
    public static Border createButtonBorder(boolean top, boolean left, boolean bottom, boolean right)
    {
        return new CuiButtonBorder(EDGE, EDGE, CORNER, !top, !left, !bottom, !right);
    }

    /**
     * A border of the given insets that rounds the corners of an opaque component by
     * painting the parent's background outside the rounded outline.
     */
    public static Border createRoundedCornerBorder(final Insets insets, final double[] corner)
    {
        return new AbstractBorder()
        {
            public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
            {
                Component parent = c.getParent();
                Color outside = (parent != null ? parent.getBackground() : null);
                if (outside == null)
                {
                    return;
                }
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                Area area = new Area(new Rectangle2D.Double(x, y, width, height));
                area.subtract(new Area(CuiButtonBorder.createOutline(x, y, width, height, corner)));
                g2.setColor(outside);
                g2.fill(area);
                g2.dispose();
            }

            public Insets getBorderInsets(Component c)
            {
                return (Insets) insets.clone();
            }

            public Insets getBorderInsets(Component c, Insets i)
            {
                i.set(insets.top, insets.left, insets.bottom, insets.right);
                return i;
            }

            public boolean isBorderOpaque()
            {
                return false;
            }
        };
    }
}
