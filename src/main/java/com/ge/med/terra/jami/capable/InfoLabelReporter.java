package com.ge.med.terra.jami.capable;

/**
 * Implemented by graphics that report a text label (for example measurement
 * results) to be shown in the annotation.
 */
public interface InfoLabelReporter {

    public String getInfoLabel();
}
