package com.ge.med.terra.jami.j3d.vr;

/**
 * Scratch of one ray: the colour: the accumulated red, green, blue (0..1) and opacity. Each render
 * thread owns one.
 */
public class VrColor {
	public double r;
	public double g;
	public double b;
	public double a;
	/** Scratch of the ray: the kept value and its step (for colour rays value 1 turns shading on). */
	public int value;
	public int step;

	public final void clear() {
		r = g = b = a = 0.0d;
	}

	/** Packs the colour as opaque 0xffRRGGBB. */
	public final int toRGB() {
		return 0xff000000 | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
	}

	private static int clamp(double c) {
		int v = (int) (c * 255.0d + 0.5d);
		return v < 0 ? 0 : (v > 255 ? 255 : v);
	}
}
