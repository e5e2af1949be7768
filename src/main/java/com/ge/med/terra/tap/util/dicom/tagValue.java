/*
 * Holds one DICOM data element: its tag (group, element), its value representation code, its
 * length, its file offset and its decoded value, plus the raw bytes for text types. setData turns
 * a slice of a byte buffer into a Java value chosen by vrep, using the given byte order and, for
 * text, the given character sets; len and vrep must be set before it is called. Sequence elements
 * hold an Object[] of rows of tagValue objects, which clearData walks recursively. compareTo and
 * is compare by tag only, and toString formats the tag, VR name, length, offset and a summary of
 * the value.
 */
package com.ge.med.terra.tap.util.dicom;

import com.ge.med.terra.tap.Tap;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.logging.Level;

/**
 * The tagValue class represents a dicom data element of any type. */

public class tagValue implements Comparable, Serializable
{
    /**
     * Tag group and element numbers; compareTo orders by group first, then by element.
     */
    public int group;
    public int element;
    public long fileOffset;
    /**
     * Value length in bytes; setData derives element counts from it, so len 6 with vrep us gives
     * three values, and the ob branch treats -1 as undefined length.
     */
    public int len;
    /**
     * Two-character VR code packed into an int as defined in vr; it selects the decoding branch in
     * setData and the formatting in toString.
     */
    public int vrep;
    public String privateCID;
    /**
     * Decoded value: a boxed number when one numeric value was read, an array when several were
     * read, a String for text, and for sq an Object[] of rows of tagValue items.
     */
    public Object value;
    /**
     * Raw copy of the value bytes, which setData fills only for the text VRs.
     */
    public byte[] valueAsBytes;
    
    public boolean littleEndian;
    
    /**
     * Starts true in the no-arg and tag constructors and again after clearData; only the accessors
     * below read or change it here.
     */
    public boolean fillValue;
    
    public tagValue()
    {
        fillValue = true;
    }
    
    public tagValue(int group, int element)
    {
        fillValue = true;
        this.group = group;
        this.element = element;
    }
    
    /**
     * Shallow copy: the value and valueAsBytes arrays are shared with other, so changing an array
     * element through one object shows in both.
     */
    public tagValue(tagValue other)
    {
        group        = other.group;
        element      = other.element;
        fileOffset   = other.fileOffset;
        len          = other.len;
        vrep         = other.vrep;
        privateCID   = other.privateCID;
        value        = other.value;
        valueAsBytes = other.valueAsBytes;
        littleEndian = other.littleEndian;
        fillValue    = other.fillValue;
    }
    
    public long getOffset() {  return fileOffset; }
    public void setOffset(long offset) { this.fileOffset = offset; }

    
    /**
     * Each entry of data is a row array of tagValue items; nested sequences recurse and other
     * items are reset, and every row slot is nulled so the rows drop their items. A null array is
     * ignored.
     */
    private static void clearData(Object[] data)
    {
        if (null == data) return;
        Object[] row;
       for (int i=0; i<data.length; i++) {
            row = (Object[])data[i];
           for (int j=0; j<row.length; j++) {
                tagValue datum = (tagValue)row[j];
                if (datum.vrep == vr.sq)
                    clearData((Object[])datum.value);
                else
                    datum.clearData();
                row[j] = null;
            }
            
        }
    }
    
    public void clearData()
    {
        // Nested items must be cleared before value is set to null below, because after that the
        // sequence rows are no longer reachable from this element.
        if (vrep == vr.sq)
            clearData((Object[])value);
        
        // Prepare data element for use by "fill" functions.
        group = 0;
        element = 0;
        fileOffset = 0;
        len = 0;
        vrep = 0;
        privateCID = null;
        value = null;
        valueAsBytes = null;
        littleEndian = false;
        fillValue = true;
    }
    
    
    /**
     * Resets only the value-related fields and keeps the tag, privateCID, byte order and fill
     * flag, unlike clearData, which resets all of them.
     */
    protected void prepareToFill()
    {
       fileOffset = 0;
       len = 0;
       vrep = 0;
       value = null;
       valueAsBytes = null;
    }
    
