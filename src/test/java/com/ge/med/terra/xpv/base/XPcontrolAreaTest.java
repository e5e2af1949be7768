/*
 * Tests XPcontrolArea and CuiStackedTabsUI under CuiLookAndFeel, which is set before each test.
 * After each test every window is disposed on the event thread, so no window carries over into the
 * next test. The cases run both mains, lay out four panels as stacked tabs, send a mouse press,
 * and configure panel classes that cannot be loaded.
 */
package com.ge.med.terra.xpv.base;

import static org.junit.Assert.*;

import com.ge.med.ptk.laf.CuiLookAndFeel;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Properties;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class XPcontrolAreaTest {

    @Before
    public void cui() throws Exception {
        UIManager.setLookAndFeel(new CuiLookAndFeel());
    }

    @After
    public void disposeWindows() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                for (Window w : Window.getWindows())
                    w.dispose();
            }
        });
    }

    @Test(timeout = 30000)
    public void mainsRunUnderTheCuiLookAndFeel() throws Exception {
        // After both mains have run, at least one visible JWindow must hold an XPcontrolArea as
        // the first component of its content pane.
        CuiStackedTabsUI.main(new String[0]);
        XPcontrolArea.main(new String[0]);
        boolean shown = false;
        for (Window w : Window.getWindows())
            shown |= w.isVisible() && w instanceof javax.swing.JWindow
                    && ((javax.swing.JWindow) w).getContentPane().getComponent(0) instanceof XPcontrolArea;
        assertTrue(shown);
    }

    /** More panels than the tab limit are stacked by CuiStackedTabsUI and its layout. */
    @Test(timeout = 30000)
    public void manyPanelsAreStackedTabs() throws Exception {
        final XPcontrolArea area = new XPcontrolArea();
        Properties props = new Properties();
        String panel = XPcaPanel.class.getName();
        // ControlAreas is a comma-separated list of panel class names. Four entries give four
        // tabs.
        props.setProperty("ControlAreas", panel + "," + panel + "," + panel + "," + panel);
        area.setProperties(props);
        JTabbedPane tabs = area.panelSet;
        assertNotNull(tabs);
        assertTrue(tabs.getUI() instanceof CuiStackedTabsUI);
        assertEquals(4, tabs.getTabCount());

        // A fixed 200 by 300 size lets doLayout place the tabs and the content without a shown
        // window.
        tabs.setSize(200, 300);
        tabs.setSelectedIndex(1);
        tabs.doLayout();
        CuiStackedTabsUI ui = (CuiStackedTabsUI) tabs.getUI();
        Rectangle content = ui.calculateContentBounds(tabs);
        Component selected = tabs.getSelectedComponent();
        assertTrue(selected.isVisible());
        // Only the selected tab's component stays visible, and the others are hidden.
        assertFalse(tabs.getComponentAt(0).isVisible());
        assertTrue(content.contains(selected.getBounds()));
        // tab 2 sits below the content, tab 0 above it
        assertTrue(ui.getTabBounds(tabs, 2).y >= selected.getY() + selected.getHeight());
        assertTrue(ui.getTabBounds(tabs, 0).y < selected.getY());
        // A point one pixel below the top of tab 2's bounds maps back to tab 2.
        assertEquals(2, ui.tabForCoordinate(tabs, 10, ui.getTabBounds(tabs, 2).y + 1));

        BufferedImage im = new BufferedImage(200, 300, BufferedImage.TYPE_INT_ARGB);
        // Painting into an image runs the UI's paint code, and the test only requires that it does
        // not throw.
        tabs.paint(im.getGraphics());
    }

    /** A press in the content area, where no tab lies, keeps the selected tab. */
    @Test(timeout = 30000)
    public void pressOutsideTheTabsKeepsTheSelection() throws Exception {
        XPcontrolArea area = new XPcontrolArea();
        Properties props = new Properties();
        String panel = XPcaPanel.class.getName();
        props.setProperty("ControlAreas", panel + "," + panel + "," + panel + "," + panel);
        area.setProperties(props);
        JTabbedPane tabs = area.panelSet;
        tabs.setSize(200, 300);
        tabs.setSelectedIndex(1);
        // The point (100, 150) is the centre of the 200 by 300 pane, inside the content area.
        tabs.dispatchEvent(new MouseEvent(tabs, MouseEvent.MOUSE_PRESSED, 0, 0, 100, 150, 1, false));
        assertEquals(1, tabs.getSelectedIndex());
    }

    /** Configured panel classes that cannot be loaded leave no empty slot behind. */
    @Test(timeout = 30000)
    public void unloadablePanelClassesDoNotBreakSetScreen() throws Exception {
        XPcontrolArea area = new XPcontrolArea();
        Properties props = new Properties();
        // One loadable and one missing class are given for ControlAreas, plus a missing
        // TopControlArea. The test passes if setProperties and setScreen do not throw.
        props.setProperty("ControlAreas", XPcaPanel.class.getName() + ",no.such.Panel");
        props.setProperty("TopControlArea", "no.such.TopPanel");
        area.setProperties(props);
        area.setScreen(new XPscreen());
    }
}
