package com.ge.med.jnu;

import java.awt.geom.Point2D;
import java.text.DecimalFormat;
import java.util.List;
import java.util.logging.Logger;

/**
 *  Miscellaneous utility functions.
 */
public class JnUtils {
  
  /**
   * At most two fraction digits with trailing zeros dropped: 3.14159 gives "3.14" and 2.0 gives
   * "2".
   */
  private static final DecimalFormat df = new DecimalFormat("####.##");
  /**
   * Absolute tolerance, so it does not scale with the magnitude of the compared values.
   */
  public static final double ZERO = 1e-10;

  public static final boolean zero(double x) {
    return Math.abs(x) < ZERO;
  }
  
  public static final boolean one(double x) {
    return Math.abs(1.0-x) < ZERO;
  }

  /**
   * Format a number for output.
   */
  public static String format(double x) {
    return df.format(x);
  }

  /**
   * Fast approximation of the reciprocal square root using bit-level
   * manipulation and one Newton iteration.
   */
  public final static float fastInvSqrt( float x ) {
    // Meant for positive finite input. The single line after the bit step is one Newton iteration,
    // x*(1.5 - 0.5*v*x*x), refining the estimate.
    float xhalf = 0.5f * x;
    int i = floatToIntBits(x);
    i = 0x5f3759df - (i >> 1);
    x = intBitsToFloat(i);
    x *= (1.5f - xhalf*x*x);
    return x;
  }

  public static float fastSqrt(float value) {
    return intBitsToFloat((floatToIntBits(value) - (1 << 23) >> 1) + (1 << 29));
  }

  /**
   * Compute the determinant of a 3x3 matrix.
   */
  public static double det3x3( double a00, double a01, double a02,
               double a10, double a11, double a12,
               double a20, double a21, double a22) {
    // Cofactor expansion down the first column. The identity matrix gives 1.
    return  a00 * det2x2( a11, a12, a21, a22 ) -
        a10 * det2x2( a01, a02, a21, a22 ) +
        a20 * det2x2( a01, a02, a11, a12 );
  }

  /**
   * Compute the determinant of a 2x2 matrix.
   */
  public static double det2x2( double a00, double a01,
                   double a10, double a11 ) {
    return a00 * a11 - a01 * a10;
  }

  public static double log2(double x) {
    // Divides by ln 2 to eight digits, so log2(8.0) is about 3.
    return Math.log(x)/.69314718;
  }

  public static boolean isDyadic(int x) {
    // True for every power of two and also for 0. 8 & 7 is 0, while 6 & 5 is 4.
    return (( x & ( x - 1 )) == 0);
  }

  /**
   * Compute the log base 2 of an integer, rounded down.
   */
  public static int log2(int x) {
    int count;
    long break_reg;
    // Counts doublings until break_reg exceeds x: 1 gives 0, 8 and 9 give 3, and x <= 0 gives -1.
    for ( break_reg=1, count=0; break_reg <= x; break_reg=break_reg*2, count++) {}
    return count - 1;
  }

  /**
   * Compute the integer power of 2 raised by exponent.
   */
  public static int pow2(int exponent) {
    // Java uses only the low five bits of the shift count, and exponent 31 yields a negative
    // value.
    return (1 << exponent);
  }

  /**
   * Computes the signed area of a polygon.
   * <p>
   *  Points must be of type and class Point2D.
   *<p>
   * A = sum( x_i * y_i+1 - y_i * x_i+1 ) / 2
   */
  public static double area(List points) {
    double d=0.0;
    int sz = points.size();
    Point2D p1,p2;

    // Shoelace sum, positive for counterclockwise order in y-up axes. The unit square
    // (0,0),(1,0),(1,1),(0,1) gives 1.
    for (int i = 0; i < sz-1; i++) {
      p1 = (Point2D) points.get(i);
      p2 = (Point2D) points.get(i+1);
      d += (p1.getX()*p2.getY()-p1.getY()*p2.getX());
    }
    // The closing edge is added only for polygons. If the list already repeats the first point at
    // the end, this term is 0.
    if ( sz > 2 ) {
      p1 = (Point2D) points.get(sz-1);
      p2 = (Point2D) points.get(0);
      d += (p1.getX()*p2.getY()-p1.getY()*p2.getX());
    }
    return 0.5 * d;
  }

  /**
   * Computes the centroid of a polygon.
   *<p>
   *  Points must be of type and class Point2D.
   */
  public static void centroid(List points, Point2D cen) {
    double cx=0.0,cy=0.0;
    double a=0.0;
    int sz = points.size();
    Point2D p1,p2;

    for (int i = 0; i < sz-1; i++) {
      p1 = (Point2D) points.get(i);
      p2 = (Point2D) points.get(i+1);
      cx += (p1.getX()+p2.getX()) * 
          (p1.getX()*p2.getY()-p1.getY()*p2.getX());
      cy += (p1.getY()+p2.getY()) * 
          (p1.getX()*p2.getY()-p1.getY()*p2.getX());
    }
    if ( sz > 2 ) {
      p1 = (Point2D) points.get(sz-1);
      p2 = (Point2D) points.get(0);
      cx += (p1.getX()+p2.getX()) * 
          (p1.getX()*p2.getY()-p1.getY()*p2.getX());
      cy += (p1.getY()+p2.getY()) * 
          (p1.getX()*p2.getY()-p1.getY()*p2.getX());
    }
    a=area(points);
    // Divides by six times the signed area, so a zero-area polygon gives a non-finite result. The
    // unit square gives (0.5, 0.5).
    cen.setLocation(cx/(6.0*a),cy/(6.0*a));
    return;
  }

  /**
   *  Convenience method to access Logger for jn package.
   */
  public static Logger getLogger() {
    return Logger.getLogger("com.ge.med.jnu");
  }

  // --------------------------------------------------------------------------
  // --- Convenience methods to provide access to bit level operations.
  // --------------------------------------------------------------------------
  public static long doubleToLongBits(double value) {
    return Double.doubleToLongBits ( value );
  }
  public static int floatToIntBits(float value) {
    return Float.floatToIntBits( value );
  }
  public static float intBitsToFloat(int value) {
    return Float.intBitsToFloat( value );
  }

  public static void main(String[] args) {
    System.out.println(1.0/Math.sqrt(2.0));
    System.out.println(JnUtils.fastInvSqrt(2.0f));
  }
}
