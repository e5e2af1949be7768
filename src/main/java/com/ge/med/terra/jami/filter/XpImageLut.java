/*
 * Builds tone-mapping lookup tables that keep the dark and bright ends linear and bend a middle
 * band with a gamma curve, then applies them to image pixels. The constructor runs calcLut twice:
 * once at 16384 entries, for 16-bit data and for a grey IndexColorModel, and once at 256 entries,
 * for 8-bit and packed RGB data. execute chooses the table from the source DataBuffer type. g1, g2
 * and g3 create shared tables on first use that differ only in gamma.
 */
package com.ge.med.terra.jami.filter;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;

public class XpImageLut {
    private static XpImageLut g1 = null;
    private static XpImageLut g2 = null;
    private static XpImageLut g3 = null;

    // member data
    private short[] lutShort = null;
    private int[] lutByte = null;

    private double _widthRatio = 1.0;
    private double _gamma = 1.0;
    private String lutName = "";

    private IndexColorModel icm = null;

    /**
     * The calcLut results are normalised to [0, 1). Example at size 16384 with ratio 100/256: the
     * curved band spans indices 1791 to 14593.
     */
    public XpImageLut(String name, double widthRatio, double gamma) {
        this.lutName = name;
        this._widthRatio = widthRatio;
        this._gamma = gamma;

        // short table size
        int size = 16384;

        lutShort = new short[size];
        double[] values = new double[size];
        int[] rgb = new int[size];
        this.calcLut(values, size);
        for (int i = 0; i < size; i++) {
            // scale the value to the short table range.
            lutShort[i] = (short) (size * values[i]);

            // The same value becomes an 8-bit grey level that is copied into the red, green and
            // blue bytes of the colour map entry.
            long v = 0xFF & (long) (255 * values[i]);
            rgb[i] = (int) ((v << 16) | (v << 8) | v);
        }

        // instantiate the IndexColorModel
        icm = new LutIndexColorModel(name, 16, rgb.length, rgb, 0, false, -1, DataBuffer.TYPE_USHORT);

        // byte table size: 8 bit
        size = 256;

        lutByte = new int[size];
        this.calcLut(values, size);
        for (int i = 0; i < size; i++) {
            // scale the value properly to emulate 8 bit.
            lutByte[i] = (int) (size * values[i]);
        }
    }

    public IndexColorModel getLUT() {
        return icm;
    }

    public static XpImageLut g1() {
        if (g1 == null) {
            g1 = new XpImageLut("g1", 100.0/256.0, 1.2);
        }
        return g1;
    }

    public String getGSEName() {
        return this.lutName;
    }

    @Override
    public final String toString() {
        return "LUT: " + this.lutName;
    }

     public static XpImageLut g2() {
        if (g2 == null) {
            g2 = new XpImageLut("g2", 100.0/256.0, 1.3);
        }
        return g2;
    }

    public static XpImageLut g3() {
        if (g3 == null) {
            g3 = new XpImageLut("g3", 100.0/256.0, 1.5);
        }
        return g3;
    }

    public final double getGamma() {
        return this._gamma;
    }

    public final double getWidthRatio() {
        return this._widthRatio;
    }

    /**
     * Fills values[0..size) in four stretches: identity below leftEdge, a gamma curve rising to
     * half, the mirrored curve up to rightEdge, and identity again. For size 256 and ratio
     * 100/256: ratioSize is 100, half is 128, leftEdge is 27 and rightEdge is 229. Index 27 gives
     * 27/256, 127 gives 127/256, 128 gives 128/256 and 229 gives 229/256, so the pieces join.
     * Between these points, a gamma above 1 darkens the lower band and brightens the upper band,
     * which raises mid-range contrast.
     */
    private void calcLut(double[] values, int size) {
        if (size < 2) {
            size = 2;
        }

        // size/2 is integer division before widening, so half is a whole number.
        double half = size/2;

        int startIdx = 0;
        double ratioSize = _widthRatio * size;
        double leftEdge = half - 1 - ratioSize;
        double rightEdge = half + 1 + ratioSize;

        // [0, linear interpolation)
        double pos = 0.0;
        int i = 0;
        while (pos < leftEdge) {
            values[i++] = pos/size;
            pos += 1.0;
        }

        // [linear interpolation, 0.5)
        pos = leftEdge;
        i = (int)leftEdge;
        while (pos < half) {
            double value = ((Math.pow((pos - leftEdge) / ratioSize, _gamma) * ratioSize) + leftEdge) / size;
            values[i++] = value;
            pos += 1.0;
        }

        // [0.5, linear interpolation)
        pos = half;
        i = (int)half;
        while (pos < rightEdge) {
            // This guard stops writes past the table when rightEdge exceeds size, as a large width
            // ratio allows.
            if (i < size) {
                double value = ((-Math.pow((ratioSize + half - pos) / ratioSize, _gamma) * ratioSize) + (ratioSize + half)) / size;
                values[i] = value;
            }
            i++;
            pos += 1.0;
        }

        // [linear interpolation, size)
        i = (int)rightEdge;
        pos = rightEdge;
        while (i < size) {
            values[i++] = pos/size;
            pos += 1.0;
        }

        int quarter = size/4;
        int halfIdx = size/2;
    }

