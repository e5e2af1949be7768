package com.ge.med.terra.jami;

/**
 * A source of medical images (files, buffered images, a data management session).
 */
public interface XpMedicalImageProvider {

    public XpMedicalImage[] getImages();

    public void addMedicalImageListListener(XpMedicalImageListListener l);

    public void removeMedicalImageListListener(XpMedicalImageListListener l);
}
