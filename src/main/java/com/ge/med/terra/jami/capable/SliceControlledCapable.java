package com.ge.med.terra.jami.capable;

import com.ge.med.idc.Capable;
import com.ge.med.terra.jami.XpSlice;

/**
 * Implemented by views whose active slice can be chosen by index.
 */
public interface SliceControlledCapable extends Capable {

    public int getNumSlices();

    public XpSlice getSlice(int index);

    public int getActiveSliceIndex();

    public void setActiveSliceIndex(int index);

    public void addSliceListener(SliceListener l);

    public void removeSliceListener(SliceListener l);
}
