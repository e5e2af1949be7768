package com.ge.med.terra.jami.autoviewer;

import com.ge.med.terra.jami.XpMedicalImage;

import java.util.EventObject;

/**
 * Tells an XpMedicalImageListener of a new image; the source is what the image came from.
 */
public class XpMedicalImageEvent extends EventObject {

    private XpMedicalImage image = null;

    public XpMedicalImageEvent(Object source, XpMedicalImage image) {
        super(source);
        this.image = image;
    }

    public XpMedicalImage getMedicalImage() {
        return image;
    }
}
