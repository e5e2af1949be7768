package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.Capable;
import com.ge.med.idc.FramePositioningCapable;
import com.ge.med.terra.jami.XpMouseController;

import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.JComponent;
import javax.swing.event.MouseInputAdapter;

/**
 * PagingMouseController controls paging based on mouse events
 */
public class PagingMouseController extends MouseInputAdapter implements XpMouseController {
    private Point prev_pt = new Point();

    private FramePositioningCapable viewport = null;
    private JComponent visualComponent = null;

    // increments should be based on size of frames in order to preserve
    // relationship to mouse drag distance
    private double incrementFactor;

    /** listens for viewport size changes */
    private ViewPortResizeEventListener resizeEventListener = new ViewPortResizeEventListener();
    /**
     * Static, so the mode is shared by every paging controller.
     */
    private static boolean loopMode = false;

    /**
     * Sets the target to page through.
     * 
     * @param visualComponent
     *            target for paging.
     */
    public void setTarget(JComponent visualComponent) {
        if (visualComponent instanceof Capable) {
            viewport = (FramePositioningCapable) ((Capable) visualComponent)
                            .getCapable(FramePositioningCapable.class.getName());

            if (this.visualComponent != null) {
                this.visualComponent.removeComponentListener(resizeEventListener);
            }
            this.visualComponent = visualComponent;
            
            if (viewport != null) {
                // Frames per pixel of target height. The resize listener recomputes it whenever
                // the height changes.
                incrementFactor = ((double) viewport.getNumFrames()) / visualComponent.getHeight();
            }

            this.visualComponent.addComponentListener(resizeEventListener);
        }
    }

    /**
     * Turns on loop mode--if scrolling over the last frame, it moves to the first.
     * 
     * @param mode
     *            True turns on loop mode
     */
    public static void setLoopMode(boolean mode) {
        loopMode = mode;
    }

    /**
     * Keep the latest point
     * 
     * @param event
     *            mouse pressed event
     */
    public void mousePressed(MouseEvent event) {
        prev_pt.setLocation(event.getPoint());
    }

    /**
     * Pages according to the vertical drag distance.
     * 
     * @param event
     *            mouse dragged event
     */
    public void mouseDragged(MouseEvent event) {
        Point pt = event.getPoint();

        // Dragging down (y increasing) pages forward, and dragging up pages back.
        double incrementFactorY = pt.getY() - prev_pt.getY();

        page(incrementFactorY);

        // Each drag event pages by the movement since the previous event, not since the press, so
        // paging accumulates smoothly.
        prev_pt.setLocation(pt);
    }

    /** The Constant WHEEL_SENSITIVITY. */
    final static int WHEEL_SENSITIVITY = 500; // 500 MS fast wheel scroll

    /** Time of the previous wheel event. */
    long wheelPrevTime_ = 0;

    /** The Constant FAST_WHEEL_SCROLL_AMOUNT. */
    final static int FAST_WHEEL_SCROLL_AMOUNT = 3;

    /**
     * Mouse wheel moved.
     * 
     * @param event
     *            the event
     */
    public void mouseWheelMoved(MouseWheelEvent event) {

        if (event.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL && event.getWheelRotation() != 0) {
            // Only the sign of the rotation is used; several notches in one event still count as
            // one unit.
            int units = event.getWheelRotation() > 0 ? 1 : -1;
            long curTime = System.currentTimeMillis();
            // A wheel event less than WHEEL_SENSITIVITY ms after the previous one pages three
            // units instead of one. This is still scaled by incrementFactor in page() and rounded
            // to at least one frame.
            int amount = ((curTime - wheelPrevTime_) > WHEEL_SENSITIVITY) ? 1 : FAST_WHEEL_SCROLL_AMOUNT;
            units *= amount;
            wheelPrevTime_ = curTime;
            page(units);
        }

    }

    private void page(double increments) {

        if (viewport != null) {
            int frames = viewport.getNumFrames();
            // The delta is in pixels and incrementFactor is frames per pixel, so this gives frames
            // to move. With 200 frames and a height of 400, the factor is 0.5 and a 3 pixel drag
            // moves round(1.5) = 2 frames.
            int pageIncrements = (int) Math.round(increments * incrementFactor);

            if (increments > 0.0) {
                // Any forward movement pages at least one frame, so slow drags of a pixel or two
                // still move.
                if (pageIncrements == 0) {
                    pageIncrements = 1;
                }

                int currentIndex = viewport.getFrameIndex();
                currentIndex += pageIncrements;

                if (loopMode) {
                    // Forward wrap only ever sees non-negative indices. With 10 frames, index 9
                    // plus 2 gives 11, which becomes 1.
                    currentIndex %= frames;
                } else {
                    // during a long drag, its possible that the incremental
                    // index will exceed number of frames or drop below zero
                    currentIndex = Math.min(currentIndex, frames - 1);
                    currentIndex = Math.max(0, currentIndex);
                }

                viewport.setFrameIndex(currentIndex);
            } else if (increments < 0.0) {
                if (pageIncrements == 0) {
                    pageIncrements = -1;
                }

                int currentIndex = viewport.getFrameIndex();
                currentIndex += pageIncrements;

                if (loopMode) {
                    // wrap negative indices around to the last frames
                    currentIndex = ((currentIndex % frames) + frames) % frames;
                } else {
                    // during a long drag, its possible that the incremental
                    // index will exceed number of frames or drop below zero
                    currentIndex = Math.min(currentIndex, frames - 1);
                    currentIndex = Math.max(0, currentIndex);
                }

                viewport.setFrameIndex(currentIndex);
            }
        }
    }

    /**
     * Recomputes the increment factor when the viewport is resized.
     */
    private class ViewPortResizeEventListener extends ComponentAdapter {
        public void componentResized(ComponentEvent event) {
            if (viewport != null) {
                incrementFactor = ((double) viewport.getNumFrames()) / event.getComponent().getHeight();
            }
        }

    }

}
