package com.ge.med.jnu.geom;

import com.ge.med.jnu.JnVector3d;

/**
 * Camera geometry of the 3D views. A camera looks from the eye point at the look point with an up
 * vector; the display shows viewHeight world units over its height in pixels, with the look point
 * at the display centre, x to the right and y down.
 */
public class GeomUtils {

  /**
   * Fills the camera frame: xdir to the right of the display, ydir down the display (against up)
   * and zdir along the view direction from eye to look point, all unit length. up need not be
   * perpendicular to the view direction.
   */
  public static void calcDirectionVectors( double[] lookPoint, double[] eyePoint, double[] up,
                                           JnVector3d xdir, JnVector3d ydir, JnVector3d zdir ) {
    zdir.set( lookPoint ).sub( eyePoint ).normalize();
    JnVector3d down = new JnVector3d( -up[0], -up[1], -up[2] );
    JnVector3d.cross( down, zdir, xdir );
    xdir.normalize();
    JnVector3d.cross( zdir, xdir, ydir );
  }

  /**
   * Maps a display point (x, y, depth along the view direction, all in pixels) to RAS.
   *
   * @return result, or a new array when it is null
   */
  public static double[] DisplayToRAS( int[] display, double[] eyePoint, double[] lookPoint, double[] up,
                                       double viewHeight, int width, int height, double[] result ) {
    JnVector3d x = new JnVector3d(), y = new JnVector3d(), z = new JnVector3d();
    calcDirectionVectors( lookPoint, eyePoint, up, x, y, z );
    double pixel = viewHeight / height;
    double dx = (display[0] - width * 0.5) * pixel;
    double dy = (display[1] - height * 0.5) * pixel;
    double dz = display[2] * pixel;
    if ( result == null ) result = new double[3];
    result[0] = lookPoint[0] + dx * x.x + dy * y.x + dz * z.x;
    result[1] = lookPoint[1] + dx * x.y + dy * y.y + dz * z.y;
    result[2] = lookPoint[2] + dx * x.z + dy * y.z + dz * z.z;
    return result;
  }

  /**
   * Maps a RAS point to display x, y and depth along the view direction, in pixels; the inverse
   * of DisplayToRAS.
   *
   * @return result, or a new array when it is null
   */
  public static double[] RAStoDisplay( double[] ras, double[] eyePoint, double[] lookPoint, double[] up,
                                       double viewHeight, int width, int height, double[] result ) {
    JnVector3d x = new JnVector3d(), y = new JnVector3d(), z = new JnVector3d();
    calcDirectionVectors( lookPoint, eyePoint, up, x, y, z );
    double pixel = viewHeight / height;
    JnVector3d r = new JnVector3d( ras ).sub( lookPoint );
    if ( result == null ) result = new double[3];
    result[0] = r.dot( x ) / pixel + width * 0.5;
    result[1] = r.dot( y ) / pixel + height * 0.5;
    result[2] = r.dot( z ) / pixel;
    return result;
  }
}
