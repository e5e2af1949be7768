package com.ge.med.cse.cvf.util;

import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpDicomObject;

/**
 * Reads single DICOM attributes of an image.
 */
public class DicomUtils
{
    /** Modality (0008,0060), or null. */
    public static String getModality(XpDicomObject obj)
    {
        String value = getString(obj, 0x0008, 0x0060);
        return (value == null ? null : value.trim());
    }

    /** Image number (0020,0013), 0 when absent. */
    public static int getImageNumber(XpDicomObject obj)
    {
        XpDicomElement elem = new XpDicomElement(0x0020, 0x0013);
        if (obj == null)
        {
            return 0;
        }
        obj.getValue(elem);
        if (elem.value instanceof String)
        {
            elem.value = ((String) elem.value).trim();
        }
        return elem.getIntValue();
    }

    /**
     * Image type (0008,0008): the whole value when full is true, otherwise its third
     * value (the kind of image, e.g. "SSAVE" for a screen save); null when absent.
     */
    public static String getImageType(XpDicomObject obj, boolean full)
    {
        String value = getString(obj, 0x0008, 0x0008);
        if (value == null || full)
        {
            return value;
        }
        String[] values = value.split("\\\\");
        return (values.length > 2 ? values[2].trim() : null);
    }

    private static String getString(XpDicomObject obj, int group, int element)
    {
        if (obj == null)
        {
            return null;
        }
        XpDicomElement elem = new XpDicomElement(group, element);
        obj.getValue(elem);
        return elem.getStringValue();
    }
}
