package com.ge.med.terra.jami.capable;

import com.ge.med.idc.Capable;
import com.ge.med.terra.jami.XpImage;

/**
 * Implemented by views that show a series of images (frames).
 */
public interface FrameCapable extends Capable {

    public int getNumFrames();

    /**
     * @return the frame shown, or null
     */
    public XpImage getFrame();

    public XpImage getFrame(int idx);
}
