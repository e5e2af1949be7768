package com.ge.med.terra.jami.j3d.mpr;

import com.ge.med.jnu.geom.ParametricCurve3D;
import com.ge.med.terra.jami.j3d.J3DVolumeModel;

/**
 * Reformats along a 3D curve. Column x shows the curve at t = x/(w-1) and row y lies
 * (y - h/2) pixels from it: along the view direction for the curved reformat, along the normal
 * of the curve in the plane of its tangent and the view direction for the lumen (straightened)
 * reformat. Pixels are as wide as the curve length over the width.
 */
public class CurvedReformat {
	private ParametricCurve3D curve = null;
	private double[][] points = new double[0][];
	private double[][] sweep = new double[0][];
	private double[][] normals = new double[0][];
	private int w, h;
	private short noval;
	private boolean lumen = false;

	public void setCurve(ParametricCurve3D curve) {
		this.curve = curve;
	}

	public ParametricCurve3D getCurve() {
		return curve;
	}

	/** Samples the curve for a w x h buffer of the volume model seen from eye towards look. */
	public void initCurveReformat(J3DVolumeModel vm, double[] look, double[] eye, int w, int h, short noval) {
		this.w = w;
		this.h = h;
		this.noval = noval;
		points = new double[w][3];
		sweep = new double[w][3];
		normals = new double[w][3];
		if (curve == null || w < 2 || vm == null)
			return;
		double[][] ras = new double[w][3];
		double len = 0;
		for (int x = 0; x < w; x++) {
			curve.positionAt(x / (double) (w - 1), ras[x]);
			if (x > 0)
				len += dist(ras[x], ras[x - 1]);
		}
		double px = len / w;
		double[] v = { look[0] - eye[0], look[1] - eye[1], look[2] - eye[2] };
		normalize(v);
		double[] origin = new double[3], tmp = new double[3];
		vm.rasToVoxels(new double[] { 0, 0, 0 }, origin);
		for (int x = 0; x < w; x++) {
			vm.rasToVoxels(ras[x], points[x]);
			double[] t = new double[3];
			for (int i = 0; i < 3; i++)
				t[i] = ras[Math.min(x + 1, w - 1)][i] - ras[Math.max(x - 1, 0)][i];
			normalize(t);
			double d = v[0] * t[0] + v[1] * t[1] + v[2] * t[2];
			double[] n = { v[0] - d * t[0], v[1] - d * t[1], v[2] - d * t[2] };
			normalize(n);
			// directions go to voxel space without the translation
			for (int i = 0; i < 3; i++)
				tmp[i] = v[i] * px;
			vm.rasToVoxels(tmp, sweep[x]);
			sub(sweep[x], origin);
			for (int i = 0; i < 3; i++)
				tmp[i] = n[i] * px;
			vm.rasToVoxels(tmp, normals[x]);
			sub(normals[x], origin);
		}
	}

	public void curveReformat(int yy, int ys, int ww, int wh, short[] sdata, int pad, short[] lum, int dx, int dy,
			int dz) {
		lumen = false;
		reformat(yy, ys, ww, wh, sdata, pad, lum, dx, dy, dz);
	}

	public void lumenReformat(int yy, int ys, int ww, int wh, short[] sdata, int pad, short[] lum, int dx, int dy,
			int dz) {
		lumen = true;
		reformat(yy, ys, ww, wh, sdata, pad, lum, dx, dy, dz);
	}

	private void reformat(int yy, int ys, int ww, int wh, short[] sdata, int pad, short[] lum, int dx, int dy, int dz) {
		double[] p = new double[3];
		int x1 = Math.min(ww, w), y1 = Math.min(yy + wh, h);
		for (int y = yy; y < y1; y += ys) {
			for (int x = 0; x < x1; x++) {
				int o = y * w + x;
				// voxel (i, j, k) spans i..i+1 in x, j..j+1 in y and is centred on k in z
				if (curve == null || position(x, y, p) == null || p[0] < 0 || p[1] < 0 || p[2] < -0.5
						|| p[0] >= dx || p[1] >= dy || p[2] >= dz - 0.5) {
					lum[o] = noval;
					continue;
				}
				lum[o] = sdata[pad + ((int) (p[2] + 0.5) * dy + (int) p[1]) * dx + (int) p[0]];
			}
		}
	}

	private double[] position(int x, int y, double[] p) {
		if (x < 0 || x >= points.length || y < 0 || y >= h)
			return null;
		double[] d = lumen ? normals[x] : sweep[x];
		double s = y - h * 0.5d;
		for (int i = 0; i < 3; i++)
			p[i] = points[x][i] + s * d[i];
		return p;
	}

	/** Voxel position of pixel (x, y), or null outside the reformat. */
	public double[] getVolumeCoords(int x, int y, double[] voxl) {
		if (curve == null)
			return null;
		return position(x, y, voxl == null ? new double[3] : voxl);
	}

	private static double dist(double[] a, double[] b) {
		return Math.sqrt((a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1]) + (a[2] - b[2]) * (a[2] - b[2]));
	}

	private static void normalize(double[] v) {
		double l = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
		if (l > 0)
			for (int i = 0; i < 3; i++)
				v[i] /= l;
	}

	private static void sub(double[] a, double[] b) {
		for (int i = 0; i < 3; i++)
			a[i] -= b[i];
	}
}
