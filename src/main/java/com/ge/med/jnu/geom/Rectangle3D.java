/*
 * Computes the polygon where a plane cuts an axis-aligned box and returns it as a 3D path.
 * getIntersection takes the plane normal from the three points and gives each of the eight corners
 * an offset from the plane. It collects the crossing points on the twelve edges through addPoint,
 * which drops near-duplicates. It then sorts the points by angle around their centroid and returns
 * an iterator that walks them and repeats the first point to close the outline.
 */
package com.ge.med.jnu.geom;

import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import com.ge.med.jnu.JnVector3d;

/**
 * Axis-aligned box from (x,y,z) to (x+width, y+height, z+depth).
 */
public class Rectangle3D implements Shape3D {

  private double x, y, z, width, height, depth;

  public Rectangle3D( double x, double y, double z, double width, double height, double depth ) {
    this.x = x; this.y = y; this.z = z;
    this.width = width; this.height = height; this.depth = depth;
  }

  /**
   * The cut is the convex polygon through the points where the plane crosses the box edges,
   * ordered around its centre and closed by a line back to the first point.
   */
  public PathIterator3D getIntersection( JnVector3d p0, JnVector3d p1, JnVector3d p2 ) {
    JnVector3d u = new JnVector3d().sub( p1, p0 );
    JnVector3d v = new JnVector3d().sub( p2, p0 );
    JnVector3d n = JnVector3d.cross( u, v );
    // A point q lies on the plane when n·q equals d, so n·q - d is its offset, scaled by the
    // length of n.
    double d = n.dot( p0 );

    JnVector3d[] corners = new JnVector3d[8];
    double[] dist = new double[8];
    for ( int c = 0; c < 8; c++ ) {
      // Bits 0, 1 and 2 of c pick the far x, y and z side; corner 5 (binary 101) is (x+width, y,
      // z+depth).
      corners[c] = new JnVector3d( x + ((c & 1) != 0 ? width : 0), y + ((c & 2) != 0 ? height : 0),
                                   z + ((c & 4) != 0 ? depth : 0) );
      dist[c] = n.dot( corners[c] ) - d;
    }

    // the 12 edges join corners that differ in one coordinate bit
    List<JnVector3d> points = new ArrayList<JnVector3d>();
    // The tolerance grows with the normal's length and the box size, so near-zero offsets count as
    // on the plane.
    double eps = 1e-9 * Math.max( 1, n.length() * (width + height + depth) );
    for ( int a = 0; a < 8; a++ ) {
      for ( int bit = 1; bit < 8; bit <<= 1 ) {
        int b = a | bit;
        // b differs from a only when the bit was clear, so each edge is visited once, from its
        // lower corner.
        if ( b == a ) continue;
        if ( (dist[a] > eps && dist[b] > eps) || (dist[a] < -eps && dist[b] < -eps) ) continue;
        JnVector3d p;
        if ( Math.abs( dist[a] - dist[b] ) <= eps ) {
          // the edge lies in the plane: both ends count
          addPoint( points, corners[a], eps );
          p = corners[b];
        } else {
          // t is where the offset, linear along the edge, reaches zero: offsets 2 and -6 give t =
          // 2/8 = 0.25 of the way from a to b.
          double t = dist[a] / (dist[a] - dist[b]);
          p = new JnVector3d().scaleAdd( t, new JnVector3d().sub( corners[b], corners[a] ), corners[a] );
        }
        addPoint( points, p, eps );
      }
    }
    // A plane touching only a corner or an edge yields fewer than three points and an empty path.
    if ( points.size() < 3 ) points.clear();

    // order the points by angle around their centre, in the plane's (u, n x u) frame
    JnVector3d centre = new JnVector3d();
    for ( JnVector3d p : points ) centre.add( p );
    if ( !points.isEmpty() ) centre.scale( 1.0 / points.size() );
    // e1 and e2 span the plane; the cut is convex and the centroid lies inside it, so sorting by
    // angle gives the polygon's order.
    final JnVector3d e1 = new JnVector3d( u.toArray() ).normalize();
    final JnVector3d e2 = JnVector3d.cross( n, e1 ).normalize();
    final double[] angles = new double[points.size()];
    for ( int i = 0; i < angles.length; i++ ) {
      JnVector3d r = new JnVector3d().sub( points.get( i ), centre );
      angles[i] = Math.atan2( r.dot( e2 ), r.dot( e1 ) );
    }
    // The extra slot repeats the first point to close the outline.
    final JnVector3d[] path = new JnVector3d[points.isEmpty() ? 0 : points.size() + 1];
    Integer[] order = new Integer[angles.length];
    for ( int i = 0; i < order.length; i++ ) order[i] = i;
    Arrays.sort( order, new Comparator<Integer>() {
      public int compare( Integer i1, Integer i2 ) {
        return Double.compare( angles[i1], angles[i2] );
      }
    } );
    for ( int i = 0; i < order.length; i++ ) path[i] = points.get( order[i] );
    if ( path.length > 0 ) path[path.length - 1] = path[0];

    return new PathIterator3D() {
      private int index = 0;

      public boolean isDone() { return index >= path.length; }

      public void next() { index++; }

      public int currentSegment( JnVector3d point ) {
        point.set( path[index] );
        return index == 0 ? PathIterator.SEG_MOVETO : PathIterator.SEG_LINETO;
      }
    };
  }

  private static void addPoint( List<JnVector3d> points, JnVector3d p, double eps ) {
    for ( JnVector3d q : points )
      if ( Math.abs( q.x - p.x ) <= eps && Math.abs( q.y - p.y ) <= eps && Math.abs( q.z - p.z ) <= eps ) return;
    // The point is copied so that later changes to the caller's vector leave the list unchanged.
    points.add( new JnVector3d( p.toArray() ) );
  }
}
