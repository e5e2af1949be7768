package com.ge.med.idc;

/**
 * Viewports that show their pixels through a color map (an array of packed RGB values).
 */
public interface ColorMapCapable extends Capable {

    public void setColorMap(int[] colorMap);

    public int[] getColorMap();
}
