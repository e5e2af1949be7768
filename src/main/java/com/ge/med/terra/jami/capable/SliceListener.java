package com.ge.med.terra.jami.capable;

import com.ge.med.terra.jami.XpSlice;

/**
 * Told when the active slice of a slice source changes.
 */
public interface SliceListener {

    public void setActiveSlice(Object source, XpSlice slice);
}
