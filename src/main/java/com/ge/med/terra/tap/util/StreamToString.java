package com.ge.med.terra.tap.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Collects everything a stream delivers (e.g. a process's output) on a thread of its own, so the
 * producer never blocks on a full pipe; toString() waits for the end of the stream.
 */
public class StreamToString extends Thread {

    private final InputStream in;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public StreamToString(InputStream in) {
        this.in = in;
        setDaemon(true);
        setName("StreamToString");
        start();
    }

    public void run() {
        byte[] buf = new byte[4096];
        try {
            int n;
            while ((n = in.read(buf)) >= 0)
                synchronized (out) {
                    out.write(buf, 0, n);
                }
        } catch (IOException e) {
            // the stream ended
        }
    }

    public String toString() {
        try {
            join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (out) {
            return out.toString();
        }
    }
}
