/*
 * Checks the outline that Rectangle3D.getIntersection gives for a plane defined by three of its
 * points, read through a PathIterator3D. The outline starts with one move, continues with line
 * segments, and returns to its first point, so an n-gon yields n + 1 points. A plane that misses
 * the box yields an iterator that is done at once.
 */
package com.ge.med.jnu.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.ge.med.jnu.JnVector3d;

public class Rectangle3DTest {

  /**
   * Walks the iterator to its end. Each point is stored in a fresh vector and its segment type is
   * added to types at the same index.
   */
  private static List<JnVector3d> outline( PathIterator3D it, List<Integer> types ) {
    List<JnVector3d> points = new ArrayList<JnVector3d>();
    while ( !it.isDone() ) {
      JnVector3d p = new JnVector3d();
      types.add( it.currentSegment( p ) );
      points.add( p );
      it.next();
    }
    return points;
  }

  @Test
  public void planeThroughTheBoxGivesAClosedOutline() {
    // The box spans x in 0..4, y in 0..2 and z in 0..6.
    Rectangle3D box = new Rectangle3D( 0, 0, 0, 4, 2, 6 );
    // the plane z = 3, given by three of its points as VolumeProjectionPlane does
    List<Integer> types = new ArrayList<Integer>();
    List<JnVector3d> points = outline( box.getIntersection( new JnVector3d( -1, -1, 3 ), new JnVector3d( 5, -1, 3 ),
                                                            new JnVector3d( -1, 5, 3 ) ), types );

    // Four corners plus the repeated first point that closes the outline.
    assertEquals( 5, points.size() );
    assertEquals( PathIterator.SEG_MOVETO, (int) types.get( 0 ) );
    for ( int i = 1; i < 5; i++ ) assertEquals( PathIterator.SEG_LINETO, (int) types.get( i ) );
    assertEquals( points.get( 0 ), points.get( 4 ) );
    double area = 0;
    for ( int i = 0; i < 4; i++ ) {
      JnVector3d p = points.get( i ), q = points.get( i + 1 );
      assertEquals( 3, p.z, 1e-12 );
      assertTrue( (p.x == 0 || p.x == 4) && (p.y == 0 || p.y == 2) );
      // Shoelace sum: 4 × 2 gives area 8 only if the corners are visited in order around the
      // rectangle.
      area += p.x * q.y - q.x * p.y;
    }
    // consecutive corners run around the rectangle, not across it
    assertEquals( 8, Math.abs( area / 2 ), 1e-12 );
  }

  @Test
  public void obliquePlaneThroughTheCentreCutsAHexagon() {
    Rectangle3D box = new Rectangle3D( 0, 0, 0, 2, 2, 2 );
    // x + y + z = 3
    List<JnVector3d> points = outline( box.getIntersection( new JnVector3d( 3, 0, 0 ), new JnVector3d( 0, 3, 0 ),
                                                            new JnVector3d( 0, 0, 3 ) ), new ArrayList<Integer>() );
    // The plane cuts six edges of the cube, so it gives six vertices plus the closing repeat.
    assertEquals( 7, points.size() );
    for ( JnVector3d p : points ) assertEquals( 3, p.x + p.y + p.z, 1e-12 );
  }

  @Test
  public void planeBesideTheBoxGivesNoOutline() {
    Rectangle3D box = new Rectangle3D( 0, 0, 0, 1, 1, 1 );
    // z = 2 lies above the unit box.
    PathIterator3D it = box.getIntersection( new JnVector3d( 0, 0, 2 ), new JnVector3d( 1, 0, 2 ), new JnVector3d( 0, 1, 2 ) );
    assertTrue( it.isDone() );
  }
}
