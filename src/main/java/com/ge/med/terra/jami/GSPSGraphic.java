package com.ge.med.terra.jami;

import java.awt.geom.Point2D;

/**
 * The graphic object of a Grayscale Softcopy Presentation State that
 * describes an ROI: its type ("POINT", "POLYLINE", "INTERPOLATED",
 * "CIRCLE", "ELLIPSE"), its points in image pixels and whether it is filled.
 */
public interface GSPSGraphic {

    public String getGraphicType();

    public Point2D[] getPoints();

    public boolean isGraphicFilled();
}
