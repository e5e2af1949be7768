/*
 * Stand-in for the third-party DICOM toolkit (com.archimed.dicom), written for this project:
 * a tag with its list of values, as handed out by DicomObject.enumerateVRs.
 */
package com.archimed.dicom;

import java.util.ArrayList;
import java.util.List;

public class TagValue {

    final int group;
    final int element;
    final List<Object> values = new ArrayList<Object>();

    TagValue(int group, int element) {
        this.group = group;
        this.element = element;
    }

    public int getGroup() {
        return group;
    }

    public int getElement() {
        return element;
    }

    public int size() {
        return values.size();
    }

    public Object getValue() {
        return getValue(0);
    }

    public Object getValue(int i) {
        return (i >= 0 && i < values.size()) ? values.get(i) : null;
    }
}
