/*
 * Stand-in for the third-party DICOM toolkit (com.archimed.dicom), written for this project:
 * a DICOM data set (elements in tag order, with an optional file meta information group) that
 * reads and writes DICOM streams in the implicit/explicit VR little/big endian transfer syntaxes,
 * with nested sequences and encapsulated (compressed) pixel data.
 */
package com.archimed.dicom;

import com.archimed.dicom.charset.DicomCharset;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps a data set's elements in a map keyed by (group << 16 | element), so every walk over them
 * runs in tag order, and set_ge turns each value into the Java type its VR stores (IS as Integer,
 * PN as Person, DA as DDate, numbers by width). Writing builds the file meta group from the stored
 * group 2 elements, fills in missing version, SOP class and instance UIDs and transfer syntax,
 * then writes the preamble, "DICM", group length and the data set. Reading loads the whole stream
 * into memory and reverses this, with sequence items as nested DicomObjects that inherit the
 * parent's character sets.
 */
public class DicomObject {

    static final String TS_IMPLICIT_LE = "1.2.840.10008.1.2";
    static final String TS_EXPLICIT_BE = "1.2.840.10008.1.2.2";
    private static final String IMPLEMENTATION_CLASS_UID = "2.25.329800735698586629295641978511506172918";
    private static final int UNDEFINED = 0xffffffff;

    private final TreeMap<Long, DataElement> elements = new TreeMap<Long, DataElement>();
    private DicomObject fileMetaInformation;
    /** character sets inherited from the enclosing data set while reading an item */
    private DicomCharset[] inherited;

    public DicomObject() {
    }

    private static long key(int g, int e) {
        return ((long) (g & 0xffff) << 16) | (e & 0xffff);
    }

    static boolean isText(int type) {
        String n = DDictBase.getTypeName(type);
        return n.equals("LO") || n.equals("LT") || n.equals("PN") || n.equals("SH")
                || n.equals("ST") || n.equals("UT");
    }

    private static boolean isString(String vr) {
        return "AE AS CS DA DS DT IS LO LT PN SH ST TM UI UT".contains(vr);
    }

    private static boolean hasLongLength(String vr) {
        return vr.equals("OB") || vr.equals("OW") || vr.equals("OF") || vr.equals("SQ")
                || vr.equals("UT") || vr.equals("UN");
    }

    // ------------------------------------------------------------------ element access

    public DataElement getDataElement(int g, int e) {
        return elements.get(key(g, e));
    }

    public Object get_ge(int g, int e) {
        return get_ge(g, e, 0);
    }

    public Object get_ge(int g, int e, int i) {
        DataElement de = getDataElement(g, e);
        return de == null ? null : de.getValue(i);
    }

    public int getSize_ge(int g, int e) {
        DataElement de = getDataElement(g, e);
        return de == null ? -1 : de.size();
    }

    public int numberOfElements() {
        return elements.size();
    }

    public DataElement newDataElement_ge(int g, int e) {
        DataElement de = getDataElement(g, e);
        if (de == null) {
            int type = DDictBase.lookupDDict(g, e);
            de = new DataElement(g, e, type == Integer.MAX_VALUE ? DDictBase.tUN : type);
            elements.put(key(g, e), de);
        }
        return de;
    }

    public void set_ge(int g, int e, Object value) throws DicomException {
        set_ge(g, e, value, 0);
    }

    /**
     * Sets value i of the element, creating the element with its dictionary VR. A null or empty
     * value leaves the element present but without value i.
     */
    public void set_ge(int g, int e, Object value, int i) throws DicomException {
        DataElement de = getDataElement(g, e);
        if (de == null) {
            int type = DDictBase.lookupDDict(g, e);
            if (type == Integer.MAX_VALUE)
                type = guessType(value);
            de = new DataElement(g, e, type);
            elements.put(key(g, e), de);
        }
        if (value == null || "".equals(value)) {
            if (i < de.values.size())
                de.values.remove(i);
            return;
        }
        Object v = convert(de, value);
        if (i < de.values.size())
            de.values.set(i, v);
        else if (i == de.values.size())
            de.values.add(v);
        else
            throw new DicomException(tagString(g, e) + ": value index " + i + " beyond "
                    + de.values.size());
    }

