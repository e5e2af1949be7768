package com.ge.med.jnu;

import java.io.PrintStream;

/**
 * Mathematical vector. Vector is of fixed length.
 */
public class JnVector {

  /**
   * Length is fixed at construction. Every size check below compares against this length.
   */
  public double[] data=null;

  // --- Constructors take vector size.
  public JnVector(int sz) {
    data = new double[sz];
  }

  // --- Constructor takes a double array.
  public JnVector(double[] array) {
    data = new double[array.length];
    System.arraycopy(array,0,data,0,array.length);
  }

  // --- Constructor - make a deep copy.
  public JnVector(JnVector v) {
    data = new double[v.data.length];
    set(v);
  }

  public final int getSize() {
    return data.length;
  }

  // --- Valued based equality method.
  public final boolean equals(Object o) {
    if (!(o instanceof JnVector)) return false;
    JnVector v = (JnVector) o;
    if (v.data.length != data.length) return false;
    // Components are compared with the absolute tolerance JnUtils.ZERO, not exactly.
    for ( int i=0 ; i < data.length ; i++)
      if ( !JnUtils.zero(Math.abs(data[i]-v.data[i] )) ) return false;
    return true;
  }

  /**
   * Set values from a double array; returns false if the lengths differ.
   */
  public final boolean set(double[] array) {
    if (data.length != array.length) return false;
    System.arraycopy(array,0,data,0,array.length);
    return true;
  }
  /** 
   * Set this vector to have same values as another vector.
   */
  public final void set(JnVector v) {
    // A length mismatch is ignored silently, while set(double[]) reports it by returning false.
    if ( v.data.length != data.length ) return;
    System.arraycopy(v.data,0,data,0,data.length);
  }
  /** 
   * Add a vector to this one.
   */
  public final void add(JnVector b) {
    // The vector operations below leave this vector unchanged when lengths differ.
    if ( b.data.length != data.length) return;
    for ( int i = 0; i < data.length; i++ )
      data[i] += b.data[i];
  }
  // --- Add two vectors and store the sum in this vector.
  public final void add(JnVector b, JnVector c) {
    if (b.data.length != data.length) return;
    if (c.data.length != data.length) return;
    for (int i = 0; i < data.length; i++)
      data[i] = b.data[i] + c.data[i];
  }
  /** 
   * Subtract a vector from this one.
   */
  public final void sub(JnVector b) {
    if ( b.data.length != data.length ) return;
    for ( int i = 0; i < data.length; i++ )
      data[i] -= b.data[i];
  }

  /** 
   * Subtract two vectors and store the difference in this vector.
   */
  public final void sub(JnVector b, JnVector c) {
    if (b.data.length != data.length) return;
    if (c.data.length != data.length) return;

    for (int i = 0; i < data.length; i++)
      data[i] = b.data[i] - c.data[i];
  }
  /** 
   * Multiply this vector by a scalar value.
   */
  public final void scale(double s) {
    for ( int i = 0; i < data.length; i++ )
      data[i] *= s;
  }

  /**
   * Multiply a vector by a scalar and add the resulting vector to this one.
   */
  public final void scaleAdd(double s, JnVector x) {
    // Computes this += s * x component by component.
    if (x.data.length != data.length) return;
    for (int i = 0; i < data.length; i++)
      data[i] += s * x.data[i];
  }
  /** 
   * Length of vector without square root.
   */
  public final double lengthSquared() {
    double sum = 0;
    for ( int i = 0; i < data.length; i++ )
      sum += data[i] * data[i];
    return sum;
  }
  /** 
   * Length of a vector.
   */
  public final double length() {
    return Math.sqrt(lengthSquared());
  }

  /** 
   * Dot product of vector with another.
   */
  public final double dot(JnVector b) {
    // NaN on a length mismatch, which also propagates through angle.
    if (b.data.length != data.length) return Double.NaN;

    double sum = 0;
    for ( int i = 0; i < data.length; i++ )
      sum += data[i]  * b.data[i];
    return sum;
  }

  /** 
   * Angle with another vector.
   */
  public final double angle(JnVector b) {
    // A zero-length vector gives NaN, and the result is in radians in 0..pi.
    return Math.acos(dot(b) / (length() * b.length()));
  }

  public final void normalize() {
    // A zero vector divides 0 by 0, so every component becomes NaN.
    double l = length();
    for ( int i = 0; i < data.length; i++ )
      data[i] /= l;
  }

  public final void printVector() {
    printVector(System.out);
  }
  public final void printVector(PrintStream w) {
    for ( int i = 0; i < data.length; i++ ) {
      String s = JnUtils.format(data[i]);
      w.print(s + " ");
      // Each value is printed on its own line.
      w.println();
    }
  }


  @Override
  public int hashCode() {
    return data.length;
  }
}
