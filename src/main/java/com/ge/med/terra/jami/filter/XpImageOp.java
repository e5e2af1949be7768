package com.ge.med.terra.jami.filter;

import java.awt.image.RenderedImage;

/**
 * An image operation applied to a frame's pixel data before it is rendered.
 */
public interface XpImageOp {

    /**
     * Returns the name shown for this operation in the annotation.
     */
    public String getImageOpName();

    /**
     * Reads the source pixels and writes the result into the destination, an image of the same
     * size and type.
     */
    public void execute(RenderedImage source, RenderedImage destination);
}
