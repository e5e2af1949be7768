/*
 * Exercises the plot package in two ways. Two tests run the demo mains of GraphPlotter and
 * XpPlotter, find each shown frame by its title and paint its content into an off-screen image on
 * the Swing thread. They then count colored pixels to see that curves and markers were drawn. The
 * other tests drive a GraphPlotter or XpPlotter directly: fixed ranges, the plot-to-display
 * transform, adding and removing plots, and a zoom drag with no height. Any frame a test opens or
 * finds is stored in frame and disposed after the test.
 */
package com.ge.med.terra.jami.plot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

public class PlotterMainTest {

    /**
     * Null when a test shows no frame; closeFrame then skips the dispose.
     */
    private JFrame frame;

    @After
    public void closeFrame() {
        if (frame != null) {
            frame.dispose();
        }
    }

    /**
     * The scan starts at the end of getFrames, so of two visible frames with the same title the
     * later one in the array wins; no match fails the test with the missing title.
     */
    private static JFrame findFrame(String title) {
        Frame[] frames = Frame.getFrames();
        for (int i = frames.length - 1; i >= 0; i--) {
            if (frames[i].isVisible() && title.equals(frames[i].getTitle())) {
                return (JFrame) frames[i];
            }
        }
        throw new AssertionError("no frame " + title);
    }

