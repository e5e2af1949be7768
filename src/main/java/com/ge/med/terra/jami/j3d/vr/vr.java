package com.ge.med.terra.jami.j3d.vr;

import com.ge.med.terra.jami.JVolume;

import java.util.Random;

/**
 * The volume rendering engine: casts the rays of a VrCamera with the current RayTracer. The
 * tracers are nested: luminance maximum and minimum projections (for short and byte volumes) and
 * the colour tracer that composites the preset's colour and opacity front to back.
 */
public class vr {
	private RayTracer tracer = new RaySplitColorLut_i();
	private boolean enhance = false;
	private boolean jitter = false;
	private Random random = new Random();

	public void setRayTracer(RayTracer tracer) {
		this.tracer = tracer;
	}

	public RayTracer getRayTracer() {
		return tracer;
	}

	public void setVxColorEnhance(boolean a_bool) {
		this.enhance = a_bool;
	}

	public void setRayJitter(boolean a_bool) {
		this.jitter = a_bool;
	}

	public boolean isRayJitter() {
		return jitter;
	}

	/** Renders pixels x0..x1-1, y0..y1-1 (strides xs, ys) into the camera's display session. */
	public void render_vr(int x0, int y0, int x1, int y1, int xs, int ys, VrCamera cam, VrColor color) {
		if (cam == null || cam.vr_ctxt == null)
			return;
		if (tracer.getVrSession() != cam)
			tracer.setVrSession(cam);
		x1 = Math.min(x1, cam.width);
		y1 = Math.min(y1, cam.height);
		boolean rgb = tracer.isColor();
		for (int y = y0; y < y1; y += ys) {
			for (int x = x0, o = y * cam.width + x0; x < x1; x += xs, o += xs) {
				int v = tracer.cast(x, y, jitter ? random.nextDouble() : 0.0d, enhance, color);
				if (rgb)
					cam.output[o] = v;
				else
					cam.lum_output[o] = (short) v;
			}
		}
	}

	public int cast_ray(int x, int y, double jitter_offset, VrCamera cam, VrColor color) {
		if (cam == null || cam.vr_ctxt == null)
			return cam == null ? 0 : cam.background;
		if (tracer.getVrSession() != cam)
			tracer.setVrSession(cam);
		return tracer.cast(x, y, jitter ? jitter_offset : 0.0d, enhance, color);
	}

	public int cast_ray_depth(int x, int y, double jitter_offset, VrCamera cam, VrColor color) {
		if (cam == null || cam.vr_ctxt == null)
			return RayTracer.NO_HIT;
		if (tracer.getVrSession() != cam)
			tracer.setVrSession(cam);
		return tracer.castDepth(x, y, jitter ? jitter_offset : 0.0d, color);
	}

	/**
	 * Walks a ray through the clipping box of the camera and hands each sample to visit.
	 */
	public static abstract class BaseRayTracer implements RayTracer {
		protected VrCamera cam = null;

		public void setVrSession(VrCamera cam) {
			this.cam = cam;
		}

		public VrCamera getVrSession() {
			return cam;
		}

		/** Value of voxel index i (PAD included). */
		protected abstract int value(JVolume.LinearVolume v, int i);

		/** Takes the sample of step k at voxel (x, y, z); returns false to end the ray. */
		protected abstract boolean visit(int k, double x, double y, double z, VrColor c);

		/**
		 * Steps the ray of pixel (x, y) through the box; returns false when it misses.
		 */
		protected final boolean walk(int px, int py, double jitter, VrColor c) {
			if (cam == null || cam.vr_ctxt == null)
				return false;
			double[] ray = new double[6];
			cam.getRay(px, py, ray);
			double[] b = cam.bounds;
			double t0 = 0, t1 = cam.getNumSteps() - 1;
			for (int i = 0; i < 3; i++) {
				double p = ray[i], d = ray[3 + i];
				if (Math.abs(d) < 1e-12) {
					if (p < b[i] || p > b[3 + i])
						return false;
				} else {
					double ta = (b[i] - p) / d, tb = (b[3 + i] - p) / d;
					t0 = Math.max(t0, Math.min(ta, tb));
					t1 = Math.min(t1, Math.max(ta, tb));
				}
			}
			if (t0 > t1)
				return false;
			int k0 = (int) Math.ceil(t0 - jitter), k1 = (int) Math.floor(t1 - jitter);
			for (int k = k0; k <= k1; k++) {
				double t = k + jitter;
				if (!visit(k, ray[0] + t * ray[3], ray[1] + t * ray[4], ray[2] + t * ray[5], c))
					break;
			}
			return true;
		}

