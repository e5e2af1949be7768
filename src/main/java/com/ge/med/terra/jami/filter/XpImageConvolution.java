/*
 * Provides a fixed set of named 5x5 convolution filters, each built from a static weight table
 * into a ConvolveOp. The factories E1, E2, E3, S1, S2, S3 and lung each create their instance on
 * first call, store it in a matching static field and return that same object afterwards. The
 * inherited execute runs the ConvolveOp, while getWidth, getHeight and getKernelData read the
 * kernel behind it.
 */
package com.ge.med.terra.jami.filter;

import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

public class XpImageConvolution extends XpBufferedImageOp {
  /**
   * Edge-boosting pattern: a large centre weight, a positive inner ring and a negative outer ring.
   * The weights sum to 1 (1.0714 + 8 × 0.0357 − 12 × 0.0179 − 4 × 0.0357), so flat areas keep
   * their value and only local differences are amplified.
   */
  private static float[] e1Data = new float[] {
          -0.017857142f, -0.017857142f, -0.035714284f, -0.017857142f, -0.017857142f,
          -0.017857142f, +0.035714284f, +0.035714284f, +0.035714284f, -0.017857142f,
          -0.035714284f, +0.035714284f, +1.0714285f, +0.035714284f, -0.035714284f,
          -0.017857142f, +0.035714284f, +0.035714284f, +0.035714284f, -0.017857142f,
          -0.017857142f, -0.017857142f, -0.035714284f, -0.017857142f, -0.017857142f
  };
  private static XpImageConvolution e1 = null;

  /**
   * Same pattern as e1Data with larger weights (centre 1.4, ring ±0.2 and −0.1), still summing to
   * 1, so E3 gives the strongest boost of the three, ahead of E2 (centre 1.111) and E1.
   */
  private static float[] e3Data = new float[] {
          -0.1f, -0.1f, -0.2f, -0.1f, -0.1f,
          -0.1f, +0.2f, +0.2f, +0.2f, -0.1f,
          -0.2f, +0.2f, +1.4f, +0.2f, -0.2f,
          -0.1f, +0.2f, +0.2f, +0.2f, -0.1f,
          -0.1f, -0.1f, -0.2f, -0.1f, -0.1f
  };
  private static XpImageConvolution e3 = null;

  private static float[] e2Data = new float[] {
          -0.027777776f, -0.027777776f, -0.055555556f, -0.027777776f, -0.027777776f,
          -0.027777776f, +0.055555556f, +0.055555556f, +0.055555556f, -0.027777776f,
          -0.055555556f, +0.055555556f, +1.1111112f, +0.055555556f, -0.055555556f,
          -0.027777776f, +0.055555556f, +0.055555556f, +0.055555556f, -0.027777776f,
          -0.027777776f, -0.027777776f, -0.055555556f, -0.027777776f, -0.027777776f
  };
  private static XpImageConvolution e2 = null;

  /**
   * Smoothing tables: every weight is positive, symmetric and the total is about 1. S1 keeps about
   * half the weight at the centre (0.495), while S3 spreads it out (centre 0.13), so S3 blurs the
   * most.
   */
  private static float[] s1Data = new float[] {
          1.010746e-07f, 3.579121e-05f, 0.0002739383f, 3.579121e-05f, 1.010746e-07f,
          3.579121e-05f, 0.01531676f, 0.1105146f, 0.01531676f, 3.579121e-05f,
          0.0002739383f, 0.1105146f, 0.4952919f, 0.1105146f, 0.0002739383f,
          3.579121e-05f, 0.01531676f, 0.1105146f, 0.01531676f, 3.579121e-05f,
          1.010746e-07f, 3.579121e-05f, 0.0002739383f, 3.579121e-05f, 1.010746e-07f
  };
  private static XpImageConvolution s1 = null;

  private static float[] s2Data = new float[] {
          0.0001111573f, 0.002220838f, 0.00627298f, 0.002220838f, 0.0001111573f,
          0.002220838f, 0.04887232f, 0.1339514f, 0.04887232f, 0.002220838f,
          0.00627298f, 0.1339514f, 0.2254019f, 0.1339514f, 0.00627298f,
          0.002220838f, 0.04887232f, 0.1339514f, 0.04887232f, 0.002220838f,
          0.0001111573f, 0.002220838f, 0.00627298f, 0.002220838f, 0.0001111573f
  };
  private static XpImageConvolution s2 = null;

