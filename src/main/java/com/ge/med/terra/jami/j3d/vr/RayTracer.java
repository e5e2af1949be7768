package com.ge.med.terra.jami.j3d.vr;

/**
 * Casts one ray of a VrCamera through its volume and turns the samples into a pixel.
 */
public interface RayTracer {
	/** The value casts return for a ray that meets nothing. */
	public static final int NO_HIT = -8192;

	/** Binds the tracer to a camera (its volume, view and output); null unbinds it. */
	public void setVrSession(VrCamera cam);

	public VrCamera getVrSession();

	/** True when cast returns a 0xffRRGGBB colour, false when it returns a luminance value. */
	public boolean isColor();

	/**
	 * Casts the ray of pixel (x, y). The first sample lies jitter steps behind the entry point.
	 */
	public int cast(int x, int y, double jitter, boolean enhance, VrColor color);

	/** Returns the step of the ray of pixel (x, y) that makes the pixel, or NO_HIT. */
	public int castDepth(int x, int y, double jitter, VrColor color);
}
