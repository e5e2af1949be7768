/*
 * Keeps the "leftMouse" binding the same across every registered controller by listening to each
 * one and copying the new value to the others.
 */
package com.ge.med.terra.jami.j3d;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the left mouse binding of a group of controllers in sync.
 *
 */
public class T3DMouseControllerGroup implements PropertyChangeListener {
	List controllers = new ArrayList();
	
	public void addController(DefaultT3DMouseController cnt) {
		controllers.add(cnt);
		cnt.addPropertyChangeListener("leftMouse", this);
	}
	
	public void removeController(DefaultT3DMouseController cnt) {
		controllers.remove(cnt);
		cnt.removePropertyChangeListener("leftMouse", this);
	}

	
	public void propertyChange(PropertyChangeEvent evt) {
		// The value must be an Integer. The controller that fired the event already has it, so
		// only the other controllers are updated.
		int lmbutton = (Integer)evt.getNewValue();
		
		for (Iterator iter = controllers.iterator(); iter.hasNext();) {
			DefaultT3DMouseController cnt = (DefaultT3DMouseController) iter.next();
			if (cnt != evt.getSource()) {
				cnt.setLeftMouseBinding(lmbutton);
			}
		}
	}	
}
