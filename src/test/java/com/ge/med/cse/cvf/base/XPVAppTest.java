/*
 * Tests the application window that CvTestViewer opens around series displayers. Its screen, which
 * the control area shares, lays the displayers out as ports, and keyboard actions are bound on it
 * from numbered properties. The first test moves the screen through a 2x1 layout, a custom two-row
 * layout and a 1x1 layout, and checks the displayers' visibility and bounds after each validate.
 * The second test configures one bad and one good action entry before opening the window. The
 * teardown sets the action count back to 0 so that later windows bind none.
 */
package com.ge.med.cse.cvf.base;

import static org.junit.Assert.*;

import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.xpv.base.XPscreen;
import com.ge.med.terra.xpv.base.XPscreenLayout;

import java.awt.Rectangle;
import java.util.concurrent.Callable;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.CvTestViewer;

public class XPVAppTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void dispose() throws Exception {
        CvPropertiesManager.setProperty("KeyBoardAction.count", "0");
        CvTestViewer.disposeWindows();
    }

    /** The screen that XPVApp builds holds ports that take images, in 1x1, 2x1 and bracketed layouts. */
    @Test(timeout = 30000)
    public void screenPortsTakeImagesInTheLayouts() throws Exception {
        final XpMedicalImage[] images = CvTestViewer.loadSeries(tmp.newFolder(), "CT", 16, 16, 3);
        final CvSeriesDisplayer first = new CvSeriesDisplayer();
        final CvSeriesDisplayer second = new CvSeriesDisplayer();
        final XPVApp app = CvTestViewer.show(first, second);
        final XPscreen screen = app.getScreen();
        // The control area works on the same screen object that the application exposes.
        assertSame(screen, app.getControlArea().getScreen());

        CvTestViewer.onEdt(new Callable<Object>() {
            public Object call() {
                first.setImages(images);
                second.setImages(images);
                assertEquals(3, first.getNumFrames());

                // In the starting layout only the first displayer is shown. The 2x1 layout reveals
                // the second one in the same row, to the right of the first.
                assertFalse(second.isVisible());
                screen.setLayout(XPscreenLayout.layout2x1());
                screen.validate();
                assertTrue(second.isVisible());
                assertEquals(first.getY(), second.getY());
                assertTrue(second.getX() >= first.getX() + first.getWidth());

                // The layout string gives two boxes of equal width, one above the other. The
                // asserts check this as equal widths, with b starting at or below the bottom of a.
                screen.setLayout(new XPscreenLayout("[0,0,10000,5000][0,5000,10000,5000]"));
                screen.validate();
                Rectangle a = first.getBounds(), b = second.getBounds();
                assertEquals(a.width, b.width);
                assertTrue(b.y >= a.y + a.height);

                // Going back to 1x1 hides the second displayer again.
                screen.setLayout(XPscreenLayout.layout1x1());
                screen.validate();
                assertFalse(second.isVisible());
                return null;
            }
        });
    }

    /** Keyboard actions named in the properties are bound on the screen, which the window holds; a broken entry is skipped. */
    @Test(timeout = 30000)
    public void keyboardActionsFromTheProperties() throws Exception {
        // A count of 2 makes entries 0 and 1 be read. Entry 0 names a class that does not exist,
        // and the window must still open and bind entry 1.
        CvPropertiesManager.setProperty("KeyBoardAction.count", "2");
        CvPropertiesManager.setProperty("KeyBoardAction.0", "no.such.Action");
        CvPropertiesManager.setProperty("KeyBoardAction.0.key", "F5");
        CvPropertiesManager.setProperty("KeyBoardAction.1", "com.ge.med.cse.cvf.action.XpWindowPresetAction$Preset1");
        CvPropertiesManager.setProperty("KeyBoardAction.1.key", "ctrl F2");
        XPVApp app = CvTestViewer.show(new CvSeriesDisplayer());
        JComponent screen = app.getScreen();
        // The key is looked up in the WHEN_IN_FOCUSED_WINDOW input map, which gives an id; the id
        // is then resolved through the screen's action map.
        Object id = screen.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(KeyStroke.getKeyStroke("ctrl F2"));
        assertNotNull(id);
        Action action = screen.getActionMap().get(id);
        assertTrue(action instanceof com.ge.med.cse.cvf.action.XpWindowPresetAction.Preset1);
        // The broken entry leaves F5 unbound.
        assertNull(screen.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(KeyStroke.getKeyStroke("F5")));
    }
}
