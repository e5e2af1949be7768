package com.ge.med.terra.jami.capable;

import com.ge.med.idc.Capable;
import com.ge.med.terra.jami.CPoint;

/**
 * Implemented by components that transform points between their coordinate
 * systems (see CPoint).
 */
public interface CTransformCapable extends Capable {

    /**
     * Transforms in into the coordinate system outc, storing the result in out.
     */
    public boolean transform(CPoint in, CPoint out, byte outc);
}
