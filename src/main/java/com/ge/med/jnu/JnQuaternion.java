/*
 * Keeps a rotation as a quaternion whose public x, y, z, w components are rescaled to unit length
 * by the component constructors, combine and normalize. It builds a quaternion from an axis and
 * angle or from a look-at frame, composes two with the Hamilton product, and fills 3×3 or 4×4
 * matrix types with the matching rotation. The 4×4 builder writes the transpose of the 3×3 block,
 * the inverse rotation for a unit quaternion.
 */
package com.ge.med.jnu;

public class JnQuaternion
{
  /**
   * The no-argument constructor leaves the field defaults (0,0,0,1), the identity rotation.
   */
  public static final JnQuaternion identity = new JnQuaternion();

  public double x=0, y=0, z=0, w=1;

  public JnQuaternion() {}

  public JnQuaternion( double x, double y, double z, double w )
  {
    this.x = x; this.y = y; this.z = z; this.w = w;
    normalize();
  }

  public final void set( JnQuaternion q ) {
    x = q.x; y = q.y; z = q.z; w = q.w;
  }

  public JnQuaternion (double[] xyzw)
  {
    this.x = xyzw[0]; y = xyzw[1]; z = xyzw[2]; w = xyzw[3];
    normalize();
  }

  public JnQuaternion (double[] axis, double angle) { set(axis,angle); }

  public JnQuaternion(JnVector3d axis, double angle) { set(axis,angle); }

  public final void set(JnVector3d axis, double angle) {
    set(axis.x, axis.y, axis.z, angle);
  }

  public final void set(double[] axis, double angle) {
    set(axis[0], axis[1], axis[2], angle);
  }

  public final void set(double ax, double ay, double az, double angle)
  {
    double norm = Math.sqrt(ax*ax + ay*ay + az*az);
    // The axis is divided by its length, so the result is unit without normalize, since sin² plus
    // cos² is 1. For example, axis (0,0,2) with angle π gives norm 2, z = 1 and w = 0; a
    // zero-length axis divides by zero and yields NaN.
    double l = Math.sin(angle/2) / norm;
    x = ax * l;
    y = ay * l;
    z = az * l;
    w = Math.cos(angle/2);
  }

  public final double magnitude() { return Math.sqrt(x*x + y*y + z*z + w*w); }

  public final void normalize()
  {
    double mag = magnitude();
    // A zero quaternion cannot be scaled, so it becomes the identity.
    if (mag==0.0) { x=0.0; y=0.0; z=0.0; w=1.0; }
    else { x/=mag; y/=mag; z/=mag; w/=mag; }
  }

  public final void conjugate(JnQuaternion ret)
  { ret.x=-x; ret.y=-y; ret.z=-z; ret.w=w; }

  public final JnQuaternion conjugate() {
    JnQuaternion ret = new JnQuaternion();
    conjugate(ret);
    return ret;
  }

  public static JnQuaternion combine(JnQuaternion l, JnQuaternion r) {
    JnQuaternion ret = new JnQuaternion();
    combine(l, r, ret);
    return ret;
  }

  public static void combine(JnQuaternion l, JnQuaternion r, JnQuaternion ret)
  {
    // Hamilton product l·r, applying r first and then l; with l as the identity the result equals
    // r.
    double JR_x = l.x*r.w + l.y*r.z - l.z*r.y + l.w*r.x;
    double JR_y = -l.x*r.z + l.y*r.w + l.z*r.x + l.w*r.y;
    double JR_z = l.x*r.y - l.y*r.x + l.z*r.w + l.w*r.z;
    double JR_w = - l.x*r.x - l.y*r.y - l.z*r.z + l.w*r.w;

    ret.x = JR_x;
    ret.y = JR_y;
    ret.z = JR_z;
    ret.w = JR_w;
    ret.normalize();
  }