    /**
     * Copies only the value-related fields plus the byte order; target keeps its own tag,
     * privateCID and fillValue, and any arrays end up shared by both objects.
     */
    public static void copyFillData(tagValue source, tagValue target)
    {
        target.fileOffset = source.fileOffset;
        target.len = source.len;
        target.vrep = source.vrep;
        target.value = source.value;
        target.valueAsBytes = source.valueAsBytes;
        target.littleEndian = source.littleEndian;
    }
    
    /**
     * Only PN elements convert; any other vrep throws IllegalStateException naming the VR through
     * vr.toString.
     */
    public PersonName getPersonName()
    {
        switch (vrep)
        {
            case vr.pn:
                String name = value.toString();
                return new PersonName(name);
            default:
                throw new IllegalStateException("Unable to represent "+vr.toString(vrep)+" data element as a PersonName object.");
        }
    }
    
    /**
     * Pulls data from the array of bytes b into a class object using
     * the length, VR, and endianness; essentially, this function performs
     * endian-swapping and type conversion.
     */
    
    public void setData(byte[] b, int ofs, boolean le, String charSetName)
    {
        // Resolves the character-set name into DicomCharSet objects, then delegates to the array
        // overload.
        setData(b, ofs, le, DicomCharSet.getDicomCharSets(charSetName));
    }
    
