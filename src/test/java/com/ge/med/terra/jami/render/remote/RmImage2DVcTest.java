/*
 * Tests the remote 2D view against a TestServer started on a local port. Images are listed on the
 * server through XmImageSet and shown in an RmImage2DVc whose rendering the server does. shown
 * paints a view into an off-screen image and returns its pixels, and shownOtherThan polls until
 * they change and the render ends. The tests follow a window change, check that an impossible
 * command comes back as an error, and compare a named server renderer with a local view using it.
 */
package com.ge.med.terra.jami.render.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ge.med.terra.jami.JImage2DVc;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.image.XjMedicalImage;
import com.ge.med.terra.jami.platform.dm.XpDMSessionProvider;
import com.ge.med.terra.jami.remote.session.XmRenderSession;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;
import com.ge.med.terra.tap.util.clientServer.XmSession;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.swing.JComponent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.TestDicom;
import testutil.TestServer;

public class RmImage2DVcTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Pixels come back row by row with a scanline of the width, so row r, column c is index r *
     * width + c.
     */
    private static int[] shown(JComponent vc) {
        BufferedImage img = new BufferedImage(vc.getWidth(), vc.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        vc.paint(g);
        g.dispose();
        return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
    }

    /** Paints the view until it differs from the given pixels, then waits for that render to end. */
    private static int[] shownOtherThan(RmImage2DVc vc, int[] old) throws InterruptedException {
        // Polls every 20 ms with no bound of its own; the test's timeout ends a view that never
        // changes.
        while (Arrays.equals(shown(vc), old))
            Thread.sleep(20);
        // Waits for the render in progress to end, so the returned pixels are its final result and
        // not a partial one.
        vc.waitForIRE();
        return shown(vc);
    }

    /** The view shows the image the server renders, and a new window from the client changes it. */
    @Test(timeout = 60000)
    public void showsServerRenderingAndFollowsWindowLevel() throws Exception {
        File dir = tmp.newFolder("ct");
        TestDicom.writeSeries(dir, "CT", 32, 32, 2);
        int port = TestServer.start();
        XmSession session = new XmSession(TestServer.HOST, port);
        XmImageSet set = new XmImageSet(session, dir.getPath());
        XpMedicalImage[] images = XjMedicalImage.createImages(set.getImages());

        // null names no renderer type for the server.
        RmImage2DVc vc = new RmImage2DVc(new XmRenderSession(TestServer.HOST, port), null);
        vc.setSize(32, 32);
        XpImageRenderAttributes attrs = vc.getImageRenderAttributes();
        attrs.setWindowing(1000, 500);
        vc.setImageRenderAttributes(attrs);
        vc.setImage(images[0]);
        // Opaque black is what the view shows before any rendering arrives, and shownOtherThan
        // waits for something else.
        int[] black = new int[32 * 32];
        Arrays.fill(black, 0xFF000000);
        int[] first = shownOtherThan(vc, black);

        attrs.setWindowing(100, 50);
        vc.setImageRenderAttributes(attrs);
        int[] second = shownOtherThan(vc, first);
        // pixel (row 20, col 5) = 205 is above the new window: white
        assertTrue(Integer.toHexString(second[20 * 32 + 5]), (second[20 * 32 + 5] & 0xFFFFFF) == 0xFFFFFF);

        // waitForIRE right after a change returns only once that change is shown
        attrs.setWindowing(1000, 500);
        vc.setImageRenderAttributes(attrs);
        // No polling here: waitForIRE alone must wait until the restored window is shown, and the
        // result must equal first exactly.
        vc.waitForIRE();
        assertTrue(Arrays.equals(shown(vc), first));
        // The view and the session are closed so their connections to the server end.
        vc.dispose();
        session.close();
    }

    /** A command the server engine cannot run (a render before any output is set) fails on the client. */
    @Test(timeout = 20000)
    public void commandServerCannotRunComesBackAsError() throws Exception {
        RmClient2DEngine engine = new RmClient2DEngine(new XmRenderSession(TestServer.HOST, TestServer.start()), null);
        try {
            // The engine has no output set, so the server cannot render, and render must throw a
            // RuntimeException whose message starts with "Server error".
            engine.render(0);
            fail("no error");
        }
        catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Server error"));
        }
    }

    /** The server renders with the renderer type the client names, as a local view with it does. */
    @Test(timeout = 60000)
    public void serverUsesTheNamedRenderer() throws Exception {
        File dir = tmp.newFolder("ct");
        TestDicom.writeSeries(dir, "CT", 16, 16, 1);
        int port = TestServer.start();
        XmSession session = new XmSession(TestServer.HOST, port);
        XpMedicalImage image = XjMedicalImage.createImages(new XmImageSet(session, dir.getPath()).getImages())[0];
        // The binary name of the nested Renderer class of Bicubic, with "$" before the nested
        // name.
        String bicubic = "com.ge.med.terra.jami.render.Bicubic$Renderer";

        JImage2DVc local = new JImage2DVc(bicubic);
        local.setSize(64, 64);
        XpImageRenderAttributes attrs = local.getImageRenderAttributes();
        attrs.setWindowing(200, 100);
        local.setImageRenderAttributes(attrs);
        // The local view reads the same files directly through a "file" session provider, while
        // the remote views use the server's images.
        local.setImage(new XpDMSessionProvider(dir.getPath()).getImages()[0]);
        int[] expected = shown(local);
        int[] black = new int[64 * 64];
        Arrays.fill(black, 0xFF000000);
        int[][] remote = new int[2][];
        // The second remote view names no renderer; its pixels must differ from the first, showing
        // the name decides the renderer.
        String[] types = {bicubic, null};
        for (int i = 0; i < 2; i++) {
            RmImage2DVc vc = new RmImage2DVc(new XmRenderSession(TestServer.HOST, port), types[i]);
            vc.setSize(64, 64);
            // The same attributes as the local view, so both use the 200/100 window.
            vc.setImageRenderAttributes(attrs);
            vc.setImage(image);
            remote[i] = shownOtherThan(vc, black);
            vc.dispose();
        }
        assertArrayEquals(expected, remote[0]);
        assertFalse(Arrays.equals(remote[0], remote[1]));
        session.close();
    }
}
