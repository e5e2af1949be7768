/*
 * Keeps a running total and count over every data point added, plus the last winSize values in a
 * ring buffer for a windowed mean and sample standard deviation. Resizing the window clears only
 * the window contents; resetStatistics also clears the total and count.
 */
package com.ge.med.terra.jami;

public class XpStatistics {
    private double total;
    private long numPts;
    private int winSize;
    private int winIndex;
    private int currWinSize;
    private double winDistribution[];

    public XpStatistics() {
        this(20);
    }

    public XpStatistics(int i) {
        total = 0.0D;
        numPts = 0L;
        winSize = 0;
        winIndex = 0;
        currWinSize = 0;
        winDistribution = null;
        syncWindowSize(i);
    }

    /**
     * The window size must be at least 1: with 0 the buffer is empty and addDataPoint fails when
     * it stores a value.
     */
    private void syncWindowSize(int i) {
        winSize = i;
        winDistribution = new double[i];
        resetWindowStatistics();
    }

    public final double getMean() {
        if (numPts > 0L) {
            return total / (double) numPts;
        } else {
            // -1 marks that no point has been added yet.
            return -1D;
        }
    }

    public final void resetStatistics() {
        numPts = 0L;
        total = 0.0D;
        resetWindowStatistics();
    }

    private void resetWindowStatistics() {
        winIndex = 0;
        currWinSize = 0;
    }

    public final void setWindowSize(int i) {
        syncWindowSize(i);
    }

    public final void addDataPoint(double d) {
        total += d;
        numPts++;
        if (currWinSize < winSize) {
            currWinSize++;
        }
        // Once the buffer is full, each new value overwrites the oldest. Example with winSize 3:
        // after adding 1, 2, 3, 4 the buffer holds 4, 2, 3 and winIndex is 1.
        winDistribution[winIndex] = d;
        winIndex = (winIndex + 1) % winSize;
    }

    public final long getNumDataPoints() {
        return numPts;
    }

    public final double getTotal() {
        return total;
    }

    public final double getWindowMean() {
        if (currWinSize == 0) {
            return 0.0D;
        }
        double d = 0.0D;
        for (int i = 0; i < currWinSize; i++) {
            d += winDistribution[i];
        }

        return d / (double) currWinSize;
    }

    public final double getWindowStdDev() {
        if (currWinSize <= 1) {
            return 0.0D;
        }
        double d = getWindowMean();
        double d1 = 0.0D;
        for (int i = 0; i < currWinSize; i++) {
            double d2 = d - winDistribution[i];
            d1 += d2 * d2;
        }

        // Divides by n - 1, the sample form of the deviation.
        return Math.sqrt(d1 / (double) (currWinSize - 1));
    }
}