    /**
     * Reads len bytes starting at ofs, so b must hold at least ofs+len bytes; each branch stores
     * its result in value and returns at once.
     */
    public void setData(byte[] b, int ofs, boolean le, DicomCharSet[] charSets)
    {
        littleEndian = le;
        int j;
        switch (this.vrep)
        {
            case vr.lo:
            case vr.lt:
            case vr.pn:
            case vr.sh:
            case vr.st:
            case vr.ut:
                // character data -- String, etc.
                byte[] rawValueBytes = new byte[len];
                // The text VRs keep a raw copy in valueAsBytes and decode through CJKsupport with
                // the supplied character sets; a zero length gives an empty string.
                System.arraycopy(b, ofs, rawValueBytes, 0, len);
                valueAsBytes = rawValueBytes;
                if (len == 0)
                    value = new String("");
                else
                    value = CJKsupport.getUnicode(b, ofs, len, charSets);
                return;

            case vr.ss:
                Integer[] ss=new Integer[len/2];
                for(int i=0, b0=0; i<ss.length; i++, b0+=2)
                {
                    // Masking with 0xff stops each byte's sign from spreading, and the short cast
                    // then restores the 16-bit sign: little-endian bytes 0xFE, 0xFF give 0xFFFE,
                    // which becomes -2.
                    short s0=(short)(b[ofs + 0 + b0] & 0xff);
                    short s1=(short)(b[ofs + 1 + b0] & 0xff);
                    if(littleEndian)
                        ss[i]=new Integer((short)((s0) | (s1 << 8)));
                    else
                        ss[i]=new Integer((short)((s1) | (s0 << 8)));
                }
                // A single value is unwrapped from the array into an Integer and several stay as
                // Integer[]; len 0 leaves an empty array. The other numeric branches follow the
                // same rule.
                if (ss.length == 1)
                    value = ss[0];
                else
                    value = ss;
                return;

            case vr.at:
                // Read as unsigned 16-bit words; toString prints them as consecutive group,
                // element pairs.
                Integer[] at=new Integer[len/2];
                for(int i=0, b0=0; i<at.length; i++, b0+=2)
                {
                    int s0=b[ofs + 0 + b0] & 0xff;
                    int s1=b[ofs + 1 + b0] & 0xff;
                    if(littleEndian)
                        at[i]=new Integer((s0) | (s1 << 8));
                    else
                        at[i]=new Integer((s1) | (s0 << 8));
                }
                if (at.length == 1)
                    value = at[0];
                else
                    value = at;
                return;
                
            case vr.us:
                // Unsigned: without a short cast, big-endian bytes 0xFF, 0xFE give 65534 rather
                // than -2.
                Integer[] us=new Integer[len/2];
                for(int i=0, b0=0; i<us.length; i++, b0+=2)
                {
                    int s0=b[ofs + 0 + b0] & 0xff;
                    int s1=b[ofs + 1 + b0] & 0xff;
                    if(littleEndian)
                        us[i]=new Integer(s0 | (s1 << 8));
                    else
                        us[i]=new Integer(s1 | (s0 << 8));
                }
                if (us.length == 1)
                    value = us[0];
                else
                    value = us;
                return;

            case vr.sl:
                // Signed 32-bit assembly; the top byte shifted by 24 supplies the sign bit
                // directly.
                Integer[] sl=new Integer[len/4];
                for(int i=0, b0=0; i<sl.length; i++, b0+=4)
                {
                    int i0=( (int) b[ofs + 0 + b0] & 0xff);
                    int i1=( (int) b[ofs + 1 + b0] & 0xff);
                    int i2=( (int) b[ofs + 2 + b0] & 0xff);
                    int i3=( (int) b[ofs + 3 + b0] & 0xff);
                    if(littleEndian)
                        sl[i]=new Integer((i0) | (i1 << 8) | (i2 << 16) | (i3 << 24));
                    else
                        sl[i]=new Integer((i3) | (i2 << 8) | (i1 << 16) | (i0 << 24));
                }
               if (sl.length == 1)
                    value = sl[0];
               else
                    value = sl;
                return;

            case vr.ul:
                Long[] ul=new Long[len/4];
                for(int i=0, b0=0; i<ul.length; i++, b0+=4)
                {
                    int i0=( (int) b[ofs + 0 + b0] & 0xff);
                    int i1=( (int) b[ofs + 1 + b0] & 0xff);
                    int i2=( (int) b[ofs + 2 + b0] & 0xff);
                    int i3=( (int) b[ofs + 3 + b0] & 0xff);
                    if(littleEndian)
                        ul[i]=new Long((i0 | (i1 << 8) | (i2 << 16) | (i3 << 24)) & 0xffffffffL);
                    else
                        ul[i]=new Long((i3 | (i2 << 8) | (i1 << 16) | (i0 << 24)) & 0xffffffffL);
                }
                if (ul.length == 1)
                    value = ul[0];
                else
                    value = ul;
                return;

            case vr.fl:
                Float[] fl=new Float[len/4];
                for(int i=0, b0=0; i<fl.length; i++, b0+=4)
                {
                    int i0=( (int) b[ofs + 0 + b0] & 0xff);
                    int i1=( (int) b[ofs + 1 + b0] & 0xff);
                    int i2=( (int) b[ofs + 2 + b0] & 0xff);
                    int i3=( (int) b[ofs + 3 + b0] & 0xff);
                    // The four bytes are assembled into an int in the given order, and those bits
                    // are reinterpreted as an IEEE-754 float.
                    if(littleEndian)
                        fl[i]=new Float(Float.intBitsToFloat(i0 | i1 << 8
                                        | i2 << 16 | i3 << 24));
                    else
                        fl[i]=new Float(Float.intBitsToFloat(i3 | i2 << 8
                                        | i1 << 16 | i0 << 24));
                }
                if (fl.length == 1)
                    value = fl[0];
                else
                    value = fl;
                return;

            case vr.fd:
                Double[] fd=new Double[len/8];
                for(int i=0, b0=0; i<fd.length; i++, b0+=8)
                {
                    long l0=0;
                    // Each of the 8 bytes is shifted to byte position j for little-endian or 7-j
                    // for big-endian before the bits are read as a double.
                    if(littleEndian)
                        for(j=0; j<8; j++)
                            l0 |= ( (long) b[ofs + j + b0] & 0xff) << (8 * j);
                    else
                        for(j=0; j<8; j++)
                            l0 |= ( (long) b[ofs + j + b0] & 0xff) << (8 * (7 - j));
                    fd[i]=new Double(Double.longBitsToDouble(l0));
                }
                if (fd.length == 1)
                    value = fd[0];
                else
                    value = fd;
                return;
 
            case vr.of:
                {
                    // Reads through a ByteBuffer view over b; one value is boxed as a Float, while
                    // several stay a primitive float[], not a Float[] as in the fl branch.
                    ByteBuffer bytes=ByteBuffer.wrap(b, ofs, len);
                    if(littleEndian)
                        bytes.order(ByteOrder.LITTLE_ENDIAN);
                    else
                        bytes.order(ByteOrder.BIG_ENDIAN);
                    float[] fa=new float[len/4];
                    bytes.asFloatBuffer().get(fa, 0, fa.length);
                    if (fa.length == 1)
                        value = new Float(fa[0]);
                    else
                        value = fa;
                }
                return;

            case vr.ob:
                if (len == -1) return; // undefined length -- can't do anything.
                // The bytes are copied, so value does not share storage with b.
                byte[] ob = new byte[len];
                value = ob;
                System.arraycopy(b, ofs, ob, 0, len);
                return;

            case vr.ow:
                j=len/2;
                // Byte pairs form signed 16-bit words in a primitive short[]; this branch does not
                // unwrap a single value, so one word still stays an array.
                short[] ow = new short[j];
                value = ow;
                int k;
                if(littleEndian)
                    for(int i=0; i<j; i++)
                    {
                        k = ofs + (i << 1);
                        ow[i] = (short) ((b[k + 1] & 0xff) << 8 | b[k] & 0xff);
                    }
                else
                    for(int i=0; i<j; i++)
                    {
                        k = ofs + (i << 1);
                        ow[i] = (short) ((b[k] & 0xff) << 8 | b[k + 1] & 0xff);
                    }
                return;

            default: // Anything that isn't explicitly covered might still conceivably be one of the gross binary types
                if (len == 0)
                {
                    value = new String("");
                    return;
                }

                // Scans back from the last byte to skip trailing zero bytes; li ends at the last
                // non-zero byte, or at -1 when every byte is zero.
                int li=len-1;
                for(li=len-1; li>= 0; li--) // If it's a byte stream, just convert it to an echoable string...
                    if (b[ofs+li] != 0) break;
                if (li >= 0)
                {
                    // The remaining li+1 bytes are decoded with the default DICOM charset and
                    // trimmed; if the JVM lacks that charset, a warning is logged and "(ERROR)" is
                    // stored.
                    String javaCharSetName = DicomCharSet.DEFAULT.getJavaCharsetName();
                    try {
                        value = new String(b, ofs, li+1, javaCharSetName).trim();
                    } catch (UnsupportedEncodingException nsee) {
                        Tap.log.log(Level.WARNING, "Default charset "+javaCharSetName+" not supported.");
                        value = "(ERROR)";
                    }
                }
                else value = "";
                return;
        }
    }
    
