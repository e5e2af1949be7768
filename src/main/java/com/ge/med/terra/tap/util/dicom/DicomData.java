/*
 * Wraps a library DicomObject and converts between its contents and the values the DM layer uses.
 * Reads unwrap nested datasets into DicomData, and person and date values into DICOM strings.
 * Writes dispatch on the value's type: strings are split or encoded according to the VR, while
 * DicomData, DMSequence and arrays become sequence items or multiple values. Path methods walk
 * down through sequence items by alternating tags and item indexes. The first construction runs
 * JdtExtension.updateJDT once, and read, write and getInputStream move the whole dataset through
 * streams.
 */
package com.ge.med.terra.tap.util.dicom;

import com.archimed.dicom.DDate;
import com.archimed.dicom.DDictBase;
import com.archimed.dicom.DataElement;
import com.archimed.dicom.DicomException;
import com.archimed.dicom.DicomObject;
import com.archimed.dicom.Person;
import com.archimed.dicom.charset.DicomCharset;
import com.ge.med.terra.tap.Tap;
import com.ge.med.terra.tap.dm.DMElement;
import com.ge.med.terra.tap.dm.DMException;
import com.ge.med.terra.tap.dm.DMSeqItem;
import com.ge.med.terra.tap.dm.DMSequence;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.peerutils.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.logging.Level;

/**
 * Normal DICOM data object with basic & string val.
 */
public class DicomData {
    /**
     * SimpleDateFormat keeps mutable state and these instances are shared statically, so
     * setDateValue and setTimeValue lock on them while formatting.
     */
    public static final SimpleDateFormat DA_FORMAT_PARSE = new SimpleDateFormat(
            "yyyyMMdd");
    public static final SimpleDateFormat TM_FORMAT_PARSE = new SimpleDateFormat(
            "HHmmss.SSS");

    /**
     * The wrapped dataset; subclasses read and write it directly.
     */
    protected DicomObject obj;

    /**
     * DICOM separates multiple values with a backslash.
     */
    private static final char MULTI_DELIM_CHAR = '\\';

    /**
     * Two backslash characters form the regex for one literal backslash, which String.split needs;
     * "A\B" splits into "A" and "B".
     */
    private static final String MULTI_DELIM = new String(new char[] {
            MULTI_DELIM_CHAR, MULTI_DELIM_CHAR });

    /**
     * Set after the first constructor runs updateJDT, so later instances skip that call.
     */
    private static boolean jdtUpdated = false;

    public DicomData() {
        this(null);
    }

    public DicomData(Object obj) {
        if (!jdtUpdated) {
            JdtExtension.updateJDT();
            jdtUpdated = true;
        }
        // A null argument gives an empty DicomObject; any other argument must already be a
        // DicomObject.
        this.obj = (obj == null ? new DicomObject() : (DicomObject) obj);
    }

    /**
     * Each library charset is mapped by its defined term, in the same order as the dataset lists
     * them.
     */
    public DicomCharSet[] dicomCharsets() {
        DicomCharset[] dcs = obj.dicomCharsets();
        DicomCharSet[] jdicom = new DicomCharSet[dcs.length];
        for (int i = 0, n = jdicom.length; i < n; i++)
            jdicom[i] = DicomCharSet.get(dcs[i].getDefinedTerm());
        return jdicom;
    }

    public void setDicomCharsets(DicomCharSet[] jdicom) {
        String[] dcs = new String[jdicom.length];
        for (int i = 0; i < jdicom.length; i++)
            dcs[i] = jdicom[i].getDefinedTerm();

        // The String array takes the Object[] branch of setValue, so each term becomes one value
        // of Specific Character Set (0008,0005), starting at index 0.
        setValue(0x0008, 0x0005, dcs);
    }

    /**
     * Gets a value by a path of tags alternating with item indexes; the last
     * part names the tag to read.
     */
    public Object getValue(String name) {
        Object fval = null;
        DicomData chain = this;

        // For keys [tagA, 1, tagB]: i=1 sets idx to 1, i=2 reads item 1 of tagA and moves chain to
        // it, and the loop ends. tagB is then read from that item. A missing item makes chain
        // null, which stops the walk and returns null.
        String[] keys = Util.breakupString(name);
        int idx = 0;
        Object innerObj = null;

        /*
         * Walk down the sequence items; tags are at even positions, item indexes at odd ones
         */
        for (int i = 1; i < keys.length && null != chain; i++)
            if ((i & 1) == 0) {
                DMTag tag = DMTag.parseTagString(keys[i - 2]);
                innerObj = chain.getValue(tag.getGroup(), tag.getElement(), idx);
                chain = (DicomData) innerObj;
            } else {
                idx = Integer.parseInt(keys[i]);
            }

        /*
         * Value tag (last position)
         */
        if (null != chain && keys.length > 0) {
            DMTag tag = DMTag.parseTagString(keys[keys.length - 1]);
            int group = tag.getGroup();
            int element = tag.getElement();

            /*
             * Multi-valued elements are returned as one delimited string
             */
            if (chain.getSize(group, element) > 1) {
                // A tag with several values returns one backslash-joined string rather than only
                // its first value.
                fval = chain.getString(group, element);
            } else {
                fval = chain.getValue(group, element);
            }

        }
        return fval;
    }

