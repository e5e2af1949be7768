package com.ge.med.cse.cvf.base;

import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.XpVisualComponent;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputListener;

/**
 * A cross drawn over an image at a RAS point. The user drags it with the mouse; each
 * move is told to the change listeners, which the linked cursor director uses to keep
 * the cursors of the other ports at the same point.
 */
public class LinkedCursorVc extends XpVisualComponent implements MouseInputListener {

	/** Half the size of the cross; it is also the distance within which it is grabbed. */
	private static final int DIM = 10;

	private CPoint rasPt = null;
	private CPoint dispPt = new CPoint(CPoint.DISPLAY);
	private List<ChangeListener> listeners = new ArrayList<ChangeListener>();
	private boolean dragging = false;

	public LinkedCursorVc() {
		setForeground(Color.yellow);
		addMouseListener(this);
		addMouseMotionListener(this);
	}

	public void addChangeListener(ChangeListener l) {
		listeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		listeners.remove(l);
	}

	/** A copy of the RAS point, or null while the cursor has none. */
	public CPoint getRASPoint() {
		return (rasPt == null ? null : new CPoint(rasPt));
	}

	/** Moves the cursor; the listeners are not told. */
	public void setRASPoint(CPoint pt) {
		rasPt = (pt == null ? null : new CPoint(pt));
		repaint();
	}

	/** The display position of the cursor; placed at the middle until it has a point. */
	private boolean updateDisplayPoint() {
		if (rasPt == null) {
			if (getWidth() <= 0 || getHeight() <= 0)
				return false;
			rasPt = transform(new CPoint(getWidth() / 2.0, getHeight() / 2.0, 0.0, CPoint.DISPLAY), CPoint.RAS);
			if (rasPt == null)
				return false;
		}
		return transform(rasPt, dispPt, CPoint.DISPLAY);
	}

	public boolean contains(int x, int y) {
		if (!isVisible() || !updateDisplayPoint())
			return false;
		return Math.abs(x - dispPt.x) <= DIM && Math.abs(y - dispPt.y) <= DIM;
	}

	protected void paintComponent(Graphics g) {
		if (!updateDisplayPoint())
			return;
		Graphics2D g2 = (Graphics2D) g;
		int x = (int) Math.round(dispPt.x);
		int y = (int) Math.round(dispPt.y);
		g2.setStroke(new BasicStroke(1.5f));
		g2.setColor(getForeground());
		g2.drawLine(x - DIM, y, x - 2, y);
		g2.drawLine(x + 2, y, x + DIM, y);
		g2.drawLine(x, y - DIM, x, y - 2);
		g2.drawLine(x, y + 2, x, y + DIM);
	}

	protected void fireStateChanged() {
		ChangeEvent e = new ChangeEvent(this);
		for (ChangeListener l : new ArrayList<ChangeListener>(listeners))
			l.stateChanged(e);
	}

	public void mousePressed(MouseEvent e) {
		dragging = contains(e.getX(), e.getY());
	}

	public void mouseDragged(MouseEvent e) {
		if (!dragging)
			return;
		CPoint pt = transform(new CPoint(e.getX(), e.getY(), 0.0, CPoint.DISPLAY), CPoint.RAS);
		if (pt != null) {
			rasPt = pt;
			repaint();
			fireStateChanged();
		}
	}

	public void mouseReleased(MouseEvent e) {
		dragging = false;
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mouseMoved(MouseEvent e) {
	}
}
