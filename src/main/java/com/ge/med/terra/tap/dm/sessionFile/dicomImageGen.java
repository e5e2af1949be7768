/*
 * Reads DICOM image attributes through dicomParser and turns the pixel data into one BufferedImage
 * per frame. getImages fills a tagValue array with a fixed list of image tags plus any caller
 * tags, then reads transfer syntax, photometric interpretation, size and frame count from it. For
 * JPEG or RLE syntaxes the file-based overload hands off to getCompressedImages, which memory-maps
 * the file, walks the encapsulated items and decodes each one through getBufferedImage.
 * Uncompressed data is sliced per frame and wrapped by the build*Image helpers. Each image gets a
 * property table holding the patient name under "16,16", caller tags under "group,element" in
 * decimal, and the 1-based frame number under "0,1".
 */
package com.ge.med.terra.tap.dm.sessionFile;

import com.archimed.dicom.codec.Compression;
import com.ge.med.terra.tap.dm.DMException;
import com.ge.med.terra.tap.dm.DMSequence;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.DMUtils;
import com.ge.med.terra.tap.util.SimpleUtilities;
import com.ge.med.terra.tap.util.dicom.PersonName;
import com.ge.med.terra.tap.util.dicom.dicomParser;
import com.ge.med.terra.tap.util.dicom.tagValue;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

public class dicomImageGen {

    /**
     * Shared by every call to getImages(String, DMTag[]). That overload sets the file, fills the
     * tags and clears the file again in a finally block, so the parser holds no file between
     * calls.
     */
    private static dicomParser dp = new dicomParser();

    public dicomImageGen() {
    }

    // returns the value of the first entry matching group and element, or null
    public static Object get(tagValue[] tva, int group, int element) {
        Object obj = null;
        for (int counter = 0; counter < tva.length; counter++) {
            if (tva[counter].group == group
                    && tva[counter].element == element) {
                obj = tva[counter].value;
                break;
            }
        }
        return obj;
    }