    /**
     * Painting runs on the event dispatch thread through invokeAndWait, and the image takes the
     * component's current size, so a component not yet laid out (width 0) makes the BufferedImage
     * constructor throw.
     */
    private static BufferedImage paint(final Component c) throws Exception {
        final BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Graphics2D g = img.createGraphics();
                c.paint(g);
                g.dispose();
            }
        });
        return img;
    }

    private static boolean isRed(int rgb) {
        // Loose bounds so that blended edge pixels count: 0xff2020 is red here, 0xff8080 is not.
        return ((rgb >> 16) & 0xff) > 180 && ((rgb >> 8) & 0xff) < 100 && (rgb & 0xff) < 100;
    }

    /** The rows, top first, in which column x holds red pixels: {first, last}, or null. */
    private static int[] redRows(BufferedImage img, int x) {
        // -1 means no red row has been found yet.
        int first = -1;
        int last = -1;
        for (int y = 0; y < img.getHeight(); y++) {
            if (isRed(img.getRGB(x, y))) {
                if (first < 0) {
                    first = y;
                }
                last = y;
            }
        }
        return first < 0 ? null : new int[] { first, last };
    }

    @Test(timeout = 20000)
    public void graphPlotterMainPlotsTheFittedSine() throws Exception {
        GraphPlotter.main(new String[0]);
        frame = findFrame("SimplePlotter");
        BufferedImage img = paint(frame.getContentPane());

        // the sine rises over the first quarter of the plot and falls below its start after half
        double left = img.getWidth() * 0.075;
        double plotWidth = img.getWidth() * 0.85;
        int[] quarter = redRows(img, (int) (left + plotWidth / 4));
        int[] threeQuarters = redRows(img, (int) (left + plotWidth * 3 / 4));
        assertTrue(quarter != null && threeQuarters != null);
        // Image rows grow downward, so a last red row in the top quarter means the curve is high
        // there, and a first red row in the bottom quarter at three quarters means it is low.
        assertTrue(quarter[1] < img.getHeight() / 4);
        assertTrue(threeQuarters[0] > 3 * img.getHeight() / 4);
    }

    @Test
    public void graphPlotterWithAFixedRangeTakesItFromTheFirstPlot() {
        GraphPlotter plotter = new GraphPlotter();
        plotter.setDynamicRangeX(false);
        plotter.setDynamicRangeY(false);
        // With both ranges fixed they come from this first plot: three points span x 0 to 2, a
        // range of 2, and the values 0 to 4 span 4.
        plotter.addPlot(new double[] { 0, 4, 1 });
        assertEquals(2.0, plotter.getRangeX(), 0.0);
        assertEquals(4.0, plotter.getRangeY(), 0.0);
    }

    /** A plot whose points all share one y value is drawn across the middle of the plot. */
    @Test
    public void graphPlotterDrawsAFlatPlotAcrossTheMiddle() {
        GraphPlotter plotter = new GraphPlotter();
        plotter.addPlot(new double[] { 3, 3, 3 });
        plotter.setSize(200, 100);
        plotter.paint(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB).getGraphics());
        // The middle point (index 1) of the flat plot at y 3 must map to (100, 50), the center of
        // the 200x100 component.
        Point2D p = plotter.getPlotToDisplay().transform(new Point2D.Double(1, 3), null);
        assertEquals(100, p.getX(), 1e-9);
        assertEquals(50, p.getY(), 1e-9);
    }

    @Test
    public void graphPlotterReusesTheIdOfARemovedPlot() {
        GraphPlotter plotter = new GraphPlotter();
        // There is no assertion: the test passes when none of the 20 add and remove cycles throws.
        for (int i = 0; i < 20; i++) {
            plotter.removePlot(plotter.addPlot(new double[] { 0, 1 }));
        }
    }

    @Test(timeout = 20000)
    public void xpPlotterMainDrawsWaveformsAndDataMarkers() throws Exception {
        XpPlotter.main(new String[0]);
        frame = findFrame("XpPlotter Demo");
        // The plotter is the first child of the demo frame's content pane.
        Component plotter = frame.getContentPane().getComponent(0);
        BufferedImage img = paint(plotter);

        int orange = 0;
        int red = 0;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                int rgb = img.getRGB(x, y) & 0xffffff;
                // Colors are matched exactly after dropping the alpha byte; orange is the x
                // markers' color and pure red the y markers'.
                if (rgb == (java.awt.Color.orange.getRGB() & 0xffffff)) {
                    orange++;
                } else if (rgb == 0xff0000) {
                    red++;
                }
            }
        }
        // the x markers are vertical orange lines, the y markers horizontal red ones
        assertTrue("orange " + orange, orange > img.getHeight() / 4);
        assertTrue("red " + red, red > img.getWidth() / 4);
    }

    @Test(timeout = 20000)
    public void xpPlotterZoomBoxDraggedFlatKeepsThePlot() throws Exception {
        List pts = new ArrayList();
        // 41 points of a sine, x from 0 to 40.
        for (int i = 0; i <= 40; i++) {
            pts.add(new Point2D.Double(i, Math.sin(i / 6.0)));
        }
        XpPlotModel model = new XpPlotModel();
        model.addWaveform(pts, "wave");
        final XpPlotter plotter = new XpPlotter(model);
        frame = new JFrame("zoom");
        frame.getContentPane().add(plotter);
        frame.setSize(690, 240);
        frame.setVisible(true);

        // a purely horizontal left-button drag, then release
        int[] ids = { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_DRAGGED, MouseEvent.MOUSE_RELEASED };
        int[] xs = { 150, 350, 350 };
        for (int i = 0; i < ids.length; i++) {
            // The button mask is set on the press and the drag only, as a real release carries
            // none; y stays 100 throughout, so the zoom box has no height.
            final MouseEvent e = new MouseEvent(plotter, ids[i], 0L, i < 2 ? InputEvent.BUTTON1_DOWN_MASK : 0,
                    xs[i], 100, 1, false, MouseEvent.BUTTON1);
            SwingUtilities.invokeAndWait(() -> plotter.dispatchEvent(e));
            // A paint after each event lets the plotter draw between events as a shown window
            // would.
            paint(plotter);
        }

        BufferedImage img = paint(plotter);
        int red = 0;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                if ((img.getRGB(x, y) & 0xffffff) == 0xff0000) {
                    red++;
                }
            }
        }
        // The waveform must still be drawn, in red, after the flat zoom box is released.
        assertTrue("red " + red, red > 200);
    }
}
