/*
 * Shows one 16x16 8-bit gray image in a one-cell XpSeriesDisplayer that uses XpXray2DRenderer. The
 * displayer is built and shown in one event-thread task, then windowed and painted into a 64x64
 * image in a second one. The center of that image must come out bright.
 */
package com.ge.med.terra.jami.render;

import static org.junit.Assert.assertTrue;

import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.XpSeriesDisplayer;
import com.ge.med.terra.jami.image.XpBufferedImage;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import testutil.CvTestViewer;

/** XpXray2DRenderer draws an image shown in an XpSeriesDisplayer, painted off-screen. */
public class XpXray2DRendererTest {

    /**
     * Set in the first event-thread task and used in the second, so both tasks share the same
     * displayer.
     */
    private XpSeriesDisplayer sd;

    @After
    public void dispose() throws Exception {
        // Closes the windows the test opened.
        CvTestViewer.disposeWindows();
    }

    /** An 8-bit gray image is resampled and drawn, not left blank. */
    @Test(timeout = 60000)
    public void anEightBitImageIsDrawn() throws Exception {
        final BufferedImage bi = new BufferedImage(16, 16, BufferedImage.TYPE_BYTE_GRAY);
        // Every pixel is written to 200 through the raster's backing byte array.
        Arrays.fill(((DataBufferByte) bi.getRaster().getDataBuffer()).getData(), (byte) 200);
        final BufferedImage out = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                sd = new XpSeriesDisplayer(XpXray2DRenderer.class.getName());
                sd.setRowCol(1, 1);
                // Intercept 0 and slope 1, so the stored values are shown unscaled.
                sd.setImages(new XpMedicalImage[] { new XpBufferedImage(bi, 0, 1) });
                sd.setPreferredSize(new Dimension(64, 64));
                JFrame frame = new JFrame();
                frame.getContentPane().add(sd);
                frame.pack();
                frame.setVisible(true);
            }
        });
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // A window of 0 to 255 covers the full 8-bit range, so 200 should map to about
                // 200/255 of white.
                sd.setWinMinMax(0, 255);
                Graphics g = out.getGraphics();
                sd.paint(g);
                g.dispose();
            }
        });
        // The blue channel of the center pixel of the painted cell is used as its gray level.
        int gray = out.getRGB(32, 32) & 0xff;
        assertTrue("gray " + gray, gray > 150);
    }
}
