/*
 * Represents one DICOM data element (group, element, VR code, length, value), either read from a
 * memory-mapped buffer or built from a typed Java value, and writes it back in explicit-VR form.
 * The reading constructor expects the buffer to sit just after the 4-byte tag; fillInData then
 * reads VR, length and value and leaves the position after the element. write() emits tag, VR,
 * length and value, recursing into sequence items. The three static sentinels carry no data and
 * stand for the item and sequence delimiters, which write() recognises by identity.
 */
package com.ge.med.terra.tap.dm.archive;

import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.util.dicom.tagValue;
import com.ge.med.terra.tap.util.dicom.vr;

import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.util.Iterator;
import java.util.Vector;

public class ArchiveTagValue extends tagValue {
    
    /**
     * Sentinel written by identity as item delimitation (FFFE,E00D) with a zero length.
     */
    public final static ArchiveTagValue itemEnd = new ArchiveTagValue();
    
    /**
     * Sentinel written as an item start (FFFE,E000) with undefined length 0xffffffff, so the item
     * must be closed with itemEnd.
     */
    public final static ArchiveTagValue itemStart = new ArchiveTagValue();
    
    /**
     * Sentinel written as sequence delimitation (FFFE,E0DD) with a zero length; write() never
     * emits it for an SQ on its own.
     */
    public final static ArchiveTagValue seqEnd = new ArchiveTagValue();
    
    /**
     * Pad byte for odd-length UI strings.
     */
    private final byte[] nullByte = {0};
    
    /**
     * Pad byte for every other odd-length string.
     */
    private final byte[] spaceByte = {' '};
    
    /**
     * Used for the sentinels; no tag fields are set here.
     */
    public ArchiveTagValue() {
    }
    
    /**
     * fillInData sets fileOffset 4 bytes before the current position, so the buffer must already
     * be past the group and element words.
     */
    public ArchiveTagValue(int group, int element, MappedByteBuffer in) {
        super(group, element);
        fillInData(in);
    }
    
    /**
     * Only a String value is taken; any other object leaves value and len as tagValue defaults
     * with no error. A DA string of 8 or more characters is cut to its first 8, e.g. 14 characters
     * become 8 with len 8.
     */
    public ArchiveTagValue(int group, int element, String vr, DMObject in) {
        copyGEV(group, element, vr);
        Object obj = in.getValue(group, element);
        if (obj instanceof String) {
            String objVal = (String) obj;
            if (vr.equals("DA") && objVal.length() >= 8) {
                value = objVal.substring(0, 8);
                len = 8;
            } else {
                len = ((String) obj).length();
                value = obj;
            }
        }
    }
    
    /**
     * Stores the bytes only for OB or OW; any other VR leaves value unset without an error.
     */
    public ArchiveTagValue(int group, int element, String vr, byte[] byteVal) {
        copyGEV(group, element, vr);
        if (vr.equals("OB") || vr.equals("OW")) {
            len = byteVal.length;
            value = byteVal;
        }
    }
    
    /**
     * The vector's items are written in order by write(), so it must hold the item start and end
     * sentinels around each item's elements.
     */
    public ArchiveTagValue(int group, int element, String vr, Vector vect) {
        copyGEV(group, element, vr);
        if (vr.equals("SQ")) {
            value = vect;
        } else {
            throw new Error("value not a SQ");
        }
    }
    
    /**
     * An empty sequence: write() then emits only the SQ header with undefined length.
     */
    public ArchiveTagValue(int group, int element, String vr) {
        copyGEV(group, element, vr);
        if (vr.equals("SQ")) {
            value = null;
        } else {
            throw new Error("value not a SQ");
        }
    }
    
    public ArchiveTagValue(int group, int element, String vr, int[] value) {
        copyGEV(group, element, vr);
        if (vr.equals("SL")) {
            // Length is 4 bytes per entry, e.g. 3 values give 12.
            len = 4 * value.length;
            this.value = value;
        } else {
            throw new Error("value not a SL");
        }
    }
    
