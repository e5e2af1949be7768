package com.ge.med.terra.jami.capable;

import com.ge.med.idc.Capable;
import com.ge.med.terra.jami.XpSlice;

/**
 * Implemented by views that show one slice at a time and tell their slice
 * listeners when it changes.
 */
public interface SliceSourceCapable extends Capable {

    public XpSlice getActiveSlice();

    public void addSliceListener(SliceListener l);

    public void removeSliceListener(SliceListener l);
}
