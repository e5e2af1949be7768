package com.ge.med.terra.jami.j3d.vr;

/**
 * Colour table of a volume rendering: entry n holds the red, green and blue (0..1) of the raw
 * voxel value start + n*delta.
 */
public class VrColorLut implements Cloneable {
	final double[] rgb;
	private double start;
	private double delta;

	/**
	 * @param rgb interleaved red, green, blue, three values per entry
	 */
	public VrColorLut(double[] rgb, double start, double delta) {
		this.rgb = rgb.clone();
		this.start = start;
		this.delta = delta;
	}

	/** Index of the entry of a raw value, clamped to the table. */
	public final int index(double value) {
		int n = (int) ((value - start) / delta);
		int size = rgb.length / 3;
		return n < 0 ? 0 : (n >= size ? size - 1 : n);
	}

	public Object clone() {
		return new VrColorLut(rgb, start, delta);
	}
}
