package com.ge.med.terra.jami;

import java.awt.Graphics2D;

/**
 * A RoiActor that masks the image: it is painted beneath the other ROIs.
 */
public interface ClipRoiActor extends RoiActor {

    /**
     * Paints the masking shape on the component.
     */
    public void paintShape(XpVisualComponent component, Graphics2D g);
}
