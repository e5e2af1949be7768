/*
 * Stand-in for the third-party DICOM toolkit (com.archimed.dicom), written for this project:
 * pixel data compression. Frames are decoded by ImageIO (JPEG baseline, and JPEG lossless through
 * the ImageIO JPEG reader of the imageio-jpeg library) and by the DICOM RLE decoder here; the
 * encoder here writes JPEG lossless, process 14 with first-order prediction, for images of one
 * sample per pixel of 8 or 16 bits.
 */
package com.archimed.dicom.codec;

import com.archimed.dicom.DicomException;
import com.archimed.dicom.DicomObject;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.imageio.ImageIO;

public class Compression {

    /** JPEG baseline (process 1) */
    public static final int JPEG_BASELINE = 8196;
    /** JPEG lossless, first-order prediction (process 14) */
    public static final int JPEG_LOSSLESS = 8197;
    /** RLE lossless */
    public static final int RLE = 8198;

    private final DicomObject dicomObject;

    public Compression(DicomObject dicomObject) {
        this.dicomObject = dicomObject;
    }

    public DicomObject getDicomObject() {
        return dicomObject;
    }

    /**
     * Compresses the pixel data in place as JPEG lossless, process 14 with first-order
     * prediction (transfer syntax 1.2.840.10008.1.2.4.70): one sample per pixel of 8 or 16 bits,
     * every frame a fragment of encapsulated pixel data. Other data sets and types stay as they
     * are and are reported.
     */
    public void compress(int type) throws DicomException {
        DicomObject fmi = dicomObject.getFileMetaInformation();
        String ts = fmi == null || fmi.get_ge(2, 0x10) == null ? "1.2.840.10008.1.2"
                : fmi.get_ge(2, 0x10).toString().trim();
        int bits = number(0x100, 0), rows = number(0x10, 0), cols = number(0x11, 0);
        Object px = dicomObject.get_ge(0x7fe0, 0x10);
        if (type != JPEG_LOSSLESS || !ts.matches("1\\.2\\.840\\.10008\\.1\\.2(\\.1|\\.2)?")
                || number(2, 1) != 1 || (bits != 8 && bits != 16) || px == null)
            throw new DicomException("No encoder for compression type " + type + " of this "
                    + bits + "-bit " + ts + " data set; pixel data left uncompressed");
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        for (int f = 0, n = rows * cols; f < number(8, 1); f++) {
            int[] v = new int[n];
            for (int i = 0; i < n; i++) {
                int k = f * n + i;
                if (px instanceof short[])
                    v[i] = bits == 16 ? ((short[]) px)[k] & 0xffff : ((short[]) px)[k / 2] >> (k % 2 * 8) & 0xff;
                else
                    v[i] = bits == 16 ? (((byte[]) px)[2 * k] & 0xff) | (((byte[]) px)[2 * k + 1] & 0xff) << 8
                            : ((byte[]) px)[k] & 0xff;
            }
            byte[] jpeg = encodeFrame(v, cols, rows, bits);
            item(pixels, 0xe000, (jpeg.length + 1) & ~1);
            pixels.write(jpeg, 0, jpeg.length);
            if ((jpeg.length & 1) != 0)
                pixels.write(0);
        }
        // the data set without pixel data in the new transfer syntax, then the encapsulated
        // pixel data: empty offset table, the fragments, sequence delimiter; read back in
        try {
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            dicomObject.deleteItem_ge(0x7fe0, 0x10);
            dicomObject.write(file, true, "1.2.840.10008.1.2.4.70");
            file.write(new byte[] { (byte) 0xe0, 0x7f, 0x10, 0, 'O', 'B', 0, 0, -1, -1, -1, -1 });
            item(file, 0xe000, 0);
            pixels.writeTo(file);
            item(file, 0xe0dd, 0);
            dicomObject.read(new ByteArrayInputStream(file.toByteArray()));
        } catch (IOException e) {
            throw new DicomException(e.getMessage());
        }
    }

    /** The value of (0028,e) as a number, or def when it is missing. */
    private int number(int e, int def) {
        Object v = dicomObject.get_ge(0x28, e);
        return v == null ? def : Integer.parseInt(v.toString().trim());
    }

    /** An item tag (FFFE,e) with its length, little endian. */
    private static void item(ByteArrayOutputStream out, int e, int length) {
        ByteBuffer b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        out.write(b.putShort((short) 0xfffe).putShort((short) e).putInt(length).array(), 0, 8);
    }

