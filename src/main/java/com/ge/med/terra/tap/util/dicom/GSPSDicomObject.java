package com.ge.med.terra.tap.util.dicom;

import com.ge.med.idc.XjDicomObject;
import com.ge.med.idc.XjTagValue;
import com.ge.med.terra.tap.dm.DMElement;
import com.ge.med.terra.tap.dm.DMObject;

/**
 * Presents a DMObject as an XjDicomObject, so a GSPS template can be filled from it.
 */
public class GSPSDicomObject implements XjDicomObject {

    private final DMObject object;

    public GSPSDicomObject(DMObject object) {
        this.object = object;
    }

    public Object getValue(int group, int element) {
        return object.getValue(group, element);
    }

    /**
     * Fills the values in place; returns the number of tags found in the object.
     */
    public int getValues(XjTagValue[] values) {
        DMElement[] elements = DMElement.genDMelements(values);
        object.getValues(elements);
        DMElement.getXjTagValue(elements, values);
        int found = 0;
        for (XjTagValue value : values)
            if (null != value.value)
                found++;
        return found;
    }
}
