package com.ge.med.terra.jami.capable;

import com.ge.med.idc.Capable;
import com.ge.med.terra.jami.filter.XpImageOp;

import java.util.List;

/**
 * Implemented by views that apply a list of image operations to their images.
 */
public interface ImageOpCapable extends Capable {

    public void addImageOp(XpImageOp op);

    public List getImageOps();

    public void clearImageOps();
}
