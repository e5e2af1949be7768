/*
 * Declares a model for a 3D cursor that holds a point, an out-of-object flag and a
 * value-is-adjusting flag, and accepts change listeners.
 */
package com.ge.med.terra.jami.j3d;

import com.ge.med.terra.jami.CPoint;

import javax.swing.event.ChangeListener;

public interface Cursor3DModel {

	void setOutOfObject(boolean b);

	boolean isOutOfObject();

	CPoint getPoint(CPoint point);
	
	boolean getValueIsAdjusting();

	void setPoint(CPoint point);
	
	void setValueIsAdjusting(boolean b);
	
	void setPoint(CPoint point, boolean b);
	
	public void addChangeListener(ChangeListener listener);

	public void removeChangeListener(ChangeListener listener);

}
