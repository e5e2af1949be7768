/*
 * Exercises the mouse controller of a displayer's single port on a six-slice MR series. Before
 * each test, mouse properties are set, the series is shown 1x1, and the port's controller and
 * image view are kept in fields. The drag helper switches the left-button mode and then feeds
 * press, drag and release straight to the controller. One test checks the effect of modes 4, 3, 2
 * and 1 on window, zoom, pan and frame. The others fire screen property changes, check that the
 * menu actions and supported modes are rebuilt from properties, and restore those properties
 * afterwards.
 */
package com.ge.med.cse.cvf.controls;

import static org.junit.Assert.*;

import com.ge.med.cse.cvf.base.CvSeriesDisplayer;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.terra.xpv.base.XPscreen;
import com.ge.med.terra.jami.XpFrameVisualizer;
import com.ge.med.terra.jami.XpMedicalImage;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import javax.swing.SwingUtilities;

import testutil.CvTestViewer;

public class CvMouseControllerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CvSeriesDisplayer sd;
    private CvMouseController mc;
    private Component vc;

    @Before
    public void showSeries() throws Exception {
        CvTestViewer.setMouseProperties();
        final XpMedicalImage[] images = CvTestViewer.loadSeries(tmp.newFolder(), "MR", 16, 16, 6);
        sd = new CvSeriesDisplayer();
        CvTestViewer.show(sd);
        CvTestViewer.onEdt(new Callable<Object>() {
            public Object call() {
                sd.setImages(images);
                sd.setRowCol(1, 1);
                XpFrameVisualizer fv = sd.getPort(0);
                // The port's controller is cast to CvMouseController, so the setup fails here if
                // the port uses another kind of controller.
                mc = (CvMouseController) fv.getMouseController();
                vc = fv.getMedicalImageVc();
                return null;
            }
        });
        // This is checked after onEdt returns, because the fields are filled inside the
        // event-thread task.
        assertNotNull(mc);
    }

    @After
    public void dispose() throws Exception {
        CvTestViewer.disposeWindows();
    }

    /** Presses the left button at (100,100), drags by (dx,dy) and releases, in the given mode. */
    private void drag(final int mode, final int dx, final int dy) throws Exception {
        // The events go straight to the controller's listener methods rather than being dispatched
        // to the view. All three run in one event-thread task, so no other event-thread work runs
        // between press, drag and release.
        CvTestViewer.onEdt(new Callable<Object>() {
            public Object call() {
                mc.setLeftMouseButtonMode(mode);
                long t = System.currentTimeMillis();
                // The press carries BUTTON1_DOWN_MASK and BUTTON1, the drag keeps the mask with
                // NOBUTTON, and the release clears the mask, matching what AWT reports for a real
                // left-button drag.
                mc.mousePressed(new MouseEvent(vc, MouseEvent.MOUSE_PRESSED, t, InputEvent.BUTTON1_DOWN_MASK,
                        100, 100, 1, false, MouseEvent.BUTTON1));
                mc.mouseDragged(new MouseEvent(vc, MouseEvent.MOUSE_DRAGGED, t + 10, InputEvent.BUTTON1_DOWN_MASK,
                        100 + dx, 100 + dy, 1, false, MouseEvent.NOBUTTON));
                mc.mouseReleased(new MouseEvent(vc, MouseEvent.MOUSE_RELEASED, t + 20, 0,
                        100 + dx, 100 + dy, 1, false, MouseEvent.BUTTON1));
                return null;
            }
        });
    }

    @Test(timeout = 30000)
    public void windowLevelZoomPanAndPagingFollowTheDrag() throws Exception {
        // window/level: to the right widens the window, down raises the level (MR)
        double ww = sd.getWinMax() - sd.getWinMin();
        // Width and centre come from the window bounds as ww = max - min and wl = (max + min) / 2.
        // For example, bounds 0 and 1000 give 1000 and 500.
        double wl = (sd.getWinMax() + sd.getWinMin()) / 2;
        drag(4, 30, 20);
        assertTrue(sd.getWinMax() - sd.getWinMin() > ww);
        assertTrue((sd.getWinMax() + sd.getWinMin()) / 2 > wl);
        // After the drag, the shared CvMouseControlManager instance also reports mode 4.
        assertEquals(4, CvMouseControlManager.getInstance().getMouseMode());

        double zoom = sd.getZoom();
        // Mode 3 with a drag of 40 upward only has to change the zoom; the direction of the change
        // is not checked.
        drag(3, 0, -40);
        assertTrue(sd.getZoom() != zoom);

        double panX = sd.getPanX(), panY = sd.getPanY();
        // A horizontal drag of 25 in mode 2 must move the pan in x and leave y exactly as it was.
        drag(2, 25, 0);
        assertTrue(sd.getPanX() != panX);
        assertEquals(panY, sd.getPanY(), 1e-9);

        // paging: dragging down goes to the next images
        int frame = sd.getFrameIndex();
        // Dragging 60 down in mode 1 pages forward. Dragging the same distance back up must return
        // exactly to the starting frame.
        drag(1, 0, 60);
        assertTrue(sd.getFrameIndex() > frame);
        drag(1, 0, -60);
        assertEquals(frame, sd.getFrameIndex());
    }

    /** Content changes of the screen rebuild the mouse menu's actions without repeating them. */
    @Test(timeout = 30000)
    public void contentChangeDoesNotRepeatTheMenuActions() throws Exception {
        // One menu group holding one entry, a Swing beep action, is configured for the rebuild
        // that a content change triggers.
        CvPropertiesManager.setProperty("MouseMenu.group.count", "1");
        CvPropertiesManager.setProperty("MouseMenu.0.count", "1");
        CvPropertiesManager.setProperty("MouseMenu.0.0", "javax.swing.text.DefaultEditorKit$BeepAction");
        try {
            final XPscreen screen = (XPscreen) SwingUtilities.getAncestorOfClass(XPscreen.class, sd);
            // The change is fired twice, with a flush after each, so the list would hold two
            // entries if the second rebuild kept the first one's action.
            for (int i = 0; i < 2; i++) {
                CvTestViewer.onEdt(new Callable<Object>() {
                    public Object call() {
                        screen.firePropertyChange("CONTENT_CHANGED", 0, 1);
                        return null;
                    }
                });
                CvTestViewer.flush();
            }
            // actonList is read directly, and its size must still be 1 after both changes.
            assertEquals(1, mc.actonList.size());
        } finally {
            // The three menu properties are removed in finally, so they do not reach later tests
            // even if the assert fails.
            CvPropertiesManager.getProperties().remove("MouseMenu.group.count");
            CvPropertiesManager.getProperties().remove("MouseMenu.0.count");
            CvPropertiesManager.getProperties().remove("MouseMenu.0.0");
        }
    }

    /** A controller count above the entries present installs the five entries there are. */
    @Test(timeout = 30000)
    public void controllerCountAboveTheEntriesInstallsThoseThere() throws Exception {
        CvPropertiesManager.setProperty("MouseMenu.Controller.count", "6");
        try {
            final XPscreen screen = (XPscreen) SwingUtilities.getAncestorOfClass(XPscreen.class, sd);
            CvTestViewer.onEdt(new Callable<Object>() {
                public Object call() {
                    // A RowColumnProperty change makes the controller re-read its modes. Six
                    // entries are asked for but five exist, so five are installed.
                    screen.firePropertyChange("RowColumnProperty", 0, 1);
                    return null;
                }
            });
            assertEquals(5, mc.getSupportedModes().length);
        } finally {
            // The count is put back to 5, matching the five entries, whether or not the assert
            // passed.
            CvPropertiesManager.setProperty("MouseMenu.Controller.count", "5");
        }
    }
}