    /**
     * Decompresses one encapsulated frame and wraps it in an image. ii is the zero-based frame
     * index and is stored as ii + 1 under "0,1". The method returns null for JPEG Baseline, for an
     * unsupported photometric interpretation, or when any exception is thrown. The syntax is
     * matched as a prefix with indexOf(...) == 0.
     */
    private static BufferedImage getBufferedImage(int ii, byte[] frame,
            String transferSyntax, boolean isLittleEndian, String photometricInterpretation,
            int bitsAllocated, int width, int height, Hashtable props) {
        try {
            // decompress the frame
            byte[] pixels;
            // Each branch passes a different codec constant to Compression.decompressFrame. The
            // constant is chosen only by which syntax constant the string starts with.
            if (transferSyntax.indexOf(DMUtils.TS_JPEGLossless) == 0) { // JPEG
                // Lossless
                pixels = Compression.decompressFrame(8197, frame, width, height);

            } else if (transferSyntax.indexOf(DMUtils.TS_RLELossless) == 0) { // RLE
                // Lossless
                pixels = Compression.decompressFrame(8198, frame, width, height);

            } else if (transferSyntax.indexOf(DMUtils.TS_JPEGBaseline) == 0) { // JPEG
                // Baseline
                return null; // JPEG Baseline is not supported

            } else { // any other syntax
                pixels = Compression.decompressFrame(8196, frame, width, height);
            }

            BufferedImage bImg = null;

            if (photometricInterpretation.equals("MONOCHROME2")
                    || photometricInterpretation.equals("MONOCHROME1")) { // gray
                // scale
                if (bitsAllocated == 16) {
                    // 16-bit samples are rebuilt from the decoded bytes in the file's byte order.
                    // For example, a 512x512 frame yields 524288 bytes and so 262144 shorts, and
                    // an odd trailing byte is dropped by the division by 2.
                    ByteBuffer bb = ByteBuffer.wrap(pixels);
                    if (isLittleEndian) {
                        bb.order(ByteOrder.LITTLE_ENDIAN);
                    } else {
                        bb.order(ByteOrder.BIG_ENDIAN);
                    }
                    ShortBuffer sb = bb.asShortBuffer();

                    // read the decompressed bytes as shorts
                    short[] buffer = new short[pixels.length / 2];
                    sb.get(buffer);

                    // props is shared across frames and changed on each call. It is cloned after
                    // the frame number is set, so each image keeps its own number and the
                    // PROPERTY_HASH entry added later goes into the clone only.
                    props.put("0,1", new Integer(ii + 1));
                    // This path passes 0 as the sixth argument, while the uncompressed path passes
                    // the pixel representation.
                    bImg = build16bitImage(width, height, buffer, 0, 0, (Hashtable) props
                            .clone());

                } else {
                    props.put("0,1", new Integer(ii + 1));
                    bImg = build8bitImage(width, height, pixels, 0, (Hashtable) props
                            .clone());

                }

            } else if (photometricInterpretation.equals("RGB")) { // color scale

                props.put("0,1", new Integer(ii + 1));
                bImg = buildRGBImage(width, height, pixels, 0, (Hashtable) props
                        .clone());
            } else {
                System.out.println("Unsupported image type \""
                        + photometricInterpretation + "\"");
            }

            return bImg;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Maps the whole file read-only, moves 12 bytes past offset and expects an item tag
     * (FFFE,E000) there. It returns null if that first tag differs, if any length is out of range,
     * if no frames are collected, or on any exception. The number of images comes from the items
     * actually found in the file.
     */
    public static BufferedImage[] getCompressedImages(String fileName,
            long offset, int totalFrames, int columns, int rows,
            String photometricInterpretation, int bitsAllocated,
            boolean isLittleEndian, String transferSyntax, Hashtable props) {
        FileInputStream fis = null;
        try {
            long offset2 = offset + 8 + 4;

            fis = new FileInputStream(new File(fileName));

            MappedByteBuffer mappedByteBuffer = fis.getChannel().map(
                    FileChannel.MapMode.READ_ONLY, 0, fis.getChannel().size());

            // The byte order must be set before the first read, so that group, element and length
            // values are read in the file's endianness.
            if (isLittleEndian) {
                mappedByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            } else {
                mappedByteBuffer.order(ByteOrder.BIG_ENDIAN);
            }

            System.err.println("mbb.position===" + mappedByteBuffer.position());

            mappedByteBuffer.position((int) offset2);

            // Masking with 0xffff makes 0xFFFE compare as 65534 instead of the negative short -2.
            int t1 = mappedByteBuffer.getShort() & 0xffff;
            int e1 = mappedByteBuffer.getShort() & 0xffff;

            // encapsulated pixel data starts with an item (FFFE,E000) holding the offset table
            if (t1 == 0xfffe && e1 == 0xe000) {
                ArrayList bis = new ArrayList();
                // After this length is read, the buffer sits on the first offset entry, or on the
                // first fragment item when the length is zero.
                int len = mappedByteBuffer.getInt();

                System.err.println("len===" + len);

                if (len <= 0) {
                    // no offset table: read the items one after another
                    for (int i = 0; (true); i++) {
                        int t3 = mappedByteBuffer.getShort() & 0xffff;
                        int e3 = mappedByteBuffer.getShort() & 0xffff;
                        if (t3 != 0xfffe || e3 != 0xe000)
                            break;

                        int len3 = mappedByteBuffer.getInt();
                        // The length is checked before the array is allocated. A bad value returns
                        // null for the whole call and discards frames already decoded.
                        if (len3 < 0 || len3 > mappedByteBuffer.remaining()) {
                            return null;
                        }

                        byte[] b = new byte[len3];
                        mappedByteBuffer.get(b);

                        bis.add(getBufferedImage(i, b, transferSyntax,
                                isLittleEndian, photometricInterpretation,
                                bitsAllocated, columns, rows, props));

                    }
                } else {
                    if (len > mappedByteBuffer.remaining()) {
                        return null;
                    }
                    // The table holds len / 4 four-byte offsets, each relative to pos, the first
                    // byte after the table. Example: len 12 with offsets {0, 1000, 2100} gives 3
                    // frames whose lengths are read at pos+4, pos+1004 and pos+2104.
                    int offs[] = new int[len / 4];
                    for (int i = 0; i < offs.length; i++) {
                        offs[i] = mappedByteBuffer.getInt();
                    }

                    for (int i = 0, pos = mappedByteBuffer.position(); i < offs.length; i++) {
                        // The + 4 skips the item's tag without checking it and lands on the item's
                        // length field.
                        mappedByteBuffer.position(pos + offs[i] + 4);

                        int frameLen = mappedByteBuffer.getInt();
                        if (frameLen < 0 || frameLen > mappedByteBuffer.remaining()) {
                            return null;
                        }
                        byte[] b = new byte[frameLen];
                        mappedByteBuffer.get(b);

                        bis.add(getBufferedImage(i, b, transferSyntax,
                                isLittleEndian, photometricInterpretation,
                                bitsAllocated, columns, rows, props));
                    }
                }

                // An empty result becomes null rather than an empty array. The list may still hold
                // null entries for frames that getBufferedImage could not build.
                if (bis.size() == 0) {
                    return null;
                }
                return (BufferedImage[]) (BufferedImage[]) bis
                        .toArray(new BufferedImage[bis.size()]);
            }
            return null;

        } catch (Exception e) {
            return null;
        } finally {
            if (null != fis) {
                try {
                    fis.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Reads the named file on the shared parser and builds the frames. A missing file is rethrown
     * as DMException, and other runtime failures, such as a missing required tag, propagate to the
     * caller.
     */
    public static BufferedImage[] getImages(String file_name, DMTag[] dmTags) {
        try {
            dp.clearFile();
            dp.setFile(file_name);
            // Without caller tags, the last entry is the pixel data tag. The code below reads
            // fileOffset and byte order from taval[taval.length - 1].
            int tagValues[][] = { { 0x0002, 0x0010 }, // transfer syntax
                    { 0x0010, 0x0010 }, // patient name
                    { 0x0028, 0x0002 }, // samplesPerPixel
                    { 0x0028, 0x0004 }, // photometric interpretation
                    { 0x0028, 0x0008 }, // no of frames
                    { 0x0028, 0x0010 }, // no of rows
                    { 0x0028, 0x0011 }, // no of columns
                    { 0x0028, 0x0012 }, // planes
                    { 0x0028, 0x0100 }, // bits allocated
                    { 0x0028, 0x0101 }, // bits stored
                    { 0x0028, 0x0102 }, // high bit
                    { 0x0028, 0x0103 }, // pixel representation
                    { 0x7FE0, 0x0010 }, // pixel data
            };

            int size = (dmTags != null) ? dmTags.length : 0;

            tagValue[] taval = new tagValue[tagValues.length + size];

            for (int i = 0; i < tagValues.length; i++) {
                taval[i] = new tagValue(tagValues[i][0], tagValues[i][1]);
            }

            if (dmTags != null) {
                for (int i = 0; i < dmTags.length; i++) {
                    taval[tagValues.length + i] = new tagValue(dmTags[i]
                            .getGroup(), dmTags[i].getElement());
                }

                // The fixed list is already in ascending order by group and then element, so
                // sorting happens only once caller tags are appended.
                Arrays.sort(taval);
            }

            try {
                // clearFile runs in finally so the shared parser is released even when fill
                // throws.
                dp.fill(taval);
            } finally {
                dp.clearFile();
            }

            // Transfer syntax, photometric interpretation, rows, columns and pixel representation
            // are required here. The frame count is parsed from a string, so "3" gives 3, and an
            // absent tag gives 1.
            String tranferSyntax = ((String) get(taval, 0x0002, 0x0010)).trim();
            String photometricInterpretation = ((String) get(taval, 0x0028,
                    0x0004)).trim();
            int height = (Integer) get(taval, 0x0028, 0x0010);
            int width = (Integer) get(taval, 0x0028, 0x0011);
            int pixelRepresentation = (Integer) get(taval, 0x0028, 0x0103);
            int totalFrames = (get(taval, 0x0028, 0x0008) != null) ? Integer
                    .parseInt((String) get(taval, 0x0028, 0x0008)) : 1;

            java.util.Hashtable props = new java.util.Hashtable(1 + size);
            BufferedImage[] bImg;

            try {
                // The key "16,16" is the decimal form of 0x0010,0x0010. A failure here, such as a
                // missing name, is only logged, and the image is built without that entry.
                props.put("16,16", PersonName
                        .toFormattedString(((String) get(taval, 0x0010, 0x0010))
                                .trim()));
            } catch (Exception e) {
                System.out.println("Patient Name (0x0010,0x0010) not found!");
            }

            // Keys use decimal group and element, so 0x0008,0x0060 becomes "8,96". An Object[]
            // value is wrapped as a DMSequence over a fileSequence, and tags without a value are
            // left out.
            for (int t = 0; t < size; t++) {
                Object obj = get(taval, dmTags[t].getGroup(), dmTags[t]
                        .getElement());
                if (obj != null) {
                    if (obj.getClass() == Object[].class) {
                        props
                                .put(dmTags[t].getGroup() + "," + dmTags[t].getElement(),
                                        new DMSequence(new fileSequence((Object[]) (Object[]) obj)));
                    } else {
                        props
                                .put(dmTags[t].getGroup() + "," + dmTags[t].getElement(),
                                        obj);
                    }
                }
            }

            // Here the syntax is matched anywhere in the string, not only as a prefix. The file is
            // reopened by name, and taval's last entry supplies the offset and byte order.
            if ((tranferSyntax.indexOf(DMUtils.TS_JPEGBaseline) != -1)
                    || (tranferSyntax.indexOf(DMUtils.TS_JPEGLossless) != -1)
                    || (tranferSyntax.indexOf(DMUtils.TS_RLELossless) != -1)) { // JPEG
                // or
                // RLE
                // compression
                return getCompressedImages(file_name, taval[taval.length - 1].fileOffset, totalFrames, width, height, photometricInterpretation, (Integer) get(taval, 0x0028, 0x0100), // bits
                        // allocated
                        taval[taval.length - 1].isLittleEndian(), tranferSyntax, props);
            }

            bImg = new BufferedImage[totalFrames];

            byte[] pixels;

            // Pixels per frame. For example, 256x256 gives 65536, which is also the stride between
            // frames in the pixel array.
            int pixels_single = width * height;

            if (photometricInterpretation.equals("MONOCHROME2")
                    || photometricInterpretation.equals("MONOCHROME1")) { // gray
                // scale
                if (((Integer) get(taval, 0x0028, 0x0100)).intValue() == 16) {
                    short[] buffer = (short[]) get(taval, 0x7FE0, 0x0010);
                    short[] f_buffer;

                    for (int ii = 0; ii < totalFrames; ii++) {
                        f_buffer = new short[pixels_single];

                        // The product is computed in long so that (ii + 1) * pixels_single cannot
                        // overflow int. Example: with 131072 shorts and 65536 per frame, frame
                        // ii=2 needs 196608 shorts and is left all zero instead of throwing.
                        if ((long) buffer.length < (long) (ii + 1) * pixels_single) {
                            System.err
                                    .println("Pixel data too short: "
                                            + buffer.length
                                            + " < "
                                            + pixels_single
                                            + ". Returning empty frame.");
                        } else {
                            System.arraycopy(buffer, ii * pixels_single, f_buffer, 0,
                                    pixels_single);
                        }

                        // The frame number is set on the shared table just before cloning, so each
                        // frame's clone carries its own value.
                        props.put("0,1", new Integer(ii + 1));
                        bImg[ii] = build16bitImage(width, height, f_buffer, 0,
                                pixelRepresentation, (Hashtable) props.clone());

                    } // for frames

                } else { // 8 bit

                    Object obj = get(taval, 0x7FE0, 0x0010);

                    // give preference to unsigned data
                    if (obj instanceof byte[]) {
                        // All frames share the parsed byte array without copying, and frame ii
                        // starts at offset ii * pixels_single. Writing to one image's raster
                        // therefore changes the parsed buffer.
                        pixels = (byte[]) (byte[]) obj;

                        for (int ii = 0; ii < totalFrames; ii++) {
                            props.put("0,1", new Integer(ii + 1));
                            bImg[ii] = build8bitImage(width, height, pixels,
                                    ii * pixels_single, (Hashtable) props.clone());
                        } // for frames

                    } else if (obj instanceof short[]) { // assume signed
                        short[] buf = (short[]) (short[]) obj;
                        for (int ii = 0; ii < totalFrames; ii++) {
                            pixels = new byte[pixels_single];
                            ShortBuffer sb = ByteBuffer.wrap(pixels).order(
                                    taval[taval.length - 1].isLittleEndian() ? ByteOrder.LITTLE_ENDIAN
                                            : ByteOrder.BIG_ENDIAN).asShortBuffer();
                            // 8-bit samples that arrive as shorts are written back in file byte
                            // order to restore the byte sequence. The start index is counted in
                            // shorts. Example: with 64x64 = 4096 bytes per frame, frame 1 starts
                            // at short 2048, which is byte 4096. With an odd pixel count, the last
                            // byte of each frame stays zero.
                            sb.put(buf, pixels_single * ii / 2, pixels_single / 2);

                            props.put("0,1", new Integer(ii + 1));
                            bImg[ii] = build8bitImage(width, height, pixels, 0,
                                    (Hashtable) props.clone());
                        } // for frames

                    }
                }

            } else if (photometricInterpretation.equals("RGB")) { // color
                // scale
                Object buffer1 = get(taval, 0x7FE0, 0x0010);

                byte[] p1 = null;

                // give preference to unsigned data

                if (buffer1 instanceof byte[]) {
                    p1 = (byte[]) (byte[]) buffer1;

                } else {
                    // Short data is converted to bytes in file byte order, so p1 always holds
                    // interleaved 8-bit R, G and B samples.
                    p1 = SimpleUtilities.shortToByte((short[]) (short[]) buffer1,
                            taval[taval.length - 1].isLittleEndian());
                }

                for (int ii = 0; ii < totalFrames; ii++) {
                    props.put("0,1", new Integer(ii + 1));
                    // Each pixel takes 3 bytes, so frame ii starts at ii * width * height * 3. For
                    // example, 100x100 puts frame 2 at byte 60000.
                    bImg[ii] = buildRGBImage(width, height, p1, ii * pixels_single
                            * 3, (Hashtable) props.clone());
                }

            } else {
                // For an unsupported interpretation, the array is still returned with totalFrames
                // entries, all null.
                System.out.println("Unsupported image type \""
                        + photometricInterpretation + "\"");

            }

            return bImg;

        } catch (FileNotFoundException e) {
            throw new DMException(e);
        }
    }

    /**
     * The caller owns dp and must already have set its file, as main does. This overload neither
     * sets nor clears the file. Compressed syntaxes produce blank frames here instead of being
     * decoded.
     */
    public static BufferedImage[] getImages(dicomParser dp, DMTag[] dmTags) {

        int tagValues[][] = { { 0x0002, 0x0010 }, // transfer syntax
                { 0x0010, 0x0010 }, // patient name
                { 0x0028, 0x0002 }, // samplesPerPixel
                { 0x0028, 0x0004 }, // photometric interpretation
                { 0x0028, 0x0008 }, // no of frames
                { 0x0028, 0x0010 }, // no of rows
                { 0x0028, 0x0011 }, // no of columns
                { 0x0028, 0x0012 }, // planes
                { 0x0028, 0x0100 }, // bits allocated
                { 0x0028, 0x0101 }, // bits stored
                { 0x0028, 0x0102 }, // high bit
                { 0x0028, 0x0103 }, // pixel representation
                { 0x7FE0, 0x0010 }, // pixel data
        };

        int size = (dmTags != null) ? dmTags.length : 0;

        tagValue[] taval = new tagValue[tagValues.length + size];

        for (int i = 0; i < tagValues.length; i++) {
            taval[i] = new tagValue(tagValues[i][0], tagValues[i][1]);
        }

        if (dmTags != null) {
            for (int i = 0; i < dmTags.length; i++) {
                taval[tagValues.length + i] = new tagValue(dmTags[i].getGroup(),
                        dmTags[i].getElement());
            }

            Arrays.sort(taval);
        }

        // fill reads from whatever file dp currently has open.
        dp.fill(taval);

        String tranferSyntax = ((String) get(taval, 0x0002, 0x0010)).trim();
        String photometricInterpretation = ((String) get(taval, 0x0028, 0x0004))
                .trim();
        int height = (Integer) get(taval, 0x0028, 0x0010);
        int width = (Integer) get(taval, 0x0028, 0x0011);
        int pixelRepresentation = (Integer) get(taval, 0x0028, 0x0103);
        int totalFrames = (get(taval, 0x0028, 0x0008) != null) ? Integer
                .parseInt((String) get(taval, 0x0028, 0x0008)) : 1;

        java.util.Hashtable props = new java.util.Hashtable(1 + size);
        BufferedImage[] bImg;

        try {
            props.put("16,16", PersonName.toFormattedString(((String) get(taval, 0x0010, 0x0010)).trim()));
        } catch (Exception e) {
            System.out.println("Patient Name (0x0010,0x0010) not found!");
        }

        for (int t = 0; t < size; t++) {
            Object obj = get(taval, dmTags[t].getGroup(), dmTags[t].getElement());
            if (obj != null) {
                if (obj.getClass() == Object[].class)
                    props.put(dmTags[t].getGroup() + "," + dmTags[t].getElement(),
                            new DMSequence(new fileSequence((Object[]) (Object[]) obj)));
                else
                    props.put(dmTags[t].getGroup() + "," + dmTags[t].getElement(), obj);
            }
        }

        bImg = new BufferedImage[totalFrames];
        int pixels_single = width * height;
        byte[] pixels;

        if ((tranferSyntax.indexOf(DMUtils.TS_JPEGBaseline) != -1)
                || (tranferSyntax.indexOf(DMUtils.TS_JPEGLossless) != -1)
                || (tranferSyntax.indexOf(DMUtils.TS_RLELossless) != -1)) {
            // Each frame becomes an all-zero 8-bit image of width x height. No frame number is
            // stored under "0,1" on this path.
            System.err.println("Compressed images not supported. Returning empty frame(s).");
            for (int ii = 0; ii < totalFrames; ii++) {
                pixels = new byte[pixels_single];
                bImg[ii] = build8bitImage(width, height, pixels, 0, (Hashtable) props.clone());
            }
            return bImg;
        }

        if (photometricInterpretation.equals("MONOCHROME2") || photometricInterpretation.equals("MONOCHROME1")) { // gray scale

            Integer bitsAllocated = (Integer) get(taval, 0x0028, 0x0100);

            // without bits allocated the data is treated as 16 bit
            if (bitsAllocated == null || bitsAllocated.intValue() == 16) {
                short[] buffer = (short[]) get(taval, 0x7FE0, 0x0010);
                short[] f_buffer;

                for (int ii = 0; ii < totalFrames; ii++) {
                    f_buffer = new short[pixels_single];

                    if ((long) buffer.length < (long) (ii + 1) * pixels_single) {
                        System.err.println("Pixel data too short: " + buffer.length + " < " + pixels_single + ". Returning empty frame.");
                    } else {
                        System.arraycopy(buffer, ii * pixels_single, f_buffer, 0, pixels_single);
                    }

                    props.put("0,1", new Integer(ii + 1));
                    bImg[ii] = build16bitImage(width, height, f_buffer, 0, pixelRepresentation, (Hashtable) props.clone());
                }
            } else {
                Object obj = get(taval, 0x7FE0, 0x0010);

                if (obj instanceof byte[]) {
                    pixels = (byte[]) (byte[]) obj;

                    for (int ii = 0; ii < totalFrames; ii++) {
                        props.put("0,1", new Integer(ii + 1));
                        bImg[ii] = build8bitImage(width, height, pixels, ii * pixels_single, (Hashtable) props.clone());
                    }

                } else if (obj instanceof short[]) {
                    short[] buf = (short[]) (short[]) obj;
                    for (int ii = 0; ii < totalFrames; ii++) {
                        pixels = new byte[pixels_single];
                        ShortBuffer sb = ByteBuffer.wrap(pixels).order(taval[taval.length - 1].isLittleEndian()
                                ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN).asShortBuffer();
                        // Same rebuild as in the file-based overload: the start index is counted
                        // in shorts, and each frame gets pixels_single / 2 shorts in file byte
                        // order.
                        sb.put(buf, pixels_single * ii / 2, pixels_single / 2);

                        props.put("0,1", new Integer(ii + 1));
                        bImg[ii] = build8bitImage(width, height, pixels, 0, (Hashtable) props.clone());
                    }
                }
            }

        } else if (photometricInterpretation.equals("RGB")) { // color scale
            Object buffer1 = get(taval, 0x7FE0, 0x0010);

            byte[] p1 = null;

            // give preference to unsigned data

            if (buffer1 instanceof byte[]) {
                p1 = (byte[]) (byte[]) buffer1;
            } else {
                // Short pixel data is converted to bytes in the order taken from taval's last
                // entry, matching the file-based overload.
                p1 = SimpleUtilities.shortToByte((short[]) (short[]) buffer1, taval[taval.length - 1].isLittleEndian());
            }

            for (int ii = 0; ii < totalFrames; ii++) {
                props.put("0,1", new Integer(ii + 1));
                bImg[ii] = buildRGBImage(width, height, p1, ii * pixels_single * 3, (Hashtable) props.clone());
            }

        } else {
            System.out.println("Unsupported image type \"" + photometricInterpretation + "\"");
        }

        return bImg;
    }

    /**
     * Wraps pxArray without copying. The pixel stride is 3, the scanline stride is width * 3, and
     * the data buffer covers width * height * 3 bytes starting at offset.
     */
    public static BufferedImage buildRGBImage(int width, int height,
            byte[] pxArray, int offset, Hashtable props) {

        // Prepare a pixel interleaved WritableRaster with a pixelStride of 3
        // and band offsets of 0, 1, 2 for the three bands
        WritableRaster raster = Raster.createInterleavedRaster(
                new DataBufferByte(pxArray, width * height * 3, offset), width,
                height, width * 3, 3, new int[] { 0, 1, 2 }, null);

        // Color model
        ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);
        int[] nBits = { 8, 8, 8 };
        ColorModel cm = new ComponentColorModel(cs, nBits, false, false,
                Transparency.OPAQUE, DataBuffer.TYPE_BYTE);

        try {
            // Stores an enumeration of the table's keys under PROPERTY_HASH in the table passed
            // in, which callers pass as a clone. Any exception from the put, including a null
            // table, is ignored.
            props.put("PROPERTY_HASH", props.keys());
        } catch (Exception e) {
        }

        // Finally build a BufferedImage
        BufferedImage bi = new BufferedImage(cm, raster, cm
                .isAlphaPremultiplied(), props);
        return bi;

    }

    /**
     * Convenience overload that passes 0 for bitsStored.
     */
    public static BufferedImage build16bitImage(int width, int height,
            short[] pxArray, int offset, Hashtable props) {
        return build16bitImage(width, height, pxArray, offset, 0, props);
    }

    /**
     * Builds a single-band unsigned 16-bit grayscale image over pxArray, starting at offset,
     * without copying. The data buffer covers width * height shorts.
     */
    public static BufferedImage build16bitImage(int width, int height,
            short[] pxArray, int offset, int bitsStored, Hashtable props) {

        WritableRaster raster;
        ColorModel cm;
        int[] nBits;

        // Prepare a raster that stores 16-bit unsigned shorts
        raster = Raster.createInterleavedRaster(new DataBufferUShort(pxArray,
                width * height, offset), width, height, width, 1, new int[] { 0 },
                null);

        ColorSpace grayCSpace = ColorSpace.getInstance(ColorSpace.CS_GRAY);

        nBits = new int[] { 16 };

        cm = new ComponentColorModel(grayCSpace, nBits, false, false,
                Transparency.OPAQUE, DataBuffer.TYPE_USHORT);

        try {
            props.put("PROPERTY_HASH", props.keys());
        } catch (Exception e) {
        }

        // Finally build a BufferedImage

        BufferedImage bi = new BufferedImage(cm, raster,
                cm.isAlphaPremultiplied(), props);
        return bi;

    }

    /**
     * Builds a single-band 8-bit grayscale view over pxArray, starting at offset. Frames that
     * share one array differ only in offset.
     */
    public static BufferedImage build8bitImage(int width, int height,
            byte[] pxArray, int offset, Hashtable props) {

        // Prepare a pixel interleaved WritableRaster with a pixelStride of 1
        // for the only band
        WritableRaster raster = Raster.createInterleavedRaster(
                new DataBufferByte(pxArray, width * height, offset), width,
                height, width, 1, new int[] { 0 }, null);

        // Color model
        ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);

        int[] nBits = { 8 };
        ColorModel cm = new ComponentColorModel(cs, nBits, false, false,
                Transparency.OPAQUE, DataBuffer.TYPE_BYTE);

        try {
            props.put("PROPERTY_HASH", props.keys());
        } catch (Exception e) {
        }

        // Finally build a BufferedImage
        BufferedImage bi = new BufferedImage(cm, raster, cm
                .isAlphaPremultiplied(), props);

        return bi;
    }

    /**
     * Same layout as the 16-bit builder, but with int samples and a 32-bit grayscale color model.
     */
    public static BufferedImage build32bitImage(int width, int height,
            int[] pxArray, int offset, Hashtable props) {
        WritableRaster raster;
        raster = Raster.createInterleavedRaster(new DataBufferInt(pxArray,
                width * height, offset),
                width, height, width, 1, new int[] { 0 }, null);

        ColorSpace grayCSpace = ColorSpace.getInstance(ColorSpace.CS_GRAY);

        int[] nBits = { 32 };
        ColorModel cm = new ComponentColorModel(grayCSpace, nBits, false,
                false, Transparency.OPAQUE, DataBuffer.TYPE_INT);

        try {
            props.put("PROPERTY_HASH", props.keys());
        } catch (Exception ex) {
        }

        // Finally build a BufferedImage
        BufferedImage bi = new BufferedImage(cm, raster, cm
                .isAlphaPremultiplied(), props);

        return bi;
    }

    /**
     * Each argument is read as a file through one parser, using the caller-owned overload with no
     * extra tags. A missing file is printed, and processing continues with the next file.
     */
    public static void main(String args[]) {
        if (args.length != 0) {
            String testfile;
            String[] file_array = args;
            dicomParser dp = new dicomParser();
            BufferedImage[] img = null;

            for (int fc = 0; fc < file_array.length; fc++) {
                try {
                    testfile = file_array[fc];
                    dp.setFile(testfile);
                    img = getImages(dp, null);
                    dp.clearFile();
                    jport.display(img);

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
