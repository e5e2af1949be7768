/*
 * Runs the main methods of jami demo classes. Printing demos are checked through captured standard
 * output, and window demos through the frames they leave showing. Frames are looked up by title
 * among all AWT frames, so each test disposes every frame afterwards.
 */
package com.ge.med.terra.jami;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JFrame;

import org.junit.After;
import org.junit.Test;

/**
 * The demos of the jami package run from their main.
 */
public class JamiMainsTest {

    /**
     * Without this, a window left from an earlier test could satisfy shown() in a later one.
     */
    @After
    public void disposeFrames() {
        for (Frame f : Frame.getFrames()) {
            f.dispose();
        }
    }

    /**
     * Returns the first showing frame with that exact title, or null if none matches.
     */
    private static JFrame shown(String title) {
        for (Frame f : Frame.getFrames()) {
            if (f.isShowing() && title.equals(f.getTitle())) {
                return (JFrame) f;
            }
        }
        return null;
    }

    /**
     * Swaps System.out for a buffer while main runs and restores it in finally, even if main
     * throws.
     */
    private static String out(Runnable main) {
        PrintStream old = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            main.run();
        } finally {
            System.setOut(old);
        }
        return bytes.toString();
    }

    @Test
    public void cTransformPrintsItsScaledAndRotatedMatrices() {
        String s = out(new Runnable() {
            public void run() { CTransform.main(new String[0]); }
        });
        assertTrue(s, s.contains("scaled 2 = "));
        // cos(0.1)*2 on the diagonal after the rotation
        assertTrue(s, s.contains("1.99000833"));
    }

    @Test
    public void resourceMonitorPrintsTwentyMeasurements() {
        String s = out(new Runnable() {
            public void run() { ResourceMonitor.main(new String[0]); }
        });
        // "#19: " appears only if the twentieth measurement was reached when counting from 0.
        assertTrue(s, s.contains("#19: "));
        assertTrue(s, s.contains("VmRSS="));
    }

    /**
     * The timeout stops the test if a demo window blocks instead of returning from main.
     */
    @Test(timeout = 30000)
    public void draw2DUtilsAndPlaneNavigatorShowTheirWindows() {
        Draw2DUtils.main(new String[0]);
        assertNotNull(shown("LineFast"));
        PlaneNavigatorVc.main(new String[0]);
        JFrame f = shown("PlaneNavigatorVc");
        assertNotNull(f);
        Container c = f.getContentPane();
        // The demo places its own component first in the frame's content pane.
        assertTrue(c.getComponent(0) instanceof PlaneNavigatorVc);
    }
}
