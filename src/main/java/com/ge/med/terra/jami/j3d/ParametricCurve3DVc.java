package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.T3DDepthCapable;
import com.ge.med.jnu.geom.ParametricCurve3D;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.XpGeomUtils;
import com.ge.med.terra.jami.XpLog;
import com.ge.med.terra.jami.XpVisualComponent;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.MouseInputListener;

/**
 * Draws a parametric curve, its control points and optional control lines over a 3D view. Control
 * points or the whole curve can be dragged, and a right-click popup deletes them.
 */
public class ParametricCurve3DVc extends XpVisualComponent implements MouseInputListener, PropertyChangeListener {
	/**
	 * Negative sentinels can never clash with a valid control-point index.
	 */
	private static final int NOT_SELECTED = -1;
	private static final int CURVE_SELECTED = -2;
	// Drawing
	private ParametricCurve3D curve = null;
	private CPoint contolPoints[] = null;
	private int selectedPoint = NOT_SELECTED; // Selected control point
	private int selectedPointPopup = NOT_SELECTED; // Selected control point for popup
	private boolean updateDirty = true; // Should update
												// calculations
	private boolean mouseDown = false; // Should always redraw control point
	private boolean onCurve = false;

	private Cursor handCursor = new Cursor(java.awt.Cursor.HAND_CURSOR);
	private static final int pointSize = 6;
	private static final int pointRadius = pointSize / 2;
	/**
	 * The hit box is one pixel wider than the drawn square: pointSize 6 gives radius 3 and select
	 * radius 4, an 8 x 8 box from cx-4 to cx+3.
	 */
	private static final int pointSelectRadius = pointRadius + 1;

	// PopUpMenu
	private JPopupMenu curvePopup = new JPopupMenu();

	// Point dragging
	private java.util.List adjustedControlList = null;
	private Point previousPoint = null;

	private String deleteControlPointStr = "Delete control Point";
	private String deleteCurveStr = "Delete curve";

	// Curve paint modifiers
	private boolean curveVisible = true;
	private java.awt.Color curveColor = java.awt.Color.yellow;
	private double samplingInterval = 0.005;
	private boolean controlLinesVisible = false;
	private java.awt.Color controlLinesColor = java.awt.Color.orange;
	private java.awt.Color controlPointsColor = java.awt.Color.red;

	/**
	 * Default Constructor.
	 */
	public ParametricCurve3DVc() {
		super();

		enableMouse();

		initPopUpMenu();
	}

