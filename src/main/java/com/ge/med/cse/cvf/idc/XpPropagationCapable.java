package com.ge.med.cse.cvf.idc;

import com.ge.med.idc.PropagationCapable;

/**
 * Ports of the viewer framework that propagate ROIs to the other images of a series.
 */
public interface XpPropagationCapable extends PropagationCapable {
}