    /**
     * The destination must be a BufferedImage whose DataBuffer has the same class as the source's
     * and at least as many elements, or the casts or indexing fail.
     */
    public void execute(RenderedImage source, RenderedImage destination) {
        Raster data = source.getData();
        WritableRaster raster = ((BufferedImage)destination).getRaster();

        // access the raw data
        DataBuffer srcBuffer = data.getDataBuffer();
        if (srcBuffer instanceof DataBufferByte) {
            DataBufferByte byteSrc = (DataBufferByte)srcBuffer;
            DataBufferByte dstBuffer = (DataBufferByte)raster.getDataBuffer();

            // byte-based image data (8-bit)
            byte[] srcData = byteSrc.getData();
            byte[] dstData = dstBuffer.getData();
            int length = this.lutByte.length;
            // Each unsigned byte 0..255 indexes the 256-entry table directly.
            for (int i = 0; i < srcData.length; i++) {
                int v = srcData[i] & 0xFF;
                if (v < 0) {
                    v = -v;
                }
                if (v >= length) {
                    v = length-1;
                }
                dstData[i] = (byte)this.lutByte[v];
            }
        } else if (srcBuffer instanceof DataBufferInt) {
            DataBufferInt intSrc = (DataBufferInt)srcBuffer;
            DataBufferInt dstBuffer = (DataBufferInt)raster.getDataBuffer();

            int[] srcData = intSrc.getData();
            int[] dstData = dstBuffer.getData();
            int length = this.lutByte.length;
            // Each packed RGB pixel has its red, green and blue bytes mapped through the 8-bit
            // table separately. The (byte)255 alpha sign-extends to 0xFF000000, so every output
            // pixel is opaque.
            for (int i = 0; i < srcData.length; i++) {
                int v = srcData[i];
                byte alpha = (byte)255;
                int r = ((v >> 16) & 0x000000FF);
                int g = ((v >> 8) & 0x000000FF);
                int b = (v & 0x000000FF);
                if (r < 0) {
                    r = -r;
                }
                if (g < 0) {
                    g = -g;
                }
                if (b < 0) {
                    b = -b;
                }
                if (r >= length) {
                    r = length -1;
                }
                if (g >= length) {
                    g = length -1;
                }
                if (b >= length) {
                    b = length -1;
                }
                long newV = (alpha << 24) | ((this.lutByte[r] & 0xFF) << 16) | ((this.lutByte[g] & 0xFF) << 8) | (this.lutByte[b] & 0xFF);

                dstData[i] = (int)newV;
            }
        } else {
            // short-based image data (16-bit)
            DataBuffer buffer = srcBuffer;
            short[] srcShorts = null;
            short[] dstShorts = null;

            DataBuffer dstBuffer = raster.getDataBuffer();
            if (buffer instanceof DataBufferUShort) {
                DataBufferUShort ushortSrc = (DataBufferUShort)buffer;
                DataBufferUShort ushortDst = (DataBufferUShort)dstBuffer;
                srcShorts = ushortSrc.getData();
                dstShorts = ushortDst.getData();
            } else if (buffer instanceof DataBufferShort) {
                DataBufferShort shortSrc = (DataBufferShort)buffer;
                DataBufferShort shortDst = (DataBufferShort)dstBuffer;
                srcShorts = shortSrc.getData();
                dstShorts = shortDst.getData();
            }

            // Float, double and other buffer types set neither array, so the destination is left
            // unchanged.
            if (srcShorts != null && dstShorts != null) {
                int length = this.lutShort.length;
                for (int i = 0; i < srcShorts.length; i++) {
                    // Unsigned samples are masked to 0..65535 and signed ones keep their sign.
                    // Negatives clamp to 0 and anything above 16383 clamps to the last entry. For
                    // example, 20000 maps through index 16383.
                    int sample = (buffer instanceof DataBufferUShort) ? (srcShorts[i] & 0xFFFF) : srcShorts[i];
                    if (sample < 0) {
                        sample = 0;
                    }
                    if (sample >= length) {
                        sample = (short)(length-1);
                    }
                    dstShorts[i] = this.lutShort[sample];
                }
            }
        }
    }

    /**
     * Colour model that reports the table name and takes its hash from the colour-map array
     * reference, so each table instance hashes by identity.
     */
    private static class LutIndexColorModel extends IndexColorModel {
        private String lutName = "";
        private int hash = 0;

        public LutIndexColorModel(String lutName, int bits, int size, int[] cmap, int start, boolean hasAlpha, int transparentPixel, int transferType) {
            super(bits, size, cmap, start, hasAlpha, transparentPixel, transferType);

            this.lutName = lutName;
            hash = cmap.hashCode();
        }

        @Override
        public final String toString() {
            return this.lutName;
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }
}
