package com.ge.med.terra.jami.filter;

import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpMedicalImage;

import java.beans.PropertyChangeListener;

/**
 * An operation that makes a new set of frames from all the frames of a viewport. It fires
 * "MULTI_IMAGE_OP_SYNC" when its frames must be rebuilt.
 */
public interface XpMultiImageOp {

    /**
     * Sets the source frames.
     */
    public void setFrames(XpMedicalImage[] frames);

    /**
     * Returns the number of frames the operation produces.
     */
    public int getNumFrames();

    public XpImage getFrame(int index);

    /**
     * Returns the DICOM object that describes the produced frame at index.
     */
    public XpDicomObject getDicomSource(int index);

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener l);

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener l);
}
