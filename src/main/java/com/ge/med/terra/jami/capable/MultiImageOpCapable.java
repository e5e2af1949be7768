package com.ge.med.terra.jami.capable;

import com.ge.med.idc.Capable;
import com.ge.med.terra.jami.filter.XpMultiImageOp;

/**
 * Implemented by views that show the images computed by an operation over
 * several images.
 */
public interface MultiImageOpCapable extends Capable {

    public void setMultiImageOp(XpMultiImageOp op);

    public XpMultiImageOp getMultiImageOp();
}
