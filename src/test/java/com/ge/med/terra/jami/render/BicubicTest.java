package com.ge.med.terra.jami.render;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BicubicTest {

    /**
     * A volume plane (one voxel deep) zoomed by 2, with 0 left of column 8 and 30000 from it on:
     * the undershoot at source column 6.5, next to the edge, is clamped to 0.
     */
    @Test
    public void volumePlaneUndershootAtAnEdgeIsClampedToZero() {
        short[] src = new short[16 * 16];
        for (int i = 0; i < src.length; i++)
            src[i] = (short) (i % 16 < 8 ? 0 : 30000);
        short[] dst = new short[32 * 32];
        new Bicubic().shortToshortXZ(new double[] { 2, 0, 0, 2, 0, 0 }, new double[] { 0.5, 0, 0, 0.5, 0, 0 },
                src, 0, 16, 1, 16, dst, 32, 32, 0, 0, 32, 32, 1, 1);
        assertEquals(0, dst[16 * 32 + 13] & 0xFFFF);
    }
}
