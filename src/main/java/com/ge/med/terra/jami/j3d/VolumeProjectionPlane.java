/*
 * Paints a dashed grey outline of where the current view plane cuts the volume's bounding box.
 * paintComponent asks the engine for the world bounds and the camera, builds a box in the volume's
 * own axes, moves the look point and the camera frame into those axes, and spans the visible plane
 * by three corners. The box's intersection path with that plane is projected onto the camera's
 * right and up vectors and scaled to pixels around the component centre. Everything is recomputed
 * on each paint, and the only state kept is the engine and the last box built.
 */
package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.T3DCapable;
import com.ge.med.jnu.JnMatrix3d;
import com.ge.med.jnu.JnVector3d;
import com.ge.med.jnu.geom.PathIterator3D;
import com.ge.med.jnu.geom.Rectangle3D;
import com.ge.med.jnu.geom.Shape3D;
import com.ge.med.terra.jami.XpVisualComponent;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Draws, as a dashed line, the outline where the view plane cuts the volume box.
 */
public class VolumeProjectionPlane extends XpVisualComponent implements ChangeListener
{
	/**
	 * Always false, so Swing hit-testing never picks this overlay and mouse events reach whatever
	 * lies beneath it.
	 */
	public boolean contains(int x, int y)
	{
		return false;
	}

	private static final Color BOX_COLOR = new Color(200, 200, 200);
	/**
	 * Dashes are 8 pixels on and 2 off, with 1-pixel butt-capped lines.
	 */
	private static final Stroke BOX_STROKE = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 1.0f, new float[] { 8.0f, 2.0f }, 0);

	private Shape3D volumeBox_;
	private T3DCapable engine_;

	public VolumeProjectionPlane(T3DCapable engine) {
		engine_ = engine;
	}

	public void paintComponent(Graphics g) {
		super.paintComponent(g);

		// With no engine there is no geometry to draw, so only the superclass painting happens.
		if (engine_ == null) {
			return;
		}

		double[] origin = new double[3];
		double[] xdir = new double[3];
		double[] ydir = new double[3];
		double[] zdir = new double[3];
		// The engine fills in the box corner and three edge vectors, whose lengths below become
		// the box size.
		engine_.getWorldBounds(origin, xdir, ydir, zdir);

		JnVector3d xVector = new JnVector3d(xdir);
		JnVector3d yVector = new JnVector3d(ydir);
		JnVector3d zVector = new JnVector3d(zdir);

		double width = xVector.length();
		double height = yVector.length();
		double depth = zVector.length();

		xVector.normalize();
		yVector.normalize();
		zVector.normalize();

		// The columns are the unit box axes, so the matrix maps box coordinates to world
		// coordinates.
		JnMatrix3d orientation = new JnMatrix3d(new double[] { xVector.x, yVector.x, zVector.x, xVector.y, yVector.y, zVector.y, xVector.z, yVector.z, zVector.z });

		// The box sits at the local origin, which is why the look point is first shifted by the
		// world origin.
		volumeBox_ = new Rectangle3D(0.0d, 0.0d, 0.0d, width, height, depth);

		JnVector3d o = new JnVector3d(origin);
		JnVector3d lookPoint = new JnVector3d(engine_.getLookPoint(null));
		lookPoint.sub(o);

		JnVector3d eyePoint = new JnVector3d(engine_.getEyePoint(null));

		JnVector3d viewVector = new JnVector3d(engine_.getLookPoint(null));
		viewVector.sub(eyePoint);

		// This is the three frame axis: lookDir_, right_, up_
		JnVector3d lookDir_ = new JnVector3d(viewVector.generateArray());
		// Right is the cross product of the view direction and the engine's up vector, normalised
		// so that pixel offsets measured along it keep their scale.
		JnVector3d right_ = JnVector3d.cross(lookDir_.generateArray(), engine_.getUp(null));
		right_.normalize();
		JnVector3d up_ = new JnVector3d(engine_.getUp(null));
		// Screen y grows downward, so flipping up makes positive offsets along it move down the
		// component.
		up_.scale(-1d); // flip the y direction

		orientation.transpose(); // invert the orientation matrix
		orientation.transform(right_); // transform the frame axis
		orientation.transform(up_);
		// After this, the look point and both frame axes are in the same coordinates as
		// volumeBox_.
		orientation.transform(lookPoint);

		double halfHeight = engine_.getViewHeight() / 2.0;
		// Keeps the component's aspect ratio: a view height of 200 in a 400x300 component gives
		// halfHeight 100 and halfWidth about 133.3.
		double halfWidth = halfHeight * getWidth() / getHeight();
		int halfCompWidth = getWidth() / 2;
		int halfCompHeight = getHeight() / 2;

		JnVector3d topLeft = new JnVector3d(lookPoint.x - halfWidth * right_.x - halfHeight * up_.x, lookPoint.y - halfWidth * right_.y - halfHeight * up_.y, lookPoint.z - halfWidth * right_.z
				- halfHeight * up_.z);
		JnVector3d topRight = new JnVector3d(lookPoint.x + halfWidth * right_.x - halfHeight * up_.x, lookPoint.y + halfWidth * right_.y - halfHeight * up_.y, lookPoint.z + halfWidth * right_.z
				- halfHeight * up_.z);
		JnVector3d bottomLeft = new JnVector3d(lookPoint.x - halfWidth * right_.x + halfHeight * up_.x, lookPoint.y - halfWidth * right_.y + halfHeight * up_.y, lookPoint.z - halfWidth * right_.z
				+ halfHeight * up_.z);

		// Three corners are enough to fix the visible plane; the box hands back its cut outline as
		// a path.
		PathIterator3D iter = volumeBox_.getIntersection(topLeft, topRight, bottomLeft);
		GeneralPath gp = new GeneralPath();
		while (!iter.isDone()) {
			JnVector3d point = new JnVector3d();
			int type = iter.currentSegment(point);
			point.scaleAdd(-1d, lookPoint);

			// Dividing by view height per pixel turns world distance into pixels, e.g. a view
			// height of 600 in a 300-pixel-high component is 2 units per pixel, so 10 units become
			// 5 pixels.
			double dx = point.dot(right_) / (engine_.getViewHeight() / getHeight());
			double dy = point.dot(up_) / (engine_.getViewHeight() / getHeight());
			// Any other segment type is drawn as a straight line to the point.
			if (type == 0) { // move-to segment
				gp.moveTo((float) (halfCompWidth + dx), (float) (halfCompHeight + dy));
			}
			else {
				gp.lineTo((float) (halfCompWidth + dx), (float) (halfCompHeight + dy));
			}
			iter.next();
		}

		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(BOX_COLOR);
		g2.setStroke(BOX_STROKE);
		g2.draw(gp);
	}

	// ===========================================================================
	// implementation of ChangeListener interface
	// ===========================================================================

	public void stateChanged(ChangeEvent e) {
	}

}
