/*
 * Declares the pan, zoom, rotation and flip operations of a viewport; as a Capable interface,
 * callers obtain it through getCapable with this interface's fully qualified name, receiving null
 * when unsupported.
 */
package com.ge.med.idc;

/**
 * Viewports whose image can be panned, zoomed, rotated and flipped.
 */
public interface PanZoomCapable extends Capable {

    public void setZoom(double zoom);

    public double getZoom();

    public void setRotate(double degrees);

    public double getRotate();

    public void setPan(double x, double y);

    public void setPanX(double x);

    public double getPanX();

    public void setPanY(double y);

    public double getPanY();

    public void flipHorizontal();

    public void flipVertical();

    public void resetPanZoom();
}
