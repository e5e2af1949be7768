/*
 * Draws a volume's histogram behind the opacity control points of a Preset and lets the user drag
 * those points, changing the preset's opacity array in place. Screen x maps raw values linearly
 * from the preset's start to its last table entry; screen y maps opacity 1 at the top to 0 at the
 * bottom. A press picks a point and stores its index in dragged, each drag moves it, and a release
 * drops it.
 */
package com.ge.med.terra.jami.j3d.vr.presetsEditor;

import com.ge.med.terra.jami.j3d.vr.Preset;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

/**
 * Shows the histogram of a volume under the opacity curve of a Preset, each segment drawn in the
 * preset's colour. Dragging a control point of the curve edits the preset.
 */
public class VrPresetsEditor extends JPanel {
	/**
	 * Pick tolerance in pixels around a point, and also the size of the square drawn on each
	 * point.
	 */
	private static final int GRAB = 6;
	private Preset preset = null;
	private VrHistogram histogram = null;
	/**
	 * Index into preset.opacity of the point being dragged, or -1 when none is.
	 */
	private int dragged = -1;

	public VrPresetsEditor() {
		setBackground(Color.black);
		MouseAdapter ma = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				dragged = -1;
				if (preset == null)
					return;
				// The loop does not stop at the first hit, so where points overlap the later one
				// is picked.
				for (int i = 0; i < preset.opacity.length; i++)
					if (Math.abs(toX(preset.opacity[i][0]) - e.getX()) <= GRAB
							&& Math.abs(toY(preset.opacity[i][1]) - e.getY()) <= GRAB)
						dragged = i;
			}

			public void mouseDragged(MouseEvent e) {
				if (dragged < 0)
					return;
				double[][] pts = preset.opacity;
				double x = fromX(e.getX());
				// Limiting x to the neighbours' values keeps the points sorted, which
				// Preset.interpolate needs; the end points have no neighbour on one side, so that
				// side is unlimited. With the default preset, point 2 stays within 1100..1600.
				double lo = dragged > 0 ? pts[dragged - 1][0] : x, hi = dragged < pts.length - 1 ? pts[dragged + 1][0] : x;
				pts[dragged][0] = Math.max(lo, Math.min(hi, x));
				pts[dragged][1] = Math.max(0, Math.min(1, fromY(e.getY())));
				repaint();
			}

			public void mouseReleased(MouseEvent e) {
				dragged = -1;
			}
		};
		addMouseListener(ma);
		addMouseMotionListener(ma);
	}

	public void setPresets(Preset preset) {
		this.preset = preset;
		repaint();
	}

	public void setHistogram(VrHistogram histogram) {
		this.histogram = histogram;
		repaint();
	}

	/** Raw value range shown: the preset's tables. */
	private double lo() {
		return preset == null ? 0 : preset.start;
	}

	private double hi() {
		// With the default preset: 0 + 16*255 = 4080.
		return preset == null ? 4095 : preset.start + preset.incr * (preset.size - 1);
	}

	private int toX(double raw) {
		return (int) ((raw - lo()) / (hi() - lo()) * (getWidth() - 1));
	}

	private double fromX(int x) {
		return lo() + x * (hi() - lo()) / Math.max(1, getWidth() - 1);
	}

	private int toY(double opacity) {
		return (int) ((1 - opacity) * (getHeight() - 1));
	}

	private double fromY(int y) {
		return 1 - y / (double) Math.max(1, getHeight() - 1);
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		int w = getWidth(), h = getHeight();
		if (histogram != null && histogram.getPeak() > 0) {
			// logarithmic counts, one bar per column
			double peak = Math.log(1 + histogram.getPeak());
			g.setColor(Color.darkGray);
			for (int x = 0; x < w; x++) {
				// The column covers raw values r0..r1-1; when it spans under one value, r0 alone
				// is read.
				int r0 = (int) fromX(x), r1 = (int) fromX(x + 1);
				int c = 0;
				for (int r = r0; r <= Math.max(r0, r1 - 1); r++)
					c = Math.max(c, histogram.getCount(r));
				// Bars are scaled by log(1+count)/log(1+peak), so small counts still show beside
				// large peaks.
				int bh = (int) (Math.log(1 + c) / peak * (h - 1));
				g.drawLine(x, h - 1, x, h - 1 - bh);
			}
			// the range in shown (rescaled) values
			g.setColor(Color.lightGray);
			g.drawString(String.valueOf((int) histogram.toValue(lo())), 2, 12);
			String right = String.valueOf((int) histogram.toValue(hi()));
			g.drawString(right, w - 2 - g.getFontMetrics().stringWidth(right), 12);
		}
		if (preset == null)
			return;
		double[] rgb = preset.fillRGB();
		double[][] pts = preset.opacity;
		for (int i = 1; i < pts.length; i++) {
			// Each segment takes the colour of the table entry at its right-hand point, clamped to
			// the table.
			int n = (int) ((pts[i][0] - preset.start) / preset.incr);
			n = Math.max(0, Math.min(preset.size - 1, n));
			g.setColor(new Color((float) rgb[3 * n], (float) rgb[3 * n + 1], (float) rgb[3 * n + 2]));
			g.drawLine(toX(pts[i - 1][0]), toY(pts[i - 1][1]), toX(pts[i][0]), toY(pts[i][1]));
		}
		g.setColor(Color.white);
		for (int i = 0; i < pts.length; i++)
			g.drawRect(toX(pts[i][0]) - GRAB / 2, toY(pts[i][1]) - GRAB / 2, GRAB, GRAB);
	}
}
