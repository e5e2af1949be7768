/*
 * Draws a tick-mark ruler along the right side (VERTICAL) or bottom side (HORIZONTAL) of its
 * bounds. Each interval spans tickSpacing physical units, converted to image pixels with the
 * parent image's pixel size and then to display pixels with the 0-to-1 transform. Every
 * tickFreq-th tick is drawn at double length, and every line gets a one-pixel black shadow. clone
 * builds a new ruler with the same orientation and copies its tick settings.
 */
package com.ge.med.terra.jami;

import com.ge.med.terra.jami.capable.Replicable;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.text.DecimalFormat;

public class XpTickMarkRuler extends XpVisualComponent implements Replicable {
    public static final int VERTICAL = 0;
    public static final int HORIZONTAL = 1;
    private int orientation;
    private XpImage prevImage;
    private Rectangle r;
    private DecimalFormat df;
    private int tickFreq;
    private int tickLength;
    private double tickSpacing;
    private int margin;
    private CTransform imgDispTrans;
    private CPoint borderPt;
    private CPoint borderPt1;
    private CPoint centerImagePoint;
    private CPoint oneImageTick;
    private CPoint centerPoint;
    private CPoint oneTick;

    public Object clone() {
        XpTickMarkRuler xptickmarkruler = new XpTickMarkRuler(orientation);
        copyObject(xptickmarkruler);
        return xptickmarkruler;
    }

    protected void copyObject(Object obj) {
        // The copy gets its own Rectangle and DecimalFormat; the cached transform and work points
        // are not copied, so the copy looks up its own transform on first paint.
        XpTickMarkRuler xptickmarkruler = (XpTickMarkRuler) obj;
        xptickmarkruler.orientation = orientation;
        xptickmarkruler.r = (Rectangle) r.clone();
        xptickmarkruler.df = new DecimalFormat("###0.##");
        xptickmarkruler.tickFreq = tickFreq;
        xptickmarkruler.tickLength = tickLength;
        xptickmarkruler.tickSpacing = tickSpacing;
        xptickmarkruler.margin = margin;
    }

    public XpTickMarkRuler(int orient) {
        tickFreq = 5;
        tickLength = 5;
        tickSpacing = 10D;
        margin = 30;
        imgDispTrans = null;
        borderPt = new CPoint((byte) 0);
        borderPt1 = new CPoint((byte) 0);
        centerImagePoint = new CPoint((byte) 0);
        oneImageTick = new CPoint((byte) 0);
        centerPoint = new CPoint((byte) 0);
        oneTick = new CPoint((byte) 0);
        prevImage = null;
        r = new Rectangle();
        df = new DecimalFormat("###0.##");
        setForeground(Color.orange);
        orientation = orient;
    }

    public XpTickMarkRuler(int orient, int tick, int length, int spacing, int wdth) {
        tickFreq = 5;
        tickLength = 5;
        tickSpacing = 10D;
        margin = 30;
        imgDispTrans = null;
        borderPt = new CPoint((byte) 0);
        borderPt1 = new CPoint((byte) 0);
        centerImagePoint = new CPoint((byte) 0);
        oneImageTick = new CPoint((byte) 0);
        centerPoint = new CPoint((byte) 0);
        oneTick = new CPoint((byte) 0);
        orientation = HORIZONTAL;
        prevImage = null;
        r = new Rectangle();
        df = new DecimalFormat("###0.##");
        setForeground(Color.orange);
        tickFreq = tick;
        tickLength = length;
        tickSpacing = spacing;
        margin = wdth;
        orientation = orient;
    }

    public final boolean contains(int x, int y) {
        return r.contains(x, y);
    }

    protected final void line(Graphics g, int x, int y, int w, int h) {
        // Black copy first, offset one pixel down and right, then the foreground line on top
        // (orange unless changed).
        g.setColor(Color.black);
        g.drawLine(x + 1, y + 1, w + 1, h + 1);
        g.setColor(getForeground());
        g.drawLine(x, y, w, h);
    }

