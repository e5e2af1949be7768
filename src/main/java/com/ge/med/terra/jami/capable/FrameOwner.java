package com.ge.med.terra.jami.capable;

import com.ge.med.terra.jami.XpImage;

/**
 * Implemented by views that show one image (frame) at a time.
 */
public interface FrameOwner {

    /**
     * @return the image shown, or null
     */
    public XpImage getFrame();
}
