package com.ge.med.terra.jami.render;

/**
 * Class XpPixels encapsulates pixel-values and
 * information about how to interpret the pixels
 * (i.e. an enumerated luminance type) when doing
 * pixel transfer (i.e. a mapping of input pixels to
 * output pixels.)
 */

public class XpPixels {

    /** Indicates this object's pixels have a byte (8-bit) luminance type. */
    public static final int LUMINANCE_BYTE   = 0;
    /** Indicates this object's pixels have a short (16-bit) luminance type. */
    public static final int LUMINANCE_SHORT  = 1;
    /** Indicates this object's pixels have an unsigned-short (16-bit) luminance type. */
    public static final int LUMINANCE_USHORT = 2;
    /** Indicates this object's pixels have an undefined luminance type. */
    public static final int UNDEFINED_TYPE   = 3;
    
    /**
     * Arrays are held by reference: setData stores the caller's array without copying, so writes
     * through getShortData or getByteData reach the caller's buffer.
     */
    private int bpp = 0;

    private int offset = 0;

    private int length;

    private int dataType;
    
    /**
     * After either setData exactly one of shortData and byteData is non-null, and clear makes both
     * null.
     */
    private short [] shortData;

    private byte [] byteData;

    /**
     * Creates an XpPixels object.
     */
    public XpPixels() { 
        // offset and length start at 0 and both arrays start null until setData is called.
        dataType = UNDEFINED_TYPE;
    }

    /**
     * Creates an XpPixels object with a reference to
     * a short array that is to considered unsigned, and
     * the number of bits stored.
     *
     * @param data an unsigned short array.
     * @param type the type of image pixels (led by LUMINANCE_USHORT.)
     * @param bpp the number of bits stored by each pixel (i.e. 12 or 16.)
     * @param offset the offset of the data in the given array.
     * @param length the length of the data in the given array.
     */
    public XpPixels(short [] data, int type, int bpp, int offset, int length) {
        setData(data, type, bpp, offset, length);
    }

    /**
     * Creates an XpPixels object with a reference to
     * an array of type byte.
     * @param data a 8-bit array.
     * @param bpp the number of bits stored by each pixel (i.e. 8.)
     * @param offset the offset of the data in the given array.
     * @param length the length of the data in the given array.
     */
    public XpPixels(byte [] data, int bpp, int offset, int length) {
        setData(data, bpp, offset, length);
    }

    /**
     * Sets the unsigned (16-bit) pixel data and the number of bits stored
     * per pixel.
     *
     * @param data pixels to be used as the source.
     * @param type the type of image pixels (led by LUMINANCE_USHORT.)
     * @param bpp the number of bits stored by each pixel (i.e. 12 or 16.)
     * @param offset the offset into the pixel array where the data starts.
     * @param length the length of the data in the data array (in items.)
     */
    public final void setData(short [] data, int type, int bpp, int offset, int length) {
        // type is stored without checking it against the LUMINANCE constants.
        this.dataType = type;
        this.shortData   = data;
        this.bpp      = bpp;
        byteData      = null;
        this.length   = length;
        this.offset   = offset;
    }

    /**
     * Sets the signed (8-bit) pixel data.
     *
     * @param data pixels to be used as the source.
     * @param bpp the number of bits stored by each pixel (i.e. 8.)
     * @param offset the offset into the pixel array where the data starts.
     * @param length the length of the data in the data array (in items.)
     */
    public final void setData(byte [] data, int bpp, int offset, int length) {
        // The byte form always sets LUMINANCE_BYTE, and there is no signed or unsigned choice for
        // 8-bit data.
        this.dataType = LUMINANCE_BYTE;
        this.byteData = data;
        shortData     = null;
        this.bpp      = bpp;
        this.length   = length;
        this.offset   = offset;
    }

    /**
     * Gets the number of bits-stored-per-pixel.
     */
    public final int getBPP() { return bpp; }

    /**
     * Gets the pixel data offset.
     */
    public final int getOffset() { return offset; }

    /**
     * Gets the length of the pixel data array.
     */
    public final int getLength() { return length; }

    /**
     * Gets the data type of the pixel data. This information
     * is used when doing pixel transfer (i.e. a mapping of input
     * pixels to output pixels.)
     *
     * @return data type of pixel data.
     * @see XpPixels#UNDEFINED_TYPE
     * @see XpPixels#LUMINANCE_USHORT
     * @see XpPixels#LUMINANCE_SHORT
     * @see XpPixels#LUMINANCE_BYTE
     */
    public final int getDataType() { return dataType; }

    /**
     * Gets a reference to the unsigned pixel data array.
     */
    public final short [] getShortData() { return shortData; }

    /**
     * Gets a reference to the signed pixel data array.
     */
    public final byte [] getByteData() { return byteData; }

    /**
     * Returns to the no-argument constructor's state except bpp, which keeps its last value.
     */
    public final void clear() {
        shortData = null;
        byteData  = null;
        length = 0;
        offset = 0;
        dataType = UNDEFINED_TYPE;
    }

}