    public Object getValue(DMTag tag) {
        return getValue(tag.getGroup(), tag.getElement());
    }

    public Object getValue(int g, int e) {
        return getValue(g, e, 0);
    }

    /**
     * Nested datasets are wrapped in a new DicomData; Person and DDate values are turned into
     * their DICOM string form, and anything else is returned as the library gave it.
     */
    public Object getValue(int g, int e, int i) {
        Object obj2 = obj.get_ge(g, e, i);
        if (obj2 instanceof DicomObject)
            return new DicomData(obj2);
        else if (obj2 instanceof Person)
            return ((Person) obj2).toDICOMString();
        else if (obj2 instanceof DDate)
            return ((DDate) obj2).toDICOMString();
        return obj2;
    }

    /**
     * Returns null when the tag is absent or empty, the bare value when there is one, and an
     * Object[] when there are several. setValue accepts all three forms, which lets copyValue pass
     * the result straight on.
     */
    public Object getValues(int group, int element) {
        Object values = null;

        DataElement dataElement = obj.getDataElement(group, element);
        if (null != dataElement) {
            int size = dataElement.size();
            if (1 == size) {
                values = dataElement.getValue();
            } else if (1 < size) {
                Object[] array = new Object[size];
                for (int i = 0; i < size; i++)
                    array[i] = dataElement.getValue(i);
                values = array;
            }
        }

        return values;
    }

    public String getString(int g, int e) {
        return getString(g, e, obj);
    }

