package com.ge.med.terra.jami.render;

/**
 * A view whose image is drawn with image render attributes (window/level,
 * zoom, pan, orientation, color map).
 */
public interface XpImageRenderAttributesOwner {

    public XpImageRenderAttributes getImageRenderAttributes();

    public void setImageRenderAttributes(XpImageRenderAttributes ira);
}
