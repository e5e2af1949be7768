package com.ge.med.terra.jami.autoviewer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * Steps an XpAutoViewport to its next image at a fixed delay, and counts what it showed against
 * what the provider received.
 */
public class XpAvTimer extends Timer {

    private XpRTImageProvider rtip = null;
    private int ticks = 0;
    private long startTime = 0;
    private long stopTime = 0;

    /**
     * @param delay the milliseconds between two images
     */
    public XpAvTimer(int delay, final XpAutoViewport av, XpRTImageProvider rtip) {
        super(delay, null);
        this.rtip = rtip;
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ticks++;
                av.forward();
            }
        });
    }

    public void start() {
        startTime = System.currentTimeMillis();
        stopTime = 0;
        super.start();
    }

    public void stopRunning() {
        stop();
        stopTime = System.currentTimeMillis();
    }

    /**
     * Prints the run time, the images stepped through and the images received.
     */
    public void print() {
        long end = (stopTime != 0) ? stopTime : System.currentTimeMillis();
        double seconds = (end - startTime) / 1000.0;
        System.out.println("XpAvTimer: " + seconds + " s, " + ticks + " images shown ("
            + ((seconds > 0) ? ticks / seconds : 0) + "/s), " + rtip.getEventCount()
            + " images received");
    }
}
