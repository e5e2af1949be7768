/*
 * Starts DMAutoViewerDemo on a folder of three 8 x 8 MR images and presses Install. It then polls
 * the XpAutoViewport until each of the three frame indices has been current while the viewport
 * holds all three frames. Clicking Enable Filter must drop the frame count to zero and relabel the
 * button; clicking it again must bring the count back to three. Viewport state is read on the
 * event thread and packed into one int. After each test, the demo's private avTimer is reached by
 * reflection and stopped, so its timer does not keep running.
 */
package com.ge.med.terra.jami.platform.dm;

import static org.junit.Assert.assertEquals;

import com.ge.med.terra.jami.autoviewer.XpAutoViewport;
import com.ge.med.terra.jami.autoviewer.XpAvTimer;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.TestDicom;

public class DMAutoViewerDemoTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static Component find(Container c, Class type, String text) {
        for (Component child : c.getComponents()) {
            // A null text matches any component of the type. Otherwise the child is cast to
            // AbstractButton and its text must equal text.
            if (type.isInstance(child)
                && (text == null || text.equals(((AbstractButton) child).getText()))) {
                return child;
            }
            if (child instanceof Container) {
                Component found = find((Container) child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static int frameCountAndIndex(final XpAutoViewport av) throws Exception {
        // Results go into an array because the anonymous runnable can only write into captured
        // objects.
        final int[] index = new int[2];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                index[0] = av.getFrameIndex();
                index[1] = av.getNumFrames();
            }
        });
        // Packs the frame count as thousands and the index below it, so 3 frames at index 2 give
        // 3002. This holds only while the index stays under 1000.
        return index[1] * 1000 + index[0];
    }

    private DMAutoViewerDemo demo;

    @After
    public void stopTheViewerTimer() throws Exception {
        // demo stays null when the test failed before constructing it.
        if (demo != null) {
            Field timer = DMAutoViewerDemo.class.getDeclaredField("avTimer");
            timer.setAccessible(true);
            ((XpAvTimer) timer.get(demo)).stopRunning();
        }
    }

    @Test(timeout = 30000)
    public void showsTheImagesOfAFolderOneAfterTheOther() throws Exception {
        File dir = tmp.newFolder("folder");
        TestDicom.writeSeries(dir, "MR", 8, 8, 3);

        demo = new DMAutoViewerDemo(dir.getPath());
        XpAutoViewport av = (XpAutoViewport) find(demo, XpAutoViewport.class, null);
        final AbstractButton install = (AbstractButton) find(demo, AbstractButton.class, "Install");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                install.doClick();
            }
        });

        // the images arrive one by one, and the viewer steps through them every 200 ms
        Set shown = new HashSet();
        long end = System.currentTimeMillis() + 10000;
        // Polls every 50 ms for up to 10 seconds, stopping early once three distinct indices have
        // been seen.
        while (System.currentTimeMillis() < end && shown.size() < 3) {
            int f = frameCountAndIndex(av);
            // An index counts only while all three images are in the viewport.
            if (f / 1000 == 3) {
                shown.add(Integer.valueOf(f % 1000));
            }
            Thread.sleep(50);
        }
        assertEquals(3, shown.size());

        // the demo's filter wants a default window level above 500, and these have 500
        final AbstractButton filter = (AbstractButton) find(demo, AbstractButton.class, "Enable Filter");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                filter.doClick();
            }
        });
        // With the filter enabled, no frames remain.
        assertEquals(0, frameCountAndIndex(av) / 1000);
        assertEquals("Disable Filter", filter.getText());
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                filter.doClick();
            }
        });
        // With the filter disabled again, all three frames are back.
        assertEquals(3, frameCountAndIndex(av) / 1000);
    }
}
