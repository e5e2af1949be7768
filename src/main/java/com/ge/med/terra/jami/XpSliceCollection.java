/*
 * Draws the lines where each added slice cuts a reference image slice, numbers each line with its
 * slice index, highlights one of them, and reports a clicked line as a "SliceNo" property change.
 * addSlice and setImageSlice mark the cached cut lines stale, and the next paintComponent rebuilds
 * them from the slice intersections. contains maps those cached lines to display coordinates to
 * hit-test a point and stores the hit slice in index. The mouse listener then publishes that
 * index. Incoming "FrameIndex" property changes set which slice is highlighted. contains depends
 * on segments, so it can only report a hit after a paint has built them.
 */
package com.ge.med.terra.jami;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.ArrayList;

public class XpSliceCollection extends XpVisualComponent implements PropertyChangeListener, Serializable {
    private ArrayList slices;
    /**
     * Endpoints of the cut lines, two per slice: slice i uses segments[2*i] and segments[2*i+1].
     * It is rebuilt only in paintComponent.
     */
    private Point2D[] segments;
    private XpSlice imageSlice;
    /**
     * Set by setImageSlice and addSlice so the next paint recomputes segments; cleared once they
     * are rebuilt.
     */
    private boolean invalid;
    /**
     * Slice most recently hit by contains; the click listener publishes it.
     */
    private int index;
    private CPoint imgPt;
    private CPoint dispPt;
    private Point dp1;
    private Point dp2;
    private String lineStyle;
    /**
     * Last value sent as "SliceNo", used as the old value of the next event.
     */
    private int oldValue;
    private Integer newIndex;
    private XpSliceCollection myComp;
    private AffineTransform inv;
    private XpGeomUtils gu;
    /**
     * Drawing and hit-testing visit slices from sliceStartindex in steps of sliceIncrementer; the
     * shown code keeps these at 0 and 1, so every slice is visited.
     */
    private int sliceIncrementer;
    private int sliceStartindex;
    /**
     * Index of the slice drawn in the selected colour, set from "FrameIndex" events or from
     * clicks.
     */
    private int newValue;
    /**
     * 0 or 1: which endpoint of the current slice carries its number.
     */
    private int numberingPos;
    private Color choiceSelectedColor;
    private Color choiceunSelectedColor;

    public XpSliceCollection() {
        slices = new ArrayList();
        imageSlice = null;
        invalid = true;
        index = 0;
        imgPt = new CPoint((byte) 0);
        dispPt = new CPoint((byte) 1);
        dp1 = new Point();
        dp2 = new Point();
        lineStyle = "DOTTED";
        newValue = 0;
        inv = new AffineTransform();
        gu = new XpGeomUtils();
        sliceIncrementer = 1;
        sliceStartindex = 0;
        numberingPos = 0;
        choiceSelectedColor = Color.red;
        choiceunSelectedColor = Color.cyan;
        oldValue = index;
        newIndex = new Integer("0");
        addMouseListener(new sliceMouseListener(this));
    }

    public void propertyChange(PropertyChangeEvent propertychangeevent) {
        // Only "FrameIndex" events matter; their new value must be an Integer and becomes the
        // highlighted slice index.
        if (propertychangeevent.getPropertyName().compareTo("FrameIndex") == 0) {
            newIndex = (Integer) propertychangeevent.getNewValue();
            newValue = newIndex.intValue();
            repaint();
        }
    }

    public final XpSlice getImageSlice() {
        return imageSlice;
    }

    public void setImageSlice(XpSlice xpslice) {
        imageSlice = xpslice;
        invalid = true;
    }

    public void addNotify() {
        super.addNotify();
        XpVisualComponent xpvisualcomponent = getXpVisualComponentParent();
        if (xpvisualcomponent instanceof XpImage2DVc) {
            XpImage xpimage = ((XpImage2DVc) xpvisualcomponent).getFrame();
            // With no frame the method returns early and leaves any previously set image slice in
            // place.
            if (xpimage == null) {
                return;
            }
            setImageSlice(xpimage.getSlice());
        } else {
            // Outside an XpImage2DVc a fixed default slice is used, built from three points at y =
            // 0 spanning -10 to 10 in x and z.
            setImageSlice(new XpSlice(new CPoint(-10D, 0.0D, -10D, (byte) 2), new CPoint(10D, 0.0D, -10D, (byte) 2), new CPoint(10D, 0.0D, 10D, (byte) 2)));
        }
    }

    public void addSlice(XpSlice xpslice) {
        slices.add(xpslice);
        invalid = true;
    }

