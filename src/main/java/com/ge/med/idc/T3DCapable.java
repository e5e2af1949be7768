package com.ge.med.idc;

import java.beans.PropertyChangeListener;

/**
 * Views of a volume seen through a camera: an eye point looking at a look point with an up
 * vector, a view height (the world extent shown vertically), an aspect ratio (width over height)
 * and a view clip (near and far clip distances). Points are RAS world coordinates.
 */
public interface T3DCapable extends Capable {

    /** @return the volume shown, or null */
    public XjVolumeInfo getVolume();

    /** @return the model of the volume shown, or null */
    public XjVolumeModel getVolumeModel();

    public void setCamera(double[] eyePoint, double[] lookPoint, double[] up);

    public void setEyePoint(double[] eyePoint);

    /**
     * @param eyePoint array to fill, or null for a new one
     * @return the eye point
     */
    public double[] getEyePoint(double[] eyePoint);

    public void setLookPoint(double[] lookPoint);

    public double[] getLookPoint(double[] lookPoint);

    public void setUp(double[] up);

    public double[] getUp(double[] up);

    public void setViewHeight(double viewHeight);

    public double getViewHeight();

    public void setAspectRatio(double aspectRatio);

    public double getAspectRatio();

    public void setViewClip(double[] viewClip);

    public double[] getViewClip(double[] viewClip);

    public void setPerspective(boolean perspective);

    public boolean isPerspective();

    /**
     * Fills in the box of the shown volume in world coordinates: its corner and its three edges,
     * so that the box spans origin + a*xSide + b*ySide + c*zSide for a, b, c from 0 to 1.
     */
    public void getWorldBounds(double[] origin, double[] xSide, double[] ySide, double[] zSide);

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);
}
