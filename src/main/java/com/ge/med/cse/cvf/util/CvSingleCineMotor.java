/*
 * Plays cine on one viewport that implements CineCapable. start builds a table of frame offsets
 * and a successor table, then a Swing Timer steps through them, setting the viewport offset and
 * repainting. A paint listener counts completed paints of new offsets. In noskip mode each counted
 * paint restarts a one-shot timer, so no frame is dropped; otherwise a repeating, coalescing timer
 * runs at the set rate. The counters feed getActualFps, getFramesSkipped and, in noskip mode, a
 * periodic "NO_SKIP_RATE" property change. attachViewer must precede start, and stop or
 * detachViewer removes the listeners and timers and logs statistics.
 */
package com.ge.med.cse.cvf.util;

import com.ge.med.idc.CineCapable;
import com.ge.med.terra.jami.PaintListener;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.capable.FrameOwner;
import com.ge.med.terra.xpv.base.XPscreen;
import com.ge.med.terra.xpv.cuiPanels.TransactionLogName;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class CvSingleCineMotor {

    /**
     * Requested frames per second; changed only through setCineRate.
     */
    private int origfps = 10;

    /**
     * Last measured rate; stays -1 until a rate has been measured.
     */
    private int actualfps = -1;

    private boolean noskip = true;

    private boolean cineOn = false;

    private boolean pauseCine = false;

    /**
     * Null while stopped; start builds new tables only when this is null, otherwise it restarts
     * the existing timer.
     */
    private Timer cineThread = null;

    /**
     * Created only in noskip mode, to publish the measured rate.
     */
    private Timer cineRateUpdateThread = null;

    /**
     * Seconds between rate notifications.
     */
    private int rateUpdateFreq = 2;

    private long startTime = 0L;

    private long endTime = 0L;

    private XPscreen screen = null;

    private XpViewport viewer = null;

    private int frame;

    /**
     * Maps a position in the loop to a viewport offset.
     */
    private int[] offsetMap;

    /**
     * Successor position for each entry; the last entry points back to 0, which closes the loop.
     */
    private int[] nextOffsetMap;

    /**
     * Milliseconds; Integer.parseInt throws NumberFormatException if the property is not an
     * integer.
     */
    private final int avgPaintTimePerFrame = Integer.parseInt(CvPropertiesManager.getProperty(
            "cvf.cine.avgPaintTimePerFrame", "20").trim());

    private int paintTimePerFrame = avgPaintTimePerFrame;

    /**
     * Property in seconds converted to ms, for example the default 10 gives 10000 ms; getActualFps
     * starts a new measuring window after this long.
     */
    private final long refreshTime = (Integer.parseInt(CvPropertiesManager.getProperty(
            "cvf.cine.fpsRefreshTime", "10").trim())) * 1000;

    private static final Logger logger = Logger.getLogger(CvSingleCineMotor.class.getName());

    private static final TransactionLogName tln = new TransactionLogName("TID=CV_cine");

    public CvSingleCineMotor() {
        // Any value other than "true", ignoring case, leaves noskip false.
        String val = CvPropertiesManager.getProperty("cvf.cine.noskip", "false");
        noskip = "true".equalsIgnoreCase(val);
    }

    /**
     * Removes the paint listener from the previous viewer but does not stop a running cine; a
     * viewport that is not CineCapable throws and leaves the old viewer field as it was.
     */
    public synchronized void attachViewer(XpViewport vp) throws UnsupportedOperationException {
        // detach if existing
        if (null != viewer) {
            viewer.removePaintListener(plsnr);
        }

        if (vp instanceof CineCapable) {
            viewer = (XpViewport) vp;
            // note that it is possible to get a null screen object
            screen = (XPscreen) SwingUtilities.getAncestorOfClass(XPscreen.class, vp);
        } else {
            throw new UnsupportedOperationException("Cine not supported on this Viewport");
        }
    }

    /**
     * Stops first, so that stop can still remove the listeners from the attached viewer.
     */
    public synchronized void detachViewer() {
        if (null != cineThread) {
            stop();
        }
        if (null != viewer) {
            viewer.removePaintListener(plsnr);
        }
        viewer = null;
        screen = null;
    }

    public void setCineRate(int fps) {
        // The same rate is ignored, so the counters are not reset.
        if (origfps == fps) {
            return;
        }
        origfps = fps;
        // Paint budget per frame: above 30 fps 10 ms, 16 to 30 fps 15 ms, otherwise 20 ms.
        paintTimePerFrame = origfps > 30 ? 10 : (origfps > 15 ? 15 : 20);

        if (cineThread != null) {
            // Frame period minus paint time; for example 10 fps gives (1000 - 10*20)/10 = 80 ms,
            // and 60 fps gives (1000 - 600)/60 = 6 ms.
            int delay = (int) ((1000.0 - origfps * paintTimePerFrame) / (double) origfps);

            if (delay < 0) {
                delay = 0;
            }

            // In noskip mode the timer is one-shot and is restarted after each paint, so only the
            // initial delay matters; otherwise the repeating delay sets the pace.
            if (noskip) {
                cineThread.setInitialDelay(delay);
            } else {
                cineThread.setDelay(delay);
            }

        }

        // Clears the counters so that the measurement reflects the new rate.
        paintCount = 0;
        expectedpaintCount = 0;
        startTime = System.currentTimeMillis();
        endTime = 0;
    }

    public int getActualFps() {

        if (cineOn) {
            long eTime = System.currentTimeMillis();
            double timediff = (eTime - startTime);
            if (timediff != 0) {
                // Paints per millisecond times 1000; for example 50 paints in 5000 ms gives 10
                // fps.
                actualfps = (int) Math.round(paintCount * 1000L / timediff);

                // After refreshTime the window restarts, carrying any shortfall of expected paints
                // over actual paints into the new window.
                if (timediff > refreshTime) {
                    long epc = expectedpaintCount > paintCount ? expectedpaintCount - paintCount
                            : 0L;
                    reset();
                    expectedpaintCount = epc;
                    startTime = System.currentTimeMillis();
                }
            }

            return actualfps;
        } else {
            return actualfps;
        }

    }

    /**
     * Timer ticks minus counted paints, truncated to int.
     */
    public int getFramesSkipped() {
        return (int) (expectedpaintCount - paintCount);
    }

    public boolean isCineOn() {
        return cineOn;
    }

    // trigger cine loop
    public void start() {

        logger.log(Level.INFO, "{0} begin", tln);

        if (viewer == null) {
            return;
        }
        // Clears paintFor as well, so the first paint after starting is counted.
        reset();

        CineCapable port = (CineCapable) viewer;

        if (null == cineThread) {
            // Example: offsets 0 to 9 with skip 3 give result 3. Mode 0 gives size 4 (0,3,6,9);
            // any other mode gives size 6 (0,3,6,9,6,3) and then plays back and forth.
            int totalframes = port.getEndOffset() - port.getStartOffset();

            int result = 1;
            int cineInterval = port.getCineSkip();
            // A negative skip starts at the end offset and steps downward.
            int curFrame = (cineInterval < 0) ? port.getEndOffset() : port.getStartOffset();
            int size = 0;
            // If the range is empty or shorter than one skip, size stays 0 and start returns
            // before cineOn is set.
            if (totalframes > 0 && totalframes >= Math.abs(cineInterval)) {
                result = totalframes / Math.abs(cineInterval);
                if (port.getCineMode() == 0) // loop one time
                {
                    size = (result + 1);
                } else // loop two times
                {
                    size = (result > 1) ? (result * 2) : (result + 1);
                }
            }

            if (size <= 0) {
                return;
            }

            viewer.addPaintListener(plsnr);

            offsetMap = new int[size];
            nextOffsetMap = new int[size];

            for (int j = 0; j < size; j++) {
                nextOffsetMap[j] = (j + 1);

                // Entries past result count back down from the last frame, each step decrementing
                // result.
                offsetMap[j] = (j <= result) ? (curFrame + j * cineInterval)
                        : (curFrame + (--result) * cineInterval);
            }
            nextOffsetMap[size - 1] = 0;

            frame = 0;

            // Shows the first frame before the timer's first tick.
            port.setOffset(offsetMap[frame]);
            cineOn = true;

            // calculate paint loop time
            int delay = noskip ? 0 : (int) ((1000.0 - origfps * paintTimePerFrame) / (double) origfps);
            if (delay < 0) {
                delay = 0;
            }

            cineThread = new Timer(delay, new ActionListener() {
                // Runs on the event dispatch thread; each tick counts as one expected paint.
                public void actionPerformed(ActionEvent e) {
                    frame = nextOffsetMap[frame];
                    expectedpaintCount++;
                    ((CineCapable) viewer).setOffset(offsetMap[frame]);
                    viewer.repaint();
                }
            });

            // The repeating timer coalesces queued ticks when painting lags, and those frames
            // appear as skipped; the one-shot noskip timer is restarted by plsnr.
            cineThread.setCoalesce(!noskip);
            cineThread.setRepeats(!noskip);
            cineThread.start();

            if (noskip) {
                restartCineRateUpdate();
                cineThread.setInitialDelay(Math.max(0, (int) ((1000.0 - origfps * paintTimePerFrame) / (double) origfps)));
            } else {
                cineThread.setDelay(delay);
            }

            // Listens for "CineRate" changes on the screen when there is one, otherwise on the
            // viewport.
            if (screen != null) {
                screen.addPropertyChangeListener(portListener);
            } else {
                viewer.addPropertyChangeListener(portListener);
            }
            startTime = System.currentTimeMillis();
        } else {
            // On a restart, for example from resume, the tables and the current position are kept.
            startTime = System.currentTimeMillis();
            if (noskip) {
                restartCineRateUpdate();
            }
            cineThread.restart();
        }

    }

    // stop cine loop
    public void stop() {
        if (viewer == null) {
            return;
        }
        if (screen != null) {
            screen.removePropertyChangeListener(portListener);
        } else {
            viewer.removePropertyChangeListener(portListener);
        }

        // Flags are cleared first, so plsnr stops counting and the pause thread's loop exits.
        cineOn = false;
        pauseCine = false;

        if (null != cineThread) {
            cineThread.stop();
            viewer.repaint();
        }
        cineThread = null;

        viewer.removePaintListener(plsnr);

        frame = 0;
        offsetMap = null;
        nextOffsetMap = null;

        if (pauseThread != null) {
            pauseThread.interrupt();
        }

        pauseThread = null;

        if (cineRateUpdateThread != null) {
            cineRateUpdateThread.stop();
            cineRateUpdateThread = null;
        }
        endTime = System.currentTimeMillis();

        // actual fps at last frame
        double timediff = (endTime - startTime);
        if (timediff != 0) {
            actualfps = (int) Math.round(paintCount * 1000L / timediff);
        }

        int width = 0;
        int height = 0;
        int numFrames = 0;
        if (viewer instanceof FrameOwner) {
            width = ((FrameOwner) viewer).getFrame().getSlice().width;
            height = ((FrameOwner) viewer).getFrame().getSlice().height;
        }
        if (viewer instanceof CineCapable) {
            // Example: offsets 0 to 9 with skip 3 give 10/3 = 3.
            numFrames = Math.abs((((CineCapable) viewer).getEndOffset() - ((CineCapable) viewer)
                    .getStartOffset() + 1)
                    / ((CineCapable) viewer).getCineSkip());
        }

        logger.log(Level.INFO, "{0} end , NUMIMAGES=" + numFrames + " IMAGESIZE=" + width + "x"
                + height + " SETFRAMERATE=" + origfps + " ACTUALFRAMERATE=" + getActualFps()
                + " FRAMESSKIPPED=" + getFramesSkipped(), tln);

    }

    /**
     * cineOn stays true, so resume can restart the same loop.
     */
    public void pause() {
        if (viewer == null) {
            return;
        }

        pauseCine = true;
        startPauseThread();
    }

    public void resume() {
        if (viewer == null) {
            return;
        }

        // start takes its restart branch because cineThread is kept while paused.
        pauseCine = false;

        if (null != pauseThread) {
            pauseThread.interrupt();
        }

        pauseThread = null;
        if (cineOn) {
            start();
        }
    }

    private void reset() {
        paintCount = 0;
        expectedpaintCount = 0;
        // -1 matches no offset, so the next paint is counted.
        paintFor = -1;
        startTime = 0;
        endTime = 0;
    }

    public boolean isPaused() {
        return pauseCine;
    }

    // Pause thread
    private Thread pauseThread = null;

    /**
     * The timers are stopped only when no pause thread exists, so repeated pauses do nothing more.
     * The thread only sleeps in 100 ms steps until pause or cine ends; an interrupt merely ends a
     * sleep early.
     */
    private void startPauseThread() {
        if (viewer == null) {
            return;
        }

        if (null == pauseThread) {
            if (null != cineThread) {
                cineThread.stop();
            }

            if (null != cineRateUpdateThread) {
                cineRateUpdateThread.stop();
            }

            pauseThread = new Thread(new Runnable() {
                public void run() {
                    while (pauseCine && cineOn) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {
                        }
                    }
                }
            });

            pauseThread.start();
        }
    }

    // Start cine rate update thread
    public void restartCineRateUpdate() {
        if (cineRateUpdateThread != null) {
            cineRateUpdateThread.restart();
        } else {
            cineRateUpdateThread = new Timer(rateUpdateFreq * 1000, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    int fps = getActualFps();
                    fps = (fps > 0 && fps < origfps - 3) ? fps : -1;
                    // if we dont have a screen show as a JComponent Prop
                    if (screen != null) {
                        screen.firePropertyChange("NO_SKIP_RATE", origfps, fps);
                    } else {
                        viewer.firePropertyChange("NO_SKIP_RATE", origfps, fps);
                    }

                }
            });
            cineRateUpdateThread.start();
        }
    }

    /**
     * Incremented on each timer tick.
     */
    private long expectedpaintCount = 0;

    /**
     * Incremented once per newly painted offset.
     */
    private long paintCount = 0;

    /**
     * Offset of the last counted paint.
     */
    private int paintFor = -1;

    /**
     * Repeated repaints of the same offset are not counted. In noskip mode the next frame is
     * scheduled only after the current one has painted.
     */
    private PaintListener plsnr = new PaintListener() {
        public void paintComplete(JComponent source) {
            if (cineOn) {
                CineCapable port = (CineCapable) viewer;

                if (paintFor != port.getOffset()) {
                    paintCount++;
                    paintFor = port.getOffset();

                    if (!pauseCine && noskip) {
                        cineThread.restart();
                    }
                }
            }
        }

    };

    private PropertyChangeListener portListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            if ("CineRate".equals(evt.getPropertyName())) {
                if ((evt.getSource()) instanceof CineCapable) {
                    CineCapable port = (CineCapable) evt.getSource();
                    int rate = port.getCineRate();
                    // The port rate is taken as milliseconds per frame; for example 50 becomes
                    // 1000/50 = 20 fps.
                    setCineRate(1000 / rate);
                }
            }
        }
    };

}