    public void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        Rectangle rectangle = getBounds();
        int i = 0;
        double d = 1.0D;
        double d1 = 1.0D;
        Container container = getParent();
        // Pixel sizes come from the parent's current frame; with no frame, or a parent that is not
        // an XpImage2DVc (which only logs a warning), both stay 1.
        if (container instanceof XpImage2DVc) {
            XpImage xpimage = ((XpImage2DVc) container).getFrame();
            if (xpimage != null) {
                d = xpimage.getPixelDimensionX();
                d1 = xpimage.getPixelDimensionY();
            } else {
                d1 = 1.0D;
                d = 1.0D;
            }
            if (prevImage != xpimage) {
                byte byte0 = 1;
                prevImage = xpimage;
            }
        } else {
            XpLog.logger().warning("Parent container is not a XpImage2DVc.");
        }
        if (orientation == VERTICAL) {
            double d2;
            double d7;
            double d8;
            centerImagePoint.setLocation(0.0D, 0.0D, 0.0D);
            // Example: tickSpacing 10 and a pixel size of 0.5 put the tick point 20 image pixels
            // from the origin; at a display scale of 2 that becomes 40 display pixels.
            oneImageTick.setLocation(tickSpacing / d1, 0.0D, 0.0D);
            if (imgDispTrans == null) {
                // The transform is looked up on the first paint and reused on later paints.
                imgDispTrans = getTransform((byte) 0, (byte) 1);
            }
            imgDispTrans.transform(centerImagePoint, centerPoint);
            imgDispTrans.transform(oneImageTick, oneTick);
            double d3 = (double) rectangle.width / 2D;
            // d5 is the display length of one interval, taken as the absolute sum of the x and y
            // offsets between the two mapped points.
            double d5 = Math.abs((oneTick.x - centerPoint.x) + (oneTick.y - centerPoint.y));
            double d6 = (double) rectangle.height / 3D;
            int j = 1;
            if (d5 > 0.0D) {
                // The vertical ruler fills about a third of the height and is centred. Example:
                // height 600 and d5 40 give 5 intervals, from y = 200 to y = 400. If d5 is 0, a
                // single zero-length interval is drawn.
                j = (int) (d6 / d5);
            }
            d7 = rectangle.width - margin;
            d8 = (((double) rectangle.height - (double) j * d5) / 2D);
            double d10;
            int k = 0;
            d10 = 0.0D;
            d2 = 0.0D;

            // Each interval draws ticks at both its ends, so inner ticks are drawn twice at the
            // same length; ticks extend left from x = width - margin, and the first and last ends
            // are kept as the spine's endpoints.
            for (int l = 0; l < j; l++) {
                double d4 = (double) l * d5 + d8;
                double d9 = d4 + d5;
                if (l == 0) {
                    borderPt.setLocation(d7, d4, 0.0D);
                }
                line(g, (int) d7 - getTickLength(l), (int) d4, (int) d7, (int) d4);
                if (l == j - 1) {
                    borderPt1.setLocation(d7, d9, 0.0D);
                }
                line(g, (int) d7, (int) d9, (int) d7 - getTickLength(l + 1), (int) d9);
            }

            if (j > 0) {
                // Spine joining the first and last tick positions.
                line(g, (int) borderPt.x, (int) borderPt.y, (int) borderPt1.x, (int) borderPt1.y);
            }
        } else if (orientation == HORIZONTAL) {
            double d11;
            centerImagePoint.setLocation(0.0D, 0.0D, 0.0D);
            oneImageTick.setLocation(tickSpacing / d, 0.0D, 0.0D);
            if (imgDispTrans == null) {
                imgDispTrans = getTransform((byte) 0, (byte) 1);
            }
            imgDispTrans.transform(centerImagePoint, centerPoint);
            imgDispTrans.transform(oneImageTick, oneTick);
            d11 = (double) rectangle.width / 2D;
            double d13 = Math.abs((oneTick.x - centerPoint.x) + (oneTick.y - centerPoint.y));
            int i1 = 1;
            if (d13 > 0.0D) {
                // The horizontal ruler fills about half the width and is centred. Example: width
                // 800 and d13 40 give 10 intervals from x = 200 to x = 600; ticks rise from y =
                // height - margin.
                i1 = (int) (d11 / d13);
            }
            double d14 = (((double) rectangle.width - (double) i1 * d13) / 2D);
            int j1 = 0;
            double d15 = (double) rectangle.height - margin;

            for (int k1 = 0; k1 < i1; k1++) {
                double d12 = (double) k1 * d13 + d14;
                double d18 = d12 + d13;

                if (k1 == 0) {
                    borderPt.setLocation(d12, d15, 0.0D);
                }

                line(g, (int) d12, (int) ((double) (int) d15 - getTickLength(k1)), (int) d12, (int) d15);
                if (k1 == i1 - 1) {
                    borderPt1.setLocation(d18, d15, 0.0D);
                }
                line(g, (int) d18, (int) d15, (int) d18, (int) d15 - getTickLength(k1 + 1));
            }

            if (i1 > 0) {
                line(g, (int) borderPt.x, (int) borderPt.y, (int) borderPt1.x, (int) borderPt1.y);
            }
        }
    }

    public int getTickLength(int u) {
        // Example with tickFreq 5 and tickLength 5: ticks 0, 5, 10 are 10 pixels long and all
        // others are 5.
        if (u % tickFreq == 0) {
            return tickLength << 1;
        } else {
            return tickLength;
        }
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int o) {
        orientation = o;
    }
}
