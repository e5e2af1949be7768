package com.ge.med.terra.jami.j3d.mprender;

import com.ge.med.idc.MultipassAlgorithm;

/**
 * Chooses the multipass algorithm that renders a buffer of a given size for the current render
 * style.
 */
public interface MultipassMap {
	public void setRenderStyle(String style);

	/**
	 * @param w buffer width
	 * @param h buffer height
	 * @param nsteps samples per ray (or bin size), 0 when unknown
	 */
	public MultipassAlgorithm getMultipassAlgorithm(int w, int h, double nsteps);

	public MultipassAlgorithm[] getSupportedMultipassAlgorithms();
}
