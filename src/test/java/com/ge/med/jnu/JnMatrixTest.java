/*
 * Checks JnMatrix eigen decomposition and inversion on small matrices whose answers are known by
 * hand. Eigenvectors are checked by multiplying them back through transform rather than against
 * fixed numbers. This is because their sign and order are not fixed.
 */
package com.ge.med.jnu;

import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

public class JnMatrixTest {

  @Test
  public void symmetricEigenDecompositionSatisfiesAvEqualsLambdaV() {
    // Row-major 3x3: the upper 2x2 block [[2,1],[1,2]] has eigenvalues 1 and 3, and the lone
    // diagonal 3 adds a second 3.
    JnMatrix a = new JnMatrix(new double[] { 2, 1, 0, 1, 2, 0, 0, 0, 3 }, 3);
    JnEigenvalueDecomposition evd = a.getEigenValueDecomposition();

    // Sorted on a clone because the unsorted order pairs each value with eigenvector column k
    // below.
    double[] re = evd.getRealEigenValues().clone();
    Arrays.sort(re);
    assertArrayEquals(new double[] { 1, 3, 3 }, re, 1e-12);
    assertArrayEquals(new double[3], evd.getImagEigenValues(), 1e-12);

    JnMatrix v = evd.getEigenVectors();
    for (int k = 0; k < 3; k++) {
      // Column k of the row-major eigenvector matrix sits at data[k], data[3+k] and data[6+k].
      JnVector col = new JnVector(new double[] { v.data[k], v.data[3 + k], v.data[6 + k] });
      JnVector av = new JnVector(3);
      assertTrue(a.transform(col, av));
      double lambda = evd.getRealEigenValues()[k];
      for (int r = 0; r < 3; r++)
        assertEquals(lambda * col.data[r], av.data[r], 1e-12);
      assertEquals(1, Math.sqrt(col.data[0] * col.data[0] + col.data[1] * col.data[1] + col.data[2] * col.data[2]), 1e-12);
    }
  }

  @Test
  public void rotationMatrixHasComplexEigenvalues() {
    double t = Math.PI / 3, c = Math.cos(t), s = Math.sin(t);
    // A 60° turn about z has eigenvalues cos ± i·sin for the xy block and 1 for the z axis.
    JnMatrix rot = new JnMatrix(new double[] { c, -s, 0, s, c, 0, 0, 0, 1 }, 3);
    JnEigenvalueDecomposition evd = rot.getEigenValueDecomposition();

    double[] re = evd.getRealEigenValues().clone(), im = evd.getImagEigenValues().clone();
    Arrays.sort(re);
    Arrays.sort(im);
    assertArrayEquals(new double[] { c, c, 1 }, re, 1e-12);
    assertArrayEquals(new double[] { -s, 0, s }, im, 1e-12);
  }

  @Test
  public void invertComputesInverseAndSingularThrowsLeavingDataUnchanged() {
    // [[2,1],[1,1]] has determinant 1, so its inverse is [[1,-1],[-1,2]].
    JnMatrix m = new JnMatrix(new double[] { 2, 1, 1, 1 }, 2);
    JnMatrix inv = new JnMatrix(m);
    inv.invert();
    assertArrayEquals(new double[] { 1, -1, -1, 2 }, inv.data, 1e-12);
    inv.mul(m);
    assertTrue(inv.isIdentity());

    // Determinant 1·4 − 2·2 = 0.
    double[] singular = { 1, 2, 2, 4 };
    JnMatrix s = new JnMatrix(singular, 2);
    try {
      s.invert();
      fail("singular matrix inverted");
    } catch (RuntimeException expected) {
    }
    // The failed inversion must not have written a partial result into the matrix.
    assertArrayEquals(singular, s.data, 0);
  }
}