    public boolean isLittleEndian()
    {
        return littleEndian;
    }
    
    public void setLittleEndian(boolean le)
    {
        littleEndian = le;
    }

    public boolean isFillValue()
    {
        return fillValue;
    }

    public void setFillValue(boolean fillValue)
    {
        this.fillValue = fillValue;
    }

    /**
     * Compares the tag only; VR, value and offset are ignored.
     */
    public final boolean is(int group, int element)
    {
        return ((this.group == group) && (this.element == element));
    }

    /**
     * Orders by group, then element, so (0x0008,0x0020) sorts before (0x0010,0x0010); an argument
     * that is not a tagValue throws ClassCastException.
     */
    public int compareTo(Object a){
        tagValue at = (tagValue)a;
        if(this.group != at.group)
            return this.group - at.group;
        if(this.element != at.element)
            return this.element - at.element;
        return 0;
    }
    
    /**
     * Left-pads each hex part to four digits: group 0x10 and element 0x20 give (0x0010,0x0020).
     * Each number must fit in four hex digits, or substring throws.
     */
    public static String atToString(int group, int element)
    {
        String gs =  Integer.toHexString(group);
        gs = "0000".substring(gs.length()) + gs;
        String es =  Integer.toHexString(element);
        es = "0000".substring(es.length()) + es;
        return "(0x" + gs + ",0x" + es + ")";
    }

