package com.ge.med.idc;

/**
 * Viewports with a display window: pixel values from the window minimum to the window maximum
 * span the gray scale. The limits bound the window; the range is the value range of the data.
 */
public interface WindowLevelCapable extends Capable {

    public void setWinMinMax(double winMin, double winMax);

    public void setWinMin(double winMin);

    public double getWinMin();

    public void setWinMax(double winMax);

    public double getWinMax();

    public void setWinLowerLimit(double lowerLimit);

    public double getWinLowerLimit();

    public void setWinUpperLimit(double upperLimit);

    public double getWinUpperLimit();

    /** Returns the window to the initial window of the data. */
    public void resetWindowing();

    /**
     * @return the minimum and maximum value of the data
     */
    public double[] getRange();

    public void setVideoInverted(boolean inverted);

    public boolean isVideoInverted();
}
