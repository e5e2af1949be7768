/*
 * Draws a wrapped icon with a text GAP pixels to its right, in the owner component's font. Size
 * and painting read the owner's font metrics on every call; when the owner has no font, the icon
 * is just the wrapped icon and no text is drawn. The wrapped icon and the text are each centred
 * vertically in the taller of the two.
 */
package com.ge.med.terra.xpv.base;

import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A tab icon that shows an icon followed by a label text, in the font and colour of
 * the component it belongs to.
 */
public class LabelIcon implements Icon
{
    private static final int GAP = 4;

    Component owner;
    String text;
    Icon icon;

    public LabelIcon(Component owner, String text, Icon icon)
    {
        this.owner = owner;
        this.text = text;
        this.icon = icon;
    }

    private FontMetrics metrics()
    {
        Font font = owner.getFont();
        return (font == null ? null : owner.getFontMetrics(font));
    }

    public void paintIcon(Component c, Graphics g, int x, int y)
    {
        icon.paintIcon(c, g, x, y + (getIconHeight() - icon.getIconHeight()) / 2);
        FontMetrics fm = metrics();
        if (fm != null)
        {
            g.setColor(c != null ? c.getForeground() : owner.getForeground());
            g.setFont(owner.getFont());
            // Baseline: centre the text's line box in the icon height, then add the ascent; e.g.
            // icon height 20, line height 14 and ascent 11 give y + 3 + 11.
            int ty = y + (getIconHeight() - fm.getHeight()) / 2 + fm.getAscent();
            g.drawString(text, x + icon.getIconWidth() + GAP, ty);
        }
    }

    public int getIconWidth()
    {
        FontMetrics fm = metrics();
        return icon.getIconWidth() + (fm == null ? 0 : GAP + fm.stringWidth(text));
    }

    public int getIconHeight()
    {
        FontMetrics fm = metrics();
        return Math.max(icon.getIconHeight(), fm == null ? 0 : fm.getHeight());
    }
}
