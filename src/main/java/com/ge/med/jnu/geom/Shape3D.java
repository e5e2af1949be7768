package com.ge.med.jnu.geom;

import com.ge.med.jnu.JnVector3d;

/**
 * A solid in 3D space.
 */
public interface Shape3D {

  /**
   * Returns the outline of the cut of this solid by the plane through the three points, as a
   * closed path; the path is empty where the plane misses the solid.
   */
  public PathIterator3D getIntersection( JnVector3d p0, JnVector3d p1, JnVector3d p2 );
}
