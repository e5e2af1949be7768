package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.T3DCapable;
import com.ge.med.terra.jami.XpMouseController;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JComponent;
import javax.swing.event.MouseInputAdapter;

/**
 * A ZoomMouseController can be attached to a T3DCapable component to zoom it
 * by dragging the mouse vertically.
 */
public class ZoomMouseController extends MouseInputAdapter
	implements XpMouseController, MouseWheelListener {

	private T3DCapable t3d_;

	private double startViewHeight = 1.0;

	private int startY_ = -1;

	/*********************** mouse wheel state
	 ***********************/

	long wheelPrevTime_ = 0;
	static final int WHEEL_SENSITIVITY = 500;
	static final int FAST_WHEEL_SCROLL_AMOUNT = 3;

	public void mouseDragged(MouseEvent me) {
		// nothing to zoom without a target
		if(t3d_ == null)
			return;
		int y = me.getY();
		double h = me.getComponent().getHeight();
		
		// A drag of half the component height changes the view height by a factor of e (2.718
		// down, 0.368 up). Equal drags compound evenly.
		double factor = (y - startY_) / (h * 0.5);
		double scale = Math.exp(factor);
		double zoom = startViewHeight * scale;
		
		t3d_.setViewHeight(zoom);
		t3d_.repaint();
	}

	public void mouseReleased(MouseEvent e) {
	}
	public void mousePressed(MouseEvent e) {
		if(t3d_ == null)
			return;
		// The start point and height recorded here are what mouseDragged scales from.
		startY_ = e.getY();
		startViewHeight = t3d_.getViewHeight();
	}

	public void setTarget(JComponent c) {
		// A component that isn't T3DCapable leaves the previous target in place.
		if(c instanceof T3DCapable)
			t3d_ = (T3DCapable)c;
	}

	/**
	 * Computes the wheel step from the rotation direction and scroll speed;
	 * the step is not applied to the target.
	 */
	public void mouseWheelMoved(MouseWheelEvent e) {
		if (e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
			int direction = ((e.getWheelRotation()>0) ? +1 : -1);
			long now = System.currentTimeMillis();
			int count = 1;
			// A click within 500 ms of the previous one counts as 3 steps instead of 1.
			if (now - wheelPrevTime_ <= WHEEL_SENSITIVITY)
				count = FAST_WHEEL_SCROLL_AMOUNT;
			count *= direction;
			wheelPrevTime_ = now;
		}
	
	}
}
