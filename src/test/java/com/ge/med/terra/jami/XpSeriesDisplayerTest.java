package com.ge.med.terra.jami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ge.med.terra.jami.j3d.PagingMouseController;
import com.ge.med.terra.jami.j3d.T3DAppTest;
import com.ge.med.terra.jami.platform.dm.XpDMSessionProvider;
import com.ge.med.terra.jami.render.XpPZWRenderer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.TestDicom;

/**
 * A CT series written to a folder and read through a "file" session is shown in an
 * XpSeriesDisplayer drawn by XpPZWRenderer; the port is painted off-screen and its gray values
 * are read back. Slice s holds the value s*1000 + 10*row + col.
 */
public class XpSeriesDisplayerTest {

    private static final int SIZE = 64;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private XpMedicalImage[] images;
    private XpSeriesDisplayer sd;
    private JFrame frame;

    @Before
    public void setUp() throws Exception {
        File dir = tmp.newFolder("series");
        TestDicom.writeSeries(dir, "CT", 16, 16, 3);
        images = new XpDMSessionProvider(dir.getPath()).getImages();
        assertEquals(3, images.length);
    }

    @After
    public void tearDown() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                if (frame != null) frame.dispose();
            }
        });
    }

    private void show(final int rows, final int cols) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                sd = new XpSeriesDisplayer(XpPZWRenderer.class.getName());
                sd.setRowCol(rows, cols);
                sd.setImages(images);
                sd.setPreferredSize(new Dimension(SIZE, SIZE));
                frame = new JFrame();
                frame.getContentPane().add(sd);
                frame.pack();
                frame.setVisible(true);
            }
        });
    }

    private void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /** Paints the displayer off-screen and returns the gray value at (x,y). */
    private int gray(int x, int y) throws Exception {
        final BufferedImage bi = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
        edt(new Runnable() {
            public void run() {
                Graphics g = bi.getGraphics();
                sd.paint(g);
                g.dispose();
            }
        });
        return bi.getRGB(x, y) & 0xff;
    }

    private void assertNear(int expected, int actual) {
        assertTrue("expected about " + expected + " but was " + actual,
                Math.abs(expected - actual) <= 3);
    }

    @Test(timeout = 60000)
    public void pagingWindowLevelZoomAndPanChangeWhatIsPainted() throws Exception {
        show(1, 1);
        int c = SIZE / 2;

        // window/level: the gray is 255 * (value - min) / (max - min)
        edt(new Runnable() { public void run() { sd.setWinMinMax(0, 400); } });
        int g400 = gray(c, c);
        assertTrue(g400 > 30 && g400 < 80);
        edt(new Runnable() { public void run() { sd.setWinMinMax(0, 200); } });
        int g200 = gray(c, c);
        assertNear(2 * g400, g200);
        edt(new Runnable() { public void run() { sd.setWindowing(400, 100); } });
        assertNear(g400 + 64, gray(c, c));

        // paging: slice 1 is 1000 higher, white in this window and back to the same gray
        // once the window moves by 1000 too
        edt(new Runnable() { public void run() { sd.setFrameIndex(1); sd.setComponentSelection(0); } });
        assertSame(images[1], sd.getFrame());
        assertEquals(255, gray(c, c));
        edt(new Runnable() { public void run() { sd.setWinMinMax(1000, 1400); } });
        assertNear(g400, gray(c, c));

        // zoom 2 about the center: a point 16 pixels above it shows what 8 pixels above showed
        edt(new Runnable() { public void run() { sd.setWinMinMax(1000, 1200); } });
        int above8 = gray(c, c - 8);
        int center = gray(c, c);
        edt(new Runnable() { public void run() { sd.setZoom(2); } });
        assertNear(above8, gray(c, c - 16));
        assertNear(center, gray(c, c));

        // pan by 2 image rows (4 screen pixels each): the center shows what was 8 pixels above
        edt(new Runnable() { public void run() { sd.setZoom(1); sd.setPan(0, 2); } });
        assertNear(above8, gray(c, c));
    }

    @Test(timeout = 60000)
    public void pagingPastTheLastFramesLeavesTheRemainingPortsEmpty() throws Exception {
        show(2, 2);
        edt(new Runnable() { public void run() { sd.setFrameIndex(1); } });
        assertSame(images[1], sd.getPort(0).getFrame());
        assertSame(images[2], sd.getPort(1).getFrame());
        assertNull(sd.getPort(2).getFrame());
        assertNull(sd.getPort(3).getFrame());
    }

    /** A paging controller on a port pages its displayer: the port hands out the displayer's
     * frame positioning. */
    @Test(timeout = 60000)
    public void draggingOnAPortWithAPagingControllerPagesTheSeries() throws Exception {
        show(1, 1);
        edt(new Runnable() {
            public void run() {
                sd.getPort(0).setMouseController(new PagingMouseController());
                drag(sd.getPort(0).getMedicalImageVc().getImageVc(), 10);
            }
        });
        assertEquals(1, sd.getFrameIndex());
        assertSame(images[1], sd.getPort(0).getFrame());
        // a drag without vertical movement stays on the frame
        edt(new Runnable() {
            public void run() { drag(sd.getPort(0).getMedicalImageVc().getImageVc(), 0); }
        });
        assertEquals(1, sd.getFrameIndex());
        edt(new Runnable() {
            public void run() { drag(sd.getPort(0).getMedicalImageVc().getImageVc(), -10); }
        });
        assertEquals(0, sd.getFrameIndex());
    }

    /** An index map set for one series is dropped when a series with another frame count comes. */
    @Test(timeout = 60000)
    public void newImagesWithAnotherFrameCountDropTheIndexMap() throws Exception {
        show(1, 1);
        edt(new Runnable() {
            public void run() {
                sd.setIndexMap(new int[] {2, 1, 0});
                sd.setImages(new XpMedicalImage[] {images[0], images[1]});
            }
        });
        assertEquals(0, sd.getFrameIndex());
        assertSame(images[0], sd.getPort(0).getFrame());
    }

    /** Removing the first of three on-port controls on an edge keeps the other two in order. */
    @Test(timeout = 60000)
    public void removingAnOnPortControlKeepsTheOrderOfTheOthers() throws Exception {
        show(1, 1);
        final Component[] c = new Component[2];
        edt(new Runnable() {
            public void run() {
                sd.addPortControl(JButton.class, XpOnPortLayoutManager.SOUTH);
                sd.addPortControl(JLabel.class, XpOnPortLayoutManager.SOUTH);
                sd.addPortControl(JCheckBox.class, XpOnPortLayoutManager.SOUTH);
                sd.removePortControl(JButton.class);
                c[0] = T3DAppTest.find(sd, JLabel.class);
                c[1] = T3DAppTest.find(sd, JCheckBox.class);
                c[0].getParent().doLayout();
            }
        });
        assertTrue(c[0].getX() < c[1].getX());
    }

    private static void drag(Component c, int dy) {
        int m = InputEvent.BUTTON1_MASK;
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, m, 32, 20, 1, false));
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, 0, m, 32, 20 + dy, 0, false));
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, m, 32, 20 + dy, 1, false));
    }
}