    public void removeAllSlices() {
        slices.clear();
    }

    public final int getNumberOfSlices() {
        return slices.size();
    }

    /**
     * Draws from p1 to p2 with both ends shifted by used in x and y; paint passes 1 for the black
     * shadow and 0 for the coloured line on top.
     */
    final void line(Graphics g, Point2D p1, Point2D p2, int used) {
        g.drawLine(used + (int) p1.getX(), used + (int) p1.getY(), used + (int) p2.getX(), used + (int) p2.getY());
    }

    public void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        AffineTransform oldTransform = g2.getTransform();
        CTransform ctransform = getTransform((byte) 0, (byte) 1);
        // When a 0-to-1 transform exists, g2 is switched to it so segments are drawn in their own
        // coordinates; the original transform is restored at the end of the paint.
        if (ctransform != null) {
            AffineTransform affinetransform = ctransform.getTransform2D();
            gu.calcInverse(affinetransform, inv);
            g2.transform(affinetransform);
        }
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Each slice's intersection with the image slice yields two points, cached until addSlice
        // or setImageSlice marks them stale; with no slices segments becomes null and nothing is
        // drawn.
        if (invalid && imageSlice != null) {
            if (slices.size() > 0) {
                segments = new Point2D[2 * slices.size()];
                for (int i = 0; i < slices.size(); i++) {
                    XpSlice xpslice = (XpSlice) slices.get(i);
                    Point2D apoint2d[] = imageSlice.getIntersection(xpslice);
                    segments[2 * i] = apoint2d[0];
                    segments[2 * i + 1] = apoint2d[1];
                }

            } else {
                segments = null;
            }
            invalid = false;
        }
        // First pass draws every visited line in black, shifted one unit in segment coordinates,
        // as a shadow beneath the coloured pass that follows.
        g2.setColor(Color.black);
        if (segments != null) {
            int i;
            for (i = sliceStartindex; i < slices.size(); i += sliceIncrementer) {
                if (lineStyle != null) {
                    if (lineStyle.compareTo("SOLID") == 0) {
                        line(g2, segments[2 * i], segments[2 * i + 1], 1);
                    } else if (lineStyle.compareTo("DOTTED") == 0) {
                        drawDottedLine(g2, segments[2 * i], segments[2 * i + 1], 1);
                    }
                }
            }

            numberingPos = 0;
            for (i = sliceStartindex; i < slices.size(); i += sliceIncrementer) {
                // The slice equal to newValue gets choiceSelectedColor (red by default) and every
                // other visited slice gets choiceunSelectedColor (cyan by default). Example with
                // default settings: slice 0 is labelled at segments[0], slice 1 at segments[3],
                // slice 2 at segments[4].
                if (i == newValue) {
                    g2.setColor(choiceSelectedColor);
                    drawsliceNumber(g2, i, (int) segments[2 * i + numberingPos].getX(), (int) segments[2 * i + numberingPos].getY());
                    if (lineStyle != null) {
                        if (lineStyle.compareTo("SOLID") == 0) {
                            line(g2, segments[2 * i], segments[2 * i + 1], 0);
                        } else if (lineStyle.compareTo("DOTTED") == 0) {
                            drawDottedLine(g2, segments[2 * i], segments[2 * i + 1], 0);
                        }
                    }
                } else {
                    g2.setColor(choiceunSelectedColor);
                    drawsliceNumber(g2, i, (int) segments[2 * i + numberingPos].getX(), (int) segments[2 * i + numberingPos].getY());
                    if (lineStyle != null) {
                        if (lineStyle.compareTo("SOLID") == 0) {
                            line(g2, segments[2 * i], segments[2 * i + 1], 0);
                        } else if (lineStyle.compareTo("DOTTED") == 0) {
                            drawDottedLine(g2, segments[2 * i], segments[2 * i + 1], 0);
                        }
                    }
                }
                // Alternates which endpoint carries the number, so consecutive drawn slices label
                // opposite ends. Each paint starts on the first endpoint.
                if (numberingPos == 0) {
                    numberingPos = 1;
                } else {
                    numberingPos = 0;
                }
            }
        }
        g2.setTransform(oldTransform);
    }

    public void drawsliceNumber(Graphics2D g2, int sliceNo, int xLoc, int yLoc) {
        g2.setFont(new Font("", 5, 6));
        // Draws the index as decimal text with its baseline starting at (xLoc, yLoc).
        g2.drawString(String.valueOf(sliceNo), xLoc, yLoc);
    }

    public void drawDottedLine(Graphics2D g2, Point2D p1, Point2D p2, int used) {
        // Dash pattern of 2 units drawn and 1 skipped, with butt caps and miter joins; the stroke
        // stays set on g2 after the call.
        float af[] = {
                2.0F, 1.0F, 2.0F, 1.0F
        };
        g2.setStroke(new BasicStroke(1.0F, 0, 0, 10F, af, 0.0F));
        g2.drawLine(used + (int) p1.getX(), used + (int) p1.getY(), used + (int) p2.getX(), used + (int) p2.getY());
    }

    public boolean contains(int x, int y) {
        // Builds a 12-by-12 box centred on (x, y) in display coordinates; intersects receives the
        // box's top-left to bottom-right diagonal as one segment, so a slice is hit when its
        // display-space line crosses that diagonal.
        int xLeft = x - 6;
        int xRight = x + 6;
        int yTop = y - 6;
        int yBottom = y + 6;
        CTransform ctransform = getTransform((byte) 0, (byte) 1);
        if (ctransform == null) {
            return false;
        }
        // Endpoints are truncated to int, mapped through the 0-to-1 transform to display points
        // and tested in drawing order; the first hit is stored in index and ends the search.
        for (int i = sliceStartindex; i < slices.size(); i += sliceIncrementer) {
            if (segments == null) {
                return false;
            }
            imgPt.setPoint((int) segments[2 * i].getX(), (int) segments[2 * i].getY(), 0.0D, (byte) 0);
            ctransform.transform(imgPt, dispPt);
            dp1.setLocation(dispPt.x, dispPt.y);
            imgPt.setPoint((int) segments[2 * i + 1].getX(), (int) segments[2 * i + 1].getY(), 0.0D, (byte) 0);
            ctransform.transform(imgPt, dispPt);
            dp2.setLocation(dispPt.x, dispPt.y);
            if (intersects(xLeft, yTop, xRight, yBottom, dp1.x, dp1.y, dp2.x, dp2.y)) {
                index = i;
                return true;
            }
        }
        return false;
    }

    // Tests whether segment (ax,ay)-(bx,by) crosses segment (cx,cy)-(dx,dy); coinciding parallel lines count as crossing
    private boolean intersects(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy) {
        int cdX = dx - cx;
        int acY = ay - cy;
        int cdY = dy - cy;
        int acX = ax - cx;
        int abX = bx - ax;
        int abY = by - ay;
        // det is the cross product of the two direction vectors, and numS/det and numT/det are the
        // two segment parameters of the crossing point, which must both lie in [0, 1]. Example:
        // A(0,0) B(2,2), C(0,2) D(2,0) gives det -8 and numS and numT both -4, so both parameters
        // are 0.5.
        int det = cdY * abX - cdX * abY;
        int numS = cdX * acY - cdY * acX;
        int numT = abX * acY - abY * acX;
        if (det == 0 && (numS == 0 || numT == 0)) {
            return true;
        }
        if (det == 0) {
            return false;
        }
        double detS = (double) numS / det;
        double detT = (double) numT / det;
        return detS >= 0.0D && detS <= 1.0D && detT >= 0.0D && detT <= 1.0D;
    }

    /**
     * Only "SOLID" and "DOTTED" draw lines; any other value, or null, still draws the numbers but
     * no lines.
     */
    public void setlineStyle(String style) {
        lineStyle = style;
    }

    public void setSelectedlineColor(Color color) {
        choiceSelectedColor = color;
    }

    public void setUnSelectedlineColor(Color color) {
        choiceunSelectedColor = color;
    }

    class sliceMouseListener implements MouseListener {
        /**
         * Publishes index, the slice most recently hit by contains. It becomes the highlighted
         * slice, "SliceNo" is fired from the previous value, and the value is then kept as
         * oldValue.
         */
        public void mouseClicked(MouseEvent mouseevent) {
            myComp.validate();
            myComp.repaint();
            newValue = index;
            firePropertyChange("SliceNo", oldValue, newValue);
            oldValue = newValue;
        }

        public void mouseEntered(MouseEvent mouseevent) {
        }

        public void mouseExited(MouseEvent mouseevent) {
        }

        public void mousePressed(MouseEvent mouseevent) {
        }

        public void mouseReleased(MouseEvent mouseevent) {
        }

        /**
         * Stores the component in the outer class's myComp, which mouseClicked validates and
         * repaints.
         */
        public sliceMouseListener(XpSliceCollection xpslicecollection) {
            myComp = xpslicecollection;
        }
    }

}
