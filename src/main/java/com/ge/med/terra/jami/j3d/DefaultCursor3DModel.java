/*
 * Holds one RAS cursor point along with an adjusting flag and an out-of-object flag, and notifies
 * registered ChangeListeners when any of them changes. A point update can be discarded when bounds
 * checking is on and an engine has supplied world bounds, which are cached at construction or in
 * setT3D. Writes that change neither the point nor the flag fire no event.
 */
package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.T3DCapable;
import com.ge.med.jnu.geom.VolumeUtils;
import com.ge.med.terra.jami.CPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class DefaultCursor3DModel implements Cursor3DModel
{
	
	/**
	 * Updated in place by setPoint and never replaced.
	 */
	protected CPoint pt_ = new CPoint(0, 0, 0, (byte) 2 );

	private boolean adjusting_ = false; 
	
	protected transient ChangeEvent changeEvent = null;
	/**
	 * A synchronized list; fireStateChanged also holds its lock while iterating, so an add or
	 * remove from another thread waits until notification ends.
	 */
	protected List listenerList = Collections.synchronizedList(new ArrayList());
	
    public DefaultCursor3DModel ( ) {
    }
	/**
	 * World bounds of the engine
	 */
	double[] ulc = new double[3] ;
	double[] xside = new double[3] ;
	double[] yside = new double[3] ;
	double[] zside = new double[3] ;
	protected boolean boundsCheckEnabled = false ;
	
    T3DCapable t3dCapable_ ;
	private boolean ooo ;
	static int count = 0 ;
	
	
	/**
	 * With an engine, the cursor starts at the volume center, and the bounds are printed to
	 * standard output.
	 */
	public DefaultCursor3DModel (
			T3DCapable t3d
	   			) {
		t3dCapable_ = t3d ;
		if (t3dCapable_ != null) {
			t3dCapable_.getWorldBounds(ulc,xside, yside,zside);
			pv ("ulc",ulc);
			pv ("xs",xside);
			pv ("ys",yside);
			pv ("zs",zside);
			double[] volumeCenterRAS = 
				VolumeUtils.getVolumeCenterRAS(ulc, xside, yside, zside, new int[] {2,2,2}, null) ;
			
			pt_.setPoint (
					volumeCenterRAS[0] , volumeCenterRAS[1], volumeCenterRAS[2], (byte) 2) ;
		}
	}
		/**
		 * Prints a label and the values on one line, for example "ulc:[ 1.0 2.0 3.0]".
		 */
		private void pv (String msg, double[] val) {
			System.out.print (msg +":[") ;
			for (int i = 0;i < val.length ; ++i) {
				System.out.print (" "+val[i]) ;
			}
			System.out.println ("]") ;
		}
	
	/**
	 * Create a cursor model at the given point.
	 */
	public DefaultCursor3DModel (CPoint pt) {
		pt_.setPoint(pt) ;
	}

	/**
	 * @return true while the cursor point is being adjusted
	 */
	public boolean getValueIsAdjusting() {
		return adjusting_ ;
	}
	
	public void addChangeListener(ChangeListener l) {
		listenerList.add( l );
	}
	public void removeChangeListener(ChangeListener l) {
		listenerList.remove ( l) ;
	}
	
    protected void fireStateChanged() {
    	synchronized (listenerList) {
	        Iterator listenerIterator = listenerList.listIterator();
	        while (listenerIterator.hasNext()) {
	            ChangeListener listener = (ChangeListener)listenerIterator.next();
	            // A single ChangeEvent is created lazily and reused for every notification.
	            if (changeEvent == null) {
	            	changeEvent = new ChangeEvent(this);
	            }
	            listener.stateChanged(changeEvent);
	        }
	    }
    } // end of fireStateChanged()

	public CPoint getPoint ( CPoint in ) {
		// Without a target, a new CPoint is allocated and filled.
		if (in == null ) {
			in = new CPoint ();
		}
		in.setPoint(pt_) ;
		return in ;
	}
	public void setPoint (CPoint pt) {
		// Keeps the current adjusting flag.
		setPoint (pt, adjusting_) ;
	}
	public void setValueIsAdjusting (boolean isAdjusting) {
		// Re-sets the current point with the new flag, so only the flag differs and an event
		// fires. With bounds checking on and the current point outside the bounds, the flag change
		// is dropped.
		setPoint (pt_, isAdjusting) ;
	}
	public void setPoint (CPoint pt, boolean isAdjusting) {
		if (pt == null ) {
			throw new NullPointerException ("Point cannot be null!") ;
		}
		if (boundsCheckEnabled && t3dCapable_ != null ) {
			
			// Points outside the bounds are ignored silently: no event fires and the flag stays
			// unchanged.
			if (! VolumeUtils.isInVolume ( pt.generateArray(), 
						ulc, xside, yside, zside, new int[] { 1, 1, 1 }) ) {
				return ;
			}
		}
		
		// No event fires when both the point, as judged by CPoint.equals, and the flag are
		// unchanged.
		if (pt_.equals (pt) && isAdjusting == adjusting_ ) {
			// nothing to do
		} else {
			this.pt_.setPoint(pt);
			this.adjusting_ = isAdjusting ;
			fireStateChanged ();
		}
		
	}
	/**
	 * Returns true if attempts to set point outside of volume bounds
	 * point or ui feedback will be discarded.
	 * @return
	 */
	public boolean isBoundsCheckEnabled () {
		return boundsCheckEnabled ;
	}
	public void setT3D (T3DCapable t3d) {
		// Refreshes the cached bounds without moving the point; a null engine keeps the old bounds
		// but turns the bounds check off.
		t3dCapable_ = t3d ;
		if (t3dCapable_ != null) {
			t3dCapable_.getWorldBounds(ulc,xside, yside,zside);
		}		
	}
	/**
	 * If true, points outside of the world bounds are discarded.
	 * @param boundsCheckEnabled
	 */
	public void setBoundsCheckEnabled(boolean boundsCheckEnabled) {
		this.boundsCheckEnabled = boundsCheckEnabled;
	}

	public void setOutOfObject(boolean b) {
		// An event fires only when the flag actually changes.
		if (ooo == b ) {
			// no state change
		} else {
			ooo = b ;
			fireStateChanged();
		}
	}
	/**
	 * @return Returns the out-of-object state.
	 */
	public boolean isOutOfObject() {
		return ooo ;
	}
	
}
