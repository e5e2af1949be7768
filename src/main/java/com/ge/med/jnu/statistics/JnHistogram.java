package com.ge.med.jnu.statistics;

import java.awt.Point;

/**
 * Histogram filled by the statistics code: histogram[k] counts the values of bucket k, which
 * starts at startX + k*bucketSize. maximumPt holds the bucket index of the mode (x) and its count
 * (y).
 */
public class JnHistogram {

  public int[] histogram;
  public Point maximumPt = new Point();
  public double bucketSize;
  public double startX;
  public double endX;

  public JnHistogram( int numBuckets ) {
    histogram = new int[numBuckets];
  }
}
