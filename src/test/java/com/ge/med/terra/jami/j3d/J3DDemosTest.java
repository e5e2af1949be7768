/*
 * Runs each 3D demo's main on a temporary folder holding a small CT series, then checks that a
 * showing frame holds a T3DComponent with a volume. The series is written once per class into a
 * class-rule folder, and its path becomes the shared args that every main receives. Tests that
 * start several demos dispose all frames between them, and the @After method disposes whatever is
 * left. That way each assertion looks at the frames of the demo just started.
 */
package com.ge.med.terra.jami.j3d;

import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.File;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.TestDicom;

/**
 * The 3D demos start from their main on a folder holding a small CT series and show a viewport
 * with the volume.
 */
public class J3DDemosTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static String[] args;

    @BeforeClass
    public static void writeSeries() throws Exception {
        File dir = tmp.newFolder("ct");
        // equal x and y spacing, as ResampledVolume needs
        TestDicom.writeSeries(dir, "CT", 8, 6, 4, 0.6, 0.6);
        args = new String[] { dir.getPath() };
    }

    @After
    public void closeFrames() throws Exception {
        // Disposal runs on the event thread through invokeAndWait, so the frames are gone before
        // the next demo starts.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                for (Frame f : Frame.getFrames())
                    f.dispose();
            }
        });
    }

    /** A showing frame of the demo holds a 3D view of the volume. */
    private static void assertShowsVolume() throws Exception {
        // let the demos' posted updates run
        SwingUtilities.invokeAndWait(new Runnable() {
            // The runnable is empty on purpose: invokeAndWait returns only after the events queued
            // ahead of it have run.
            public void run() {
            }
        });
        boolean found = false;
        for (Frame f : Frame.getFrames()) {
            // Frame.getFrames can still list frames that were disposed, so only the showing ones
            // count.
            if (!f.isShowing())
                continue;
            T3DComponent tc = T3DAppTest.find(f, T3DComponent.class);
            // Once any showing frame qualifies, found stays true, and later frames cannot reset
            // it.
            if (tc != null && tc.getVolume() != null)
                found = true;
        }
        assertTrue(found);
    }

    @Test(timeout = 60000)
    public void orientationCubeDemos() throws Exception {
        OrientationCubeVc.main(args);
        assertShowsVolume();
        closeFrames();
        LargeOrientationCubeVc.main(args);
        assertShowsVolume();
    }

    @Test(timeout = 60000)
    public void obliqueAndAutoSelectDemos() throws Exception {
        DefaultObliqueController.main(args);
        assertShowsVolume();
        closeFrames();
        AutoSelectVc.main(args);
        assertShowsVolume();
    }

    @Test(timeout = 60000)
    public void iconResampledAndLoaderDemos() throws Exception {
        Icon3DViewport.main(args);
        assertShowsVolume();
        closeFrames();
        ResampledVolume.main(args);
        assertShowsVolume();
        closeFrames();
        JDataLoader.main(args);
        assertShowsVolume();
    }

    @Test(timeout = 60000)
    public void serializerAndAppDemos() throws Exception {
        T3DSerializer.main(args);
        assertShowsVolume();
        closeFrames();
        T3DApp.main(args);
        assertShowsVolume();
    }
}
