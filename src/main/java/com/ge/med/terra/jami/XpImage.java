package com.ge.med.terra.jami;

import java.awt.image.RenderedImage;

/**
 * This interface provides access to the pixel image data
 * and other parameters needed for display.... As well as 
 * several interpretations of these properties. XpImage
 * should ultimately be a slice extracted by using
 * A 3D volume.
 * 
 */
public interface XpImage 
{

    /**
     * Get the image data in this slice. In order to know how
     * pixel data is interpreted, this should be another
     * interface. We may want the pixels to be flexible enough,
     * so that they are not just unsigned/signed 16 bit image.
     * @return - the pixel data
     */
    public RenderedImage getPixelData();
  

    /**
     * This defines the physical dimension in DC units. The pixel
     * size in physical units is needed to scale the image
     * to a physical dimension, such as mm, cm, inch. The
     * physical unit isn't given her, it's the application
     * physical size divided by virtual screen size.
     * @return Get the pixel dimension in DC units
     */
    public double getPixelDimensionX();
    /**
     * Pixel size along y, in the same DC units as getPixelDimensionX. The two can differ, so
     * scaling must treat each axis separately. Example: x 0.5 with y 1.0 draws each pixel twice as
     * tall as it is wide.
     */
    public double getPixelDimensionY();
    
    /**
     * This helps an image slice position relative to the 
     * volume.
     * @return Get the slice the image is from.
     */
    public XpSlice getSlice();
    

    /**
     * An image always has a default window width
     *@return - Get the default window width
     */
    public double getDefaultWindowWidth();

    /**
     * An image always has default window center (level)
     * @return - default window level
     */
    public double getDefaultWindowLevel();
    
    /** 
     * RescaleIntercept used for normalizing CT pixel values
     */
    public double getRescaleIntercept();
    
    /** 
     * RescaleSlope used for normalizing CT pixel values
     */
    public double getRescaleSlope();

    
    /** 
     * Image rotation angle in degrees relative to 
     * the video display
     */
    public double getAzimuth();

    
}