    public ArchiveTagValue(int group, int element, String vr, long value) {
        copyGEV(group, element, vr);
        if (vr.equals("UL")) {
            len = 4;
            // Boxed as Long so write() takes its UL branch.
            this.value = new Long(value);
        } else {
            throw new Error("value not a UL");
        }
    }
    
    public ArchiveTagValue(int group, int element, String vr, String value) {
        copyGEV(group, element, vr);
        if (vr.equals("DA") && value.length() >= 8) {
            this.value = value.substring(0, 8);
            len = 8;
        } else {
            len = value.length();
            this.value = value;
        }
    }
    
    /**
     * Length is 2 for SS and US, 4 for anything else; write() accepts an Integer only for SS, US
     * and SL.
     */
    public ArchiveTagValue(int group, int element, String vr, int value) {
        copyGEV(group, element, vr);
        if (vr.equals("SS") || vr.equals("US")) {
            len = 2;
        } else {
            len = 4;
        }
        this.value = new Integer(value);
    }
    
    private void copyGEV(int group, int element, String vrName) {
        this.group = group;
        this.element = element;
        // Converts the two-letter VR name into the numeric code kept in vrep.
        this.vrep = vr.StringVRint(vrName);
    }
    
    /**
     * For 0..0xffff, the low 15 bits are kept and the top bit set when the value is larger, e.g.
     * 0xfffe gives s = 0x7ffe, then 0x7ffe | 0x8000, written as the same 16 bits.
     */
    public static void writeUnsignedShort(int value, MappedByteBuffer out) throws IOException {
        short s = (short) (value & 0x7fff);
        if (value > s) {
            s = (short) (s | (short) 0x8000);
        }
        out.putShort(s);
    }
    
    /**
     * Same scheme for 32 bits: 0xffffffffL gives 0x7fffffff, then the sign bit is added, so all
     * four bytes are 0xff.
     */
    public static void writeUnsignedInt(long value, MappedByteBuffer out) throws IOException {
        int i = (int) (value & 0x7fffffff);
        if (value > i) {
            i = i | 0x80000000;
        }
        out.putInt(i);
    }
    
