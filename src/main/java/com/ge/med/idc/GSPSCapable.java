package com.ge.med.idc;

import java.io.InputStream;

/**
 * Viewports that apply a DICOM grayscale softcopy presentation state (GSPS).
 */
public interface GSPSCapable extends Capable {

    public void setGSPS(InputStream gsps);

    public InputStream getGSPS();
}
