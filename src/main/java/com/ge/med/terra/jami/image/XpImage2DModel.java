package com.ge.med.terra.jami.image;

import com.ge.med.terra.jami.CTransform;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;

import java.awt.geom.AffineTransform;
import java.util.List;

/**
 * The state a 2D renderer draws from: the size of the image, its render
 * attributes, the image layers over it and the transform from image to
 * viewport coordinates (as an AffineTransform and as a CTransform).
 */
public class XpImage2DModel {

    public int width = 0;
    public int height = 0;

    public XpImageRenderAttributes attributes = new XpImageRenderAttributes();

    /** XpImageLayer entries drawn over the image, or null if there are none */
    public List imgLayers = null;

    /** image to viewport transform */
    public AffineTransform tx = new AffineTransform();

    /** the same transform as tx */
    public CTransform transform = new CTransform();
}
