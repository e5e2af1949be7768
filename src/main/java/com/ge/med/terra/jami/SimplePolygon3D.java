package com.ge.med.terra.jami;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Simple polygon implementation. 
 *
 */
public class SimplePolygon3D implements Polygon3D {
    /** 
     * the list of points that make up the polygon.  members are CPoint
     * elements.
     **/
    private final List myPoints = new LinkedList();

    /**
     * The same listener may be held twice. It is then notified twice, and removeChangeListener
     * drops only one copy.
     */
    private final Collection myChangeListeners = new LinkedList();

    /**
     * Add the specified point to the end of the polygon.
     */
    public void addPoint(CPoint p) {
	myPoints.add(p);
        notifyChangeListeners();
    }

    /**
     * Return the number of points in this polygon.
     */
    public int length() {
	return myPoints.size();
    }

    /**
     * Return the <code>i</code>th point of the polygon.
     */
    public CPoint getPointAt(int i) {
	return (CPoint) myPoints.get(i);
    }

    /**
     * Return the polygon's points as a List.  Note that the polygon
     * does not reveal the internal collection that it uses to store
     * the points; we do not want client code to change the
     * polygon directly, but rather through the addPoint() method.
     */
    public List getPoints() {
        // The list is a copy, but the CPoint objects in it are shared with the polygon.
        return new LinkedList(myPoints);
    }

    /**
     * Remove the point at index <code>i</code> from the polygon.
     */
    public void removePointAt(int i) {
        // A bad index throws IndexOutOfBoundsException before any listener is notified.
        myPoints.remove(i);
        notifyChangeListeners();
    }

    /**
     * Remove point <code>p</code> from the polygon.
     */
    public void removePoint(CPoint p) {
        // Removes the first point equal to p. Listeners are notified even when nothing matched.
        myPoints.remove(p);
        notifyChangeListeners();
    }

    /** 
     * Add a listener to the polygon.  The listener is notified when a 
     * point is added to or removed from the polygon.
     */
    public void addChangeListener(ChangeListener listener) {
        myChangeListeners.add(listener);
    }

    /**
     * Remove a listener from the polygon.
     */
    public void removeChangeListener(ChangeListener listener) {
        myChangeListeners.remove(listener);
    }

    /**
     * notify all change listeners on the polygon.
     **/
    public void notifyChangeListeners() {
        // Adding or removing listeners from inside stateChanged makes this iterator throw
        // ConcurrentModificationException.
        for (Iterator i = myChangeListeners .iterator(); i.hasNext(); ) {
            ChangeListener listener = (ChangeListener) i.next();
            // Each listener gets its own ChangeEvent with this polygon as the source.
            listener.stateChanged(new ChangeEvent(this));
        }
    }
}
