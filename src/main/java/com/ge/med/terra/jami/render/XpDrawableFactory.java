package com.ge.med.terra.jami.render;

/**
 * Chooses and creates the drawables that a 2D renderer transfers pixels into.
 */
public interface XpDrawableFactory {

    /**
     * @param type   the pixel type (bits stored) of the image
     * @param width  the drawable width
     * @param height the drawable height
     */
    public XpImageDrawable createDrawable(int type, int width, int height);

    /**
     * @return the kind of drawable suited to the image
     */
    public int getDrawableType(int pixelType, int width, int height);
}
