package com.ge.med.terra.jami.j3d.vr;

import com.ge.med.idc.XjVolumeInfo;
import com.ge.med.jnu.JnMatrix3d;
import com.ge.med.terra.jami.JVolume;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The view of a volume rendering in the engine's voxel space (see XjVolumeUtils). The ray of
 * pixel (x, y) starts at ul + x*xstep + y*ystep and takes nsteps steps of zstep; in a perspective
 * view it starts at the eye and steps (as long as zstep) towards the pixel's point on the plane
 * of the look point. Rays write into the display session: the RGB buffer for colour tracers, the
 * luminance buffer for the others.
 */
public class VrCamera {
	public VrContext vr_ctxt;
	public int[] output = null;
	public short[] lum_output = null;
	public int width = 0;
	public int height = 0;
	public double[] ul = new double[3];
	public double[] xstep = new double[3];
	public double[] ystep = new double[3];
	public double[] zstep = new double[3];
	public double[] eye = new double[3];
	public int nsteps = 0;
	private double[] ul_look = new double[3];
	private int eye_steps = 0;
	public Map user_data = null;
	public short air = 0;
	public int background = 0;
	public boolean perspective = false;
	public boolean useVoi = true;
	/** Ray clipping box in voxels: min x, y, z, max x, y, z. */
	public double[] bounds = new double[6];
	private List volumes = new ArrayList();
	private double[] ras_origin = new double[3];
	private double[][] ras2vox = new double[3][3];

	public VrCamera(VrContext ctxt, JVolume.LinearVolume[] aux) {
		initVrCamera(ctxt, aux);
	}

	public void initVrCamera(VrContext ctxt, JVolume.LinearVolume[] aux) {
		this.vr_ctxt = ctxt;
		volumes.clear();
		if (aux != null)
			for (int i = 0; i < aux.length; i++)
				volumes.add(aux[i]);
		updateVolumeBounds();
	}

	/** Adds a volume rendered with the context volume; it gets index 1, 2, ... */
	public void addVolume(JVolume.LinearVolume vol) {
		volumes.add(vol);
	}

	public void removeVolume(int idx) {
		if (idx > 0 && idx <= volumes.size())
			volumes.remove(idx - 1);
	}

	public void setPerspective(boolean a_bool) {
		this.perspective = a_bool;
	}

	public void setUseVoi(boolean a_bool) {
		this.useVoi = a_bool;
		updateVolumeBounds();
	}

	public void setAirValue(short value) {
		this.air = value;
	}

	public void setBackground(int rgb) {
		this.background = rgb;
	}

	public void setDisplaySession(int[] rgb, short[] lum, int w, int h) {
		this.output = rgb;
		this.lum_output = lum;
		this.width = w;
		this.height = h;
	}

	/**
	 * Rays are clipped to the volume, or with useVoi to the box of the voxels the bingrid selects.
	 */
	public void updateVolumeBounds() {
		if (vr_ctxt == null)
			return;
		JVolume.LinearVolume v = vr_ctxt.vol;
		int[] b = useVoi ? vr_ctxt.getVoiBounds() : null;
		if (useVoi && b == null) {
			// nothing selected: an empty box
			bounds = new double[] { 0, 0, 0, -1, -1, -1 };
		} else if (b == null) {
			bounds = new double[] { 0, 0, -0.5, v.dx, v.dy, v.dz - 0.5 };
		} else {
			bounds = new double[] { b[0], b[1], b[2] - 0.5, b[3] + 1, b[4] + 1, b[5] + 0.5 };
		}
	}

