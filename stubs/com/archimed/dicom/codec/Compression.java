/*
 * Stand-in for the third-party DICOM toolkit (com.archimed.dicom), written for this project:
 * pixel data compression. Frames are decoded by Java's ImageIO where it can read the format
 * (JPEG baseline) and by the DICOM RLE decoder here; encoding needs a codec Java does not have.
 */
package com.archimed.dicom.codec;

import com.archimed.dicom.DicomException;
import com.archimed.dicom.DicomObject;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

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
     * Compresses the pixel data in place. Java offers no encoder for the DICOM compressed
     * transfer syntaxes, so this reports that the data set stays as it is.
     */
    public void compress(int type) throws DicomException {
        throw new DicomException("No encoder for compression type " + type
                + "; pixel data left uncompressed");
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
