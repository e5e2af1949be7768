/*
 * Checks that the policy read from local_mpass.xml picks a one-pass algorithm for small volume
 * renders and for reformats, and a grid-pass algorithm for large volume renders. It also checks
 * that grid passes cover a buffer with each pixel exactly once. CountingRenderer records each
 * pixel visit, so coverage is checked without producing images.
 */
package com.ge.med.terra.jami.j3d.mprender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ge.med.idc.MultipassAlgorithm;
import com.ge.med.terra.jami.j3d.J3DRenderEngine;

import java.awt.Rectangle;

import org.junit.Test;

public class MultipassPolicyTest {
    /** Counts how often each pixel of a w x h buffer is rendered. */
    static class CountingRenderer extends J3DRenderEngine {
        final int w;
        final int[] count;

        CountingRenderer(int w, int h) {
            this.w = w;
            count = new int[w * h];
        }

        public void renderPixels(int z, int v, int xx, int yy, int ww, int wh, int xs, int ys, Object td) {
            // Visits start at the sub-rectangle's corner and step by xs and ys, so a strided pass
            // touches only part of it. count is indexed row-major, as y * w + x.
            for (int y = yy; y < yy + wh; y += ys)
                for (int x = xx; x < xx + ww; x += xs)
                    count[y * w + x]++;
        }
    }

    @Test
    public void localPolicyPicksByStyleAndSize() {
        MultipassMap map = new MultipassPolicy(MultipassPolicy.class.getResourceAsStream("local_mpass.xml"))
                .createMultipassMap(new CountingRenderer(1, 1), null);
        map.setRenderStyle("VOLUME");
        assertTrue(map.getMultipassAlgorithm(64, 64, 0) instanceof OnepassAlgorithm);
        assertTrue(map.getMultipassAlgorithm(512, 512, 0) instanceof GridPassAlgorithm);
        map.setRenderStyle("REFORMAT");
        // This compares the exact class, so a subclass of OnepassAlgorithm would fail here.
        assertEquals(OnepassAlgorithm.class, map.getMultipassAlgorithm(512, 512, 0).getClass());
    }

    @Test
    public void gridPassesRenderEveryPixelOnce() {
        CountingRenderer r = new CountingRenderer(13, 7);
        MultipassAlgorithm grid = new GridPassAlgorithm();
        grid.setT3DIRenderer(r);
        Rectangle all = new Rectangle(0, 0, 13, 7);
        int pass = 0, left;
        // Passes continue while render returns a positive value. pass counts the calls made.
        do {
            left = grid.render(all, 0, pass++);
        } while (left > 0);
        // A 13 x 7 buffer takes 16 calls, and a count of 1 everywhere means no pixel was skipped
        // or drawn twice.
        assertEquals(16, pass);
        for (int i = 0; i < r.count.length; i++)
            assertEquals(1, r.count[i]);
    }
}
