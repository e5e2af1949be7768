package com.ge.med.jnu.geom;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class GeomUtilsTest {

  // camera on the +y axis looking at (1,2,3) with z up; the display shows 100 units over 200 pixels
  private static final double[] LOOK = { 1, 2, 3 };
  private static final double[] EYE = { 1, 50, 3 };
  private static final double[] UP = { 0, 0, 1 };

  @Test
  public void displayAndRASMapIntoEachOther() {
    // the centre pixel is the look point
    assertArrayEquals( LOOK, GeomUtils.DisplayToRAS( new int[] { 150, 100, 0 }, EYE, LOOK, UP, 100, 300, 200, null ), 1e-12 );

    // looking down -y with z up, display right is world -x and display down is world -z
    double[] ras = GeomUtils.DisplayToRAS( new int[] { 170, 60, 0 }, EYE, LOOK, UP, 100, 300, 200, new double[3] );
    assertArrayEquals( new double[] { 1 - 10, 2, 3 + 20 }, ras, 1e-12 );

    assertArrayEquals( new double[] { 170, 60, 0 }, GeomUtils.RAStoDisplay( ras, EYE, LOOK, UP, 100, 300, 200, null ), 1e-12 );
    // a point behind the look point lies deeper
    assertArrayEquals( new double[] { 150, 100, 8 },
                       GeomUtils.RAStoDisplay( new double[] { 1, -2, 3 }, EYE, LOOK, UP, 100, 300, 200, null ), 1e-12 );
  }
}
