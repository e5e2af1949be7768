/*
 * Supplies named image convolution filters, each built from a fixed 25-weight table into a 5x5
 * Kernel and a ConvolveOp wrapped in an XpImageConvolution. Each static accessor builds its filter
 * on the first call, stores it in a static field and returns that same instance on every later
 * call. This way all callers share one object per filter. The constructor only forwards a name and
 * an operation to the superclass.
 */
package com.ge.med.terra.xpv.cuiPanels;

import com.ge.med.terra.jami.filter.XpImageConvolution;

import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

// Predefined 5x5 image convolution filters, created lazily
public class ImageFilter extends XpImageConvolution {
  /**
   * Weights are read row by row: the first five values form the top kernel row and index 12 is the
   * centre tap. Each table needs at least 25 values, since Kernel(5, 5, data) throws
   * IllegalArgumentException for a shorter array.
   */
  protected static float e21Data[] = {
      -0.0416667f, -0.0416667f, -0.0833333f, -0.0416667f, -0.0416667f,
      -0.0416667f, 0.0833333f, 0.0833333f, 0.0833333f, -0.0416667f,
      -0.0833333f, 0.0833333f, 1.16667f, 0.0833333f, -0.0833333f,
      -0.0416667f, 0.0833333f, 0.0833333f, 0.0833333f, -0.0416667f,
      -0.0416667f, -0.0416667f, -0.0833333f, -0.0416667f, -0.0416667f
  };
  protected static float e22Data[] = {
      -0.0625f, -0.0625f, -0.125f, -0.0625f, -0.0625f, -0.0625f, 0.125f, 0.125f,
      0.125f, -0.0625f, -0.125f, 0.125f, 1.25f, 0.125f, -0.125f, -0.0625f,
      0.125f, 0.125f, 0.125f, -0.0625f, -0.0625f, -0.0625f, -0.125f, -0.0625f,
      -0.0625f
  };
  protected static float e23Data[] = {
      -0.0833333f, -0.0833333f, -0.166667f, -0.0833333f, -0.0833333f,
      -0.0833333f, 0.166667f, 0.166667f, 0.166667f, -0.0833333f, -0.166667f,
      0.166667f, 1.33333f, 0.166667f, -0.166667f, -0.0833333f, 0.166667f,
      0.166667f, 0.166667f, -0.0833333f, -0.0833333f, -0.0833333f, -0.166667f,
      -0.0833333f, -0.0833333f
  };
  protected static float s11Data[] = {
      0.0000556292f, 0.00112831f, 0.00327346f, 0.00112831f, 0.0000556292f,
      0.00112831f, 0.0320945f, 0.122233f, 0.0320945f, 0.00112831f,
      0.00327346f, 0.122233f, 0.3603469f, 0.122233f, 0.00327346f,
      0.00112831f, 0.0320945f, 0.122233f, 0.0320945f, 0.00112831f,
      0.0000556292f, 0.00112831f, 0.00327346f, 0.00112831f, 0.0000556292f
  };
  protected static float s21Data[] = {
      0.000846461f, 0.00595082f, 0.0122081f, 0.00595082f, 0.000846461f,
      0.00595082f, 0.0558441f, 0.1247761f, 0.0558441f, 0.00595082f, 0.0122081f,
      0.1247761f, 0.1776942f, 0.1247761f, 0.0122081f, 0.00595082f, 0.0558441f,
      0.1247761f, 0.0558441f, 0.00595082f, 0.000846461f, 0.00595082f,
      0.0122081f, 0.00595082f, 0.000846461f
  };

  /**
   * Cached filters, null until the matching accessor is first called.
   */
  private static XpImageConvolution e21 = null;
  private static XpImageConvolution e22 = null;
  private static XpImageConvolution e23 = null;
  private static XpImageConvolution s21 = null;
  private static XpImageConvolution s11 = null;

  /**
   * Lets a caller wrap any ConvolveOp under its own name. The static accessors below do not use
   * this constructor.
   */
  public ImageFilter(String name, ConvolveOp convolveOp) {
    super(name, convolveOp);
  }

  /**
   * ConvolveOp(kernel) uses the default EDGE_ZERO_FILL, so output pixels within two pixels of the
   * image border become zero. "E21" is passed as the filter's name.
   */
  public static XpImageConvolution E21() {
    if (e21 == null) {
      Kernel kernel = new Kernel(5, 5, e21Data);
      ConvolveOp convolveOp = new ConvolveOp(kernel);
      e21 = new XpImageConvolution("E21", convolveOp);
    }
    return e21;
  }

  public static XpImageConvolution E22() {
    if (e22 == null) {
      Kernel kernel = new Kernel(5, 5, e22Data);
      ConvolveOp convolveOp = new ConvolveOp(kernel);
      e22 = new XpImageConvolution("E22", convolveOp);
    }
    return e22;
  }

  public static XpImageConvolution E23() {
    if (e23 == null) {
      Kernel kernel = new Kernel(5, 5, e23Data);
      ConvolveOp convolveOp = new ConvolveOp(kernel);
      e23 = new XpImageConvolution("E23", convolveOp);
    }
    return e23;
  }

  /**
   * Same lazy steps as E21, using the S21 table and name.
   */
  public static XpImageConvolution S21() {
    if (s21 == null) {
      Kernel kernel = new Kernel(5, 5, s21Data);
      ConvolveOp convolveOp = new ConvolveOp(kernel);
      s21 = new XpImageConvolution("S21", convolveOp);
    }
    return s21;
  }

  /**
   * Same lazy steps again for S11. After the first call, each accessor returns its cached instance
   * without building a new Kernel.
   */
  public static XpImageConvolution S11() {
    if (s11 == null) {
      Kernel kernel = new Kernel(5, 5, s11Data);
      ConvolveOp convolveOp = new ConvolveOp(kernel);
      s11 = new XpImageConvolution("S11", convolveOp);
    }
    return s11;
  }

}
