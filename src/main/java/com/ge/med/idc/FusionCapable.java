package com.ge.med.idc;

/**
 * Viewports that show several image layers at once, blended by a pixel combiner.
 */
public interface FusionCapable extends Capable {

    /**
     * @return the index of the new layer
     */
    public int addImageLayer(XjImage[] images);

    public int removeImageLayer(int layer);

    public void selectImageLayer(int layer);

    public int getImageLayer();

    public int getNumImageLayers();

    public void setPixelCombiner(XjFusionPixelCombiner combiner);

    public XjFusionPixelCombiner getPixelCombiner();
}
