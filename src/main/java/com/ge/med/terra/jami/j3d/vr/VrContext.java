package com.ge.med.terra.jami.j3d.vr;

import com.ge.med.idc.TaskMonitor;
import com.ge.med.terra.jami.JVolume;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Volume rendering state of one volume: the voxels, the preset (opacity and colours) and the
 * bingrid, a mask of one bit per voxel (bit i&7 of byte i>>3 for voxel i = x + y*dx + z*dx*dy)
 * that selects the voxels a rendering shows.
 */
public class VrContext implements Cloneable {
	public static final String VR_CONTEXT = "VR_CONTEXT";

	public JVolume.LinearVolume vol;
	public VrPreset preset = null;
	/** Opacity table of the applied preset; null until a preset is set. */
	public double[] presetCurves = null;
	private VrColorLut colorLut = null;
	private byte[] bingrid;
	private boolean segmented = false;
	private int[] voiBounds = null;
	private List monitors = new ArrayList();

	public VrContext(JVolume.LinearVolume vol) {
		this.vol = vol;
		this.bingrid = new byte[(vol.dx * vol.dy * vol.dz + 7) >> 3];
		Arrays.fill(bingrid, (byte) -1);
	}

	public Object clone() {
		VrContext c = new VrContext(vol);
		c.preset = preset;
		c.presetCurves = presetCurves;
		c.colorLut = colorLut;
		System.arraycopy(bingrid, 0, c.bingrid, 0, bingrid.length);
		c.segmented = segmented;
		return c;
	}

	public void setPreset(VrPreset preset) {
		notifyBegin(1);
		this.preset = preset;
		this.presetCurves = preset.opacity;
		this.colorLut = preset.lut;
		notifyDone();
	}

	public void setColorLut(VrColorLut lut) {
		this.colorLut = lut;
	}

	public VrColorLut getColorLut() {
		return colorLut;
	}

	/** Sets a grey ramp over the volume's window for luminance projections. */
	public void initMip() {
		double lo = vol.initWL - vol.initWW / 2, incr = Math.max(vol.initWW, 1) / 255.0d;
		double[] rgb = new double[3 * 256], opac = new double[256];
		for (int i = 0; i < 256; i++) {
			rgb[3 * i] = rgb[3 * i + 1] = rgb[3 * i + 2] = opac[i] = i / 255.0d;
		}
		setPreset(new VrPreset(vol.modality, new VrColorLut(rgb, lo, incr), opac, lo, incr));
	}

	public byte[] getBingrid() {
		return bingrid;
	}

	/** The bingrid once a segmentation has changed it, else null. */
	public byte[] getSegBingrid() {
		return segmented ? bingrid : null;
	}

	public final boolean isSelected(int voxel) {
		return (bingrid[voxel >> 3] & (1 << (voxel & 7))) != 0;
	}

	public void resetBingrid() {
		Arrays.fill(bingrid, (byte) -1);
		segmented = false;
		voiBounds = null;
	}

	public boolean bingridAnd(byte[] mask) {
		boolean changed = false;
		for (int i = 0; i < bingrid.length; i++) {
			byte b = (byte) (bingrid[i] & mask[i]);
			changed |= (b != bingrid[i]);
			bingrid[i] = b;
		}
		return changed(changed);
	}

	public boolean bingridOr(byte[] mask) {
		boolean changed = false;
		for (int i = 0; i < bingrid.length; i++) {
			byte b = (byte) (bingrid[i] | mask[i]);
			changed |= (b != bingrid[i]);
			bingrid[i] = b;
		}
		return changed(changed);
	}

	public boolean bingridNot() {
		for (int i = 0; i < bingrid.length; i++)
			bingrid[i] = (byte) ~bingrid[i];
		return changed(bingrid.length > 0);
	}

	private boolean changed(boolean changed) {
		if (changed) {
			segmented = true;
			voiBounds = null;
		}
		return changed;
	}

	/** Voxels changed: the cached bounds are recomputed on next use. */
	public void reset() {
		voiBounds = null;
	}

	/** New slices arrived: the cached bounds are recomputed on next use. */
	public void refreshVrContext(int[] slices, int n) {
		for (int i = 0; i < n; i++)
			notifyProgress(slices[i]);
		voiBounds = null;
	}

	/**
	 * Returns min x, y, z and max x, y, z of the voxels the bingrid selects, or null when it
	 * selects none.
	 */
	public int[] getVoiBounds() {
		if (voiBounds == null) {
			int dx = vol.dx, dy = vol.dy, dz = vol.dz;
			int[] b = { dx, dy, dz, -1, -1, -1 };
			int n = dx * dy * dz;
			for (int i = 0; i < n; i++) {
				if (bingrid[i >> 3] == 0) {
					i |= 7;
					continue;
				}
				if (isSelected(i)) {
					int x = i % dx, y = (i / dx) % dy, z = i / (dx * dy);
					b[0] = Math.min(b[0], x); b[1] = Math.min(b[1], y); b[2] = Math.min(b[2], z);
					b[3] = Math.max(b[3], x); b[4] = Math.max(b[4], y); b[5] = Math.max(b[5], z);
				}
			}
			voiBounds = (b[3] < 0) ? new int[0] : b;
		}
		return voiBounds.length == 0 ? null : voiBounds;
	}

	public void addTaskMonitor(TaskMonitor mon) {
		if (!monitors.contains(mon))
			monitors.add(mon);
	}

	public void removeTaskMonitor(TaskMonitor mon) {
		monitors.remove(mon);
	}

	private void notifyBegin(int max) {
		for (int i = 0; i < monitors.size(); i++)
			((TaskMonitor) monitors.get(i)).taskBegin(VR_CONTEXT, max);
	}

	private void notifyDone() {
		for (int i = 0; i < monitors.size(); i++)
			((TaskMonitor) monitors.get(i)).taskDone(VR_CONTEXT);
	}

	private void notifyProgress(int value) {
		for (int i = 0; i < monitors.size(); i++)
			((TaskMonitor) monitors.get(i)).taskProgress(VR_CONTEXT, value);
	}
}