    private static int guessType(Object value) {
        String vr = value instanceof DicomObject ? "SQ" : value instanceof Integer ? "SL"
                : value instanceof Long ? "UL" : value instanceof Float ? "FL"
                : value instanceof Double ? "FD" : value instanceof short[] ? "OW"
                : value instanceof float[] ? "OF" : value instanceof byte[] ? "OB"
                : value instanceof String ? "LO" : "UN";
        return DDictBase.getType(vr);
    }

    private static Object convert(DataElement de, Object value) throws DicomException {
        String vr = DDictBase.getTypeName(de.type);
        try {
            if (vr.equals("SQ")) {
                if (value instanceof DicomObject)
                    return value;
            } else if (vr.equals("PN")) {
                if (value instanceof Person || value instanceof byte[])
                    return value;
                return new Person(value.toString());
            } else if (vr.equals("DA")) {
                if (value instanceof DDate || value instanceof byte[])
                    return value;
                return new DDate(value.toString().trim());
            } else if (vr.equals("IS")) {
                // integer strings are kept as numbers
                if (value instanceof Number)
                    return ((Number) value).intValue();
                if (value instanceof String)
                    return Integer.valueOf(((String) value).trim());
            } else if (isString(vr)) {
                if (value instanceof byte[])
                    return value;
                if (value instanceof Person)
                    return ((Person) value).toDICOMString();
                if (value instanceof DDate)
                    return ((DDate) value).toDICOMString();
                if (!(value instanceof DicomObject))
                    return value.toString();
            } else if (vr.equals("US") || vr.equals("SS") || vr.equals("SL") || vr.equals("AT")) {
                if (value instanceof Number)
                    return ((Number) value).intValue();
                if (value instanceof String)
                    return Integer.valueOf(((String) value).trim());
            } else if (vr.equals("UL")) {
                if (value instanceof Number)
                    return ((Number) value).longValue();
                if (value instanceof String)
                    return Long.valueOf(((String) value).trim());
            } else if (vr.equals("FL")) {
                if (value instanceof Number)
                    return ((Number) value).floatValue();
                if (value instanceof String)
                    return Float.valueOf(((String) value).trim());
            } else if (vr.equals("FD")) {
                if (value instanceof Number)
                    return ((Number) value).doubleValue();
                if (value instanceof String)
                    return Double.valueOf(((String) value).trim());
            } else if (vr.equals("OW")) {
                if (value instanceof short[] || value instanceof byte[])
                    return value;
            } else if (vr.equals("OF")) {
                if (value instanceof float[] || value instanceof byte[])
                    return value;
            } else { // OB, UN
                if (value instanceof byte[])
                    return value;
                if (value instanceof String)
                    return ((String) value).getBytes(StandardCharsets.ISO_8859_1);
            }
        } catch (NumberFormatException ex) {
            throw new DicomException(tagString(de.group, de.element) + ": " + value
                    + " is not a number");
        }
        throw new DicomException(tagString(de.group, de.element) + ": cannot store a "
                + value.getClass().getName() + " as " + vr);
    }

    public void deleteItem_ge(int g, int e) {
        elements.remove(key(g, e));
    }

    public void deleteItem_ge(int g, int e, int i) {
        DataElement de = getDataElement(g, e);
        if (de != null && i >= 0 && i < de.values.size())
            de.values.remove(i);
    }

    public int getType_ge(int g, int e) throws DicomException {
        DataElement de = getDataElement(g, e);
        if (de == null)
            throw new DicomException(tagString(g, e) + ": no such element");
        return de.type;
    }

    /** Sets the VR of an element by its name, e.g. "US". */
    public void setType_ge(int g, int e, String vr) throws DicomException {
        DataElement de = getDataElement(g, e);
        if (de == null)
            throw new DicomException(tagString(g, e) + ": no such element");
        int type = DDictBase.getType(vr);
        if (!DDictBase.getTypeName(type).equals(vr))
            throw new DicomException(tagString(g, e) + ": unknown VR " + vr);
        de.type = type;
    }

    /** The elements in tag order; without grpLen the group length elements are left out. */
    public Enumeration enumerateVRs(boolean grpLen) {
        List<DataElement> l = new ArrayList<DataElement>();
        for (DataElement de : elements.values())
            if (grpLen || de.element != 0)
                l.add(de);
        return Collections.enumeration(l);
    }

    public DicomObject getFileMetaInformation() {
        return fileMetaInformation;
    }

    public void setFileMetaInformation(DicomObject fmi) {
        fileMetaInformation = fmi;
    }

