package com.ge.med.jnu;

/**
 * 4x4 homogeneous matrix with public elements; mRC is row R, column C. Vectors are columns, so
 * transform computes M*v; a 3-element point is taken with w = 1 and gets the translation in
 * m03, m13, m23. A new matrix is the identity.
 */
public class JnMatrix4d implements Cloneable {

  public double m00=1, m01=0, m02=0, m03=0;
  public double m10=0, m11=1, m12=0, m13=0;
  public double m20=0, m21=0, m22=1, m23=0;
  public double m30=0, m31=0, m32=0, m33=1;

  public JnMatrix4d() {}

  public final void set( double m00, double m01, double m02, double m03,
                         double m10, double m11, double m12, double m13,
                         double m20, double m21, double m22, double m23,
                         double m30, double m31, double m32, double m33 ) {
    this.m00 = m00; this.m01 = m01; this.m02 = m02; this.m03 = m03;
    this.m10 = m10; this.m11 = m11; this.m12 = m12; this.m13 = m13;
    this.m20 = m20; this.m21 = m21; this.m22 = m22; this.m23 = m23;
    this.m30 = m30; this.m31 = m31; this.m32 = m32; this.m33 = m33;
  }

  public final void set( JnMatrix4d m ) {
    set( m.m00, m.m01, m.m02, m.m03, m.m10, m.m11, m.m12, m.m13,
         m.m20, m.m21, m.m22, m.m23, m.m30, m.m31, m.m32, m.m33 );
  }

  public final void setIdentity() {
    set( 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 );
  }

  /**
   * Sets this to the rotation by angle radians about the axis (x,y,z), counterclockwise when the
   * axis points at the viewer. The axis need not be unit length.
   */
  public final void setRotate( double angle, double x, double y, double z ) {
    double n = Math.sqrt( x*x + y*y + z*z );
    x /= n; y /= n; z /= n;
    double c = Math.cos( angle ), s = Math.sin( angle ), t = 1 - c;
    set( t*x*x + c,   t*x*y - s*z, t*x*z + s*y, 0,
         t*x*y + s*z, t*y*y + c,   t*y*z - s*x, 0,
         t*x*z - s*y, t*y*z + s*x, t*z*z + c,   0,
         0, 0, 0, 1 );
  }

  /**
   * this = m1 * m2; either may be this.
   */
  public final void mul( JnMatrix4d m1, JnMatrix4d m2 ) {
    double[] a = m1.toArray(), b = m2.toArray(), r = new double[16];
    for ( int i = 0; i < 4; i++ )
      for ( int j = 0; j < 4; j++ )
        r[i*4+j] = a[i*4]*b[j] + a[i*4+1]*b[4+j] + a[i*4+2]*b[8+j] + a[i*4+3]*b[12+j];
    set( r );
  }

  /**
   * this = inverse of m; m may be this. A singular m makes Jama throw a RuntimeException and
   * leaves this unchanged.
   */
  public final void invert( JnMatrix4d m ) {
    JnMatrix jm = new JnMatrix( m.toArray(), 4 );
    jm.invert();
    set( jm.data );
  }

  /**
   * The point p = M*(p,1).
   */
  public final void transform( double[] p ) {
    double x = p[0], y = p[1], z = p[2];
    p[0] = m00*x + m01*y + m02*z + m03;
    p[1] = m10*x + m11*y + m12*z + m13;
    p[2] = m20*x + m21*y + m22*z + m23;
  }

  /**
   * The point v = M*(v,1).
   */
  public final void transform( JnVector3d v ) {
    transform( v, v );
  }

  /**
   * The point dst = M*(v,1); dst may be v.
   */
  public final void transform( JnVector3d v, JnVector3d dst ) {
    dst.set( m00*v.x + m01*v.y + m02*v.z + m03,
             m10*v.x + m11*v.y + m12*v.z + m13,
             m20*v.x + m21*v.y + m22*v.z + m23 );
  }

  /**
   * v = M*v
   */
  public final void transform( JnVector4d v ) {
    v.set( m00*v.x + m01*v.y + m02*v.z + m03*v.w,
           m10*v.x + m11*v.y + m12*v.z + m13*v.w,
           m20*v.x + m21*v.y + m22*v.z + m23*v.w,
           m30*v.x + m31*v.y + m32*v.z + m33*v.w );
  }

  public Object clone() {
    Object obj = null;
    try {
      obj = super.clone();
    } catch ( CloneNotSupportedException e ) {}
    return obj;
  }

  private double[] toArray() {
    return new double[] { m00, m01, m02, m03, m10, m11, m12, m13,
                          m20, m21, m22, m23, m30, m31, m32, m33 };
  }

  private void set( double[] r ) {
    set( r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7],
         r[8], r[9], r[10], r[11], r[12], r[13], r[14], r[15] );
  }
}
