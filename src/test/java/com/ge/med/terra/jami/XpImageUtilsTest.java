/*
 * Checks XpImageUtils.calcStats on small 16-bit gray images, with the raw shorts written straight
 * into the data buffer. Expected values follow from the raw pixels through value × slope +
 * intercept, which is 2·v + 5 in the first test. The cases cover all-negative signed pixels,
 * unsigned pixels above the short range, and a mask narrower than the image.
 */
package com.ge.med.terra.jami;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;

import org.junit.Test;

public class XpImageUtilsTest {

    /** A signed image whose pixels are all negative reports its true maximum, after rescale. */
    @Test
    public void statisticsOfAnAllNegativeSignedImage() {
        BufferedImage img = new BufferedImage(4, 2, BufferedImage.TYPE_USHORT_GRAY);
        // The raster's backing array, so the writes below become the pixel values without
        // conversion.
        short[] px = ((DataBufferUShort) img.getRaster().getDataBuffer()).getData();
        // Negative shorts stay negative only if the pixels are read as signed.
        short[] values = { -50, -40, -30, -20, -10, -20, -30, -40 };
        System.arraycopy(values, 0, px, 0, values.length);

        XpPixelStatistics s = XpImageUtils.calcStats(img, 2.0, 5.0, 1, 1, null);

        // Largest raw value −10 gives 2·(−10) + 5 = −15, and smallest −50 gives −95.
        assertEquals(-15.0, s.getMax(), 1e-9);
        assertEquals(-95.0, s.getMin(), 1e-9);
        assertEquals(2.0 * -30.0 + 5.0, s.getMean(), 1e-9);
    }

    /** Bright unsigned 16-bit pixels give the true variance. */
    @Test
    public void varianceOfBrightUnsignedPixels() {
        BufferedImage img = new BufferedImage(2, 1, BufferedImage.TYPE_USHORT_GRAY);
        short[] px = ((DataBufferUShort) img.getRaster().getDataBuffer()).getData();
        // 50000 and 60000 do not fit in a short; they are stored as negative shorts and must be
        // read back unsigned.
        px[0] = (short) 50000;
        px[1] = (short) 60000;

        XpPixelStatistics s = XpImageUtils.calcStats(img, 1.0, 0.0, 0, 1, null);

        // Mean 55000, deviations ±5000, squared 25,000,000 each; their sum over n − 1 = 1 gives
        // 50,000,000.
        assertEquals(50000000.0, s.getVariance(), 1e-3);
    }

    /** A mask narrower than the image selects pixels of the image's own rows. */
    @Test
    public void maskedStatisticsWithANarrowerMask() {
        BufferedImage img = new BufferedImage(4, 2, BufferedImage.TYPE_USHORT_GRAY);
        short[] px = ((DataBufferUShort) img.getRaster().getDataBuffer()).getData();
        short[] values = { 1, 2, 3, 4, 5, 6, 7, 8 };
        System.arraycopy(values, 0, px, 0, values.length);
        // A 2 × 2 mask with every sample set.
        BufferedImage mask = new BufferedImage(2, 2, BufferedImage.TYPE_BYTE_BINARY);
        for (int y = 0; y < 2; y++)
            for (int x = 0; x < 2; x++)
                mask.getRaster().setSample(x, y, 0, 1);

        XpPixelStatistics s = new XpPixelStatistics();
        XpImageUtils.calcStats(img, mask, 1.0, 0.0, 0, 0, 1, 1, s);

        // The mask covers columns 0–1 of both image rows: (1 + 2 + 5 + 6) / 4 = 3.5.
        assertEquals(3.5, s.getMean(), 1e-9);
    }
}
