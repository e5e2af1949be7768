package com.ge.med.terra.jami.seg;

import com.ge.med.idc.TaskMonitor;

/**
 * A binary grid over a volume: one bit per voxel (bit i&7 of byte i>>3 for voxel
 * i = x + y*dx + z*dx*dy), set for the voxels a segmentation keeps. The voxels are the volume's
 * short array, whose data starts pad entries in.
 */
public class BinGrid {
	/**
	 * A segmentation algorithm, loaded by class name (public no-argument constructor).
	 */
	public static interface SegAlgorithm {
		/**
		 * Segments the grid's volume.
		 * @param params algorithm parameters (for example the voxel spacing as double[3])
		 * @return the grid of the kept voxels
		 */
		public BinGrid segment(BinGrid grid, Object[] params, TaskMonitor monitor);
	}

	public byte[] bingrid;
	public short[] volume;
	public int pad;
	public int dx, dy, dz;

	/** A grid over the volume with every voxel set. */
	public BinGrid(short[] volume, int pad, int dx, int dy, int dz) {
		this.volume = volume;
		this.pad = pad;
		this.dx = dx;
		this.dy = dy;
		this.dz = dz;
		this.bingrid = new byte[(dx * dy * dz + 7) >> 3];
		java.util.Arrays.fill(bingrid, (byte) -1);
	}

	/** Keeps the voxels whose raw value lies in [min, max]. */
	public void threshold(int min, int max) {
		java.util.Arrays.fill(bingrid, (byte) 0);
		int n = dx * dy * dz;
		for (int i = 0; i < n; i++) {
			int v = volume[pad + i];
			if (v >= min && v <= max)
				bingrid[i >> 3] |= (byte) (1 << (i & 7));
		}
	}

	/** Creates the named algorithm, or returns null when it cannot be loaded. */
	public static SegAlgorithm createSegAlgorithm(String className) {
		try {
			return (SegAlgorithm) Class.forName(className).getConstructor((Class[]) null).newInstance((Object[]) null);
		} catch (Exception e) {
			System.err.println("BinGrid: segmentation algorithm not available: " + className);
			return null;
		} catch (LinkageError e) {
			System.err.println("BinGrid: segmentation algorithm not available: " + className);
			return null;
		}
	}
}
