package com.ge.med.idc;

/**
 * The camera of the last image actually rendered, which lags the set camera while a render runs.
 */
public interface T3DRenderedState extends Capable {

    public double[] getRenderedEyePoint(double[] eyePoint);

    public double[] getRenderedLookPoint(double[] lookPoint);

    public double[] getRenderedUp(double[] up);
}