    public String vrString()
    {
        return vr.toString(vrep);
    }
    
    /**
     * Builds a prefix of tag, VR name, length and offset, then appends a summary chosen by vrep;
     * multi-valued numeric types show the count and the first two values.
     */
    public String toString()
    {
        String str=atToString(group, element) + "[" + vr.toString(vrep) + "]" +
            "[len=" + len + "]" + "[off=" + fileOffset + "]" + "=";
        try
        {
            switch (vrep) {
                // Sequences show only an ellipsis and leave the nested items unprinted.
                case vr.sq:
                    return str + "...";
                case vr.st:
                case vr.lt:
                case vr.tm:
                case vr.pn:
                case vr.ui: 
                case vr.lo:
                case vr.sh:
                case vr.da:
                    return str + value;
                case vr.ds:
                case vr.is:    
                    return str + value;
                case vr.at:
                    // A two-byte value was stored by setData as a single Integer, so it is
                    // appended directly.
                    if(len == 2)
                        return str + value;
                    else
                    {
                        // values are stored as (group, element) pairs
                        str += "(.." + len / 4 + "..)=";
                        for(int i = 0; i < len / 2; i += 2)
                            str += atToString(((Integer[])value)[i].intValue(), ((Integer[])value)[i + 1].intValue());
                        return str;
                    }
                case vr.ss:
                    if(len == 2)
                        return str + value;
                    else     
                        return str + "(.." + len / 2 + "..)=" + ((Integer[])value)[0] + "," + ((Integer[])value)[1];
                case vr.us:
                    if(len == 2)
                        return str + value;
                    // A us value may be an Integer[], a single Integer or some other object; each
                    // shape is handled with its own cast, and anything else is simply
                    // concatenated.
                    if(value instanceof Integer[])
                        return str + "(.." + len / 2 + "..)=" + ((Integer[])value)[0] + "," + ((Integer[])value)[1];
                    if(value instanceof Integer)
                        return str + "(.." + len / 2 + "..)=" + ((Integer)value).intValue() + "," + ((Integer)value).intValue();
                    return str + "(.." + len / 2 + "..)=" + value + "," + value;
                case vr.sl:
                    if(len == 4)
                        return str + value;
                    else     
                        return str + "(.." + len / 4 + "..)=" + ((Integer[])value)[0] + "," + ((Integer[])value)[1];
                case vr.ul:
                    if(len == 4)
                        return str + value;
                    else     
                        return str + "(.." + len / 4 + "..)=" + ((Long[])value)[0] + "," + ((Long[])value)[1];
                case vr.fl:
                    if(len == 4)
                        return str + value;
                    else
                        return str + "(.." + len / 4 + "..)=" + ((Float[])value)[0] + "," + ((Float[])value)[1];
                case vr.fd:
                    if(len == 8)
                        return str + value;
                    else
                        return str + "(.." + len / 8 + "..)=" + ((Double[])value)[0] + "," + ((Double[])value)[1];
                case vr.ow:
                    // Word data longer than 30 bytes shows only its length; shorter data lists
                    // every word, separated by commas.
                    if(len > 30)
                        return str + "(" + len + ")";
                    else
                    {
                        for(int i = 0; i < len/2 -1; i++)
                            str += ((short[])value)[i] + ",";
                        str += ((short[])value)[len/2-1];
                        return str;
                    }
                case vr.ob:
                    if(len > 30)
                        return str + "(.." + len + "..)";
                    else
                    {
                        for(int i = 0; i < len - 1; i++)
                            str += ((byte[])value)[i] + ",";
                        // Guards the last element for zero-length byte data, where the loop above
                        // runs no iterations.
                        if(len > 0)
                            str += ((byte[])value)[len-1];
                        return str;
                    }
                default:
                    return str + value;
                }
            } catch (Exception e) { return str + value; }
        }
}