		/** Index (PAD included) of the voxel that holds (x, y, z). */
		protected final int nearest(JVolume.LinearVolume v, double x, double y, double z) {
			int ix = clamp((int) Math.floor(x), v.dx), iy = clamp((int) Math.floor(y), v.dy), iz = clamp((int) Math.floor(z + 0.5), v.dz);
			return v.PAD + (iz * v.dy + iy) * v.dx + ix;
		}

		/** Value at (x, y, z) interpolated between voxel centres. */
		protected final double trilinear(JVolume.LinearVolume v, double x, double y, double z) {
			double cx = Math.max(0, x - 0.5), cy = Math.max(0, y - 0.5), cz = Math.max(0, z);
			int ix = clamp((int) cx, v.dx), iy = clamp((int) cy, v.dy), iz = clamp((int) cz, v.dz);
			double tx = Math.min(1, cx - ix), ty = Math.min(1, cy - iy), tz = Math.min(1, cz - iz);
			int sx = (ix + 1 < v.dx) ? 1 : 0, sy = (iy + 1 < v.dy) ? v.dx : 0, sz = (iz + 1 < v.dz) ? v.dx * v.dy : 0;
			int i = v.PAD + (iz * v.dy + iy) * v.dx + ix;
			double c00 = value(v, i) + (value(v, i + sx) - value(v, i)) * tx;
			double c10 = value(v, i + sy) + (value(v, i + sy + sx) - value(v, i + sy)) * tx;
			double c01 = value(v, i + sz) + (value(v, i + sz + sx) - value(v, i + sz)) * tx;
			double c11 = value(v, i + sz + sy) + (value(v, i + sz + sy + sx) - value(v, i + sz + sy)) * tx;
			double c0 = c00 + (c10 - c00) * ty, c1 = c01 + (c11 - c01) * ty;
			return c0 + (c1 - c0) * tz;
		}

		private static int clamp(int i, int n) {
			return i < 0 ? 0 : (i >= n ? n - 1 : i);
		}
	}

	/** Luminance projection keeping the maximum (or with min, the minimum) along each ray. */
	public static abstract class LuminanceProjection extends BaseRayTracer {
		private final boolean min;

		protected LuminanceProjection(boolean min) {
			this.min = min;
		}

		public boolean isColor() {
			return false;
		}

		protected boolean visit(int k, double x, double y, double z, VrColor c) {
			JVolume.LinearVolume v = cam.vr_ctxt.vol;
			int val = value(v, nearest(v, x, y, z));
			if (c.step == NO_HIT || (min ? val < c.value : val > c.value)) {
				c.value = val;
				c.step = k;
			}
			return true;
		}

		public int cast(int x, int y, double jitter, boolean enhance, VrColor color) {
			color.step = NO_HIT;
			return walk(x, y, jitter, color) && color.step != NO_HIT ? color.value : cam.air;
		}

		public int castDepth(int x, int y, double jitter, VrColor color) {
			color.step = NO_HIT;
			walk(x, y, jitter, color);
			return color.step;
		}
	}

	public static class RayLuminanceMIP extends LuminanceProjection {
		public RayLuminanceMIP() {
			super(false);
		}

		protected int value(JVolume.LinearVolume v, int i) {
			return ((JVolume.LinearShort) v).volume[i];
		}
	}

	public static class RayLuminanceMINIP extends LuminanceProjection {
		public RayLuminanceMINIP() {
			super(true);
		}

		protected int value(JVolume.LinearVolume v, int i) {
			return ((JVolume.LinearShort) v).volume[i];
		}
	}

