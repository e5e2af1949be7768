package com.ge.med.jnu.geom;

import java.beans.PropertyChangeListener;
import java.util.List;

/**
 * A 3D curve shaped by control points (double[3] RAS points). The curve runs from t = 0 to t = 1;
 * a change of its control points is reported as a "CURVE_PROPERTY" property change.
 */
public interface ParametricCurve3D {

  public List getControlPoints();

  public void setControlPoints( List controlPoints );

  /**
   * Fills position with the point of the curve at parameter t, 0 <= t <= 1.
   */
  public void positionAt( double t, double[] position );

  public void addPropertyChangeListener( String propertyName, PropertyChangeListener listener );

  public void removePropertyChangeListener( PropertyChangeListener listener );
}
