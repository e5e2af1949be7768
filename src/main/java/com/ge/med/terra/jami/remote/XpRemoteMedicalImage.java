package com.ge.med.terra.jami.remote;

import com.ge.med.terra.jami.XpMedicalImage;

import java.awt.Shape;

/**
 * A medical image whose pixels stay on the server; statistics and pixels are computed there.
 */
public interface XpRemoteMedicalImage extends XpMedicalImage {

  public String getRemoteDescriptor();

  /**
   * Returns min, max, sum, sum of squares, mean, variance, pixel count, area and length of the
   * region.
   */
  public double[] getStatistics(Shape roi, double sliceLocation);

  public int[] getPixels(int x, int y, int w, int h, int[] pixels);
}
