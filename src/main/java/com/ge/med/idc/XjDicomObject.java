package com.ge.med.idc;

/**
 * An object that carries DICOM attributes, read by tag.
 */
public interface XjDicomObject {

    /**
     * @param group tag group
     * @param element tag element
     * @return the value of the tag, or null when the object lacks it
     */
    public Object getValue(int group, int element);

    /**
     * Fills in the value of each of the given tags.
     *
     * @param tags tags to look up; their value fields are set
     * @return the number of tags that got a value
     */
    public int getValues(XjTagValue[] tags);
}
