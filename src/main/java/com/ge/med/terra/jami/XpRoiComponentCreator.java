package com.ge.med.terra.jami;

import com.ge.med.idc.ComponentCapable;
import com.ge.med.terra.jami.capable.FrameOwner;
import com.ge.med.terra.jami.capable.ROICapable;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * XpRoiComponentCreator is an abstract {@link XpComponentCreator} capable
 * of creating and adding {@link RoiActor}s to its View Controller.
 * Concrete XpRoiComponentCreator subclasses should provide methods
 * that return an initialized RoiActor from mouse coordinates and other data.
 *
 */
public abstract class XpRoiComponentCreator extends XpComponentCreator
{
	// PUBLIC ATTRIBUTES

	/** Property type indicating an ROI has been added to an XpViewController. */
	public static final String ROI_ADDED = "ROI_ADDED";

	// PRIVATE ATTRIBUTES

	private RoiActor theRA = null;

	private List propListener = new ArrayList();

	// ABSTRACT METHODS

	/**
	 * Creates the ROI actor to drop at the given image position.
	 */
	public abstract RoiActor getRoiActor(double x, double y);

	// PROTECTED METHODS

	protected final RoiActor getCreatedRoiActor()
	{
		// Returns the actor from the last accepted drop, or null before any. A rejected drop keeps
		// the earlier actor.
		return theRA;
	}

	// MOUSE LISTENER METHODS

	/** {@inheritDoc} */
	public void mouseReleased(MouseEvent e)
	{
		// Shuts down after every release unless perpetual, whether or not the press dropped an
		// ROI.
		ComponentCapable cc = getComponentCapable((XpVisualComponent) e.getSource());
		if (!isPerpetual())
			shutdown(cc);
	}

	/**
	 * Creates a ROI actor at the mouse position if it lies inside the frame
	 * and adds it to the component.
	 */
	protected final void dropRoi(MouseEvent e)
	{
		// The event source must be an XpVisualComponent, or the cast throws.
		XpVisualComponent c = (XpVisualComponent) e.getSource();
		int x = e.getX();
		int y = e.getY();
		ROICapable roiCapable = (ROICapable) getComponentCapable(c);
		if (roiCapable == null)
			return;

		CPoint cp = getImgPt(c, x, y);
		double imgX = cp.x;
		double imgY = cp.y;

		if (!(c instanceof FrameOwner))
			return;
		XpImage img = ((FrameOwner) c).getFrame();
		if (img == null)
			return;
		int imgW = img.getSlice().width;
		int imgH = img.getSlice().height;
		// The last column and row are rejected too: with width 512, x must lie in [0, 511).
		if ((imgX < 0) || (imgY < 0) ||
			(imgX >= (imgW - 1)) || (imgY >= (imgH - 1)))
			return;

		theRA = getRoiActor(imgX, imgY);
		// Listeners are notified only after the actor is added, and the view repaints last.
		roiCapable.add(theRA);
		notifyAdditionListeners(roiCapable);
		c.repaint();
	}

	/** {@inheritDoc} */
	public void mousePressed(MouseEvent e)
	{
		dropRoi(e);
	}
}
