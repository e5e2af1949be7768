/*
 * Runs the demo mains of Bicubic and XpOffscreenRenderer on a folder of three 16x16 CT slices and
 * finds each demo's frame by title. The Bicubic demo's viewport must hold a 1024-wide resampled
 * image with the expected center value, and the offscreen panel must paint visibly. After each
 * test every frame is disposed.
 */
package com.ge.med.terra.jami.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ge.med.terra.jami.XpImageViewport;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;

import javax.swing.JFrame;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.TestDicom;

/**
 * The demos of the render package run from their main on a series read through a "file"
 * session.
 */
public class RenderMainsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void disposeFrames() {
        // Disposes every frame, including those the demo mains opened, so no window outlives its
        // test.
        for (Frame f : Frame.getFrames()) {
            f.dispose();
        }
    }

    /**
     * Creates a "series" folder under the test's root, so each test can call this only once.
     */
    private String series() throws Exception {
        File dir = tmp.newFolder("series");
        TestDicom.writeSeries(dir, "CT", 16, 16, 3);
        return dir.getPath();
    }

    /**
     * Returns null rather than failing, so the tests report a missing frame through assertNotNull.
     */
    private static JFrame shown(String title) {
        for (Frame f : Frame.getFrames()) {
            if (f.isShowing() && title.equals(f.getTitle())) {
                return (JFrame) f;
            }
        }
        return null;
    }

    @Test(timeout = 60000)
    public void bicubicResamplesTheMiddleImageOfTheSeries() throws Exception {
        Bicubic.main(new String[] { series() });
        JFrame f = shown("Bicubic");
        assertNotNull(f);
        // the middle image (slice 1) resampled to 1024x1024 around its center
        Raster r = ((XpImageViewport) f.getContentPane()).getFrame().getPixelData().getData();
        assertEquals(1024, r.getWidth());
        int v = r.getSample(512, 512, 0);
        // A tolerance of 12 either side of 1088 is allowed for the interpolation.
        assertTrue("center value " + v, Math.abs(v - 1088) <= 12);
    }

    @Test(timeout = 60000)
    public void offscreenRendererDrawsTheFirstImage() throws Exception {
        XpOffscreenRenderer.main(new String[] { series() });
        JFrame f = shown("Offscreen rendering");
        assertNotNull(f);
        Component panel = f.getContentPane();
        BufferedImage bi = new BufferedImage(512, 512, BufferedImage.TYPE_INT_RGB);
        Graphics g = bi.getGraphics();
        panel.paint(g);
        g.dispose();
        int drawn = 0;
        // Every 4th pixel in each direction is sampled, 128 * 128 = 16384 samples, and more than
        // 100 must be non-black.
        for (int y = 0; y < 512; y += 4) {
            for (int x = 0; x < 512; x += 4) {
                if ((bi.getRGB(x, y) & 0xffffff) != 0) drawn++;
            }
        }
        assertTrue("drawn pixels " + drawn, drawn > 100);
    }
}
