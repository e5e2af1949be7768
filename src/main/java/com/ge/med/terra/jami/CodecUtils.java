/*
 * Reads and writes fixed-width big-endian primitives and length-prefixed strings at given offsets
 * in a byte array; the stream readers pair with these getters. Each put/get pair uses the same
 * byte order, so a value written at an offset reads back unchanged from that offset. The read*
 * helpers first fill the start of a caller-supplied scratch buffer from an InputStream, then
 * decode it with the matching getter. objectToBytes and bytesToObject wrap Java serialization and
 * turn every IO or class-lookup failure into IllegalArgumentException.
 */
package com.ge.med.terra.jami;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**<P>
 *	CodecUtils is a class of static methods that are
 *	used for reading and writing primitive values
 *	in a byte[] (big-endian).
 */
public class CodecUtils
{
    public static boolean getBoolean(final byte array[], final int offset)
    {
        // Any nonzero byte counts as true, so a value written by putBoolean (1 or 0) and any other
        // nonzero byte both decode as true.
        return(array[offset] != 0);
    }

    public static char getChar(final byte array[], final int offset)
    {
        // The byte at offset is the high byte; for example, bytes 0x12, 0x34 give the char 0x1234.
        return((char)(((array[1+offset] & 0xFF) <<  0) +
                      ((array[0+offset] & 0xFF) <<  8)));
    }

    public static short getShort(final byte array[], final int offset)
    {
        // The sign comes from the narrowing cast: bytes 0xFF, 0xFE build 0xFFFE, which becomes -2
        // as a short.
        return((short)(((array[1+offset] & 0xFF) <<  0) +
                       ((array[0+offset] & 0xFF) <<  8)));
    }

    public static int getInt(final byte array[], final int offset)
    {
        // Masking with 0xFF stops sign extension of each byte, and the shifted parts never
        // overlap, so adding them gives the same result as OR-ing them.
        return((array[3+offset] & 0xFF) <<  0) +
              ((array[2+offset] & 0xFF) <<  8) +
              ((array[1+offset] & 0xFF) << 16) +
              ((array[0+offset] & 0xFF) << 24);
    }

    public static String getString(final byte array[], int offset)
    {
        // The layout is a 2-byte big-endian count of chars, followed by that many 2-byte UTF-16
        // code units. A count of 0 yields an empty string. A prefix of 0x8000 or more reads as a
        // negative short, and new char[len] then throws NegativeArraySizeException.
        final short len = getShort(array, offset);
        offset += 2;

        char ch[] = new char[len];
        for (int i = 0; i < len; i++)
        {
            ch[i] = getChar(array, offset);
            offset += 2;
        }
        return(new String(ch));
    }

    public static void putString(final byte array[], 
                                 int offset, 
                                 final String s)
    {
        // The char count is narrowed to a short; counts above 32767 cannot round-trip through
        // getString. The caller's array must hold getStringLengthInBytes(s) bytes from offset.
        putShort(array, offset, (short)s.length());
        offset += 2;
        for (int i = 0; i < s.length(); i++)
        {
            putChar(array, offset, s.charAt(i));
            offset += 2;
        }
    }

    public static final int getStringLengthInBytes(final String s)
    {
        // For example, "hi" takes 2 + 2*2 = 6 bytes: 00 02 00 68 00 69.
        return(2 + s.length()*2);
    }

    public static float getFloat(final byte array[], final int offset)
    {
        // The four bytes are read as the IEEE 754 bit pattern written by putFloat, not as a
        // numeric int.
        return(Float.intBitsToFloat(getInt(array, offset)));
    }

    public static long getLong(final byte array[], final int offset)
    {
        // This uses the same big-endian scheme as getInt, with 0xFFL so that each byte is widened
        // to long before shifts of 32 or more.
        long ret = ((array[7+offset] & 0xFFL) <<  0) +
                   ((array[6+offset] & 0xFFL) <<  8) +
                   ((array[5+offset] & 0xFFL) << 16) +
                   ((array[4+offset] & 0xFFL) << 24) +
                   ((array[3+offset] & 0xFFL) << 32) +
                   ((array[2+offset] & 0xFFL) << 40) +
                   ((array[1+offset] & 0xFFL) << 48) +
                   ((array[0+offset] & 0xFFL) << 56);
        return(ret);
    }

    public static double getDouble(final byte array[], final int offset)
    {
      double val = 0.0;
      try
      {
        val = Double.longBitsToDouble(
                        ((array[7+offset] & 0xFFL) <<  0) +
                        ((array[6+offset] & 0xFFL) <<  8) +
                        ((array[5+offset] & 0xFFL) << 16) +
                        ((array[4+offset] & 0xFFL) << 24) +
                        ((array[3+offset] & 0xFFL) << 32) +
                        ((array[2+offset] & 0xFFL) << 40) +
                        ((array[1+offset] & 0xFFL) << 48) +
                        ((array[0+offset] & 0xFFL) << 56));
      }
      catch (Exception e)
      {
        // Decoding fails only when the array is too short for eight bytes at this offset. The
        // array length and offset are printed to stderr, and the error is then rethrown with the
        // original exception as its cause.
        System.err.println("*********** " + array.length + "   " + offset);
        e.printStackTrace();
        throw new IllegalArgumentException("cannot decode double at offset " + offset, e);
      }
      return(val);
    }

    public static void putBoolean(final byte array[], 
                                  final int offset, 
                                  final boolean v)
    {
        array[offset] = (byte)(v ? 1 : 0);
    }

