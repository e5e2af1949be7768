/*
 * Checks oblique reformat, orientation-cube dragging, slab scrolling, wheel zoom and segmentation
 * masks on viewports over a small CT series written once per class. Each test builds a fresh
 * viewport through axialPort, which sets the shared volume and T3DAppTest's axial camera.
 * Rendering goes through T3DAppTest's helpers. A reformat is checked by comparing the centre
 * pixel's luminance with the linear test pattern at the volume coordinates the render engine
 * reports for that pixel. Because of this, the check holds whatever the plane's orientation.
 */
package com.ge.med.terra.jami.j3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ge.med.idc.XjVolumeInfo;
import com.ge.med.jnu.JnVector3d;
import com.ge.med.terra.jami.CPoint;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;

import javax.swing.SwingConstants;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.TestDicom;

/**
 * Oblique reformat, the orientation cube and scrolling through slabs on a small CT series.
 */
public class J3DViewsTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static XjVolumeInfo volume;

    @BeforeClass
    public static void writeSeries() throws Exception {
        java.io.File dir = tmp.newFolder("ct");
        TestDicom.writeSeries(dir, "CT", T3DAppTest.ROWS, T3DAppTest.COLS, T3DAppTest.SLICES);
        volume = T3DAppTest.volume(dir);
    }

    static T3DViewport axialPort() {
        T3DViewport port = new T3DViewport();
        port.setVolume(volume);
        T3DAppTest.axial(port);
        return port;
    }

    /** The centre pixel of a reformat matches the voxels at its coordinates. */
    static void assertReformatOfVoxels(T3DViewport port) {
        // c is the centre pixel: SIZE 40 gives 20.
        int c = T3DAppTest.SIZE / 2;
        BufferedImage img = T3DAppTest.render(port, "REFORMAT");
        double[] v = ((J3DRenderEngine) port.getT3DComponent().getT3DRenderEngine()).getVolumeCoords(c, c, null);
        // The pattern is linear in the coordinates, so interpolating between voxels gives the
        // pattern's own value, and the tolerance of 1 covers the rounding to integer luminance.
        assertEquals(T3DAppTest.pattern(v), T3DAppTest.lum(img, c, c), 1.0);
    }

    static double[] viewDirection(T3DViewport port) {
        double[] d = new double[3];
        // The eye-to-look vector is normalised to unit length. Its components can then be compared
        // with 1, and dot products read as cosines of angles.
        JnVector3d.sub(port.getLookPoint(null), port.getEyePoint(null), d);
        JnVector3d.normalize(d);
        return d;
    }

    @Test(timeout = 60000)
    public void obliqueControllerTurnsViewerToObliqueReformat() {
        T3DViewport controller = axialPort(), viewer = axialPort();
        // The cursor sits at the controller's look point, in RAS coordinates.
        DefaultCursor3DModel cursor = new DefaultCursor3DModel(new CPoint(controller.getLookPoint(null)[0],
                controller.getLookPoint(null)[1], controller.getLookPoint(null)[2], CPoint.RAS));
        DefaultObliqueController oc = new DefaultObliqueController(controller.getT3DComponent(), Math.PI / 6,
                controller.getT3DComponent(), cursor);
        oc.addViewer(viewer.getT3DComponent());
        // a camera change of the controller turns its viewers to the Rx line
        double[] look = controller.getLookPoint(null);
        controller.setCamera(new double[] { look[0], look[1], look[2] + 50 }, look, new double[] { 0, 1, 0 });
        controller.forceRenderContents();
        double[] d = viewDirection(viewer);
        // Counts the view-direction components whose magnitude is 1 within 1e-6. An axial view (0,
        // 0, -1) counts 1, and a count of 0 means the viewer looks along no volume axis.
        int axisAligned = 0;
        for (int i = 0; i < 3; i++)
            if (Math.abs(Math.abs(d[i]) - 1) < 1e-6)
                axisAligned++;
        assertEquals(0, axisAligned);
        assertReformatOfVoxels(viewer);
    }

    @Test(timeout = 60000)
    public void orientationCubeDragRotatesTheView() {
        T3DViewport port = axialPort();
        OrientationCubeVc cube = new OrientationCubeVc(port.getT3DComponent(), SwingConstants.CENTER);
        cube.setTrackballEnabled(true);
        cube.setSizeToFit(true);
        // The cube fills the whole port, so the centre pixel c lies on it.
        cube.setSize(T3DAppTest.SIZE, T3DAppTest.SIZE);
        double[] before = viewDirection(port);
        double distance = JnVector3d.distance(port.getEyePoint(null), port.getLookPoint(null));
        int c = T3DAppTest.SIZE / 2;
        // A press at the centre, then a drag 6 pixels to the right, drives the trackball.
        cube.mousePressed(new MouseEvent(cube, MouseEvent.MOUSE_PRESSED, 0, 0, c, c, 1, false));
        cube.mouseDragged(new MouseEvent(cube, MouseEvent.MOUSE_DRAGGED, 0, 0, c + 6, c, 1, false));
        double[] after = viewDirection(port);
        // Both vectors have unit length, so the dot product is the cosine of the turn. Below 0.999
        // means a turn of more than about 2.6 degrees.
        assertTrue(JnVector3d.dot(before, after) < 0.999);
        // the view turns by less than 60 degrees and the eye keeps its distance from the look point
        assertTrue(JnVector3d.dot(before, after) > 0.5);
        assertEquals(distance, JnVector3d.distance(port.getEyePoint(null), port.getLookPoint(null)), 1e-6);
        assertReformatOfVoxels(port);
    }

    @Test(timeout = 60000)
    public void scrollControllerStepsThroughSlabs() {
        T3DViewport port = axialPort();
        T3DComponent t3d = port.getT3DComponent();
        DefaultCursor3DModel cursor = new DefaultCursor3DModel(port);
        double[] normal = viewDirection(port);
        DefaultSlabLocationRangeModel slabs = new DefaultSlabLocationRangeModel(cursor.getPoint(null),
                new JnVector3d(normal), volume, 2.0);
        new T3DScrollController(t3d, slabs, cursor);
        int c = T3DAppTest.SIZE / 2;
        // each step moves the plane one slab from the reference point, which then follows it
        int step = slabs.getMinimum() < 0 ? -1 : 1;
        slabs.setValue(step);
        int first = T3DAppTest.lum(T3DAppTest.render(port, "REFORMAT"), c, c);
        slabs.setValue(step);
        // The pattern rises by 1000 per slice, so two renders one slice apart differ by 1000 at
        // the same pixel.
        int next = T3DAppTest.lum(T3DAppTest.render(port, "REFORMAT"), c, c);
        // one slab of 2 mm is one slice of the series
        assertEquals(1000, Math.abs(next - first), 1.0);
        // After the steps, the model must not be left in the middle of an adjustment.
        assertFalse(slabs.getValueIsAdjusting());
    }

    @Test(timeout = 60000)
    public void wheelNotchZoomsOneStep() {
        T3DViewport port = axialPort();
        double height = port.getViewHeight();
        // One notch with Ctrl held, with a scroll amount and wheel rotation of 1. The view height
        // grows by 5%, from 12 (set by axial) to 12.6.
        port.dispatchEvent(new MouseWheelEvent(port, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(),
                InputEvent.CTRL_DOWN_MASK, 1, 1, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1));
        assertEquals(height * 1.05, port.getViewHeight(), 1e-9);
    }

    @Test(timeout = 60000)
    public void segmentationMaskHidesVoxelsOfVolumeRendering() {
        T3DViewport port = axialPort();
        J3DRenderEngine e = (J3DRenderEngine) port.getT3DComponent().getT3DRenderEngine();
        int c = T3DAppTest.SIZE / 2;
        int whole = T3DAppTest.render(port, "VOLUME").getRGB(c, c);
        // 12 x 10 x 6 gives 720 voxels. At one bit per voxel that is 90 bytes, so the array passed
        // below has 91 bytes of zeros, and intersect returns false for it.
        int voxels = T3DAppTest.ROWS * T3DAppTest.COLS * T3DAppTest.SLICES;
        assertFalse(e.intersect(new byte[voxels / 8 + 1]));
        // keep the lower half of the slices: the rays from above now start lower down
        byte[] mask = new byte[voxels / 8];
        // Sets every bit in the first 45 of the 90 bytes. That is 360 voxels, which is 3 slices of
        // 120 voxels each.
        java.util.Arrays.fill(mask, 0, mask.length / 2, (byte) -1);
        assertTrue(e.intersect(mask));
        // This renders in the current style, which is still VOLUME.
        int lower = T3DAppTest.render(port).getRGB(c, c);
        assertNotEquals(whole, lower);
        e.clearSegmentation();
        // Clearing the segmentation brings back exactly the unmasked colour.
        assertEquals(whole, T3DAppTest.render(port).getRGB(c, c));
    }
}
