package com.ge.med.terra.jami;

import java.awt.event.MouseEvent;

/**
 * An object that owns handles (XpHandle, XpHandleVc) on its anchor points and
 * is told when the user presses, drags or releases one of them.
 */
public interface XpAnchorable {

    /**
     * @param cause  the mouse event
     * @param pt     the drag vector, in the coordinate system of the handle
     * @param handle the handle dragged
     */
    public void anchorDragged(MouseEvent cause, CPoint pt, Object handle);

    public void anchorPressed(MouseEvent cause, Object handle);

    public void anchorReleased(MouseEvent cause, Object handle);
}