    /**
     * Returns null for an absent or empty element; values "A" and "B" come back as "A\B".
     */
    static public String getString(int g, int e, DicomObject obj) {
        DataElement de = obj.getDataElement(g, e);
        if (null == de || 0 == de.size())
            return null;

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < de.size(); i++) {
            if (i > 0)
                sb.append(MULTI_DELIM_CHAR);
            sb.append(de.getString(i, true));
        }
        return sb.toString();
    }

    public void setString(int g, int e, int i, String value)
            throws DMException {
        // The VR comes from the default dictionary, and the charsets from this dataset's
        // (0008,0005).
        setString(g, e, i, dicomParser.dict.getVR(g, e), dicomCharsets(), value);
    }

    public void setString(int g, int e, int i, int vr,
            DicomCharSet[] defaultJdicomCharSets, String value)
            throws DMException {
        try {
            // A null or empty string is stored as it is at index i; only in this case is i used.
            if (null == value || 0 == value.length()) {

                obj.set_ge(g, e, value, i);

            } else {

                Object[] stringArray;
                // Each VR is its two ASCII letters packed into an int, as the case labels show:
                // 0x4441 is 'D','A'.
                switch (vr) {
                case 0x4145: // AE
                case 0x4441: // DA
                case 0x4453: // DS
                case 0x4953: // IS
                case 0x544D: // TM
                case 0x5549: // UI
                    // Value lists are split on the backslash and written from index 0; "1\2\3" as
                    // IS gives three values at indexes 0 to 2.
                    stringArray = value.split(MULTI_DELIM);
                    break;

                case 0x4353: // CS
                    // For Specific Character Set (0008,0005) the string is parsed with
                    // DicomCharSet.getDefinedTerms instead of a plain split.
                    if (8 != g || 5 != e)
                        stringArray = value.split(MULTI_DELIM);
                    else
                        stringArray = DicomCharSet.getDefinedTerms(value);
                    break;

                case 0x4C4F: // LO
                case 0x504E: // PN
                case 0x5348: // SH
                    String[] strings = value.split(MULTI_DELIM);
                    stringArray = new Object[strings.length];
                    for (int j = 0; j < strings.length; j++) {
                        // A part is encoded to bytes with the dataset's charsets only when
                        // hasEscapeSequence reports one; otherwise the string is stored unchanged.
                        if (DicomBytesBuilder.hasEscapeSequence(strings[j],
                                defaultJdicomCharSets)) {
                            stringArray[j] = DicomBytesBuilder.getDicomBytes(
                                    strings[j], defaultJdicomCharSets);
                        } else {
                            stringArray[j] = strings[j];
                        }
                    }
                    break;

                // Text VRs are never split, so a backslash stays inside the single value.
                case 0x4C54: // LT
                case 0x5354: // ST
                case 0x5554: // UT
                    stringArray = new Object[1];
                    if (DicomBytesBuilder.hasEscapeSequence(value,
                            defaultJdicomCharSets)) {
                        stringArray[0] = DicomBytesBuilder.getDicomBytes(value,
                                defaultJdicomCharSets);
                    } else {
                        stringArray[0] = value;
                    }
                    break;

                // Any other VR is stored unsplit as one value.
                default:
                    stringArray = new Object[1];
                    stringArray[0] = value;
                    break;
                }
                for (int j = 0; j < stringArray.length; j++)
                    obj.set_ge(g, e, stringArray[j], j);
            }
        } catch (Exception exc) {
            // The message is prefixed with the tag as tagValue.atToString renders it, and the
            // cause is kept.
            throw new DMException(
                    tagValue.atToString(g, e) + ": " + exc.getMessage(), exc);
        }
    }

    /**
     * Item i is attached at index i as an empty DicomData before its tags are copied into it from
     * the DMSeqItem.
     */
    public void setSequence(int group, int element, DMSequence seq)
            throws DMException {
        int n = seq.getNumberOfItems();
        for (int i = 0; i < n; i++) {
            DicomData childDD = new DicomData();

            setValue(group, element, i, childDD);

            DMSeqItem item = seq.getItem(i);
            DMTag[] itemTags = item.getTags();
            for (DMTag tag : itemTags) {
                Object value = item.getValue(tag);
                childDD.setValue(tag.getGroup(), tag.getElement(), value);
            }
        }
    }

    /**
     * Each entry of valueArray is one item, given as an Object[] of tagValue entries.
     */
    public void setSequence(int group, int element, Object[] valueArray)
            throws DMException {
        for (int i = 0; i < valueArray.length; i++) {
            DicomData childDD = new DicomData();

            setValue(group, element, i, childDD);

            Object[] itemArray = (Object[]) valueArray[i];
            for (int j = 0; j < itemArray.length; j++) {
                tagValue tv = (tagValue) itemArray[j];
                childDD.setValue(tv.group, tv.element, tv.value);
            }
        }
    }

    /**
     * Dates are written as yyyyMMdd text; times below use HHmmss.SSS, so 14:05:09.250 becomes
     * "140509.250".
     */
    public void setDateValue(int group, int element, Date date) {
        String s;
        synchronized (DA_FORMAT_PARSE) {
            s = DA_FORMAT_PARSE.format(date);
        }
        setValue(group, element, s);
    }

    public void setTimeValue(int group, int element, Date date) {
        String s;
        synchronized (TM_FORMAT_PARSE) {
            s = TM_FORMAT_PARSE.format(date);
        }
        setValue(group, element, s);
    }

    public void setValues(DMElement[] values) throws DMException {
        for (DMElement v : values) {
            setValue(v);
        }
    }

    /**
     * Raw bytes take precedence over the object value when both are present.
     */
    protected void setValue(DMElement elem) throws DMException {
        Object val;
        if (null != elem.valueAsBytes)
            val = elem.valueAsBytes;
        else
            val = elem.value;

        setValue(elem.group, elem.element, val);
    }

    /**
     * Support setting values using paths of tags alternating with item
     * indexes. Missing sequence items along the path are created.
     */
    public void setValue(String name, Object val) {
        if (null == name || "".equals(name))
            return;

        DicomData prevChain = null;
        DicomData chain = this;

        String[] elements = Util.breakupString(name);
        int i;
        int idx = 0;
        Object innerObj = null;

        for (i = 1; i < elements.length; i++) {
            if ((i & 1) == 0) {
                DMTag tag = DMTag.parseTagString(elements[i - 2]);
                innerObj = chain.getValue(tag.getGroup(), tag.getElement(), idx);
                prevChain = chain;
                chain = (DicomData) innerObj;

                // Create a new child object if one doesn't exist
                if (null == chain) {
                    chain = new DicomData();
                    prevChain.setValue(tag.getGroup(), tag.getElement(), idx,
                            chain);
                }
            } else
                idx = Integer.parseInt(elements[i]);
        }
        DMTag tag = DMTag.parseTagString(elements[elements.length - 1]);
        chain.setValue(tag.getGroup(), tag.getElement(), val);
    }

    public void setValue(int g, int e, Object value) throws DMException {
        // The whole element is deleted first, so old extra values or items cannot survive a
        // shorter new value; the write then starts at index 0.
        obj.deleteItem_ge(g, e);
        setValue(g, e, 0, value);
    }

    public void setValue(int g, int e, int i, Object value)
            throws DMException {
        // A DMSequence, or an array with more than one entry, always writes the whole element from
        // index 0, so it is rejected for an index above 0.
        if (0 < i
                && (value instanceof DMSequence || (value instanceof Object[] && 1 < ((Object[]) value).length))) {
            throw new DMException(tagValue.atToString(g, e)
                    + ": Invalid value type " + value.getClass().getName()
                    + " for index > 0");
        }
        try {
            if (value instanceof String) {
                setString(g, e, i, (String) value);
            } else if (value instanceof DicomData) {
                setValue(g, e, i, (DicomData) value);
            } else if (value instanceof DMSequence) {
                setSequence(g, e, (DMSequence) value);
            } else if (value instanceof Object[]) {
                // An array of arrays is a sequence; otherwise the entries are the values
                Object[] valueArray = (Object[]) value;
                // An array whose first entry is itself an array is taken as sequence items;
                // otherwise each entry becomes value j. An empty array writes nothing.
                if (valueArray.length > 0 && valueArray[0] instanceof Object[])
                    setSequence(g, e, valueArray);
                else {
                    for (int j = 0; j < ((Object[]) value).length; j++) {
                        obj.set_ge(g, e, ((Object[]) value)[j], j);
                    }
                }
            } else {
                // Any other value, such as a number, byte array or DicomObject, is stored directly
                // at index i.
                obj.set_ge(g, e, value, i);
            }
        } catch (Exception exc) {
            throw new DMException(
                    tagValue.atToString(g, e) + ": " + exc.getMessage(), exc);
        }
    }

    public void setValue(int g, int e, int i, DicomData ddvalue)
            throws DMException {
        // The wrapper is unwrapped so the library stores its own DicomObject; a null stays null.
        DicomObject dobj = (ddvalue == null ? null : ddvalue.obj);
        setValue(g, e, i, dobj);
    }

    public void copyValue(int g, int e, DicomData to) throws DMException {
        Object val = getValues(g, e);
        // The value is copied when the source has one; a missing source is copied only when the
        // target is also empty, so an existing target value is never erased.
        if (null != val || null == to.getValue(g, e)) {
            to.setValue(g, e, val);
        }
    }

    public void removeTag(int g, int e) {
        obj.deleteItem_ge(g, e);
    }

    public void removeItem(int g, int e, int i) {
        // Deletes only the value or item at index i and leaves the rest of the element.
        obj.deleteItem_ge(g, e, i);
    }

    public Enumeration enumerateVRs(boolean grpLen) {
        return obj.enumerateVRs(grpLen);
    }

    public int getVR(int g, int e) throws DMException {
        try {
            // The library's type code is turned into its name and then into this package's VR
            // number.
            return vr.StringVRint(DDictBase.getTypeName(obj.getType_ge(g, e)));
        } catch (DicomException exc) {
            throw new DMException(tagValue.atToString(g, e) + ": "
                    + exc.getMessage(), exc);
        }
    }

    public void setVR(int g, int e, int vr) throws DMException {
        // The element is created first when it is absent so that a type can be set on it.
        if (null == obj.get_ge(g, e))
            obj.newDataElement_ge(g, e);

        try {
            obj.setType_ge(g, e, JdtExtension.tapToJdtVr(vr));
        } catch (DicomException exc) {
            throw new DMException(
                    tagValue.atToString(g, e) + ": " + exc.getMessage(), exc);
        }
    }

    public void newDataElement(int g, int e) {
        obj.newDataElement_ge(g, e);
    }

    public int getSize(int g, int e) {
        return obj.getSize_ge(g, e);
    }

    /**
     * Get total number of tags in a dataset.
     * 
     */
    public int numberOfElements() {
        return obj.numberOfElements();
    }

    /**
     * The whole dataset is serialized into memory, with file meta information when meta is true;
     * on failure a warning is logged and null is returned.
     */
    public java.io.InputStream getInputStream(boolean meta) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            obj.write(out, meta);
            byte[] ba = out.toByteArray();
            return new ByteArrayInputStream(ba);
        } catch (Exception e) {
            Tap.log.log(Level.WARNING,
                    "Unable to get input stream: ", e);
            return null;
        }
    }

    public void read(InputStream in) throws DMException {
        try {
            // The stream is parsed into the existing dataset; failures surface as DMException
            // carrying the message only.
            obj.read(in);
        } catch (Exception e) {
            throw new DMException(e.getMessage());
        }
    }

    public void write(OutputStream out, boolean meta) throws DMException {
        try {
            obj.write(out, (meta));
        } catch (Exception e) {
            throw new DMException(e.getMessage());
        }
    }

    public void printDebugInfo(OutputStream out) throws IOException {
        obj.dumpVRs((out));
    }

}
