package com.ge.med.terra.jami.roi;

import java.util.EventListener;

/**
 * Receives the XpRoiEvents of a ROI: mouse interaction and changes of its image.
 */
public interface XpRoiEventListener extends EventListener {

    public void roiPressed(XpRoiEvent e);

    public void roiDragged(XpRoiEvent e);

    public void roiReleased(XpRoiEvent e);

    public void imageChanged(XpRoiEvent e);
}
