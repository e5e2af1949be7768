/*
 * Runs the main methods, or the test frame, of several ui components under the CUI look and feel.
 * Each test finds the component on screen by walking the component trees of the frames, checks a
 * few of its properties and paints it into an offscreen image. Each test has a 30-second timeout.
 */
package com.ge.med.terra.xpv.ui;

import static org.junit.Assert.*;

import com.ge.med.ptk.laf.CuiLookAndFeel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.After;
import org.junit.Test;

/** The ui mains run under the CUI look and feel and show their component. */
public class PtkLookAndFeelMainsTest {

    /**
     * Runs on the event thread after each test and disposes every frame; a disposed frame is no
     * longer displayable, so find skips it in the next test.
     */
    @After
    public void disposeFrames() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                for (Frame f : Frame.getFrames())
                    f.dispose();
            }
        });
    }

    private static <T extends Component> T find(Class<T> type) throws Exception {
        // An empty task run with invokeAndWait returns only after the events queued before it have
        // run, such as those a main may post to build its frame.
        SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
        // Returns the first match in frame order, or null when no displayable frame holds a
        // component of the type.
        for (Frame f : Frame.getFrames()) {
            if (f.isDisplayable()) {
                Component c = find(f, type);
                if (c != null)
                    return type.cast(c);
            }
        }
        return null;
    }

    /**
     * Depth-first search: each child is tested before its own children, and the first match ends
     * the walk.
     */
    private static Component find(Container parent, Class<?> type) {
        for (Component c : parent.getComponents()) {
            if (type.isInstance(c))
                return c;
            if (c instanceof Container) {
                Component found = find((Container) c, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private static void paint(final Component c) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // Math.max keeps the image at least 1x1, because BufferedImage rejects a width or
                // height of 0, which a component not yet laid out can have.
                BufferedImage im = new BufferedImage(Math.max(1, c.getWidth()), Math.max(1, c.getHeight()),
                        BufferedImage.TYPE_INT_ARGB);
                c.paint(im.getGraphics());
            }
        });
    }

    @Test(timeout = 30000)
    public void rowColumnButtonShowsTheCapableLayout() throws Exception {
        RowColumnButton.main(new String[0]);
        assertTrue(UIManager.getLookAndFeel() instanceof CuiLookAndFeel);
        RowColumnButton rcb = find(RowColumnButton.class);
        assertNotNull(rcb);
        assertTrue(rcb.isEnabled());
        // the main's capable has 3 rows and 2 columns: 2 wide, 3 high
        assertEquals(2, rcb.getDimension().width);
        assertEquals(3, rcb.getDimension().height);
        paint(rcb);
    }

    @Test(timeout = 30000)
    public void titlePanelPaintsTheCuiTitle() throws Exception {
        UIManager.setLookAndFeel(new CuiLookAndFeel());
        JFrame frame = TitlePanel.testFrame(new String[0]);
        TitlePanel tp = (TitlePanel) frame.getContentPane();
        tp.setTitle("Tools");
        assertEquals("Tools", tp.getTitle());
        // The test expects a top inset of 20 from the panel under this look and feel, and a colour
        // in the UIManager defaults under the key P10.
        assertEquals(20, tp.getInsets().top);
        assertNotNull(UIManager.getColor("P10"));
        paint(tp);
    }

    @Test(timeout = 30000)
    public void paletteComboButtonRunsWithItsActions() throws Exception {
        UIManager.setLookAndFeel(new CuiLookAndFeel());
        PaletteComboButton2.main(new String[0]);
        PaletteComboButton2 b = find(PaletteComboButton2.class);
        assertNotNull(b);
        assertEquals("left", b.getText());
        paint(b);
    }

    @Test(timeout = 30000)
    public void fadeAwayOverLayHoldsItsBase() throws Exception {
        UIManager.setLookAndFeel(new CuiLookAndFeel());
        FadeAwayOverLay.main(new String[0]);
        // After main has run, a separate overlay is checked without being shown: setBounds alone
        // gives the base the overlay's full width of 120, and the overlay holds no on-port
        // components.
        FadeAwayOverLay f = new FadeAwayOverLay();
        javax.swing.JLabel base = new javax.swing.JLabel("base");
        f.addBase(base);
        f.setBounds(0, 0, 120, 80);
        assertEquals(120, base.getWidth());
        assertEquals(0, f.getOnPortComponents().length);
    }
}
