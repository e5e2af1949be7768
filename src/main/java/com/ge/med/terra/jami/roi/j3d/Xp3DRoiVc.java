package com.ge.med.terra.jami.roi.j3d;

import com.ge.med.jnu.JnVector3d;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.CTransform;
import com.ge.med.terra.jami.RoiActor;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpImageRoiVc;
import com.ge.med.terra.jami.XpSlice;
import com.ge.med.terra.jami.roi.XpStatisticsRoi;

import java.awt.Graphics;

/**
 * Draws a ROI on a 3D view. The ROI's image space is the rendered frame's pixels, which the view
 * shows one to one (a frame is rendered at the view's size). With view lock the ROI shows only
 * while the view is the plane it was drawn on (its image's reference slice).
 */
public class Xp3DRoiVc extends XpImageRoiVc {
	private static final double TOLERANCE = 1e-6;
	private boolean viewLock = true;
	private boolean visible = true;

	public Xp3DRoiVc(RoiActor actor) {
		super(actor);
	}

	public Xp3DRoiVc(RoiActor actor, boolean viewLock, boolean visible) {
		super(actor);
		this.viewLock = viewLock;
		this.visible = visible;
	}

	public boolean isViewLock() {
		return viewLock;
	}

	/** True when shown: visible and, with view lock, the view is the ROI's plane. */
	public boolean isRoiVisible() {
		if (!visible)
			return false;
		if (!viewLock)
			return true;
		RoiActor actor = getRoiActor();
		XpImage img = actor == null ? null : actor.getImage();
		if (!(img instanceof Roi3DStatImage))
			return true;
		XpSlice ref = ((Roi3DStatImage) img).getReferenceSlice(), cur = img.getSlice();
		if (ref == null || cur == null)
			return true;
		return JnVector3d.distance(ref.ul.toArray(), cur.ul.toArray()) < TOLERANCE
				&& JnVector3d.distance(ref.ur.toArray(), cur.ur.toArray()) < TOLERANCE
				&& JnVector3d.distance(ref.br.toArray(), cur.br.toArray()) < TOLERANCE;
	}

	/** Image space (0) is display space (1): the view's frame pixels, not its volume's voxels. */
	public CTransform getTransform(byte inS, byte outS) {
		return super.getTransform(inS == CPoint.IMAGE ? CPoint.DISPLAY : inS, outS == CPoint.IMAGE ? CPoint.DISPLAY : outS);
	}

	/** The statistics label of the ROI, or null when it has none. */
	public String getInfoLabel() {
		RoiActor actor = getRoiActor();
		return (actor instanceof XpStatisticsRoi) ? ((XpStatisticsRoi) actor).getInfoLabel() : null;
	}

	public void paintComponent(Graphics g) {
		if (isRoiVisible())
			super.paintComponent(g);
	}
}