	protected void initPopUpMenu() {
		JMenuItem menuItem;
		curvePopup.add(menuItem = new JMenuItem(deleteControlPointStr));
		JMenuItem curveItem;
		curvePopup.add(curveItem = new JMenuItem(deleteCurveStr));

		curveItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				deleteAllControlPoints();
			}
		});

		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				deleteControlPoint();
			}
		});
	}

	protected void enableMouse() {
		this.addMouseListener(this);

		this.addMouseMotionListener(this);
	}

	/**
	 * Sets the curve to draw.
	 * 
	 * @param newCurve
	 *            the curve to draw
	 */
	public void setCurve(ParametricCurve3D newCurve) {
		if (curve != newCurve) {
			if (curve != null)
				curve.removePropertyChangeListener(this);
			curve = newCurve;
			// Only CURVE_PROPERTY changes trigger a repaint through propertyChange().
			if (curve != null)
				curve.addPropertyChangeListener("CURVE_PROPERTY", this);
			updateDirty = true;
		}
	}

	/**
	 * This method calculates the contol points
	 */
	protected void update() {
		updateDirty = false;
		if (updateDirty || false)
			return;
		updateDirty = false;

		// With no curve there is nothing to draw or hit, so the array is left empty.
		if (curve == null) {
			contolPoints = new CPoint[0];
			return;
		}

		if (curve.getControlPoints() != null) {
			java.util.List controlPointList = curve.getControlPoints();
			contolPoints = new CPoint[controlPointList.size()];
			CPoint tmp = new CPoint((byte) 2);
			// The loop stops at the first null control point and leaves the later slots null.
			// contains() stops at such a null as well.
			for (int i = 0; i < controlPointList.size() && ((double[]) controlPointList.get(i)) != null; ++i) {
				tmp.set((double[]) controlPointList.get(i));
				contolPoints[i] = transform(tmp, (byte) 1);
			}
		}
	}

	/**
	 * Returns true iff the given component-relative coordinates are on the drawn curve.
	 * 
	 * @param x
	 *            component-relative x-coordinate
	 * @param y
	 *            component-relative y-coordinate
	 * @return true iff the given point contains part of the curve
	 */
	public boolean contains(int x, int y) {
		// Always return true if mouse is down, so a drag never gets lost
		if (mouseDown)
			return true;

		// Control points are hit-tested before the curve, so a press near a point selects that
		// point rather than the whole curve. The hit also sets selectedPoint for dragging and
		// selectedPointPopup for the popup delete.
		if (contolPoints != null) {
			// Check the control points
			for (int i = 0, n = contolPoints.length; i < n; ++i) {
				if (contolPoints[i] == null) {
					XpLog.logger().warning(
							"PolyLine3DVc: Null in contains while checking controlPoints[" + i + "]");
					break;
				}
				if (x >= contolPoints[i].x - pointSelectRadius && x < contolPoints[i].x + pointSelectRadius
						&& y >= contolPoints[i].y - pointSelectRadius && y < contolPoints[i].y + pointSelectRadius) {
					selectedPoint = i;
					selectedPointPopup = i;
					onCurve = false;
					return true;
				}
			}
		}

		// The curve hit test uses straight segments between control points, not the sampled curve.
		// Its box half-width is pointSelectRadius / 2 = 2 in integer division.
		if ((curve != null) && (curve.getControlPoints() != null) && (curve.getControlPoints().size() > 1) && (contolPoints != null)) {
			// If not on a control point, find out if it's on the curve
			int l = x - pointSelectRadius / 2;
			int t = y - pointSelectRadius / 2;
			int r = x + pointSelectRadius / 2;
			int b = y + pointSelectRadius / 2;
			CPoint prevPoint = contolPoints[0];
			for (int i = 1, n = contolPoints.length; i < n; ++i) {
				if (contolPoints[i] == null) {
					XpLog.logger().warning(
							"PolyLine3DVc: Null in contains while checking controlPoints[" + i + "]");
					break;
				}
				CPoint currentPoint = contolPoints[i];
				if (XpGeomUtils.intersects(l, t, r, b, (int) prevPoint.x, (int) prevPoint.y, (int) currentPoint.x,
						(int) currentPoint.y)) {
					onCurve = true;
					selectedPoint = NOT_SELECTED;
					selectedPointPopup = NOT_SELECTED;
					return true;
				}
				prevPoint = currentPoint;
				onCurve = false;
			}
		}

		// Otherwise we can forget the whole thing, since their isn't anything in the
		// area
		selectedPoint = NOT_SELECTED;
		onCurve = false;
		return false;
	}

	/**
	 * Redraw the image.
	 * 
	 * @param g
	 *            the graphics object to paint with
	 */
	protected void paintComponent(Graphics g) {
		if (curve != null && curve.getControlPoints() != null) {
			update();

			// Draw the control lines first, since we are going to draw the
			// control points over it.
			if (controlLinesVisible && contolPoints.length > 1) {
				g.setColor(controlLinesColor);
				CPoint lastPoint = contolPoints[0];
				for (int i = 1, n = contolPoints.length; i < n; ++i) {
					CPoint currentPoint = contolPoints[i];
					g.drawLine((int) lastPoint.x, (int) lastPoint.y, (int) currentPoint.x, (int) currentPoint.y);
					lastPoint = currentPoint;
				}
			}

			// Draw the curve which has to be drawn with the "sampled" positions.
			if (curveVisible) {
				g.setColor(curveColor);

				// First do the first point.
				double[] pos = new double[3];
				CPoint visualPoint = new CPoint((byte) 2);
				CPoint displayPoint = new CPoint((byte) 1);

				curve.positionAt(0.0, pos);
				visualPoint.set(pos);
				transform(visualPoint, displayPoint, (byte) 1);

				// Rounding to the nearest pixel rather than truncating keeps segment ends centred
				// on the sampled positions.
				int lastX = (int) Math.rint(displayPoint.x);
				int lastY = (int) Math.rint(displayPoint.y);

				// Now do all the other ones.
				// (Note: double math is sloppy... use <, rather than <=, and then
				// finish by drawing a line to 1.0, to cover the case where
				// accumulated error gives us a value just slightly less than 1.0.)
				for (double x = samplingInterval; x < 1.0; x += samplingInterval) {
					curve.positionAt(x, pos);

					visualPoint.set(pos);
					transform(visualPoint, displayPoint, (byte) 1);
					int currentX = (int) Math.rint(displayPoint.x);
					int currentY = (int) Math.rint(displayPoint.y);
					g.drawLine(lastX, lastY, currentX, currentY);
					lastX = currentX;
					lastY = currentY;
				}
				// Finish with a draw to 1.0, (see above).
				curve.positionAt(1.0, pos);
				visualPoint.set(pos);
				transform(visualPoint, displayPoint, (byte) 1);
				g.drawLine(lastX, lastY, (int) Math.rint(displayPoint.x), (int) Math.rint(displayPoint.y));
			}

			// Draw the control points last
			for (int i = 0, n = contolPoints.length; i < n; ++i) {
				// Points are painted last so they stay on top of the control lines and the curve.
				g.setColor(controlPointsColor);
				g.fillRect((int) contolPoints[i].x - pointRadius, (int) contolPoints[i].y - pointRadius, pointSize,
						pointSize);
			}
		}
	}

	public void mouseEntered(MouseEvent event) {
		int mod = event.getModifiers();
		int b1 = (0 != (mod & MouseEvent.BUTTON1_MASK)) ? 1 : 0;
		int b2 = (0 != (mod & MouseEvent.BUTTON2_MASK)) ? 1 : 0;
		int b3 = (0 != (mod & MouseEvent.BUTTON3_MASK)) ? 1 : 0;
		// The hand cursor appears only during our own drag or when no button is held. Entering
		// with a button pressed from elsewhere keeps the current cursor.
		if (mouseDown || ((b1 == 0) && (b2 == 0) && (b3 == 0))) {
			// We only show hand cursor if we're in a mouseDown state, or its not a new mouse down
			setCursor(handCursor);
		}
	}

	public void mouseExited(MouseEvent event) {
		setCursor(Cursor.getDefaultCursor());
	}

	public void mousePressed(MouseEvent event) {
		mouseDown = true;
		previousPoint = event.getPoint();
		// Drag edits are written into the list fetched here and then handed back through
		// setControlPoints().
		adjustedControlList = (java.util.List) curve.getControlPoints();
	}

	public void mouseReleased(MouseEvent event) {
		mouseDown = false;
	}

	public void mouseClicked(MouseEvent event) {
		boolean b = (0 != (event.getModifiers() & MouseEvent.BUTTON3_MASK));

		if (b == true) {
			curvePopup.show(this, event.getX(), event.getY());
		}

	}

	public void mouseDragged(MouseEvent event) {
		double[] p = null;
		int deltaX, deltaY;
		deltaX = deltaY = 0;
		// Relative to the full size
		T3DComponent xvc = (T3DComponent) getParent();
		Point pt = event.getPoint();
		int width = xvc.getWidth();
		int height = xvc.getHeight();

		// If mouse is on the curve, and is still on the frame,
		// then move all control points.
		if (onCurve && selectedPoint == NOT_SELECTED) {
			// The whole curve moves only while the pointer is inside the parent component. Each
			// control point is shifted by the pixel delta since the last applied move.
			if (pt.x >= 0 && pt.y >= 0 && pt.x <= width - 1 && pt.y <= height - 1) {
				deltaX = (pt.x - previousPoint.x);
				deltaY = (pt.y - previousPoint.y);

				CPoint newPoint = new CPoint();

				// Loop through all control points to "drag"
				for (int i = 0, n = contolPoints.length; i < n; ++i) {
					// get the current point
					CPoint p2 = contolPoints[i];

					// adjust the current point with deltas
					p2.x += deltaX * 1.0;
					p2.y += deltaY * 1.0;

					// Transform display to global visual
					p = transform(p2, (byte) 2).generateArray();

					// do bad transform check
					if (p == null) {
						XpLog.logger().warning("PolyLine3DVc: BAD CURVE TRANSFORM");
					}

					// Now set the new adjusted point
					adjustedControlList.set(i, p);

				}// end for loop

				// previousPoint advances only when a move is applied, so movement made outside the
				// bounds is added to the next delta.
				previousPoint.y = pt.y;
				previousPoint.x = pt.x;
				curve.setControlPoints(adjustedControlList);
				repaint();
			}

			return;
		}

		// Return if not moving any points
		if (selectedPoint == NOT_SELECTED)
			return;

		// The display copy follows the pointer even outside the frame. The curve's list is changed
		// only after the bounds check below.
		CPoint p2 = contolPoints[selectedPoint];
		p2.x = pt.x;
		p2.y = pt.y;

		if (pt.x < 0 || pt.y < 0 || pt.x > width - 1 || pt.y > height - 1)
			return;

		// Now only set the point if its legal

		// Our requirement is we need the T3DDepthCapable and not T3DCapable.
		if (xvc.getCapable(T3DDepthCapable.class.getCanonicalName()) != null) {
			T3DDepthCapable t3dc = (T3DDepthCapable) xvc.getCapable(T3DDepthCapable.class.getCanonicalName());
			if (t3dc != null) {
				p = t3dc.getRASCoords((int) p2.x, (int) p2.y, null);
			}
		}

		if (p == null) {
			p = transform(p2, (byte) 2).generateArray();

			if (p == null) {
				XpLog.logger().warning("PolyLine3DVc: BAD POINT TRANSFORM");
			}
		}

		// Set the new point
		adjustedControlList.set(selectedPoint, p);

		curve.setControlPoints(adjustedControlList);

		repaint();
	}

	public void mouseMoved(MouseEvent event) {
	}

	public void propertyChange(PropertyChangeEvent evt) {
		repaint();
	}

	/**
	 * Removes a control point from the array of control points
	 */
	public void deleteControlPoint() {
		if (selectedPointPopup == NOT_SELECTED)
			return;
		java.util.List archiveControlList = new ArrayList();
		// Works on a clone, so the curve's list is changed only through setControlPoints(). It
		// removes the point from the most recent hit in contains(), if that hit was a control point.
		archiveControlList = (ArrayList) ((java.util.ArrayList) curve.getControlPoints()).clone();
		archiveControlList.remove(selectedPointPopup);
		curve.setControlPoints(archiveControlList);

		update();
		repaint();
	}

	/**
	 * Removes a all the control point from the array of control points
	 */
	public void deleteAllControlPoints() {
		java.util.List archiveControlList = new ArrayList();

		archiveControlList.clear();
		curve.setControlPoints(archiveControlList);

		update();
		repaint();
	}

	/**
	 * Check if curve is within bounds when being dragged
	 * 
	 * @param deltaX
	 *            X-delta
	 * @param deltaY
	 *            Y-delta
	 * @param height
	 *            the height
	 * @param width
	 *            the width
	 * @return true, if check curve bound
	 */
	public boolean checkCurveBound(double deltaX, double deltaY, double height, double width) {
		double x, y;
		CPoint p2;

		// Check if we are still inside frame
		x = 0;
		y = 0;

		p2 = new CPoint();

		// Returns false as soon as any control point, shifted by the deltas, leaves [0, width-1] x
		// [0, height-1]. For example, a point at x = 5 with deltaX = -6 gives -1 and fails.
		for (int i = 0, n = contolPoints.length; i < n; ++i) {
			// get the current point
			p2 = contolPoints[i];

			// adjust the current point with deltas
			x = p2.x + deltaX * 1.0;
			y = p2.y + deltaY * 1.0;

			if (x < 0 || y < 0 || x > width - 1 || y > height - 1) {
				return false;
			}
		}// for loop

		return true;
	}

	/**
	 * Checks if is curve visible.
	 * 
	 * @return true, if is curve visible
	 */
	public boolean isCurveVisible() {
		return curveVisible;
	}

	/**
	 * Sets the curve visible.
	 * 
	 * @param curveVisible
	 *            the new curve visible
	 */
	public void setCurveVisible(boolean curveVisible) {
		this.curveVisible = curveVisible;
	}

	/**
	 * Gets the curve color.
	 * 
	 * @return the curve color
	 */
	public Color getCurveColor() {
		return curveColor;
	}

	/**
	 * Sets the curve color.
	 * 
	 * @param curveColor
	 *            the new curve color
	 */
	public void setCurveColor(Color curveColor) {
		this.curveColor = curveColor;
	}

	/**
	 * Checks if is control lines visible.
	 * 
	 * @return true, if is control lines visible
	 */
	public boolean isControlLinesVisible() {
		return controlLinesVisible;
	}

	/**
	 * Sets the control lines visible.
	 * 
	 * @param controlLinesVisible
	 *            the new control lines visible
	 */
	public void setControlLinesVisible(boolean controlLinesVisible) {
		this.controlLinesVisible = controlLinesVisible;
	}

	/**
	 * Gets the control lines color.
	 * 
	 * @return the control lines color
	 */
	public Color getControlLinesColor() {
		return controlLinesColor;
	}

	/**
	 * Sets the control lines color.
	 * 
	 * @param controlLinesColor
	 *            the new control lines color
	 */
	public void setControlLinesColor(Color controlLinesColor) {
		this.controlLinesColor = controlLinesColor;
	}

	/**
	 * Gets the control points color.
	 * 
	 * @return the control points color
	 */
	public Color getControlPointsColor() {
		return controlPointsColor;
	}

	/**
	 * Sets the control points color.
	 * 
	 * @param controlPointsColor
	 *            the new control points color
	 */
	public void setControlPointsColor(Color controlPointsColor) {
		this.controlPointsColor = controlPointsColor;
	}

}// end class