    /** The character sets named by (0008,0005), the default repertoire when it is absent. */
    public DicomCharset[] dicomCharsets() {
        DataElement de = getDataElement(8, 5);
        if (de == null || de.size() == 0)
            return inherited != null ? inherited : DicomCharset.forTerms(null);
        String[] terms = new String[de.size()];
        for (int i = 0; i < terms.length; i++)
            terms[i] = de.getString(i, true);
        return DicomCharset.forTerms(terms);
    }

    private Charset textCharset() {
        return dicomCharsets()[0].getCharset();
    }

    static String tagString(int g, int e) {
        return String.format("(%04x,%04x)", g & 0xffff, e & 0xffff);
    }

    // ------------------------------------------------------------------ writing

    public void write(OutputStream out, boolean meta) throws IOException, DicomException {
        write(out, meta, null);
    }

    /**
     * Writes the data set in the given transfer syntax (null: the one of the file meta
     * information, else implicit VR little endian), after a preamble and the file meta
     * information group when meta is set.
     */
    public void write(OutputStream out, boolean meta, String transferSyntax)
            throws IOException, DicomException {
        String ts = transferSyntax;
        if (ts == null && fileMetaInformation != null) {
            Object v = fileMetaInformation.get_ge(2, 0x10);
            if (v != null)
                ts = v.toString().trim();
        }
        if (ts == null)
            ts = TS_IMPLICIT_LE;
        if (meta) {
            DicomObject fmi = new DicomObject();
            for (DataElement de : elements.values())
                if (de.group == 2)
                    fmi.elements.put(key(de.group, de.element), de);
            if (fileMetaInformation != null)
                fmi.elements.putAll(fileMetaInformation.elements);
            fmi.elements.remove(key(2, 0));
            if (fmi.getDataElement(2, 1) == null)
                fmi.set_ge(2, 1, new byte[] { 0, 1 });
            if (fmi.getDataElement(2, 2) == null && get_ge(8, 0x16) != null)
                fmi.set_ge(2, 2, get_ge(8, 0x16));
            if (fmi.getDataElement(2, 3) == null && get_ge(8, 0x18) != null)
                fmi.set_ge(2, 3, get_ge(8, 0x18));
            fmi.deleteItem_ge(2, 0x10);
            fmi.set_ge(2, 0x10, ts);
            if (fmi.getDataElement(2, 0x12) == null)
                fmi.set_ge(2, 0x12, IMPLEMENTATION_CLASS_UID);
            ByteArrayOutputStream group = new ByteArrayOutputStream();
            for (DataElement de : fmi.elements.values())
                writeElement(group, de, true, true, StandardCharsets.US_ASCII);
            out.write(new byte[128]);
            out.write("DICM".getBytes(StandardCharsets.US_ASCII));
            DataElement len = new DataElement(2, 0, DDictBase.getType("UL"));
            len.values.add((long) group.size());
            ByteArrayOutputStream lenBytes = new ByteArrayOutputStream();
            writeElement(lenBytes, len, true, true, StandardCharsets.US_ASCII);
            lenBytes.writeTo(out);
            group.writeTo(out);
        }
        boolean explicit = !ts.equals(TS_IMPLICIT_LE) && !ts.equals("1.2.840.113619.5.2");
        boolean le = !ts.equals(TS_EXPLICIT_BE);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        writeDataset(data, explicit, le);
        data.writeTo(out);
        out.flush();
    }

    private void writeDataset(ByteArrayOutputStream out, boolean explicit, boolean le)
            throws DicomException {
        Charset cs = textCharset();
        for (DataElement de : elements.values())
            if (de.group != 2 && de.element != 0)
                writeElement(out, de, explicit, le, cs);
    }

    private static void put16(ByteArrayOutputStream out, int v, boolean le) {
        if (le) {
            out.write(v & 0xff);
            out.write((v >> 8) & 0xff);
        } else {
            out.write((v >> 8) & 0xff);
            out.write(v & 0xff);
        }
    }

    private static void put32(ByteArrayOutputStream out, int v, boolean le) {
        if (le) {
            put16(out, v & 0xffff, true);
            put16(out, v >>> 16, true);
        } else {
            put16(out, v >>> 16, false);
            put16(out, v & 0xffff, false);
        }
    }