    public static void putChar(final byte array[], 
                               final int offset, 
                               final char v)
    {
        // The low byte goes to offset+1 and the high byte to offset, which mirrors getChar.
        array[1+offset] = (byte)(v >>> 0);
        array[0+offset] = (byte)(v >>> 8);
    }

    public static void putShort(final byte array[], 
                               final int offset, 
                               final short v)
    {
        array[1+offset] = (byte)(v >>> 0);
        array[0+offset] = (byte)(v >>> 8);
    }

    public static void putInt(final byte array[], 
                              final int offset, 
                              final int v)
    {
        array[3+offset] = (byte)(v >>> 0);
        array[2+offset] = (byte)(v >>> 8);
        array[1+offset] = (byte)(v >>> 16);
        array[0+offset] = (byte)(v >>> 24);
    }

    public static void putFloat(final byte array[], 
                                final int offset, 
                                final float v)
    {
        // The raw bit pattern is stored so that getFloat's Float.intBitsToFloat restores the same
        // value.
        int v1 = Float.floatToIntBits(v);
        array[3+offset] = (byte)(v1 >>> 0);
        array[2+offset] = (byte)(v1 >>> 8);
        array[1+offset] = (byte)(v1 >>> 16);
        array[0+offset] = (byte)(v1 >>> 24);
    }

    public static void putLong(final byte array[], 
                               final int offset, 
                               final long v)
    {
        array[7+offset] = (byte)(v >>> 0);
        array[6+offset] = (byte)(v >>> 8);
        array[5+offset] = (byte)(v >>> 16);
        array[4+offset] = (byte)(v >>> 24);
        array[3+offset] = (byte)(v >>> 32);
        array[2+offset] = (byte)(v >>> 40);
        array[1+offset] = (byte)(v >>> 48);
        array[0+offset] = (byte)(v >>> 56);
    }

    public static void putDouble(final byte array[], 
                                 final int offset, 
                                 final double v)
    {
        // The double is stored through its long bit pattern, in the same byte order that getDouble
        // decodes.
        long v1 = Double.doubleToLongBits(v);
        array[7+offset] = (byte)(v1 >>> 0);
        array[6+offset] = (byte)(v1 >>> 8);
        array[5+offset] = (byte)(v1 >>> 16);
        array[4+offset] = (byte)(v1 >>> 24);
        array[3+offset] = (byte)(v1 >>> 32);
        array[2+offset] = (byte)(v1 >>> 40);
        array[1+offset] = (byte)(v1 >>> 48);
        array[0+offset] = (byte)(v1 >>> 56);
    }

    public static void readFully(InputStream is, 
                                 byte b[], 
                                 int off, 
                                 int len) 
            throws IOException {
        int n = 0;
        do {
            // A single read may return fewer bytes than requested, so the loop keeps requesting
            // the remainder at off + n until len bytes have arrived. A negative count means the
            // stream ended early.
            int count = is.read(b, off + n, len - n);
            if (count < 0)
                throw new IOException("end of stream");
            n += count;
        } while (n < len);
    }

    public static void readFully(InputStream is, byte b[]) 
            throws IOException {
        readFully(is, b, 0, b.length);
    }

    public static int readInt(InputStream is, byte buffer[]) throws IOException
    {
      // The buffer is scratch space: its first 4 bytes are overwritten, so it must be at least
      // that long. readLong and readDouble need 8 bytes.
      CodecUtils.readFully(is, buffer, 0, 4);
      return CodecUtils.getInt(buffer, 0);
    }

    public static short readShort(InputStream is, byte buffer[]) throws IOException
    {
      CodecUtils.readFully(is, buffer, 0, 2);
      return CodecUtils.getShort(buffer, 0);
    }

    public static float readFloat(InputStream is, byte buffer[]) throws IOException
    {
      CodecUtils.readFully(is, buffer, 0, 4);
      return CodecUtils.getFloat(buffer, 0);
    }

    public static double readDouble(InputStream is, byte buffer[]) throws IOException
    {
      CodecUtils.readFully(is, buffer, 0, 8);
      return CodecUtils.getDouble(buffer, 0);
    }

    public static long readLong(InputStream is, byte buffer[]) throws IOException
    {
      CodecUtils.readFully(is, buffer, 0, 8);
      return CodecUtils.getLong(buffer, 0);
    }

    public static byte[] objectToBytes(final Object obj)
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      try
      {
        // Any IOException from serializing, including a non-serializable object graph, ends in the
        // IllegalArgumentException below, and the cause is dropped.
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(obj);
        return(baos.toByteArray());
      }
      catch (IOException ioe) {}
      throw new IllegalArgumentException("object must be serializable");
    }

    public static Object bytesToObject(final byte buf[])
    {
      try
      {
        ByteArrayInputStream bais = new ByteArrayInputStream(buf);
        ObjectInputStream ios = new ObjectInputStream(bais);
        // Both a malformed stream and a class missing from the classpath lead to the same
        // IllegalArgumentException.
        return(ios.readObject());
      }
      catch (ClassNotFoundException cnfe) {}
      catch (IOException ioe) {}
      throw new IllegalArgumentException("object must be serializable");
    }

    public static Object bytesToObject(final byte buf[], 
                                       final int off, 
                                       final int len)
    {
      try
      {
        // Only the len bytes starting at off are given to the deserializer.
        ByteArrayInputStream bais = new ByteArrayInputStream(buf,off,len);
        ObjectInputStream ios = new ObjectInputStream(bais);
        return(ios.readObject());
      }
      catch (ClassNotFoundException cnfe) {}
      catch (IOException ioe) {}
      throw new IllegalArgumentException("object must be serializable");
    }
}
