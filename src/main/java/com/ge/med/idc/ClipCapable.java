package com.ge.med.idc;

import java.awt.Shape;

/**
 * Viewports that clip what they draw: the clip shape in display space, the image clip in image
 * space.
 */
public interface ClipCapable extends Capable {

    public void setClipShape(Shape shape);

    public Shape getClipShape();

    public void setImageClip(Shape shape);

    public Shape getImageClip();
}
