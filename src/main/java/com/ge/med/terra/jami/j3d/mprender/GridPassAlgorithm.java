package com.ge.med.terra.jami.j3d.mprender;

import com.ge.med.idc.IterativeRenderer;
import com.ge.med.idc.T3DRenderEngine;
import com.ge.med.terra.jami.ParallelTaskManager;

import java.awt.Rectangle;

/**
 * Renders in STEP*STEP passes: each pass renders every STEP-th pixel of each STEP-th row from
 * an offset in ordered-dither order, so every pass refines the whole picture. fill copies each
 * rendered pixel over its not yet rendered neighbours.
 */
public class GridPassAlgorithm extends OnepassAlgorithm {
	private static final int STEP = 4;
	/** Pass order of the offsets: ORDER[y][x] is the pass that renders offset (x, y). */
	private static final int[][] ORDER = { { 0, 8, 2, 10 }, { 12, 4, 14, 6 }, { 3, 11, 1, 9 }, { 15, 7, 13, 5 } };
	private static final int[] XSTART = new int[STEP * STEP], YSTART = new int[STEP * STEP];
	static {
		for (int y = 0; y < STEP; y++)
			for (int x = 0; x < STEP; x++) {
				XSTART[ORDER[y][x]] = x;
				YSTART[ORDER[y][x]] = y;
			}
	}

	public GridPassAlgorithm() {
	}

	public GridPassAlgorithm(ParallelTaskManager ptm) {
		super(ptm);
	}

	public String getDescriptor() {
		return "Grid " + STEP + "x" + STEP;
	}

	protected int getNumPasses() {
		return STEP * STEP;
	}

	public int getXStart(int pass) {
		return XSTART[pass % (STEP * STEP)];
	}

	public int getYStart(int pass) {
		return YSTART[pass % (STEP * STEP)];
	}

	public int getXStep(int pass) {
		return STEP;
	}

	public int getYStep(int pass) {
		return STEP;
	}

	public void fill(Rectangle rect, int layer, int pass) {
		IterativeRenderer r = getT3DIRenderer();
		if (!(r instanceof T3DRenderEngine) || pass >= getNumPasses() - 1)
			return;
		Object buf = r.getPixelBuffer();
		int width = r.getBufferWidth();
		if (buf == null || width <= 0)
			return;
		// the pixels of pass p+1..end get the value of the nearest pixel rendered up to pass p
		for (int y = rect.y; y < rect.y + rect.height; y++) {
			for (int x = rect.x; x < rect.x + rect.width; x++) {
				int ox = (x - rect.x) % STEP, oy = (y - rect.y) % STEP;
				if (ORDER[oy][ox] <= pass)
					continue;
				int best = -1, bx = 0, by = 0;
				for (int cy = 0; cy < STEP; cy++)
					for (int cx = 0; cx < STEP; cx++) {
						int d = Math.abs(cx - ox) + Math.abs(cy - oy);
						if (ORDER[cy][cx] <= pass && x - ox + cx < rect.x + rect.width
								&& y - oy + cy < rect.y + rect.height && (best < 0 || d < best)) {
							best = d;
							bx = x - ox + cx;
							by = y - oy + cy;
						}
					}
				if (bx >= rect.x + rect.width || by >= rect.y + rect.height)
					continue;
				if (best < 0)
					continue;
				int src = by * width + bx, dst = y * width + x;
				if (buf instanceof short[])
					((short[]) buf)[dst] = ((short[]) buf)[src];
				else if (buf instanceof int[])
					((int[]) buf)[dst] = ((int[]) buf)[src];
				else if (buf instanceof byte[])
					((byte[]) buf)[dst] = ((byte[]) buf)[src];
			}
		}
	}
}