  public static JnQuaternion generateFromLookat( double eye[], double center[], double up[] )
  {
    JnVector3d zAxis = new JnVector3d(eye[0]-center[0], eye[1]-center[1], eye[2]-center[2]);
    zAxis.normalize();

    JnVector3d upVector = new JnVector3d( up );
    upVector.normalize();

    JnVector3d xAxis = JnVector3d.cross( upVector, zAxis );
    JnVector3d yAxis = JnVector3d.cross( zAxis, xAxis );

    // Treats xAxis, yAxis and zAxis as the rows of a rotation matrix and takes w from its trace;
    // up must not be parallel to eye minus center, or the cross products vanish.
    double w = Math.sqrt( 1 + xAxis.x + yAxis.y + zAxis.z ) / 2;

    // If w is not positive, either zero or NaN from a negative square root, the components come
    // from the diagonal alone, as magnitudes only.
    JnQuaternion quaternion = w > 0 ?
    new JnQuaternion(
    (zAxis.y - yAxis.z) / (4 * w),
    (xAxis.z - zAxis.x) / (4 * w),
    (yAxis.x - xAxis.y) / (4 * w),
    w) :
    new JnQuaternion(
    Math.sqrt(-(yAxis.y+zAxis.z) / 2),
    Math.sqrt(-(zAxis.z+xAxis.x) / 2),
    Math.sqrt(-(xAxis.x+yAxis.y) / 2),
    w );

    return quaternion;
  }

  public static JnQuaternion generateFromLookat( JnVector3d eye, JnVector3d center, JnVector3d up )
  {
    JnVector3d zAxis = new JnVector3d();
    JnVector3d upVector = new JnVector3d();

    upVector.set(up);
    upVector.normalize();
    zAxis.sub(eye,center);
    zAxis.normalize();

    JnVector3d xAxis = JnVector3d.cross( upVector, zAxis );
    JnVector3d yAxis = JnVector3d.cross( zAxis, xAxis );

    double w = Math.sqrt( 1 + xAxis.x + yAxis.y + zAxis.z ) / 2;

    JnQuaternion quaternion = w > 0 ?
    new JnQuaternion(
    (zAxis.y - yAxis.z) / (4 * w),
    (xAxis.z - zAxis.x) / (4 * w),
    (yAxis.x - xAxis.y) / (4 * w),
    w) :
    new JnQuaternion(
    Math.sqrt(-(yAxis.y+zAxis.z) / 2),
    Math.sqrt(-(zAxis.z+xAxis.x) / 2),
    Math.sqrt(-(xAxis.x+yAxis.y) / 2),
    w );

    return quaternion;
  }

  public JnMatrix3d build3dRotationMatrix()
  {
    JnMatrix3d mat = new JnMatrix3d();
    build3dRotationMatrix( mat );
    return mat;
  }

  public JnMatrix4d build4dRotationMatrix() {
    JnMatrix4d mat = new JnMatrix4d();
    build4dRotationMatrix( mat );
    return mat;
  }

  public void build3dRotationMatrix(JnMatrix3d mat) {
    // For a 90° turn about z (z = w = √½), m01 becomes -1 and m10 becomes +1.
    mat.m00 = 1 - 2*(y*y + z*z);  mat.m01 = 2*(x*y - z*w); mat.m02 = 2*(z*x + y*w);
    mat.m10 = 2*(x*y + z*w);  mat.m11 = 1 - 2*(z*z + x*x); mat.m12 = 2*(y*z - x*w);
    mat.m20 = 2*(z*x - y*w);  mat.m21 = 2*(y*z + x*w); mat.m22 = 1 - 2*(y*y + x*x);
  }

  public void build4dRotationMatrix(JnMatrix4d mat) {
    // The same terms as the 3×3 form, transposed, so m01 is +1 for that 90° turn; only the
    // upper-left 3×3 block of mat is written.
    mat.m00 = 1 - 2*(y*y + z*z);  mat.m01 = 2*(x*y + z*w); mat.m02 = 2*(z*x - y*w);
    mat.m10 = 2*(x*y - z*w);  mat.m11 = 1 - 2*(z*z + x*x); mat.m12 = 2*(y*z + x*w);
    mat.m20 = 2*(z*x + y*w);  mat.m21 = 2*(y*z - x*w); mat.m22 = 1 - 2*(y*y + x*x);
  }

  public String toString() { return "["+x+","+y+","+z+","+w+"]";  }

  public int hashCode() {
    final int PRIME = 31;
    int result = 1;
    // Each component's 64 bits are folded by XOR of the high and low halves, then mixed with the
    // usual multiply-by-31 chain.
    long temp= JnUtils.doubleToLongBits( x ); result = PRIME*result + (int) (temp^(temp>>>32));
    temp = JnUtils.doubleToLongBits( y ); result = PRIME*result + (int) (temp^(temp>>>32));
    temp = JnUtils.doubleToLongBits( z ); result = PRIME*result + (int) (temp^(temp>>>32));
    temp = JnUtils.doubleToLongBits( w ); result = PRIME*result + (int) (temp^(temp>>>32));
    return result;
  }
}
