/*
 * Stand-in for the third-party DICOM toolkit (com.archimed.dicom), written for this project:
 * a data element of a DicomObject, its VR type code and its values.
 */
package com.archimed.dicom;

import java.nio.charset.StandardCharsets;

public class DataElement extends TagValue {

    int type;
    /** pixel data kept as compressed fragments, one per value */
    boolean encapsulated;

    DataElement(int group, int element, int type) {
        super(group, element);
        this.type = type;
    }

    /**
     * The value at index i as DICOM text; trim drops the padding spaces around it.
     */
    public String getString(int i, boolean trim) {
        Object v = getValue(i);
        String s;
        if (v == null)
            s = "";
        else if (v instanceof Person)
            s = ((Person) v).toDICOMString();
        else if (v instanceof DDate)
            s = ((DDate) v).toDICOMString();
        else if (v instanceof byte[] && DicomObject.isText(type))
            s = new String((byte[]) v, StandardCharsets.ISO_8859_1);
        else if (v instanceof byte[])
            s = "(" + ((byte[]) v).length + " bytes)";
        else if (v instanceof short[])
            s = "(" + ((short[]) v).length + " words)";
        else if (v instanceof float[])
            s = "(" + ((float[]) v).length + " floats)";
        else if (v instanceof DicomObject)
            s = "(item of " + ((DicomObject) v).numberOfElements() + " elements)";
        else if (DDictBase.getTypeName(type).equals("AT") && v instanceof Integer)
            s = String.format("(%04x,%04x)", ((Integer) v) >>> 16, ((Integer) v) & 0xffff);
        else
            s = v.toString();
        return trim ? s.trim() : s;
    }
}
