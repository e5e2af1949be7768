package com.ge.med.terra.jami.j3d.mpr;

/**
 * Reformats of a volume onto the view plane: pixel (x, y) lies at
 * look + (x - w/2)*xdir + (y - h/2)*ydir in the engine's voxel space, where voxel (i, j, k) spans
 * i..i+1 in x and j..j+1 in y and is centred on k in z. Thick styles take nsteps samples k*zdir
 * apart, centred on the plane, and keep their maximum, minimum or mean. Volume arrays start pad
 * entries in (voxel (i, j, k) at pad + i + j*dx + k*dx*dy); samples outside the volume give the
 * no-content value. The depth buffer gets the step (from the plane) of each pixel's value.
 */
public class majoraxisThickmpr {
	public static final int NO_HIT = -8192;

	protected double[] look = new double[3];
	protected double[] xdir = new double[3];
	protected double[] ydir = new double[3];
	protected double[] zdir = new double[3];
	protected int nsteps = 1;
	protected int w, h, dx, dy, dz;
	/** 0: nearest neighbour, 1: trilinear, 2: major axis (nearest). */
	protected int view = 1;
	protected short noContent = 0;
	protected short[] depth = null;
	private int segCode0 = -1;
	private int segCode1 = -1;

	public void setView(double[] look_pt, double[] x_dir, double[] y_dir, double[] z_dir, double step,
			int w, int h, int dx, int dy, int dz, int view, short pad) {
		System.arraycopy(look_pt, 0, look, 0, 3);
		System.arraycopy(x_dir, 0, xdir, 0, 3);
		System.arraycopy(y_dir, 0, ydir, 0, 3);
		System.arraycopy(z_dir, 0, zdir, 0, 3);
		this.nsteps = (step >= 1 && step < Integer.MAX_VALUE) ? (int) Math.round(step) : 1;
		this.w = w;
		this.h = h;
		this.dx = dx;
		this.dy = dy;
		this.dz = dz;
		this.view = view;
		this.noContent = pad;
	}

	public void setDepthBuffer(short[] z) {
		this.depth = z;
	}

	/**
	 * Sets the overlay codes of segmented voxels: voxels whose bingrid bit is 0 get code0, those
	 * whose bit is 1 get code1; -1 marks none.
	 */
	public void setSegmentationIndex(int code0, int code1) {
		this.segCode0 = code0;
		this.segCode1 = code1;
	}

	/** Voxel position of step k of pixel (x, y) into p. */
	protected final void position(double x, double y, double k, double[] p) {
		double px = x - w * 0.5d, py = y - h * 0.5d;
		for (int i = 0; i < 3; i++)
			p[i] = look[i] + px * xdir[i] + py * ydir[i] + k * zdir[i];
	}

	protected final boolean inside(double[] p) {
		return p[0] >= 0 && p[1] >= 0 && p[2] >= -0.5d && p[0] < dx && p[1] < dy && p[2] < dz - 0.5d;
	}

	/** Index of the voxel that holds p (p inside). */
	protected final int nearest(double[] p, int pad) {
		return pad + ((int) (p[2] + 0.5d) * dy + (int) p[1]) * dx + (int) p[0];
	}

	protected final double sample(Object data, double[] p, int pad, boolean nn) {
		if (nn)
			return value(data, nearest(p, pad));
		// interpolate between voxel centres, constant beyond the outer ones
		double cx = Math.max(0, p[0] - 0.5d), cy = Math.max(0, p[1] - 0.5d), cz = Math.max(0, p[2]);
		int ix = Math.min((int) cx, dx - 1), iy = Math.min((int) cy, dy - 1), iz = Math.min((int) cz, dz - 1);
		double tx = Math.min(1, cx - ix), ty = Math.min(1, cy - iy), tz = Math.min(1, cz - iz);
		int sx = ix + 1 < dx ? 1 : 0, sy = iy + 1 < dy ? dx : 0, sz = iz + 1 < dz ? dx * dy : 0;
		int i = pad + (iz * dy + iy) * dx + ix;
		double c00 = value(data, i) + (value(data, i + sx) - value(data, i)) * tx;
		double c10 = value(data, i + sy) + (value(data, i + sy + sx) - value(data, i + sy)) * tx;
		double c01 = value(data, i + sz) + (value(data, i + sz + sx) - value(data, i + sz)) * tx;
		double c11 = value(data, i + sz + sy) + (value(data, i + sz + sy + sx) - value(data, i + sz + sy)) * tx;
		double c0 = c00 + (c10 - c00) * ty, c1 = c01 + (c11 - c01) * ty;
		return c0 + (c1 - c0) * tz;
	}

	protected static int value(Object data, int i) {
		return (data instanceof short[]) ? ((short[]) data)[i] : ((byte[]) data)[i] & 0xff;
	}

