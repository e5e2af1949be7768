/*
 * Wraps a DICOM dataset and keeps its file meta information (group 2) apart from the main data.
 * Reads and writes of group 2 go to the meta object, which the first group 2 write creates. SOP
 * Class and Instance UID writes are copied into that meta object when it already exists. Element
 * writes with a null value delete the tag, streams come from a WrapperStream over the dataset, and
 * several DM methods throw UnsupportedOperationException.
 */
package com.ge.med.terra.tap.util.dicom;

import com.archimed.dicom.DicomException;
import com.archimed.dicom.DicomObject;
import com.ge.med.terra.tap.dm.DMElement;
import com.ge.med.terra.tap.dm.DMException;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.peer.DMiImage;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Normal DICOM data object with basic & string val.
 */

public class DicomComposite extends DicomData {

    /**
     * UID for Transfer Syntax Explicit
     */
    public static String TS_ELE = "1.2.840.10008.1.2.1";
    /**
     * UID for Transfer Syntax Implicit, default transfer syntax
     */
    public static String TS_ILE = "1.2.840.10008.1.2";
    
    /**
     * UID for Transfer Syntax GE Big Endian
     */	
    public static String TS_GEBE = "1.2.840.113619.5.2";	

    // The type of the object (Simple, Composite, etc.).
    private String type = "Composite";

    /**
     * Each element's value is filled in place from item index 0 of its tag, so nested datasets
     * come back as DicomData and person and date values as DICOM strings.
     */
    public void getValues(DMElement[] values) {
        for (int i = 0; i < values.length; i++) {
            values[i].value = getValue(values[i].group, values[i].element);
        }
    }

    /**
     * Group 2 is read from the file meta information when there is one, otherwise from the main
     * dataset; multiple values are joined with a backslash.
     */
    public String getString(final int g, final int e) {
        DicomObject objectToUse = obj;
        if (g == 2 && obj.getFileMetaInformation() != null) {
            objectToUse = obj.getFileMetaInformation();
        }
        return DicomData.getString(g, e, objectToUse);
    }

    /**
     * A null value deletes the tag instead of storing an empty element; any other value goes to
     * DicomData, which prefers valueAsBytes over value.
     */
    protected void setValue(DMElement elem) throws DMException {
        if (null == elem.value) {
            removeTag(elem.group, elem.element);
        } else {
            super.setValue(elem);
        }
    }

    // Group 2 goes to the file meta information; SOP class and instance UIDs
    // are mirrored into it when present.
    public void setValue(int g, int e, int i, Object val) throws DMException {
        try {
            // For group 2 the item index i is not used; the value always goes through set_ge(g, e,
            // val).
            if (g == 2) {
                if (obj.getFileMetaInformation() != null) {
                    obj.getFileMetaInformation().set_ge(g, e, val);
                }
                else {
                    // With no meta object yet, the first group 2 value creates one that holds only
                    // this element.
                    DicomObject newFMI = new DicomObject();
                    newFMI.set_ge(g, e, val);
                    obj.setFileMetaInformation(newFMI);
                 }
            } else if (g == 8 && e == 0x0016) {
                obj.set_ge(g, e, val);
                // The copy to (0002,0002) happens only when meta information already exists, so
                // SOP UIDs written before any group 2 value stay in the main dataset alone.
                if (obj.getFileMetaInformation() != null)
                    obj.getFileMetaInformation().set_ge(2, 2, val);
            } else if (g == 8 && e == 0x0018) {
                obj.set_ge(g, e, val);
                if (obj.getFileMetaInformation() != null)
                    obj.getFileMetaInformation().set_ge(2, 3, val);
            } else {
                // Every other tag goes through DicomData's dispatch on the value's type.
                super.setValue(g, e, i, val);
            }
        } catch (DicomException ex) {
            // Library errors surface as DMException carrying the same message.
            throw new DMException(ex.getMessage());
        }
    }

    public java.io.InputStream getInputStream() {
        return getInputStream(true, null);
    }

    public java.io.InputStream getInputStream(String tsuid) {
        return getInputStream(true, tsuid);
    }

    public java.io.InputStream getInputStream(boolean meta) {
        return getInputStream(meta, null);
    }

    /**
     * The stream wraps the dataset held in obj with the requested transfer syntax UID, which is
     * null from the shorter overloads.
     */
    public java.io.InputStream getInputStream(boolean meta, String tsuid) {
        return new com.ge.med.terra.tap.util.dicom.WrapperStream(obj, tsuid);
    }

    public void printDebugInfo(OutputStream out) throws IOException {
        obj.dumpVRs(out, true);
    }

    /**
     * Free-form label with a default of "Composite"; nothing else in this class reads it.
     */
    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return this.type;
    }

    public DMTag[] getTags() {
        throw new UnsupportedOperationException(
                "Method getTags() is unsupported.");
    }

    public void delete() {
        throw new UnsupportedOperationException(
                "Method delete() is unsupported.");
    }

    public BufferedImage[] getPixelData(DMTag[] tags) {
        throw new UnsupportedOperationException(
                "Method getPixelData() is unsupported.");
    }

    /**
     * The ID is the SOP Instance UID (0008,0018), cast to String.
     */
    public String getID() {
        return (String) getValue(8, 0x18);
    }

    public DMiImage[] getImages(DMTag[] tags) {
        throw new UnsupportedOperationException(
                "Method getImages() is unsupported.");
    }

    public String getFilePath() {
        throw new UnsupportedOperationException(
                "Method getFilePath() is unsupported.");
    }

    /**
     * Builds sequence (0008,1110) with two items at indexes 0 and 1, each holding (0008,1150) and
     * (0008,1155), and dumps it. It then removes the whole sequence, rebuilds it with one item and
     * dumps it again. Passing a DicomData selects DicomData's overload, which unwraps it to its
     * DicomObject before the write.
     */
    public static void main(String[] args) {
        DicomComposite obj = new DicomComposite();

        DicomData data = new DicomData();
        DicomData data2 = new DicomData();

        data.setValue(8, 0x1150, "DetachedStudyManagementSOPClass");
        data.setValue(8, 0x1155, "1.113654.3.13.1079");

        data2.setValue(8, 0x1150, "DetachedStudyManagementSOPClass");
        data2.setValue(8, 0x1155, "1.113654.3.13.1081");
        obj.setValue(8, 0x1110, 0, data);
        obj.setValue(8, 0x1110, 1, data2);
        try {
            obj.printDebugInfo(System.out);
            obj.removeTag(8, 0x1110);
            obj.setValue(8, 0x1110, 0, data2);
            obj.printDebugInfo(System.out);
        } catch (java.io.IOException exc) {
        }
    }
}
