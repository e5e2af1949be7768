package com.ge.med.terra.jami.roi;

import com.ge.med.jnu.statistics.JnHistogram;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpPixelStatistics;

import java.awt.Shape;
import java.awt.image.BufferedImage;

/**
 * Computes the statistics of the image pixels inside a ROI shape. The shape is given in image
 * coordinates, with its rotation angle.
 */
public interface RoiStatistics {

    /**
     * Sets the image whose pixels are measured.
     */
    public void setImage(XpImage img);

    /**
     * Returns the area of the shape in physical units, or -1 without an image.
     */
    public double getArea(Shape shape, double angle);

    /**
     * Returns the length of the shape outline in physical units, or -1 without an image.
     */
    public double getLength(Shape shape, double angle);

    public XpPixelStatistics getPixelStatistics(Shape shape, double angle);

    /**
     * Returns the pixels inside the shape.
     */
    public BufferedImage getPixels(Shape shape, double angle);

    public JnHistogram calcHistogram(Shape shape, double angle, JnHistogram histogram);
}