    /**
     * One frame as a JPEG lossless stream (ITU T.81 annex H): SOF3 of precision p, one
     * component, predictor 1, and a Huffman table built from the frame's difference
     * categories (annex K.2).
     */
    static byte[] encodeFrame(int[] v, int width, int height, int p) {
        int[] diff = new int[v.length];
        long[] freq = new long[18];
        for (int i = 0; i < v.length; i++) {
            int pred = i % width > 0 ? v[i - 1] : i > 0 ? v[i - width] : 1 << (p - 1);
            int d = (v[i] - pred) & 0xffff;
            diff[i] = d > 32768 ? d - 65536 : d;
            freq[category(diff[i])]++;
        }
        // code sizes (figure K.1), with one reserved symbol so no code is all ones
        freq[17] = 1;
        int[] size = new int[18], others = new int[18], count = new int[33];
        Arrays.fill(others, -1);
        while (true) {
            int v1 = -1, v2 = -1;
            for (int s = 17; s >= 0; s--)
                if (freq[s] > 0 && (v1 < 0 || freq[s] < freq[v1]))
                    v1 = s;
            for (int s = 17; s >= 0; s--)
                if (freq[s] > 0 && s != v1 && (v2 < 0 || freq[s] < freq[v2]))
                    v2 = s;
            if (v2 < 0)
                break;
            freq[v1] += freq[v2];
            freq[v2] = 0;
            for (size[v1]++; others[v1] >= 0; size[v1]++)
                v1 = others[v1];
            others[v1] = v2;
            for (size[v2]++; others[v2] >= 0; size[v2]++)
                v2 = others[v2];
        }
        for (int s = 0; s < 18; s++)
            count[size[s]]++;
        // no code longer than 16 bits (figure K.3), then the reserved code dropped
        for (int i = 32; i > 16; ) {
            if (count[i] > 0) {
                int j = i - 2;
                while (count[j] == 0)
                    j--;
                count[i] -= 2;
                count[i - 1]++;
                count[j + 1] += 2;
                count[j]--;
            } else {
                i--;
            }
        }
        int last = 16;
        while (count[last] == 0)
            last--;
        count[last]--;
        // canonical codes in the order of size (figure C.1, C.2)
        ByteArrayOutputStream values = new ByteArrayOutputStream();
        for (int l = 1; l <= 32; l++)
            for (int s = 0; s < 17; s++)
                if (size[s] == l)
                    values.write(s);
        byte[] huffval = values.toByteArray();
        int[] code = new int[17], length = new int[17];
        for (int l = 1, k = 0, c = 0; l <= 16; l++, c <<= 1)
            for (int n = 0; n < count[l]; n++, k++, c++) {
                code[huffval[k]] = c;
                length[huffval[k]] = l;
            }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] { -1, (byte) 0xd8, -1, (byte) 0xc3, 0, 11, (byte) p,
                (byte) (height >> 8), (byte) height, (byte) (width >> 8), (byte) width, 1, 1, 0x11, 0,
                -1, (byte) 0xc4, 0, (byte) (19 + huffval.length), 0 }, 0, 20);
        for (int l = 1; l <= 16; l++)
            out.write(count[l]);
        out.write(huffval, 0, huffval.length);
        out.write(new byte[] { -1, (byte) 0xda, 0, 8, 1, 1, 0, 1, 0, 0 }, 0, 10);
        long acc = 0;
        int n = 0;
        for (int d : diff) {
            int ssss = category(d);
            acc = acc << length[ssss] | code[ssss];
            n += length[ssss];
            if (ssss > 0 && ssss < 16) {
                acc = acc << ssss | (d < 0 ? d - 1 : d) & (1 << ssss) - 1;
                n += ssss;
            }
            for (; n >= 8; n -= 8) {
                int b = (int) (acc >> (n - 8)) & 0xff;
                out.write(b);
                if (b == 0xff)
                    out.write(0);
            }
        }
        if (n > 0) {
            int b = (int) (acc << (8 - n) | (1 << (8 - n)) - 1) & 0xff;
            out.write(b);
            if (b == 0xff)
                out.write(0);
        }
        out.write(0xff);
        out.write(0xd9);
        return out.toByteArray();
    }

    /** The difference category SSSS: the number of bits of |d| (16 for 32768). */
    private static int category(int d) {
        return 32 - Integer.numberOfLeadingZeros(Math.abs(d));
    }

    /**
     * Decodes one compressed frame into raw pixel bytes: 8-bit samples in order, 16-bit samples
     * little endian, colour samples interleaved.
     */
    public static byte[] decompressFrame(int type, byte[] frame, int width, int height)
            throws DicomException {
        if (type == RLE)
            return decodeRle(frame, width, height);
        BufferedImage img;
        try {
            img = ImageIO.read(new ByteArrayInputStream(frame));
        } catch (IOException e) {
            throw new DicomException("Cannot decode frame: " + e.getMessage());
        }
        if (img == null)
            throw new DicomException("No decoder for compression type " + type);
        Raster r = img.getRaster();
        if (r.getDataBuffer() instanceof DataBufferByte && r.getNumBands() <= 3) {
            byte[] out = new byte[width * height * r.getNumBands()];
            r.getDataElements(0, 0, Math.min(width, r.getWidth()), Math.min(height, r.getHeight()), out);
            return out;
        }
        int[] samples = r.getPixels(0, 0, r.getWidth(), r.getHeight(), (int[]) null);
        ByteBuffer bb = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int s : samples)
            bb.putShort((short) s);
        return bb.array();
    }

    private static byte[] decodeRle(byte[] frame, int width, int height) throws DicomException {
        ByteBuffer hdr = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
        int segments = hdr.getInt(0);
        if (segments < 1 || segments > 15)
            throw new DicomException("Bad RLE header: " + segments + " segments");
        int pixels = width * height;
        byte[][] planes = new byte[segments][pixels];
        for (int s = 0; s < segments; s++) {
            int start = hdr.getInt(4 + 4 * s);
            int end = s + 1 < segments ? hdr.getInt(8 + 4 * s) : frame.length;
            int in = start, out = 0;
            while (in < end && out < pixels) {
                int n = frame[in++];
                if (n >= 0) {
                    for (int i = 0; i <= n && in < end && out < pixels; i++)
                        planes[s][out++] = frame[in++];
                } else if (n != -128) {
                    byte b = frame[in++];
                    for (int i = 0; i < 1 - n && out < pixels; i++)
                        planes[s][out++] = b;
                }
            }
        }
        byte[] raw = new byte[pixels * segments];
        for (int p = 0; p < pixels; p++) {
            if (segments == 2) {
                // segment 0 holds the most significant bytes
                raw[2 * p] = planes[1][p];
                raw[2 * p + 1] = planes[0][p];
            } else {
                for (int s = 0; s < segments; s++)
                    raw[p * segments + s] = planes[s][p];
            }
        }
        return raw;
    }
}
