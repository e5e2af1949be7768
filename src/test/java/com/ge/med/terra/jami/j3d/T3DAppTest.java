package com.ge.med.terra.jami.j3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ge.med.idc.XjVolumeInfo;
import com.ge.med.terra.jami.j3d.vr.Preset;
import com.ge.med.terra.jami.j3d.vr.VrApp;
import com.ge.med.terra.jami.j3d.vr.VrPreset;
import com.ge.med.terra.jami.roi.XpRectangularRoi;
import com.ge.med.terra.jami.roi.j3d.Xp3DRoiVc;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.dm.DMVolume;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.TestDicom;

/**
 * T3DApp on a folder holding a small CT series (voxel (x, y, z) = 1000z + 10y + x): every render
 * style renders, reformats and projections give the voxels' values, presets colour the volume
 * rendering and a saved state loads into a new viewport.
 */
public class T3DAppTest {
    static final int COLS = 10, ROWS = 12, SLICES = 6, SIZE = 40;

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static File folder;

    @BeforeClass
    public static void writeSeries() throws Exception {
        folder = tmp.newFolder("ct");
        TestDicom.writeSeries(folder, "CT", ROWS, COLS, SLICES);
    }

    /** The first component of that type below c, searched depth first. */
    public static <T> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child))
                return type.cast(child);
            if (child instanceof Container) {
                T t = find((Container) child, type);
                if (t != null)
                    return t;
            }
        }
        return null;
    }

    /** Looks down at the centre of the volume from superior, anterior up. */
    static void axial(T3DViewport port) {
        port.getT3DComponent().setSize(SIZE, SIZE);
        double[] look = port.getLookPoint(null);
        port.setCamera(new double[] { look[0], look[1], look[2] + 100 }, look, new double[] { 0, 1, 0 });
        port.setViewHeight(12);
    }

    static XjVolumeInfo volume(File dir) {
        DMSession session = new DMSession(new String[] { "file", dir.getPath() });
        return DMVolume.buildVolume("DMObjectVolume", new Object[] { session.getRelated("series")[0] });
    }

    /** Renders and returns the output: RGB for VOLUME, else the 16-bit luminance. */
    static BufferedImage render(T3DViewport port, String style) {
        port.setRenderStyle(style);
        return render(port);
    }

    /** Renders in the current style. */
    static BufferedImage render(T3DViewport port) {
        port.forceRenderContents();
        T3DImageBlitter out = (T3DImageBlitter) port.getT3DComponent().getRenderer();
        boolean rgb = "VOLUME".equals(port.getRenderStyle());
        return (BufferedImage) (rgb ? out.getRGBBuffer() : out.getLuminanceBuffer()).getPixelData();
    }

    static int lum(BufferedImage img, int x, int y) {
        return (short) img.getRaster().getSample(x, y, 0);
    }

    /** Value of the linear test pattern at voxel coordinates (voxel centres at i+0.5, j+0.5, k). */
    static double pattern(double[] v) {
        return 1000 * v[2] + 10 * (v[1] - 0.5) + (v[0] - 0.5);
    }

    @Test(timeout = 60000)
    public void appOpensFolderAndEveryStyleRendersFromTheVoxels() {
        T3DApp app = new T3DApp(folder.getPath());
        T3DCompositePort cp = find(app, T3DCompositePort.class);
        assertNotNull(cp.getVolume());
        T3DViewport port = cp.getPort(1);
        axial(port);
        J3DRenderEngine e = (J3DRenderEngine) port.getT3DComponent().getT3DRenderEngine();
        int c = SIZE / 2;
        for (String style : port.getSupportedRenderStyles()) {
            BufferedImage img = render(port, style);
            assertNotNull(style, img);
            if (style.equals("REFORMAT")) {
                double[] v = e.getVolumeCoords(c, c, null);
                assertEquals(pattern(v), lum(img, c, c), 1.0);
                // the plane cuts the middle slice
                assertEquals(SLICES / 2, v[2], 0.5);
            } else if (style.equals("FULLBODY_MIP")) {
                // the maximum along the view direction lies in the last slice
                double[] v = e.getVolumeCoords(c, c, null);
                assertEquals(1000 * (SLICES - 1) + 10 * (int) v[1] + (int) v[0], lum(img, c, c));
            } else if (style.equals("VOLUME")) {
                int bg = img.getRGB(0, 0), mid = img.getRGB(c, c);
                assertNotEquals(bg, mid);
            }
        }
        // a thick slab MIP over the whole volume gives the last slice too
        port.setViewClip(new double[] { -20, 20 });
        BufferedImage img = render(port, "MIP");
        double[] v = e.getVolumeCoords(c, c, null);
        assertEquals(1000 * (SLICES - 1) + 10 * (v[1] - 0.5) + (v[0] - 0.5), lum(img, c, c), 1.0);
    }

    @Test(timeout = 60000)
    public void presetChangesTheColoursAndStateLoadsIntoNewViewport() throws Exception {
        T3DViewport port = new T3DViewport();
        port.setVolume(volume(folder));
        axial(port);
        int c = SIZE / 2;
        int before = render(port, "VOLUME").getRGB(c, c);
        port.getT3DComponent().setProperty("PRESET_PROPERTY",
                new VrPreset(VrApp.class.getResourceAsStream("presets/HEAD/bw_c_of_w.vrp")));
        int after = render(port, "VOLUME").getRGB(c, c);
        assertNotEquals(before, after);
        // the black and white preset gives grey
        assertEquals(after & 0xff, (after >> 8) & 0xff);
        assertEquals(after & 0xff, (after >> 16) & 0xff);

        Preset saved = new Preset();
        saved.start = 64;
        port.getT3DComponent().setProperty("CNO_PROPERTY", saved);
        double[] eye = port.getEyePoint(null), look = port.getLookPoint(null), up = port.getUp(null);
        T3DViewport copy = new T3DViewport();
        copy.setVolumeModel(port.getVolumeModel());
        copy.setT3DState(port.getT3DState());
        assertEquals("VOLUME", copy.getRenderStyle());
        assertArrayEquals(eye, copy.getEyePoint(null), 1e-9);
        assertArrayEquals(look, copy.getLookPoint(null), 1e-9);
        assertArrayEquals(up, copy.getUp(null), 1e-9);
        assertEquals(64, ((VrPreset) copy.getT3DComponent().getProperty("PRESET_PROPERTY")).start, 0);
    }

    /** The Tools menu's Inspect Values check item leaves the application running. */
    @Test(timeout = 60000)
    @SuppressWarnings("removal")
    public void inspectValuesItemDoesNotExit() {
        T3DApp app = new T3DApp(folder.getPath());
        SecurityManager saved = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            public void checkPermission(java.security.Permission p) {
            }
        });
        try {
            app.actionPerformed(new ActionEvent(new JCheckBoxMenuItem("Inspect Values"), 0, null));
        } finally {
            System.setSecurityManager(saved);
        }
    }

    /** Mean of a square ROI added to the port, as T3DApp adds one (centre and half side in pixels). */
    static double roiMean(T3DViewport port, double x, double y, double half) {
        XpRectangularRoi roi = new XpRectangularRoi(new Rectangle2D.Double(x - half, y - half, 2 * half, 2 * half));
        port.add(roi);
        return roi.getPixelStatistics().mean;
    }

    @Test(timeout = 60000)
    public void roiOnAxialReformatIsOutlinedWhereAppPutsItAndMeasuresTheRenderedValues() throws Exception {
        // CT of 64x64x12 voxels of 1 mm, slices 2 mm apart, stored HU + 1024 (intercept -1024): a
        // sphere of 1000 HU (radius 12 mm) at the centre of a body of -24 HU, air (-1024) around
        File dir = tmp.newFolder("sphere");
        TestDicom.writeSeries(dir, "CT", 64, 64, 12, (s, r, c) -> {
            double x = c - 31.5, y = r - 31.5, z = 2 * (s - 5.5);
            return (short) (1024 + (x * x + y * y + z * z < 144 ? 1000 : x * x + y * y < 784 ? -24 : -1024));
        }, -1024);
        T3DApp app = new T3DApp(dir.getPath());
        T3DCompositePort cp = find(app, T3DCompositePort.class);
        cp.setComponentSelection(3);
        T3DViewport port = cp.getSelectedPort();
        // the axial port, through the volume's (and sphere's) centre
        assertEquals(port.getLookPoint(null)[0], port.getEyePoint(null)[0], 1e-6);
        assertEquals(port.getLookPoint(null)[1], port.getEyePoint(null)[1], 1e-6);
        int size = 160;
        port.setSize(size, size);
        port.getT3DComponent().setSize(size, size);
        render(port, "REFORMAT");
        // shown as on screen
        port.getT3DComponent().paint(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB).getGraphics());

        // the Rois menu's rectangle: x 0.2 to 0.7, y 0.2 to 0.45 of the port, drawn right there
        app.actionPerformed(new ActionEvent(new JMenuItem("Rectangle"), 0, null));
        Xp3DRoiVc vc = find(port.getT3DComponent(), Xp3DRoiVc.class);
        port.getT3DComponent().doLayout();
        BufferedImage shown = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        vc.paint(shown.getGraphics());
        assertTrue(shown.getRGB(50, 32) >>> 24 > 0);
        assertTrue(shown.getRGB(50, 72) >>> 24 > 0);
        assertEquals(0, shown.getRGB(50, 52) >>> 24);
        assertEquals(0, shown.getRGB(50, 100) >>> 24);

        // the frame's centre is the sphere's; a ROI inside it and one in the body beside it
        double c = size / 2.0, mm = size / port.getViewHeight();
        assertEquals(1000.0, roiMean(port, c, c, 5 * mm), 1.0);
        assertEquals(-24.0, roiMean(port, c + 20 * mm, c, 3 * mm), 1.0);
    }
}