    private void writeElement(ByteArrayOutputStream out, DataElement de, boolean explicit,
            boolean le, Charset cs) throws DicomException {
        String vr = DDictBase.getTypeName(de.type);
        byte[] value = null;
        if (vr.equals("SQ")) {
            ByteArrayOutputStream items = new ByteArrayOutputStream();
            for (Object item : de.values) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                DicomObject child = (DicomObject) item;
                for (DataElement ce : child.elements.values())
                    if (ce.element != 0)
                        writeElement(body, ce, explicit, le, child.getDataElement(8, 5) != null
                                ? child.textCharset() : cs);
                put16(items, 0xfffe, le);
                put16(items, 0xe000, le);
                put32(items, body.size(), le);
                items.write(body.toByteArray(), 0, body.size());
            }
            value = items.toByteArray();
        } else if (de.encapsulated) {
            put16(out, de.group, le);
            put16(out, de.element, le);
            if (explicit) {
                out.write('O');
                out.write('B');
                put16(out, 0, le);
            }
            put32(out, UNDEFINED, le);
            put16(out, 0xfffe, le);
            put16(out, 0xe000, le);
            put32(out, 0, le);
            for (Object fragment : de.values) {
                byte[] f = (byte[]) fragment;
                put16(out, 0xfffe, le);
                put16(out, 0xe000, le);
                put32(out, (f.length + 1) & ~1, le);
                out.write(f, 0, f.length);
                if ((f.length & 1) != 0)
                    out.write(0);
            }
            put16(out, 0xfffe, le);
            put16(out, 0xe0dd, le);
            put32(out, 0, le);
            return;
        } else {
            value = encodeValue(de, vr, le, cs);
        }
        put16(out, de.group, le);
        put16(out, de.element, le);
        if (explicit) {
            out.write(vr.charAt(0));
            out.write(vr.charAt(1));
            if (hasLongLength(vr)) {
                put16(out, 0, le);
                put32(out, value.length, le);
            } else {
                if (value.length > 0xffff)
                    throw new DicomException(tagString(de.group, de.element)
                            + ": value too long for " + vr);
                put16(out, value.length, le);
            }
        } else {
            put32(out, value.length, le);
        }
        out.write(value, 0, value.length);
    }

    private static byte[] encodeValue(DataElement de, String vr, boolean le, Charset cs) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if (isString(vr)) {
            Charset c = isText(de.type) ? cs : StandardCharsets.ISO_8859_1;
            for (int i = 0; i < de.values.size(); i++) {
                if (i > 0)
                    b.write('\\');
                Object v = de.values.get(i);
                byte[] s = v instanceof byte[] ? (byte[]) v : de.getString(i, false).getBytes(c);
                b.write(s, 0, s.length);
            }
            if ((b.size() & 1) != 0)
                b.write(vr.equals("UI") ? 0 : ' ');
            return b.toByteArray();
        }
        for (Object v : de.values) {
            if (vr.equals("US") || vr.equals("SS")) {
                put16(b, ((Number) v).intValue(), le);
            } else if (vr.equals("SL") || vr.equals("UL")) {
                put32(b, ((Number) v).intValue(), le);
            } else if (vr.equals("AT")) {
                put16(b, ((Number) v).intValue() >>> 16, le);
                put16(b, ((Number) v).intValue() & 0xffff, le);
            } else if (vr.equals("FL")) {
                put32(b, Float.floatToIntBits(((Number) v).floatValue()), le);
            } else if (vr.equals("FD")) {
                long l = Double.doubleToLongBits(((Number) v).doubleValue());
                if (le) {
                    put32(b, (int) l, true);
                    put32(b, (int) (l >>> 32), true);
                } else {
                    put32(b, (int) (l >>> 32), false);
                    put32(b, (int) l, false);
                }
            } else if (v instanceof short[]) {
                for (short s : (short[]) v)
                    put16(b, s, le);
            } else if (v instanceof float[]) {
                for (float f : (float[]) v)
                    put32(b, Float.floatToIntBits(f), le);
            } else if (v instanceof byte[]) {
                b.write((byte[]) v, 0, ((byte[]) v).length);
            }
        }
        if ((b.size() & 1) != 0)
            b.write(0);
        return b.toByteArray();
    }

    // ------------------------------------------------------------------ reading

    /**
     * Reads a DICOM stream: with or without preamble and file meta information; without them the
     * transfer syntax (implicit or explicit VR little endian) is guessed from the first element.
     */
    public void read(InputStream in) throws IOException, DicomException {
        byte[] bytes = in.readAllBytes();
        elements.clear();
        fileMetaInformation = null;
        ByteBuffer bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        int pos = 0;
        if (bytes.length >= 132 && new String(bytes, 128, 4, StandardCharsets.US_ASCII).equals("DICM"))
            pos = 132;
        else if (bytes.length >= 4 && new String(bytes, 0, 4, StandardCharsets.US_ASCII).equals("DICM"))
            pos = 4;
        String ts = null;
        if (pos > 0 && bytes.length >= pos + 2 && bb.getShort(pos) == 2) {
            DicomObject fmi = new DicomObject();
            bb.position(pos);
            while (bb.remaining() >= 8 && bb.getShort(bb.position()) == 2)
                fmi.readElement(bb, true, Integer.MAX_VALUE);
            fmi.elements.remove(key(2, 0));
            fileMetaInformation = fmi;
            Object v = fmi.get_ge(2, 0x10);
            ts = v == null ? null : v.toString().trim();
            pos = bb.position();
        }
        boolean explicit;
        if (ts == null) {
            explicit = bytes.length >= pos + 6 && Character.isUpperCase(bytes[pos + 4])
                    && Character.isUpperCase(bytes[pos + 5]);
        } else {
            explicit = !ts.equals(TS_IMPLICIT_LE) && !ts.equals("1.2.840.113619.5.2");
            if (ts.equals(TS_EXPLICIT_BE))
                bb.order(ByteOrder.BIG_ENDIAN);
        }
        bb.position(pos);
        readItems(bb, explicit, bytes.length);
    }

    /** Reads elements until end, or up to and including an item delimitation item. */
    private void readItems(ByteBuffer bb, boolean explicit, int end) throws DicomException {
        while (bb.position() < end && bb.remaining() >= 8) {
            int g = bb.getShort(bb.position()) & 0xffff;
            int e = bb.getShort(bb.position() + 2) & 0xffff;
            if (g == 0xfffe && e == 0xe00d) {
                bb.position(bb.position() + 8);
                return;
            }
            readElement(bb, explicit, end);
        }
    }

    private void readElement(ByteBuffer bb, boolean explicit, int end) throws DicomException {
        int g = bb.getShort() & 0xffff;
        int e = bb.getShort() & 0xffff;
        String vr;
        int len;
        ByteOrder order = bb.order();
        if (g == 2)
            bb.order(ByteOrder.LITTLE_ENDIAN);
        if (explicit || g == 2) {
            vr = new String(new byte[] { bb.get(), bb.get() }, StandardCharsets.US_ASCII);
            if (hasLongLength(vr)) {
                bb.getShort();
                len = bb.getInt();
            } else {
                len = bb.getShort() & 0xffff;
            }
            if (DDictBase.getType(vr) == DDictBase.tUN && !vr.equals("UN"))
                vr = "UN";
        } else {
            len = bb.getInt();
            int type = DDictBase.lookupDDict(g, e);
            vr = type == Integer.MAX_VALUE ? "UN" : DDictBase.getTypeName(type);
        }
        DataElement de = new DataElement(g, e, DDictBase.getType(vr));
        elements.put(key(g, e), de);
        if (len == UNDEFINED && g == 0x7fe0 && e == 0x10) {
            de.encapsulated = true;
            de.type = DDictBase.getType("OB");
            boolean first = true;
            while (bb.remaining() >= 8) {
                int ig = bb.getShort() & 0xffff;
                int ie = bb.getShort() & 0xffff;
                int il = bb.getInt();
                if (ig == 0xfffe && ie == 0xe0dd)
                    break;
                byte[] f = new byte[il];
                bb.get(f);
                if (!first)
                    de.values.add(f);
                first = false;
            }
        } else if (vr.equals("SQ") || len == UNDEFINED) {
            de.type = DDictBase.getType("SQ");
            boolean itemsExplicit = explicit && !vr.equals("UN");
            int seqEnd = len == UNDEFINED ? end : bb.position() + len;
            while (bb.position() < seqEnd && bb.remaining() >= 8) {
                int ig = bb.getShort() & 0xffff;
                int ie = bb.getShort() & 0xffff;
                int il = bb.getInt();
                if (ig == 0xfffe && ie == 0xe0dd)
                    break;
                DicomObject item = new DicomObject();
                item.inherited = dicomCharsets();
                item.readItems(bb, itemsExplicit, il == UNDEFINED ? seqEnd : bb.position() + il);
                item.inherited = null;
                de.values.add(item);
            }
        } else {
            if (len < 0 || len > bb.remaining())
                throw new DicomException(tagString(g, e) + ": length " + len + " beyond the stream");
            byte[] v = new byte[len];
            bb.get(v);
            decodeValue(de, vr, v, bb.order() == ByteOrder.LITTLE_ENDIAN);
        }
        bb.order(order);
    }

    private void decodeValue(DataElement de, String vr, byte[] v, boolean le) {
        ByteBuffer b = ByteBuffer.wrap(v).order(le ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        if (isString(vr)) {
            int n = v.length;
            while (n > 0 && (v[n - 1] == 0 || v[n - 1] == ' '))
                n--;
            if (n == 0)
                return;
            Charset c = isText(de.type) ? textCharset() : StandardCharsets.ISO_8859_1;
            String s = new String(v, 0, n, c);
            String[] parts = vr.equals("LT") || vr.equals("ST") || vr.equals("UT")
                    ? new String[] { s } : s.split("\\\\", -1);
            for (String p : parts) {
                String t = vr.equals("LT") || vr.equals("ST") || vr.equals("UT") ? p : p.trim();
                Object o = t;
                if (vr.equals("PN"))
                    o = new Person(t);
                else if (vr.equals("DA"))
                    o = new DDate(t);
                else if (vr.equals("IS") && t.matches("[+-]?\\d{1,9}"))
                    o = Integer.valueOf(t.startsWith("+") ? t.substring(1) : t);
                de.values.add(o);
            }
        } else if (vr.equals("US")) {
            while (b.remaining() >= 2)
                de.values.add(b.getShort() & 0xffff);
        } else if (vr.equals("SS")) {
            while (b.remaining() >= 2)
                de.values.add((int) b.getShort());
        } else if (vr.equals("SL")) {
            while (b.remaining() >= 4)
                de.values.add(b.getInt());
        } else if (vr.equals("UL")) {
            while (b.remaining() >= 4)
                de.values.add(b.getInt() & 0xffffffffL);
        } else if (vr.equals("AT")) {
            while (b.remaining() >= 4)
                de.values.add(((b.getShort() & 0xffff) << 16) | (b.getShort() & 0xffff));
        } else if (vr.equals("FL")) {
            while (b.remaining() >= 4)
                de.values.add(b.getFloat());
        } else if (vr.equals("FD")) {
            while (b.remaining() >= 8)
                de.values.add(b.getDouble());
        } else if (vr.equals("OW")) {
            short[] s = new short[v.length / 2];
            b.asShortBuffer().get(s);
            de.values.add(s);
        } else if (vr.equals("OF")) {
            float[] f = new float[v.length / 4];
            b.asFloatBuffer().get(f);
            de.values.add(f);
        } else if (v.length > 0) {
            de.values.add(v);
        }
    }

    // ------------------------------------------------------------------ dumping

    public void dumpVRs(OutputStream out) throws IOException {
        dumpVRs(out, false);
    }

    /** Prints one line per element (and the file meta information first, when meta is set). */
    public void dumpVRs(OutputStream out, boolean meta) throws IOException {
        PrintStream ps = new PrintStream(out, true);
        if (meta && fileMetaInformation != null)
            fileMetaInformation.dump(ps, "");
        dump(ps, "");
        ps.flush();
    }

    private void dump(PrintStream ps, String indent) {
        for (Map.Entry<Long, DataElement> entry : elements.entrySet()) {
            DataElement de = entry.getValue();
            StringBuilder sb = new StringBuilder(indent);
            sb.append(tagString(de.group, de.element)).append(' ')
                    .append(DDictBase.getTypeName(de.type)).append(" [").append(de.size()).append("] ");
            if (!DDictBase.getTypeName(de.type).equals("SQ")) {
                for (int i = 0; i < de.size(); i++) {
                    if (i > 0)
                        sb.append('\\');
                    sb.append(de.getString(i, true));
                }
            }
            ps.println(sb);
            if (DDictBase.getTypeName(de.type).equals("SQ")) {
                for (int i = 0; i < de.size(); i++) {
                    ps.println(indent + "  > item " + (i + 1));
                    ((DicomObject) de.getValue(i)).dump(ps, indent + "    ");
                }
            }
        }
    }
}
