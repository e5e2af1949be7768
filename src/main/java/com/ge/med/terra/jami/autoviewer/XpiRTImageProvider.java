package com.ge.med.terra.jami.autoviewer;

/**
 * The peer of an XpRTImageProvider: delivers the images of one data source to its listeners as
 * they arrive.
 */
public interface XpiRTImageProvider {

    /**
     * Connects to the data source; the arguments are those of the source.
     */
    public void init(String[] initArgs);

    public void addMedicalImageListener(XpMedicalImageListener l);

    public void removeMedicalImageListener(XpMedicalImageListener l);

    /**
     * Returns the number of images received so far.
     */
    public long getEventCount();
}
