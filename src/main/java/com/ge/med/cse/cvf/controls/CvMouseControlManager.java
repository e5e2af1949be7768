package com.ge.med.cse.cvf.controls;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Holds the left mouse button mode shared by all the mouse controllers of the
 * application, and tells them when it changes.
 */
public class CvMouseControlManager {

	public static final String MOUSE_MODE_PROPERTY = "MouseMode";

	private static final CvMouseControlManager instance_ = new CvMouseControlManager();

	private PropertyChangeSupport pcs = new PropertyChangeSupport(this);

	/** -1 until a mode has been chosen. */
	private int mouseMode = -1;

	public static CvMouseControlManager getInstance() {
		return instance_;
	}

	public int getMouseMode() {
		return mouseMode;
	}

	public void setMouseMode(int mode) {
		int old = mouseMode;
		mouseMode = mode;
		pcs.firePropertyChange(MOUSE_MODE_PROPERTY, old, mode);
	}

	public void addPropertyChangeListener(PropertyChangeListener l) {
		pcs.addPropertyChangeListener(l);
	}

	public void removePropertyChangeListener(PropertyChangeListener l) {
		pcs.removePropertyChangeListener(l);
	}
}
