/*
 * Renders reformats of several volumes of equal size. At each sample it reads the nearest voxel of
 * every volume and hands them to the combiner, then keeps the maximum, minimum or mean of the
 * combined values over the slab. It reads the view, volume size and depth buffer that were set
 * through the parent. setCombiner has to be called before any render method.
 */
package com.ge.med.terra.jami.j3d.mpr;

import com.ge.med.terra.jami.j3d.VoxelCombiner;

/**
 * Reformats of several volumes of equal size: at each sample the voxels of all volumes are
 * combined by the VoxelCombiner into one value, then projected like majoraxisThickmpr.
 */
public class thickmprMultiVolume extends majoraxisThickmpr {
	private VoxelCombiner combiner = null;

	public void setCombiner(VoxelCombiner combiner) {
		this.combiner = combiner;
	}

	/** Combined value of the volumes at p, by nearest voxels. */
	private int combined(short[][] sdata, double[] p, int pad, short[] values) {
		// The same index is read from every volume, so all arrays need the same size and pad, and
		// no interpolation is done here whatever view is set.
		int i = nearest(p, pad);
		for (int v = 0; v < sdata.length; v++)
			values[v] = sdata[v][i];
		return combiner.combine(values);
	}

	private void tile(int mode, int z_step, int xx, int yy, int ww, int wh, int xs, int ys, short[][] sdata,
			int pad, short[] lum) {
		int x1 = Math.min(xx + ww, w), y1 = Math.min(yy + wh, h);
		// A negative mode is the thin reformat: one sample with k0 = 0, on the plane itself.
		// Otherwise the nsteps samples are centred on the plane: nsteps 5 gives k0 = -2 and steps
		// -2..2, and z_step 2 keeps -2, 0 and 2.
		int n = mode < 0 ? 1 : nsteps;
		double k0 = -(n - 1) * 0.5d;
		double[] p = new double[3];
		short[] values = new short[sdata.length];
		for (int y = yy; y < y1; y += ys) {
			for (int x = xx; x < x1; x += xs) {
				int cnt = 0, best = 0;
				long sum = 0;
				for (int k = 0; k < n; k += Math.max(1, z_step)) {
					position(x, y, k0 + k, p);
					if (!inside(p))
						continue;
					int v = combined(sdata, p, pad, values);
					if (cnt == 0 || (mode == MIP && v > best) || (mode == MINIP && v < best))
						best = v;
					sum += v;
					cnt++;
				}
				int o = y * w + x;
				if (cnt == 0)
					lum[o] = noContent;
				else
					lum[o] = (short) (mode == AVG ? Math.round((double) sum / cnt) : best);
				// Any hit writes depth 0, not the step of the kept sample, so picking places every
				// multi-volume value on the plane.
				if (depth != null)
					depth[o] = (short) (cnt == 0 ? NO_HIT : 0);
			}
		}
	}

	public void mprMultiVolume_tl(int z_step, int xx, int yy, int ww, int wh, int xs, int ys, short[][] sdata,
			int pad, short[] lum, int w, int h) {
		tile(-1, z_step, xx, yy, ww, wh, xs, ys, sdata, pad, lum);
	}

	public void thick_mipMultiVolume(int z_step, int xx, int yy, int ww, int wh, int xs, int ys, short[][] sdata,
			int pad, short[] lum, short[] overlay, int w, int h) {
		tile(MIP, z_step, xx, yy, ww, wh, xs, ys, sdata, pad, lum);
	}

	public void thick_minipMultiVolume(int z_step, int xx, int yy, int ww, int wh, int xs, int ys, short[][] sdata,
			int pad, short[] lum, short[] overlay, int w, int h) {
		tile(MINIP, z_step, xx, yy, ww, wh, xs, ys, sdata, pad, lum);
	}

	public void thick_avgMultiVolume(int z_step, int xx, int yy, int ww, int wh, int xs, int ys, short[][] sdata,
			int pad, short[] lum, short[] overlay, int w, int h) {
		tile(AVG, z_step, xx, yy, ww, wh, xs, ys, sdata, pad, lum);
	}
}
