package com.ge.med.jnu.geom;

import com.ge.med.jnu.JnVector3d;

/**
 * Walks the segments of a 3D path, like java.awt.geom.PathIterator.
 */
public interface PathIterator3D {

  public boolean isDone();

  public void next();

  /**
   * Sets point to the end point of the current segment.
   *
   * @return the segment type, java.awt.geom.PathIterator.SEG_MOVETO or SEG_LINETO
   */
  public int currentSegment( JnVector3d point );
}