	/**
	 * Sets the view from the RAS camera (rows: screen x and y axes), the eye and look points and
	 * the width and height of the view in RAS units.
	 */
	public void setVRView(JnMatrix3d cam, double[] eye_pt, double[] look_pt, double ww, double wh) {
		if (vr_ctxt == null || width <= 0 || height <= 0)
			return;
		XjVolumeInfo info = vr_ctxt.vol.vol;
		double[] xd = info.getXDirectionRAS(null), yd = info.getYDirectionRAS(null), zd = info.getZDirectionRAS(null);
		info.getRASOfOrigin(ras_origin);
		// as XjVolumeUtils: voxel (i, j, k) spans i..i+1 in x, j..j+1 in y and is centred on k in z
		for (int i = 0; i < 3; i++)
			ras_origin[i] -= 0.5 * (xd[i] + yd[i]);
		invert(new double[][] { { xd[0], yd[0], zd[0] }, { xd[1], yd[1], zd[1] }, { xd[2], yd[2], zd[2] } }, ras2vox);

		double[] vx = { cam.m00, cam.m01, cam.m02 };
		double[] vy = { cam.m10, cam.m11, cam.m12 };
		double[] vz = { look_pt[0] - eye_pt[0], look_pt[1] - eye_pt[1], look_pt[2] - eye_pt[2] };
		normalize(vz);
		double sx = ww / width, sy = wh / height;
		double step = Math.min(len(xd), Math.min(len(yd), len(zd)));

		// the rays run through the sphere around the volume centre
		JVolume.LinearVolume v = vr_ctxt.vol;
		double[] c = toRAS(new double[] { v.dx / 2.0, v.dy / 2.0, (v.dz - 1) / 2.0 });
		double r = 0.5 * Math.sqrt(sq(len(xd) * v.dx) + sq(len(yd) * v.dy) + sq(len(zd) * v.dz)) + step;
		double tc = (c[0] - look_pt[0]) * vz[0] + (c[1] - look_pt[1]) * vz[1] + (c[2] - look_pt[2]) * vz[2];
		double t0 = tc - r;
		nsteps = (int) Math.ceil(2 * r / step) + 1;

		double[] p = new double[3];
		for (int i = 0; i < 3; i++)
			p[i] = look_pt[i] - vx[i] * sx * width * 0.5 - vy[i] * sy * height * 0.5 + vz[i] * t0;
		toVoxel(p, ul);
		toVoxelDir(new double[] { vx[0] * sx, vx[1] * sx, vx[2] * sx }, xstep);
		toVoxelDir(new double[] { vy[0] * sy, vy[1] * sy, vy[2] * sy }, ystep);
		toVoxelDir(new double[] { vz[0] * step, vz[1] * step, vz[2] * step }, zstep);
		toVoxel(eye_pt, eye);
		for (int i = 0; i < 3; i++)
			p[i] -= vz[i] * t0;
		toVoxel(p, ul_look);
		double de = Math.sqrt(sq(c[0] - eye_pt[0]) + sq(c[1] - eye_pt[1]) + sq(c[2] - eye_pt[2]));
		eye_steps = (int) Math.ceil((de + r) / step) + 1;
	}

	/** Number of steps of the rays. */
	public final int getNumSteps() {
		return perspective ? eye_steps : nsteps;
	}

	/** Start point (out[0..2]) and step (out[3..5]) of the ray of pixel (x, y) in voxels. */
	public final void getRay(double x, double y, double[] out) {
		if (perspective) {
			double[] d = new double[3];
			for (int i = 0; i < 3; i++)
				d[i] = ul_look[i] + x * xstep[i] + y * ystep[i] - eye[i];
			double s = len(zstep) / Math.max(len(d), 1e-12);
			for (int i = 0; i < 3; i++) {
				out[i] = eye[i];
				out[3 + i] = d[i] * s;
			}
		} else {
			for (int i = 0; i < 3; i++) {
				out[i] = ul[i] + x * xstep[i] + y * ystep[i];
				out[3 + i] = zstep[i];
			}
		}
	}

	private double[] toRAS(double[] vox) {
		double[] out = new double[3];
		XjVolumeInfo info = vr_ctxt.vol.vol;
		double[] xd = info.getXDirectionRAS(null), yd = info.getYDirectionRAS(null), zd = info.getZDirectionRAS(null);
		for (int i = 0; i < 3; i++)
			out[i] = ras_origin[i] + vox[0] * xd[i] + vox[1] * yd[i] + vox[2] * zd[i];
		return out;
	}

	private void toVoxel(double[] ras, double[] vox) {
		toVoxelDir(new double[] { ras[0] - ras_origin[0], ras[1] - ras_origin[1], ras[2] - ras_origin[2] }, vox);
	}

	private void toVoxelDir(double[] d, double[] vox) {
		for (int i = 0; i < 3; i++)
			vox[i] = ras2vox[i][0] * d[0] + ras2vox[i][1] * d[1] + ras2vox[i][2] * d[2];
	}

	private static void invert(double[][] m, double[][] out) {
		double det = m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1])
				- m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0])
				+ m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0]);
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++) {
				int r0 = (j + 1) % 3, r1 = (j + 2) % 3, c0 = (i + 1) % 3, c1 = (i + 2) % 3;
				out[i][j] = (m[r0][c0] * m[r1][c1] - m[r0][c1] * m[r1][c0]) / det;
			}
	}

	private static double len(double[] v) {
		return Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
	}

	private static void normalize(double[] v) {
		double l = len(v);
		if (l > 0)
			for (int i = 0; i < 3; i++)
				v[i] /= l;
	}

	private static double sq(double a) {
		return a * a;
	}
}
