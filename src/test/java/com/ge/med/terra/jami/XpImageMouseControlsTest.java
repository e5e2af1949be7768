/*
 * Checks how XpImageMouseControls maps mouse drags to zoom, pan and window changes on a viewport.
 * Each test writes a small DICOM series to a temporary folder and reads it back through a file
 * session provider. It then shows the images in a 64 × 64 frame on the event thread. Drags are
 * dispatched as press, drag and release events on the image component. Results are read from the
 * viewport's zoom, pan and window bounds.
 */
package com.ge.med.terra.jami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ge.med.terra.jami.platform.dm.XpDMSessionProvider;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.TestDicom;

/**
 * Mouse drags on an XpImageViewport showing a series from a "file" session, handled by the
 * XpImageMouseControls set as its mouse controller.
 */
public class XpImageMouseControlsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set on the event thread in show and read later by the test thread after invokeAndWait
     * returns.
     */
    private XpImageViewport vp;
    private JFrame frame;

    /**
     * Disposed on the event thread; frame stays null if show failed before creating it.
     */
    @After
    public void tearDown() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                if (frame != null) frame.dispose();
            }
        });
    }

    private void show(String modality) throws Exception {
        // One folder per modality, under the rule's folder, which is removed after the test.
        File dir = tmp.newFolder(modality);
        // Two 16 × 16 slices.
        TestDicom.writeSeries(dir, modality, 16, 16, 2);
        // Reading happens off the event thread; only the Swing setup below runs on it.
        final XpMedicalImage[] images = new XpDMSessionProvider(dir.getPath()).getImages();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                vp = new XpImageViewport();
                vp.setImages(images);
                vp.setMouseController(new XpImageMouseControls());
                // A 64 × 64 port, so the press point (32,32) is its centre.
                vp.setPreferredSize(new Dimension(64, 64));
                frame = new JFrame();
                frame.getContentPane().add(vp);
                frame.pack();
                frame.setVisible(true);
            }
        });
    }

    /** Presses at (32,32) with the button mask and drags by (dx,dy). */
    private void drag(final int mask, final int dx, final int dy) throws Exception {
        // All three events run in one task, so the controller sees the whole drag before the test
        // reads any state.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Component c = vp.getMedicalImageVc().getImageVc();
                c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, mask, 32, 32, 1, false));
                c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, 0, mask, 32 + dx, 32 + dy, 0, false));
                c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, mask, 32 + dx, 32 + dy, 1, false));
            }
        });
    }

    @Test(timeout = 60000)
    public void dragsZoomPanAndWindowTheImage() throws Exception {
        show("CT");
        // right drag up by 50 zooms by 50 * 0.01
        drag(InputEvent.BUTTON3_MASK, 0, -50);
        // 1 + 50 × 0.01 = 1.5.
        assertEquals(1.5, vp.getZoom(), 1e-9);
        // left drag: the pan stops at half the image (8 pixels)
        drag(InputEvent.BUTTON1_MASK, 1000, -1000);
        // The drag is far larger than the limit, so both axes stop at half of the 16-pixel image.
        // Up gives −8 in y.
        assertEquals(8.0, vp.getImageRenderAttributes().getPanX(), 1e-9);
        assertEquals(-8.0, vp.getImageRenderAttributes().getPanY(), 1e-9);
        // middle drag to the right widens the window about the same level
        double w0 = vp.getWinMax() - vp.getWinMin();
        double l0 = (vp.getWinMax() + vp.getWinMin()) / 2;
        drag(InputEvent.BUTTON2_MASK, 40, 0);
        assertTrue(vp.getWinMax() - vp.getWinMin() > w0);
        // Only the width changes; the centre of the window stays put.
        assertEquals(l0, (vp.getWinMax() + vp.getWinMin()) / 2, 1e-9);
    }

    @Test(timeout = 60000)
    public void petWindowDragMovesOnlyTheUpperBound() throws Exception {
        // For PT the window drag changes only the upper bound.
        show("PT");
        double min = vp.getWinMin();
        double max = vp.getWinMax();
        // 20 per pixel dragged up (rescale slope 1)
        drag(InputEvent.BUTTON2_MASK, 15, -10);
        assertEquals(min, vp.getWinMin(), 1e-9);
        // Dragging up 10 pixels at 20 per pixel adds 200. The sideways 15 pixels leave the lower
        // bound unchanged.
        assertEquals(max + 200, vp.getWinMax(), 1e-9);
    }
}