	public static class ByteRayLuminanceMIP extends LuminanceProjection {
		public ByteRayLuminanceMIP() {
			super(false);
		}

		protected int value(JVolume.LinearVolume v, int i) {
			return ((JVolume.LinearByte) v).volume[i] & 0xff;
		}
	}

	public static class ByteRayLuminanceMINIP extends LuminanceProjection {
		public ByteRayLuminanceMINIP() {
			super(true);
		}

		protected int value(JVolume.LinearVolume v, int i) {
			return ((JVolume.LinearByte) v).volume[i] & 0xff;
		}
	}

	/**
	 * Colour volume rendering: each sample takes the colour of the colour table and the opacity of
	 * the preset's opacity table, composited front to back over the background. Voxels outside
	 * the bingrid are transparent. With enhance, samples are shaded by their gradient.
	 */
	public static class RaySplitColorLut_i extends BaseRayTracer {
		private static final double OPAQUE = 0.98d;

		public boolean isColor() {
			return true;
		}

		protected int value(JVolume.LinearVolume v, int i) {
			return (v instanceof JVolume.LinearShort) ? ((JVolume.LinearShort) v).volume[i]
					: ((JVolume.LinearByte) v).volume[i] & 0xff;
		}

		protected boolean visit(int k, double x, double y, double z, VrColor acc) {
			VrContext ctxt = cam.vr_ctxt;
			JVolume.LinearVolume v = ctxt.vol;
			int ni = nearest(v, x, y, z);
			if (!ctxt.isSelected(ni - v.PAD))
				return true;
			double val = trilinear(v, x, y, z);
			double a = ctxt.preset.getOpacity(val);
			if (a <= 0)
				return true;
			if (acc.step == NO_HIT)
				acc.step = k;
			VrColorLut lut = ctxt.getColorLut();
			int li = 3 * lut.index(val);
			double shade = (acc.value != 0) ? shade(v, x, y, z) : 1.0d;
			double w = (1 - acc.a) * a;
			acc.r += w * lut.rgb[li] * shade;
			acc.g += w * lut.rgb[li + 1] * shade;
			acc.b += w * lut.rgb[li + 2] * shade;
			acc.a += w;
			return acc.a < OPAQUE;
		}

		/** Diffuse shading with the light at the eye: 0.3 + 0.7 |cos| of gradient and view. */
		private double shade(JVolume.LinearVolume v, double x, double y, double z) {
			double gx = trilinear(v, x + 1, y, z) - trilinear(v, x - 1, y, z);
			double gy = trilinear(v, x, y + 1, z) - trilinear(v, x, y - 1, z);
			double gz = trilinear(v, x, y, z + 1) - trilinear(v, x, y, z - 1);
			double[] d = cam.zstep;
			double gl = Math.sqrt(gx * gx + gy * gy + gz * gz), dl = Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
			if (gl < 1e-9 || dl < 1e-12)
				return 1.0d;
			return 0.3d + 0.7d * Math.abs((gx * d[0] + gy * d[1] + gz * d[2]) / (gl * dl));
		}

		public int cast(int x, int y, double jitter, boolean enhance, VrColor color) {
			if (cam == null || cam.vr_ctxt == null || cam.vr_ctxt.preset == null)
				return cam == null ? 0 : cam.background;
			color.clear();
			color.step = NO_HIT;
			color.value = enhance ? 1 : 0;
			walk(x, y, jitter, color);
			int bg = cam.background;
			double rest = 1 - color.a;
			color.r += rest * ((bg >> 16) & 0xff) / 255.0d;
			color.g += rest * ((bg >> 8) & 0xff) / 255.0d;
			color.b += rest * (bg & 0xff) / 255.0d;
			return color.toRGB();
		}

		public int castDepth(int x, int y, double jitter, VrColor color) {
			if (cam == null || cam.vr_ctxt == null || cam.vr_ctxt.preset == null)
				return NO_HIT;
			color.clear();
			color.step = NO_HIT;
			color.value = 0;
			walk(x, y, jitter, color);
			return color.step;
		}
	}
}