	private void setDepth(int o, int k) {
		if (depth != null)
			depth[o] = (short) k;
	}

	/** Marks the overlay of a segmented voxel. */
	private void segment(byte[] seg, double[] p, int pad, short[] overlay, int o) {
		if (seg == null || overlay == null)
			return;
		int v = nearest(p, pad) - pad;
		int code = ((seg[v >> 3] >> (v & 7)) & 1) == 0 ? segCode0 : segCode1;
		if (code >= 0)
			overlay[o] = (short) code;
	}

	// ----------------------------------------------------------- thin reformats

	private void mpr(int xx, int yy, int x1, int y1, int xs, int ys, Object data, byte[] seg, int pad,
			short[] lum, short[] overlay, boolean nn) {
		double[] p = new double[3];
		for (int y = yy; y < y1; y += ys) {
			for (int x = xx; x < x1; x += xs) {
				int o = y * w + x;
				position(x, y, 0, p);
				if (inside(p)) {
					lum[o] = (short) Math.round(sample(data, p, pad, nn));
					setDepth(o, 0);
					segment(seg, p, pad, overlay, o);
				} else {
					lum[o] = noContent;
					setDepth(o, NO_HIT);
				}
			}
		}
	}

	/** Trilinear reformat of pixels xx..x1-1, yy..y1-1 with strides xs, ys. */
	public void mpr_tl(int xx, int yy, int x1, int y1, int xs, int ys, short[] sdata, byte[] seg, int pad,
			short[] lum, short[] overlay, int w, int h) {
		mpr(xx, yy, x1, y1, xs, ys, sdata, seg, pad, lum, overlay, view != 1);
	}

	public void mpr_tl(int xx, int yy, int x1, int y1, int xs, int ys, byte[] bdata, byte[] seg, int pad,
			short[] lum, short[] overlay, int w, int h) {
		mpr(xx, yy, x1, y1, xs, ys, bdata, seg, pad, lum, overlay, view != 1);
	}

	/** Nearest neighbour reformat. */
	public void mpr_nn(int xx, int yy, int x1, int y1, int xs, int ys, short[] sdata, byte[] seg, int pad,
			short[] lum, short[] overlay, int w, int h) {
		mpr(xx, yy, x1, y1, xs, ys, sdata, seg, pad, lum, overlay, true);
	}

	/** Reformat with the label of each voxel (non-zero labels) written into the overlay. */
	public void mpr_fused_tl(int xx, int yy, int x1, int y1, int xs, int ys, short[] sdata, Object labels,
			int pad, short[] lum, short[] overlay, int w, int h) {
		mpr(xx, yy, x1, y1, xs, ys, sdata, null, pad, lum, overlay, view != 1);
		if (labels == null || overlay == null)
			return;
		int lpad = (java.lang.reflect.Array.getLength(labels) == dx * dy * dz) ? 0 : pad;
		double[] p = new double[3];
		for (int y = yy; y < y1; y += ys)
			for (int x = xx; x < x1; x += xs) {
				position(x, y, 0, p);
				if (inside(p)) {
					int l = value(labels, nearest(p, pad) - pad + lpad);
					if (l != 0)
						overlay[y * w + x] = (short) l;
				}
			}
	}

	public void mpr_fused_tl(int xx, int yy, int x1, int y1, int xs, int ys, short[] sdata, short[] labels,
			int pad, short[] lum, short[] overlay, int w, int h) {
		mpr_fused_tl(xx, yy, x1, y1, xs, ys, sdata, (Object) labels, pad, lum, overlay, w, h);
	}

	public void mpr_fused_tl(int xx, int yy, int x1, int y1, int xs, int ys, short[] sdata, byte[] labels,
			int pad, short[] lum, short[] overlay, int w, int h) {
		mpr_fused_tl(xx, yy, x1, y1, xs, ys, sdata, (Object) labels, pad, lum, overlay, w, h);
	}

