package com.ge.med.terra.jami;

/**
 * Holds a list of medical images, and takes the changes of the list that an
 * XpMedicalImageProvider makes: the whole list set, images added, removed or
 * replaced. The adding
 * methods return the index of the first image added, or -1.
 */
public interface XpMedicalImageListListener {

    public void setImages(XpMedicalImage[] images);

    public int addImage(XpMedicalImage image);

    public int addImage(XpMedicalImage image, int index);

    public int addImages(XpMedicalImage[] images);

    public int addImages(XpMedicalImage[] images, int index);

    public int removeImage(int index);

    public void replaceImage(XpMedicalImage image, int index);
}
