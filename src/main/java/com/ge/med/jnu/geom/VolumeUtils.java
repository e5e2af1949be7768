package com.ge.med.jnu.geom;

import com.ge.med.jnu.JnUtils;

/**
 * Geometry of a volume given by an origin and x, y and z direction vectors (one step each):
 * index (i,j,k) lies at origin + i*xdir + j*ydir + k*zdir.
 */
public class VolumeUtils {

  /**
   * @return the point halfway from index 0 to index dims-1 on each axis, in result or a new array
   */
  public static double[] getVolumeCenterRAS( double[] origin, double[] xdir, double[] ydir, double[] zdir,
                                             int[] dims, double[] result ) {
    if ( result == null ) result = new double[3];
    double hx = (dims[0] - 1) * 0.5, hy = (dims[1] - 1) * 0.5, hz = (dims[2] - 1) * 0.5;
    for ( int c = 0; c < 3; c++ )
      result[c] = origin[c] + hx * xdir[c] + hy * ydir[c] + hz * zdir[c];
    return result;
  }

  /**
   * @return the (fractional) index (i,j,k) of the RAS point, in result or a new array
   */
  public static double[] RAStoVoxelIndex( double[] ras, double[] xdir, double[] ydir, double[] zdir,
                                          double[] origin, double[] result ) {
    double px = ras[0] - origin[0], py = ras[1] - origin[1], pz = ras[2] - origin[2];
    // Cramer's rule with xdir, ydir and zdir as the columns
    double det = JnUtils.det3x3( xdir[0], ydir[0], zdir[0], xdir[1], ydir[1], zdir[1], xdir[2], ydir[2], zdir[2] );
    if ( result == null ) result = new double[3];
    result[0] = JnUtils.det3x3( px, ydir[0], zdir[0], py, ydir[1], zdir[1], pz, ydir[2], zdir[2] ) / det;
    result[1] = JnUtils.det3x3( xdir[0], px, zdir[0], xdir[1], py, zdir[1], xdir[2], pz, zdir[2] ) / det;
    result[2] = JnUtils.det3x3( xdir[0], ydir[0], px, xdir[1], ydir[1], py, xdir[2], ydir[2], pz ) / det;
    return result;
  }

  /**
   * @return true when the index of the RAS point lies from 0 to dims on each axis
   */
  public static boolean isInVolume( double[] ras, double[] origin, double[] xdir, double[] ydir, double[] zdir,
                                    int[] dims ) {
    double[] index = RAStoVoxelIndex( ras, xdir, ydir, zdir, origin, null );
    for ( int c = 0; c < 3; c++ )
      if ( !(index[c] >= 0 && index[c] <= dims[c]) ) return false;
    return true;
  }
}
