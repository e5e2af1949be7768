/*
 * Tests the director that links the cursors of several series displayers. showLinked loads a
 * two-slice CT series, shows it in two side-by-side displayers on a 2x1 screen and connects both
 * to one director. The tests then drive the cursor component found in each port's image view,
 * either with synthetic mouse events or by starting cine, and check that the other port follows.
 * JUnit builds a new instance for each test, so each test gets fresh displayers and a fresh
 * director, and windows are disposed after every test.
 */
package com.ge.med.cse.cvf.base;

import static org.junit.Assert.*;

import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.xpv.base.XPscreenLayout;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.CvTestViewer;

public class LinkedCursorDirectorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final CvSeriesDisplayer a = new CvSeriesDisplayer();
    private final CvSeriesDisplayer b = new CvSeriesDisplayer();
    private final LinkedCursorDirector director = new LinkedCursorDirector();

    @After
    public void dispose() throws Exception {
        CvTestViewer.disposeWindows();
    }

    /** Shows a and b side by side, one image each of one series, with their cursors linked. */
    private void showLinked() throws Exception {
        final XpMedicalImage[] images = CvTestViewer.loadSeries(tmp.newFolder(), "CT", 16, 16, 2);
        final XPVApp app = CvTestViewer.show(a, b);
        CvTestViewer.onEdt(new Callable<Object>() {
            public Object call() {
                app.getScreen().setLayout(XPscreenLayout.layout2x1());
                a.setImages(images);
                b.setImages(images);
                // setRowCol(1, 1) leaves each displayer with a single port, the one cursorOf reads
                // at index 0.
                a.setRowCol(1, 1);
                b.setRowCol(1, 1);
                director.connectViewport(a);
                director.connectViewport(b);
                // Validating lays out the screen so the ports and their cursor components have
                // real sizes before the tests read them.
                app.getScreen().validate();
                return null;
            }
        });
    }

    /**
     * Searches the children of port 0's image view and returns the first LinkedCursorVc. It
     * returns null when there is none, for example after the director has disconnected the port.
     */
    private static LinkedCursorVc cursorOf(CvSeriesDisplayer sd) {
        Container vc = sd.getPort(0).getMedicalImageVc().getImageVc();
        for (Component c : vc.getComponents())
            if (c instanceof LinkedCursorVc)
                return (LinkedCursorVc) c;
        return null;
    }

    /** Dragging the cursor of one port moves the cursors of the linked ports to the same point. */
    @Test(timeout = 30000)
    public void draggedCursorMovesTheOthers() throws Exception {
        showLinked();
        CvTestViewer.onEdt(new Callable<Object>() {
            public Object call() {
                // Validation is repeated on the event thread so that the cursor's width and
                // height, used for the centre point, are current.
                a.getRootPane().validate();
                LinkedCursorVc ca = cursorOf(a), cb = cursorOf(b);
                assertNotNull(ca);
                assertNotNull(cb);
                // The press lands at the cursor's centre and the drag moves it by (20, 10). The
                // contains checks afterwards show that the cursor component itself moved with the
                // drag.
                int x = ca.getWidth() / 2, y = ca.getHeight() / 2;
                assertTrue(ca.contains(x, y));
                long t = System.currentTimeMillis();
                ca.dispatchEvent(new MouseEvent(ca, MouseEvent.MOUSE_PRESSED, t, InputEvent.BUTTON1_DOWN_MASK,
                        x, y, 1, false, MouseEvent.BUTTON1));
                ca.dispatchEvent(new MouseEvent(ca, MouseEvent.MOUSE_DRAGGED, t + 10, InputEvent.BUTTON1_DOWN_MASK,
                        x + 20, y + 10, 1, false, MouseEvent.NOBUTTON));
                ca.dispatchEvent(new MouseEvent(ca, MouseEvent.MOUSE_RELEASED, t + 20, 0,
                        x + 20, y + 10, 1, false, MouseEvent.BUTTON1));
                // Both cursors must report the same RAS point, compared coordinate by coordinate
                // within 1e-6.
                CPoint pa = ca.getRASPoint(), pb = cb.getRASPoint();
                assertNotNull(pb);
                assertEquals(pa.x, pb.x, 1e-6);
                assertEquals(pa.y, pb.y, 1e-6);
                assertEquals(pa.z, pb.z, 1e-6);
                assertTrue(ca.contains(x + 20, y + 10));
                assertFalse(ca.contains(x, y));

                // Disconnecting takes the cursor component out of the port's view, so cursorOf
                // then gives null.
                director.disconnectAllViewports();
                assertNull(cursorOf(a));
                return null;
            }
        });
    }

    /** Cine started on the second linked port hides the cursors of all of them. */
    @Test(timeout = 30000)
    public void cineOnAnotherPortHidesTheCursors() throws Exception {
        showLinked();
        CvTestViewer.onEdt(new Callable<Object>() {
            public Object call() {
                // Cine is started on b only, yet the cursors of both a and b must end up hidden.
                b.setCine(true);
                assertFalse(cursorOf(a).isVisible());
                assertFalse(cursorOf(b).isVisible());
                return null;
            }
        });
    }
}
