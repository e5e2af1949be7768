package com.ge.med.cse.cvf.idc;

/**
 * A pixel combiner that blends two image layers with a weight.
 */
public interface AlphaBlender {

	/** Weight of the first layer, from 0 to 1; the second gets the rest. */
	void setAlpha(double alpha);
}
