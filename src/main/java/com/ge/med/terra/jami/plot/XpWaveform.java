/*
 * Keeps a waveform as an ordered list of points plus a matching GeneralPath for drawing, and
 * tracks the smallest and largest x and y added. addPoint appends to both, starting the path with
 * moveTo while it is empty and extending it with lineTo after that. getValue finds y at a given x
 * by bisection over the list, so it relies on points ordered by ascending x, and then interpolates
 * between the bracketing pair. getValueLinear gets the same kind of result by walking the path's
 * segments, and deletePoints rebuilds the path from the list after removing a range.
 */
package com.ge.med.terra.jami.plot;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class XpWaveform extends XpWaveformSource {

  /**
   * deletePoints rebuilds this path from listPts, so both must hold the same points in the same
   * order.
   */
  private GeneralPath theWaveform = null;

  private List listPts = null;

  private Stroke theStroke = new BasicStroke();

  private Color theColor = Color.black;

  /**
   * While true, the next point starts the path with moveTo; deletePoints sets it again after
   * resetting the path.
   */
  private boolean empty = true;

  /**
   * Bounds start at opposite infinities so the first added point becomes both minimum and maximum.
   */
  private float minX = Float.POSITIVE_INFINITY;

  private float maxX = Float.NEGATIVE_INFINITY;

  private float minY = Float.POSITIVE_INFINITY;

  private float maxY = Float.NEGATIVE_INFINITY;

  private float coords[] = new float[6];

  public XpWaveform(String name) {
    super(name);
    theWaveform = new GeneralPath();
    listPts = new ArrayList();
  }

  public XpWaveform(List points, String name) {
    this(name);
    Iterator iter = points.iterator();
    while (iter.hasNext()) {
      Point2D pt = (Point2D) iter.next();
      addPoint(pt);
    }
    notifyListeners();
  }

  private final Point2D getPointAt(int idx) {
    return (Point2D) listPts.get(idx);
  }

  /**
   * Removes indices from firstIdx up to but not including lastIdx; for example, 2 and 5 remove the
   * points first at 2, 3 and 4.
   */
  public void deletePoints(int firstIdx, int lastIdx) {
    theWaveform.reset();
    empty = true;
    // later points shift down after each removal
    for (int i = firstIdx; i < lastIdx; i++)
      listPts.remove(firstIdx);
    // Rebuilds through addWaveformPoint rather than addPoint so the remaining points are not
    // appended to the list a second time.
    Iterator iter = listPts.iterator();
    while (iter.hasNext()) {
      Point2D pt = (Point2D) iter.next();
      addWaveformPoint((float) pt.getX(), (float) pt.getY());
    }
  }

  /**
   * Returns 0 when xv lies outside the first and last x. With points (0,0), (2,4), (4,0) and xv 1,
   * the search checks index 1 (x 2) and makes it the upper end. It stops with the pair (0,0)-(2,4)
   * and returns 0 + (1/2)*4 = 2.
   */
  public float getValue(float xv) {
    float yv = 0;
    int s = listPts.size();
    // start point
    int loIdx = 0;
    // end point
    int hiIdx = s - 1;
    // start point
    Point2D pt = getPointAt(loIdx);
    // lower point in case no interpolation is necessary
    float lX = (float) pt.getX();
    float lY = (float) pt.getY();
    // upper point in case no interpolation is necessary
    pt = getPointAt(hiIdx);
    float hX = (float) pt.getX();
    float hY = (float) pt.getY();
    // return 0 if out of bounds
    if ((xv >= lX) && (xv <= hX)) {
      // bisection search
      while ((hiIdx - loIdx) > 1) {
        int mid = (hiIdx + loIdx) / 2;
        pt = getPointAt(mid);
        float pX = (float) pt.getX();
        float pY = (float) pt.getY();
        // Ties go to the upper end, so an xv equal to a point's x gives exactly that point's y.
        if (xv <= pX) {
          hiIdx = mid;
          hX = pX;
          hY = pY;
        } else {
          loIdx = mid;
          lX = pX;
          lY = pY;
        }
      }
      // interpolate if upper != lower
      float dx = hX - lX;
      float dy = hY - lY;
      // A zero width occurs when two neighbouring points share an x, a vertical step; y values 1
      // and 3 there give 2.
      if (dx == 0)
        yv = (lY + hY) / 2; // at discontinuity
      else
        yv = lY + ((xv - lX) / dx) * dy;
    }
    return yv;
  }

  /**
   * Scans segments in path order and stops at the first whose start x is at most xv and whose end
   * x is at least xv. It returns 0 if none does, and the opening moveTo only seeds the lower
   * point.
   */
  public float getValueLinear(float xv) {
    PathIterator pi = theWaveform.getPathIterator(null);
    float lX = (float) -1;
    float lY = (float) -1;
    float hX = (float) -1;
    float hY = (float) -1;
    float yv = 0;
    boolean done = false;
    boolean first = false;
    while (pi.isDone() == false) {
      int currNode = pi.currentSegment(coords);
      if (currNode == PathIterator.SEG_LINETO
          || currNode == PathIterator.SEG_MOVETO) {
        // move upper point
        hX = coords[0];
        hY = coords[1];
      }
      if (first && (xv >= lX) && (xv <= hX)) {
        // interpolate
        float dx = hX - lX;
        float dy = hY - lY;
        done = true;
        if (dx == 0)
          yv = (lY + hY) / 2; // at discontinuity
        else
          yv = lY + ((xv - lX) / dx) * dy;
      }
      if (done)
        break;
      // move lower point
      lX = hX;
      lY = hY;
      first = true;
      pi.next();
    }
    return yv;
  }

  private void addWaveformPoint(float xv, float yv) {
    if (empty) {
      empty = false;
      theWaveform.moveTo(xv, yv);
    } else
      theWaveform.lineTo(xv, yv);
  }

  public final void addPoint(Point2D pt) {
    addPoint((float) pt.getX(), (float) pt.getY());
  }

  public final void addPoint(float xv, float yv) {
    addWaveformPoint(xv, yv);
    listPts.add(new Point2D.Float(xv, yv));
    if (xv < minX)
      minX = xv;
    if (yv < minY)
      minY = yv;
    if (xv > maxX)
      maxX = xv;
    if (yv > maxY)
      maxY = yv;
  }

  public final int size() {
    return listPts.size();
  }

  public Shape getWaveform() {
    return theWaveform;
  }

  public Color getColor() {
    return theColor;
  }

  public void setColor(Color newColor) {
    if (newColor != null)
      theColor = newColor;
    else
      theColor = Color.black;
  }

  public Stroke getStroke() {
    return theStroke;
  }

  public void setStroke(Stroke newStroke) {
    if (newStroke != null)
      theStroke = newStroke;
    else
      theStroke = new BasicStroke();
  }

  public final float getMinX() {
    return minX;
  }

  public void setMinX(float minX) {
    this.minX = minX;
  }

  public final float getMaxX() {
    return maxX;
  }

  public void setMaxX(float maxX) {
    this.maxX = maxX;
  }

  public final float getMinY() {
    return minY;
  }

  public void setMinY(float minY) {
    this.minY = minY;
  }

  public final float getMaxY() {
    return maxY;
  }

  public void setMaxY(float maxY) {
    this.maxY = maxY;
  }
}
