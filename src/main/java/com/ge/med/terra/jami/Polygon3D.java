package com.ge.med.terra.jami;

import java.util.List;

import javax.swing.event.ChangeListener;

/**
 * A polygon of CPoint vertices in 3D; its change listeners are told when
 * points are added or removed.
 */
public interface Polygon3D {

    /**
     * Adds the point to the end of the polygon.
     */
    public void addPoint(CPoint p);

    /**
     * @return the number of points
     */
    public int length();

    public CPoint getPointAt(int i);

    /**
     * @return a copy of the list of points
     */
    public List getPoints();

    public void removePointAt(int i);

    public void removePoint(CPoint p);

    public void addChangeListener(ChangeListener listener);

    public void removeChangeListener(ChangeListener listener);

    public void notifyChangeListeners();
}
