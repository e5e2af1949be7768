package com.ge.med.terra.jami.marker;

import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpImageListener;
import com.ge.med.terra.jami.XpVisualComponent;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * Base class of the markers drawn over an image. A marker is added to an XpImage2DVc, which
 * tells it each new frame; subclasses register themselves for the mouse events they handle.
 */
public abstract class XpMarker extends XpVisualComponent
    implements XpImageListener, MouseListener, MouseMotionListener {

    /** The image this marker is drawn on */
    private XpImage image = null;

    /**
     * Sets the image this marker is drawn on; null when there is none.
     */
    public void setImage(XpImage image) {
        this.image = image;
    }

    public XpImage getImage() {
        return image;
    }

    /**
     * Follows the frame of the image component the marker is added to.
     */
    public void imageChanged(Object source, XpImage image) {
        setImage(image);
    }

    public void mouseClicked(MouseEvent e) {}

    public void mousePressed(MouseEvent e) {}

    public void mouseReleased(MouseEvent e) {}

    public void mouseEntered(MouseEvent e) {}

    public void mouseExited(MouseEvent e) {}

    public void mouseDragged(MouseEvent e) {}

    public void mouseMoved(MouseEvent e) {}
}
