package com.ge.med.terra.jami.j3d.vr.presetsEditor;

/**
 * Histogram of the raw voxel values min..max of a volume, with the rescale that turns them into
 * the values shown.
 */
public class VrHistogram {
	private int min;
	private int[] counts;
	private double slope;
	private double intercept;

	public VrHistogram(int min, int max, double slope, double intercept) {
		this.min = min;
		this.counts = new int[max - min + 1];
		this.slope = slope;
		this.intercept = intercept;
	}

	/** Counts one raw value; values outside min..max are not counted. */
	public void incrementRaw(int raw) {
		int i = raw - min;
		if (i >= 0 && i < counts.length)
			counts[i]++;
	}

	public int getCount(int raw) {
		int i = raw - min;
		return (i >= 0 && i < counts.length) ? counts[i] : 0;
	}

	/** The largest count. */
	public int getPeak() {
		int peak = 0;
		for (int i = 0; i < counts.length; i++)
			peak = Math.max(peak, counts[i]);
		return peak;
	}

	/** The shown (rescaled) value of a raw value. */
	public double toValue(double raw) {
		return raw * slope + intercept;
	}
}