    /**
     * Only String, Integer, Long, int[] and byte[] values are encoded; any other value, including
     * null for a non-SQ VR, ends in the final Error.
     */
    public void write(MappedByteBuffer out) throws IOException {
        if (itemEnd == this) {
            //write end of item group element number
            writeUnsignedShort(0xfffe, out);
            writeUnsignedShort(0xe00d, out);
            writeUnsignedInt(0, out);
            return;
        } else if (seqEnd == this) {
            //write end of sequence group element number
            writeUnsignedShort(0xfffe, out);
            writeUnsignedShort(0xe0dd, out);
            writeUnsignedInt(0, out);
            return;
        } else if (itemStart == this) {
            //write start of item group element number
            writeUnsignedShort(0xfffe, out);
            writeUnsignedShort(0xe000, out);
            writeUnsignedInt(0xffffffffL, out);
            return;
        }
        //else write the real tag
        //write tag as group element number
        writeUnsignedShort(group, out);
        writeUnsignedShort(element, out);
        //write vr
        out.put(vr.toString(vrep).getBytes());
        // A sequence always uses undefined length; its end marker must come from the caller or
        // from seqEnd in the items.
        if (vr.toString(vrep).equals("SQ")) {
            //write reserved 0 and undefined length
            writeUnsignedShort(0, out);
            writeUnsignedInt(0xffffffffL, out);
            if (value != null) {
                //write out nested items
                Iterator itr = ((Vector) value).iterator();
                while (itr.hasNext()) {
                    ((ArchiveTagValue) itr.next()).write(out);
                }
            }
            return;
        }
        if (value instanceof String) {
            byte[] bytes = ((String) value).getBytes();
            int size = bytes.length;
            // Values must have even length, e.g. "ABC" has 3 bytes, so length 4 is written and one
            // pad byte follows.
            if ((size & 0x0001) == 0) {
                //if the size of the tag is an even number
                //write the length of the tag
                writeStringLength(size, out);
                //write the tag value
                out.put(bytes);
            } else {
                //write the length of the tag + 1
                writeStringLength(size + 1, out);
                //write the tag value
                out.put(bytes);
                //if the vr is a UI write a null byte, otherwise pad with a space
                if (vr.toString(vrep).equals("UI")) {
                    out.put(nullByte);
                } else {
                    out.put(spaceByte);
                }
            }
        } else if (value instanceof Integer) {
            Integer intVal = (Integer) value;
            // An SL Integer still uses the 2-byte length form, written as 4.
            if (vr.toString(vrep).equals("SS")) {
                //write the signed short length
                writeUnsignedShort(2, out);
                //write the value
                out.putShort(intVal.shortValue());
            } else if (vr.toString(vrep).equals("US")) {
                //write the unsigned short length
                writeUnsignedShort(2, out);
                //write the value
                writeUnsignedShort(intVal.intValue(), out);
            } else if (vr.toString(vrep).equals("SL")) {
                //write the length
                writeUnsignedShort(4, out);
                //write the value
                out.putInt(intVal.intValue());
            } else {
                throw new Error("not supported int & " + vr.toString(vrep));
            }
        } else if (value instanceof Long) {
            long longVal = ((Long) value).longValue();
            if (vr.toString(vrep).equals("UL")) {
                //write the length
                writeUnsignedShort(4, out);
                writeUnsignedInt(longVal, out);
            } else {
                throw new Error("not supported long & " + vr.toString(vrep));
            }
        } else if (value instanceof int[]) {
            int[] array = (int[]) value;
            // Each entry is narrowed to 16 bits; the length is 2 bytes per entry.
            if (vr.toString(vrep).equals("SS")) {
                //write the length
                writeUnsignedShort(2 * array.length, out);
                //write the values
                for (int i = 0; i < array.length; i++) {
                    out.putShort((short) array[i]);
                }
            } else if (vr.toString(vrep).equals("US")) {
                //write the length
                writeUnsignedShort(2 * array.length, out);
                //write the values
                for (int i = 0; i < array.length; i++) {
                    writeUnsignedShort(array[i], out);
                }
            } else if (vr.toString(vrep).equals("SL")) {
                //write the length
                writeUnsignedShort(4 * array.length, out);
                //write the values; the view buffer does not move the position
                out.asIntBuffer().put(array);
                // For 3 values this advances the position by 12.
                out.position(out.position() + 4 * array.length);
            } else {
                throw new Error("not supported int[] & " + vr.toString(vrep));
            }
        } else if (value instanceof byte[]) {
            byte[] array = (byte[]) value;
            // OB and OW use the long header: 2 reserved bytes and then a 4-byte length.
            if (vr.toString(vrep).equals("OB") || vr.toString(vrep).equals("OW")) {
                //write reserved 0 and the length
                writeUnsignedShort(0, out);
                writeUnsignedInt(array.length, out);
                //write the values
                out.put(array, 0, array.length);
            } else {
                throw new Error("not supported " + vr.toString(vrep));
            }
        } else {
            throw new Error("not supported " + vr.toString(vrep));
        }
    }
    
    /**
     * UT and UN take the long header with reserved 0 and 4-byte length; every other string VR gets
     * a 2-byte length.
     */
    private void writeStringLength(int size, MappedByteBuffer out) throws IOException {
        String name = vr.toString(vrep);
        if (name.equals("UT") || name.equals("UN")) {
            //write reserved 0 and a 4-byte length
            writeUnsignedShort(0, out);
            writeUnsignedInt(size, out);
        } else {
            writeUnsignedShort(size, out);
        }
    }
    
