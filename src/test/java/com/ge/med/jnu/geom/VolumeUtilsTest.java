/*
 * Checks VolumeUtils conversions between world (RAS) points and voxel indices of a volume given by
 * an origin and one step vector per axis. It also checks the in-volume test on world bounds. Each
 * expected value is built from the step vectors, so the numbers can be traced by hand.
 */
package com.ge.med.jnu.geom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VolumeUtilsTest {

  // a tilted 10 x 20 x 5 volume: x steps of 0.5, y steps of 0.5 tilted in z, z steps of 2
  private static final double[] ORIGIN = { 10, -20, 30 };
  /**
   * Each vector is the world step for one voxel along its axis; YDIR has length 0.5 but leans into
   * z.
   */
  private static final double[] XDIR = { 0.5, 0, 0 };
  private static final double[] YDIR = { 0, 0.4, 0.3 };
  private static final double[] ZDIR = { 0, 0, 2 };
  /**
   * Voxel counts along x, y and z.
   */
  private static final int[] DIMS = { 10, 20, 5 };

  @Test
  public void voxelIndexOfAPointAndBack() {
    // Built as ORIGIN + 3·XDIR + 7·YDIR + 2.5·ZDIR, so the index comes back as (3, 7, 2.5) and may
    // be fractional.
    double[] ras = { 10 + 3 * 0.5, -20 + 7 * 0.4, 30 + 7 * 0.3 + 2.5 * 2 };
    assertArrayEquals( new double[] { 3, 7, 2.5 }, VolumeUtils.RAStoVoxelIndex( ras, XDIR, YDIR, ZDIR, ORIGIN, null ), 1e-12 );

    double[] centre = VolumeUtils.getVolumeCenterRAS( ORIGIN, XDIR, YDIR, ZDIR, DIMS, new double[3] );
    // The centre is at index (dims − 1) / 2: (9/2, 19/2, 4/2) = (4.5, 9.5, 2).
    assertArrayEquals( new double[] { 4.5, 9.5, 2 }, VolumeUtils.RAStoVoxelIndex( centre, XDIR, YDIR, ZDIR, ORIGIN, null ), 1e-12 );
  }

  @Test
  public void worldBoundsContainTheirCornersAndCentreOnly() {
    // world bounds as the 3D views pass them: a corner and the three full edges, with dims 1
    double[] corner = { -5, -5, -5 }, xside = { 10, 0, 0 }, yside = { 0, 8, 0 }, zside = { 0, 0, 6 };
    // With one voxel per axis, each side vector spans the whole box.
    int[] one = { 1, 1, 1 };
    double[] centre = VolumeUtils.getVolumeCenterRAS( corner, xside, yside, zside, new int[] { 2, 2, 2 }, null );
    // With dims 2 the centre is corner + side/2: (−5+5, −5+4, −5+3).
    assertArrayEquals( new double[] { 0, -1, -2 }, centre, 1e-12 );

    assertTrue( VolumeUtils.isInVolume( centre, corner, xside, yside, zside, one ) );
    // The near corner and the far corner (5, 3, 1) both count as inside, while 0.01 past either
    // face is outside.
    assertTrue( VolumeUtils.isInVolume( new double[] { -5, -5, -5 }, corner, xside, yside, zside, one ) );
    assertTrue( VolumeUtils.isInVolume( new double[] { 5, 3, 1 }, corner, xside, yside, zside, one ) );
    assertFalse( VolumeUtils.isInVolume( new double[] { 5.01, 0, 0 }, corner, xside, yside, zside, one ) );
    assertFalse( VolumeUtils.isInVolume( new double[] { 0, 0, -5.01 }, corner, xside, yside, zside, one ) );
  }
}
