/*
 * Runs the single cine motor against a displayer, doing setup and stop on the Swing event thread.
 * The first test attaches a four-frame series, starts the motor at rate 50, and polls the
 * displayer's offset until all four offsets are seen or five seconds pass, then stops the motor.
 * The second test checks that a one-frame series never starts it. isCineOn is read from the test
 * thread after each onEdt task returns.
 */
package com.ge.med.cse.cvf.util;

import static org.junit.Assert.*;

import com.ge.med.cse.cvf.base.CvSeriesDisplayer;
import com.ge.med.terra.jami.XpMedicalImage;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.CvTestViewer;

public class CvSingleCineMotorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void dispose() throws Exception {
        CvTestViewer.disposeWindows();
    }

    /** The cine motor steps the displayer through the frames of its series. */
    @Test(timeout = 30000)
    public void cineStepsThroughTheSeries() throws Exception {
        final XpMedicalImage[] images = CvTestViewer.loadSeries(tmp.newFolder(), "CT", 8, 8, 4);
        final CvSeriesDisplayer sd = new CvSeriesDisplayer();
        CvTestViewer.show(sd);
        final CvSingleCineMotor motor = new CvSingleCineMotor();
        CvTestViewer.onEdt(new Callable<Object>() {
            public Object call() {
                sd.setImages(images);
                sd.setRowCol(1, 1);
                motor.attachViewer(sd);
                motor.setCineRate(50);
                motor.start();
                return null;
            }
        });
        // isCineOn must already be true when the start task has returned.
        assertTrue(motor.isCineOn());
        final Set<Integer> seen = new HashSet<Integer>();
        long end = System.currentTimeMillis() + 5000;
        // Each pass reads the offset on the event thread and sleeps 5 ms. The loop ends when the
        // set holds four distinct offsets or the deadline passes, and the final size assert tells
        // which happened.
        while (seen.size() < 4 && System.currentTimeMillis() < end) {
            seen.add(CvTestViewer.onEdt(new Callable<Integer>() {
                public Integer call() {
                    return sd.getOffset();
                }
            }));
            Thread.sleep(5);
        }
        CvTestViewer.onEdt(new Callable<Object>() {
            public Object call() {
                motor.stop();
                return null;
            }
        });
        assertFalse(motor.isCineOn());
        // Four distinct offsets show that every frame was visited, though not in which order.
        assertEquals(4, seen.size());
    }

    /** A series of one frame has nothing to play. */
    @Test(timeout = 30000)
    public void singleFrameDoesNotStart() throws Exception {
        final XpMedicalImage[] images = CvTestViewer.loadSeries(tmp.newFolder(), "CT", 8, 8, 1);
        final CvSeriesDisplayer sd = new CvSeriesDisplayer();
        CvTestViewer.show(sd);
        final CvSingleCineMotor motor = new CvSingleCineMotor();
        CvTestViewer.onEdt(new Callable<Object>() {
            public Object call() {
                sd.setImages(images);
                motor.attachViewer(sd);
                // start is called on a one-frame series and must leave cine off.
                motor.start();
                return null;
            }
        });
        assertFalse(motor.isCineOn());
    }
}
