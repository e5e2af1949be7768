package com.ge.med.jnu;

/**
 * 3x3 matrix with public elements; mRC is row R, column C. Vectors are columns, so transform
 * computes M*v. A new matrix is the identity.
 */
public class JnMatrix3d {

  public double m00=1, m01=0, m02=0;
  public double m10=0, m11=1, m12=0;
  public double m20=0, m21=0, m22=1;

  public JnMatrix3d() {}

  /**
   * @param v the nine elements row by row
   */
  public JnMatrix3d( double[] v ) {
    set( v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8] );
  }

  public final void set( double m00, double m01, double m02,
                         double m10, double m11, double m12,
                         double m20, double m21, double m22 ) {
    this.m00 = m00; this.m01 = m01; this.m02 = m02;
    this.m10 = m10; this.m11 = m11; this.m12 = m12;
    this.m20 = m20; this.m21 = m21; this.m22 = m22;
  }

  public final void setIdentity() {
    set( 1, 0, 0, 0, 1, 0, 0, 0, 1 );
  }

  /**
   * Sets this to the rotation by angle radians about the z axis: x turns towards y.
   */
  public final void rotZ( double angle ) {
    double c = Math.cos( angle ), s = Math.sin( angle );
    set( c, -s, 0, s, c, 0, 0, 0, 1 );
  }

  /**
   * this = this * m1
   */
  public final void mul( JnMatrix3d m1 ) {
    mul( this, m1 );
  }

  /**
   * this = m1 * m2; either may be this.
   */
  public final void mul( JnMatrix3d m1, JnMatrix3d m2 ) {
    set( m1.m00*m2.m00 + m1.m01*m2.m10 + m1.m02*m2.m20,
         m1.m00*m2.m01 + m1.m01*m2.m11 + m1.m02*m2.m21,
         m1.m00*m2.m02 + m1.m01*m2.m12 + m1.m02*m2.m22,
         m1.m10*m2.m00 + m1.m11*m2.m10 + m1.m12*m2.m20,
         m1.m10*m2.m01 + m1.m11*m2.m11 + m1.m12*m2.m21,
         m1.m10*m2.m02 + m1.m11*m2.m12 + m1.m12*m2.m22,
         m1.m20*m2.m00 + m1.m21*m2.m10 + m1.m22*m2.m20,
         m1.m20*m2.m01 + m1.m21*m2.m11 + m1.m22*m2.m21,
         m1.m20*m2.m02 + m1.m21*m2.m12 + m1.m22*m2.m22 );
  }

  /**
   * Transposes this matrix in place.
   */
  public final void transpose() {
    set( m00, m10, m20, m01, m11, m21, m02, m12, m22 );
  }

  /**
   * v = M*v
   */
  public final void transform( JnVector3d v ) {
    transform( v, v );
  }

  /**
   * dst = M*v; dst may be v.
   */
  public final void transform( JnVector3d v, JnVector3d dst ) {
    dst.set( m00*v.x + m01*v.y + m02*v.z,
             m10*v.x + m11*v.y + m12*v.z,
             m20*v.x + m21*v.y + m22*v.z );
  }
}
