package com.ge.med.idc;

/**
 * A MultipassAlgorithm that renders on a grid that gets finer with each pass: in pass p it renders
 * every getXStep(p)-th pixel from getXStart(p), and likewise in y.
 */
public interface GridMultipassAlgorithm extends MultipassAlgorithm {

    public int getXStart(int pass);

    public int getYStart(int pass);

    public int getXStep(int pass);

    public int getYStep(int pass);
}
