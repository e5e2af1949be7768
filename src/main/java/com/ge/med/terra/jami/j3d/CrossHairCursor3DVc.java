/*
 * A crosshair cursor view drawn over a 3D rendering, made of a vertical and a horizontal line that
 * meet at centerx_/centery_. A mouse press decides which lines a drag moves. mouseDragged turns
 * the new screen point into a 3D point with DisplayToRAS and rejects it if it falls outside the
 * engine's world bounds. It then pushes the computed cursor position into the shared model when
 * continuous update is on. paintComponent redraws the lines with a shadow and a colour chosen from
 * off-plane distance, render style and out-of-object state.
 */
package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.T3DCapable;
import com.ge.med.idc.T3DRenderStyleCapable;
import com.ge.med.jnu.geom.GeomUtils;
import com.ge.med.jnu.geom.VolumeUtils;
import com.ge.med.terra.jami.CPoint;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;

public class CrossHairCursor3DVc extends Cursor3DVc {

  private static final int TOL = 5; // tolerance for clicking inside cursor
  private static final int CENTER_TOL = 20;
  /**
   * Set by mousePressed and read by mouseDragged; a false flag keeps that axis at its current
   * center value during the drag.
   */
  boolean dragx, dragy;

  public CrossHairCursor3DVc(Cursor3DModel cursorModel, T3DCapable engine) {
    super(cursorModel, engine);
  }

  @Override
  public boolean contains(int x, int y) {
    boolean l = super.contains(x, y);
    if (!enabled_) return false;
    // A hit counts only while the model is inside the object, unless this view is the active one.
    if (cursorModel_ != null && (activeVc == this || !cursorModel_.isOutOfObject())) {
      // Example: with the center at (100,50), a click at (104,300) hits because |104-100| = 4 <=
      // TOL.
      return l || Math.abs(x - centerx_) <= TOL || Math.abs(centery_ - y) <= TOL;
    }
    return false;
  }

  @Override
  public void mouseDragged(MouseEvent e) {
    // Example: with dragx false and dragy true, x stays at centerx_ and only y follows the mouse,
    // less the press offset.
    int x = dragx ? e.getX() - offsetX_ : centerx_;
    int y = dragy ? e.getY() - offsetY_ : centery_;
    // Points outside the component are ignored, so the center stays where it was.
    if (x < 0 || x >= getWidth() || y < 0 || y >= getHeight()) {
      return;
    }
    if (engine_ != null) {
      double point[];
      point = GeomUtils.DisplayToRAS(new int[] {x, y, 0},
      engine_.getEyePoint(null), engine_.getLookPoint(null),
      engine_.getUp(null), engine_.getViewHeight(),
      this.getWidth(), this.getHeight(), new double[3]);
      double CanonicalVolVerticies[][] = new double[4][3];
      engine_.getWorldBounds(CanonicalVolVerticies[0],
      CanonicalVolVerticies[1],
      CanonicalVolVerticies[2],
      CanonicalVolVerticies[3]);
      // A point outside the volume spanned by the four world-bound vertices ends the drag step,
      // leaving the model and center unchanged.
      if (!VolumeUtils.isInVolume(point,
      CanonicalVolVerticies[0],
      CanonicalVolVerticies[1],
      CanonicalVolVerticies[2],
      CanonicalVolVerticies[3],
      new int[] {1, 1, 1}
        )) {
        return;
      }
    }
    // update model
    final CPoint cp = computeNewCursorPosition(
      x, y,
      e.getComponent().getWidth(),
      e.getComponent().getHeight());

    if (isContinuousUpdateEnabled()) {
      // A null position marks the model out of object, but the center below still moves to the
      // mouse.
      if (cp == null) {
        System.err.println("Out of Object!!!!!!!!!!!");
        cursorModel_.setOutOfObject(true);
      }
      else {
        cursorModel_.setOutOfObject(false);
        cursorModel_.setPoint(new CPoint(cp.generateArray(), (byte) 2));
      }

    }
    // update this
    centerx_ = x;
    centery_ = y;
    repaint();
  }

  @Override
  public void mousePressed(MouseEvent e) {
    super.mousePressed(e);
    if (super.contains(e.getX(), e.getY())) {
      dragx = dragy = true;
    }
    else {
      // This uses <= TOL, matching contains(), so a press exactly TOL away grabs the line.
      dragx = Math.abs(e.getX() - centerx_) <= TOL;
      dragy = Math.abs(e.getY() - centery_) <= TOL;
    }
  }

  @Override
  public void paintComponent(Graphics g) {
    super.paintComponent(g);
    Graphics2D g2 = (Graphics2D) g;
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
    // The center is recomputed from the model only when this view is not driving and the model is
    // inside the object; while driving, the center set by the drag is kept.
    if (!driving_ && !cursorModel_.isOutOfObject()) compute(getWidth(), getHeight());
    if (driving_ || !cursorModel_.isOutOfObject() || activeVc == this) {
      // A 3-pixel shadow band is drawn first, and the 1-pixel line drawn later sits on its middle.
      g2.setColor(SHADOW_COLOR);
      g2.fillRect(centerx_ - 1, 0, 3, getHeight());
      g2.fillRect(0, centery_ - 1, getWidth(), 3);
      // The off-plane colour is used when delta_.z squared exceeds 0.1 (z = 0.4 gives 0.16), or
      // when driving with continuous update off; the later checks override this, and the
      // out-of-object colour wins last.
      g2.setColor(Math.abs(delta_.z * delta_.z) > .1 || !isContinuousUpdateEnabled() && driving_ ? offPlaneCursorColor_ :
      getCursorColor());
      // volume rendering always uses the plain cursor color
      if (engine_ instanceof T3DRenderStyleCapable
      && "VOLUME".equals(((T3DRenderStyleCapable) engine_).getRenderStyle())) {
        g2.setColor(getCursorColor());
      }
      if (cursorModel_.isOutOfObject() && activeVc == this) {
        g2.setColor(OOO_COLOR);
      }
      g2.fillRect(centerx_ - 0, 0, 1, getHeight());
      g2.fillRect(0, centery_ - 0, getWidth(), 1);
    }
    else {
      // When the cursor is hidden and this is not the active view, the whole view is filled blue.
      if (activeVc != this) {
        g.setColor(Color.BLUE);
        g.fillRect(0, 0, getWidth(), getHeight());
      }
    }
  }
}