    private void fillInData(MappedByteBuffer in) {
        // Points back at the start of the tag just read.
        fileOffset = in.position() - 4;
        // Delimiter tags have no VR, only a 4-byte length; the value is not read, so an item's
        // contents stay in the stream to be read as separate tags.
        if (group == 0xfffe) {
            // The mask leaves the int unchanged, so an undefined length reads as -1.
            len = in.getInt() & 0xffffffff;
            return;
        } else {
            vrep = readVR(in);
            // These VRs use two reserved bytes before a 4-byte length, which are skipped here.
            if (vrep == 0x4f42 ||              // OB
                    vrep == 0x4f57 ||          // OW
                    vrep == 0x5351 ||           // SQ
                    vrep == 0x554e ||           // UN
                    vrep == 0x5554 ||           // UT
                    vrep == 0x4f46) {           // OF
                in.getShort();
                len = in.getInt() & 0xffffffff;
            } else {
                // The 2-byte length is masked to 0..65535.
                len = in.getShort() & 0xffff;
            }
        }
        // An SQ of undefined length is followed by its items, which are read as tags of their own.
        if (vrep == vr.sq && len == -1) {
            return;
        }
        // Any other undefined length (0xffffffff) reads as -1 and is rejected here, as is any
        // length past the end of the buffer.
        if (len < 0 || len > in.remaining()) {
            throw new IllegalStateException("DICOMDIR tag length exceeds the remaining data");
        }
        // Reads len / 4 ints through an int view, which does not move the position, so the
        // position is advanced by len, including any bytes left over when len is not a multiple of
        // 4. One value is boxed, several stay an array.
        if (vrep == 0x4154) {
            int[] buf = new int[len / 4];
            in.asIntBuffer().get(buf);
            in.position(in.position() + len);
            if (buf.length == 1) {
                value = new Integer(buf[0]);
            } else {
                value = buf;
            }
        } else if (vrep == 0x554c) {
            int[] buf = new int[len / 4];
            in.asIntBuffer().get(buf);
            in.position(in.position() + len);
            if (buf.length == 1) {
                // A single value is boxed as Long, built from the signed int.
                value = new Long(buf[0]);
            } else {
                value = buf;
            }
        } else if (vrep == 0x534c) {
            int[] buf = new int[len / 4];
            in.asIntBuffer().get(buf);
            in.position(in.position() + len);
            if (buf.length == 1) {
                value = new Integer(buf[0]);
            } else {
                value = buf;
            }
        } else if (vrep == 0x5353) {
            // Reads len / 2 signed shorts; one value becomes an Integer, e.g. 0xffff gives -1.
            short[] buf = new short[len / 2];
            in.asShortBuffer().get(buf);
            in.position(in.position() + len);
            if (buf.length == 1) {
                value = new Integer(buf[0]);
            } else {
                value = buf;
            }
        } else if (vrep == 0x5553) {
            short[] buf = new short[len / 2];
            in.asShortBuffer().get(buf);
            in.position(in.position() + len);
            if (buf.length == 1) {
                // The mask makes a single value unsigned, e.g. 0xffff gives 65535 instead of -1.
                value = new Integer(buf[0] & 0xffff);
            } else {
                for (int idx = 0; idx < buf.length; idx++) {
                    buf[idx] = (short) (buf[idx] & 0xffff);
                }
                value = buf;
            }
        } else if (vrep == 0x464c) {
            // Reads len / 4 floats the same way; one value becomes a Float.
            float[] buf = new float[len / 4];
            in.asFloatBuffer().get(buf);
            in.position(in.position() + len);
            if (buf.length == 1) {
                value = new Float(buf[0]);
            } else {
                value = buf;
            }
        } else if (vrep == 0x4644) {
            // Reads len / 8 doubles; one value becomes a Double.
            double[] buf = new double[len / 8];
            in.asDoubleBuffer().get(buf);
            in.position(in.position() + len);
            if (buf.length == 1) {
                value = new Double(buf[0]);
            } else {
                value = buf;
            }
        } else {
            if (len > 0) {
                byte[] buf = new byte[len];
                in.get(buf);
                // Bytes decode with the platform charset; trim removes trailing space and NUL
                // padding, so "ABC " reads as "ABC".
                value = new String(buf, 0, buf.length).trim();
            } else {
                // A zero length yields an empty string rather than null.
                value = "";
            }
        }
    }
    
    private int readVR(MappedByteBuffer in) {
        // The first byte becomes the high byte regardless of buffer order, so the bytes 'O','B'
        // give 0x4f42, matching the codes in fillInData.
        return ((in.get() & 0xff) << 8) | (in.get() & 0xff);
    }
}