	/** Tricubic (Catmull-Rom) reformat. */
	public void mpr_tc(int xx, int yy, int x1, int y1, int xs, int ys, short[] sdata, int pad, short[] lum,
			int w, int h) {
		double[] p = new double[3];
		double[] wx = new double[4], wy = new double[4], wz = new double[4];
		for (int y = yy; y < y1; y += ys) {
			for (int x = xx; x < x1; x += xs) {
				int o = y * w + x;
				position(x, y, 0, p);
				if (!inside(p)) {
					lum[o] = noContent;
					setDepth(o, NO_HIT);
					continue;
				}
				double cx = p[0] - 0.5d, cy = p[1] - 0.5d;
				int ix = (int) Math.floor(cx), iy = (int) Math.floor(cy), iz = (int) Math.floor(p[2]);
				weights(cx - ix, wx);
				weights(cy - iy, wy);
				weights(p[2] - iz, wz);
				double sum = 0;
				for (int k = 0; k < 4; k++) {
					int z = clamp(iz + k - 1, dz);
					for (int j = 0; j < 4; j++) {
						int yv = clamp(iy + j - 1, dy);
						int row = pad + (z * dy + yv) * dx;
						for (int i = 0; i < 4; i++)
							sum += wz[k] * wy[j] * wx[i] * sdata[row + clamp(ix + i - 1, dx)];
					}
				}
				lum[o] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(sum)));
				setDepth(o, 0);
			}
		}
	}

	private static void weights(double t, double[] wt) {
		double t2 = t * t, t3 = t2 * t;
		wt[0] = 0.5d * (-t3 + 2 * t2 - t);
		wt[1] = 0.5d * (3 * t3 - 5 * t2 + 2);
		wt[2] = 0.5d * (-3 * t3 + 4 * t2 + t);
		wt[3] = 0.5d * (t3 - t2);
	}

	private static int clamp(int i, int n) {
		return i < 0 ? 0 : (i >= n ? n - 1 : i);
	}

	// ----------------------------------------------------------- thick (slab) reformats

	protected static final int MIP = 0, MINIP = 1, AVG = 2;

	/**
	 * Projects the slab of pixel (x, y): every z_step-th of the nsteps samples; returns the value,
	 * or the no-content value when no sample lies in the volume.
	 */
	protected int thick(int mode, int z_step, int x, int y, Object data, byte[] seg, int pad, short[] overlay) {
		double[] p = new double[3];
		int o = y * w + x;
		int n = 0, best = 0, bestK = NO_HIT;
		long sum = 0;
		double k0 = -(nsteps - 1) * 0.5d;
		for (int k = 0; k < nsteps; k += Math.max(1, z_step)) {
			position(x, y, k0 + k, p);
			if (!inside(p))
				continue;
			int v = (int) Math.round(sample(data, p, pad, view != 1));
			if (n == 0 || (mode == MIP && v > best) || (mode == MINIP && v < best)) {
				best = v;
				bestK = k;
				if (mode != AVG)
					segment(seg, p, pad, overlay, o);
			}
			sum += v;
			n++;
		}
		if (n == 0) {
			setDepth(o, NO_HIT);
			return noContent;
		}
		setDepth(o, mode == AVG ? 0 : (int) Math.round(k0 + bestK));
		return mode == AVG ? (int) Math.round((double) sum / n) : best;
	}

	private void thickTile(int mode, int z_step, int xx, int yy, int ww, int wh, int xs, int ys, short[] sdata,
			int pad, short[] lum) {
		int x1 = Math.min(xx + ww, w), y1 = Math.min(yy + wh, h);
		for (int y = yy; y < y1; y += ys)
			for (int x = xx; x < x1; x += xs)
				lum[y * w + x] = (short) thick(mode, z_step, x, y, sdata, null, pad, null);
	}

	public void ma_mip(int z_step, int xx, int yy, int ww, int wh, int xs, int ys, short[] sdata, int pad,
			short[] lum, int w, int h) {
		thickTile(MIP, z_step, xx, yy, ww, wh, xs, ys, sdata, pad, lum);
	}

	public void ma_minip(int z_step, int xx, int yy, int ww, int wh, int xs, int ys, short[] sdata, int pad,
			short[] lum, int w, int h) {
		thickTile(MINIP, z_step, xx, yy, ww, wh, xs, ys, sdata, pad, lum);
	}

	public void ma_avg(int z_step, int xx, int yy, int ww, int wh, int xs, int ys, short[] sdata, int pad,
			short[] lum, int w, int h) {
		thickTile(AVG, z_step, xx, yy, ww, wh, xs, ys, sdata, pad, lum);
	}

	public int castray_thickmip_tl(int x, int y, short[] sdata, byte[] seg, int pad, int w, int h) {
		return thick(MIP, 1, x, y, sdata, seg, pad, null);
	}

	public int castray_thickminip_tl(int x, int y, short[] sdata, int pad, int w, int h) {
		return thick(MINIP, 1, x, y, sdata, null, pad, null);
	}

	public int castray_thickavg_tl(int x, int y, short[] sdata, int pad, int w, int h) {
		return thick(AVG, 1, x, y, sdata, null, pad, null);
	}

	// ----------------------------------------------------------- picking

	/** Step of the value of pixel (x, y) in the last rendering, or NO_HIT. */
	public int getDepthStep(int x, int y) {
		if (depth == null || x < 0 || y < 0 || x >= w || y >= h)
			return NO_HIT;
		return depth[y * w + x];
	}

	/** Voxel position of the value of pixel (x, y), or null when there is none. */
	public double[] getVolumeCoords(int x, int y, double[] voxl) {
		int k = getDepthStep(x, y);
		if (k == NO_HIT)
			return null;
		if (voxl == null)
			voxl = new double[3];
		position(x, y, k, voxl);
		return voxl;
	}
}
