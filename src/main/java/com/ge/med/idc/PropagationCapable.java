package com.ge.med.idc;

/**
 * Viewports that copy the ROIs of one frame to other frames.
 */
public interface PropagationCapable extends Capable {

    /** Propagates the ROIs over the frames from first to last. */
    public void propagateROI(int first, int last);

    /** Propagates the ROIs as the propagation mode says. */
    public void propagateROI();

    public void setPropagationMode(String mode);

    public String getPropagationMode();
}
