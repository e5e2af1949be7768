package com.ge.med.cse.cvf.idc;

import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMTagValueInterface;

/**
 * Tells whether selected data can be shown by the viewer.
 */
public interface ImageValidator {

	boolean isValid(DMObject[] selection);

	boolean isValid(DMTagValueInterface[] selection);
}
