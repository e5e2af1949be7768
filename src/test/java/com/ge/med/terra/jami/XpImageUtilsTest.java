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
        short[] px = ((DataBufferUShort) img.getRaster().getDataBuffer()).getData();
        short[] values = { -50, -40, -30, -20, -10, -20, -30, -40 };
        System.arraycopy(values, 0, px, 0, values.length);

        XpPixelStatistics s = XpImageUtils.calcStats(img, 2.0, 5.0, 1, 1, null);

        assertEquals(-15.0, s.getMax(), 1e-9);
        assertEquals(-95.0, s.getMin(), 1e-9);
        assertEquals(2.0 * -30.0 + 5.0, s.getMean(), 1e-9);
    }
}