  private static float[] s3Data = new float[] {
          0.001581764f, 0.009689803f, 0.01814315f, 0.009689803f, 0.001581764f,
          0.009689803f, 0.06281581f, 0.115601f, 0.06281581f, 0.009689803f,
          0.01814315f, 0.115601f, 0.1299863f, 0.115601f, 0.01814315f,
          0.009689803f, 0.06281581f, 0.115601f, 0.06281581f, 0.009689803f,
          0.001581764f, 0.009689803f, 0.01814315f, 0.009689803f, 0.001581764f
  };
  private static XpImageConvolution s3 = null;

  /**
   * Only a 3x3 cross is non-zero: centre 5 minus four neighbours sums to 1, a Laplacian-style
   * sharpen.
   */
  private static float[] luData = new float[] {
          0, 0, 0, 0, 0,
          0, 0, -1, 0, 0,
          0, -1, 5, -1, 0,
          0, 0, -1, 0, 0,
          0, 0, 0, 0, 0
  };
  private static XpImageConvolution lu = null;

  // member data
  private ConvolveOp cop = null;

  /**
   * Keeps its own reference to the ConvolveOp because the parent's field is private; the kernel
   * accessors below read through this copy.
   */
  public XpImageConvolution(String name, ConvolveOp cop) {
    super(name, cop);

    this.cop = cop;
  }

  public int getWidth() {
    return this.cop.getKernel().getWidth();
  }

  public int getHeight() {
    return this.cop.getKernel().getHeight();
  }

  /**
   * The caller's array must hold at least width × height floats (25 for every kernel here), or
   * Kernel.getKernelData throws.
   */
  public void getKernelData(float[] kernelData) {
    this.cop.getKernel().getKernelData(kernelData);
  }

  /**
   * ConvolveOp(Kernel) uses EDGE_ZERO_FILL, so the two-pixel border that a 5x5 kernel cannot cover
   * comes out as zero in the destination.
   */
  public static XpImageConvolution E1() {
    if (e1 == null) {
      Kernel kernel = new Kernel(5, 5, e1Data);
      ConvolveOp op = new ConvolveOp(kernel);
      e1 = new XpImageConvolution("E1", op);
    }
    return e1;
  }

  public static XpImageConvolution E2() {
    if (e2 == null) {
      Kernel kernel = new Kernel(5, 5, e2Data);
      ConvolveOp op = new ConvolveOp(kernel);
      e2 = new XpImageConvolution("E2", op);
    }
    return e2;
  }

  public static XpImageConvolution E3() {
    if (e3 == null) {
      Kernel kernel = new Kernel(5, 5, e3Data);
      ConvolveOp op = new ConvolveOp(kernel);
      e3 = new XpImageConvolution("E3", op);
    }
    return e3;
  }

  public static XpImageConvolution S1() {
    if (s1 == null) {
      Kernel kernel = new Kernel(5, 5, s1Data);
      ConvolveOp op = new ConvolveOp(kernel);
      s1 = new XpImageConvolution("S1", op);
    }
    return s1;
  }

  public static XpImageConvolution S2() {
    if (s2 == null) {
      Kernel kernel = new Kernel(5, 5, s2Data);
      ConvolveOp op = new ConvolveOp(kernel);
      s2 = new XpImageConvolution("S2", op);
    }
    return s2;
  }

  public static XpImageConvolution S3() {
    if (s3 == null) {
      Kernel kernel = new Kernel(5, 5, s3Data);
      ConvolveOp op = new ConvolveOp(kernel);
      s3 = new XpImageConvolution("S3", op);
    }
    return s3;
  }

  /**
   * The lung filter is cached in the field lu and reports its name as "LU".
   */
  public static XpImageConvolution lung() {
    if (lu == null) {
      Kernel kernel = new Kernel(5, 5, luData);
      ConvolveOp op = new ConvolveOp(kernel);
      lu = new XpImageConvolution("LU", op);
    }
    return lu;
  }
}
