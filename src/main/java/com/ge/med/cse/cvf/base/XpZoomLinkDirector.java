/*
 * Keeps composite ports in a list and listens to each one's "zoom" property, so a zoom change on
 * one is copied to every other listed port. Each port is connected at most once, and disconnecting
 * also removes the listener.
 */
package com.ge.med.cse.cvf.base;

import com.ge.med.terra.jami.XpCompositePort;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.XpViewportDirector;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

/**
 * Links the zoom of the connected viewports: when one is zoomed, the others take the
 * same zoom factor.
 */
public class XpZoomLinkDirector implements XpViewportDirector, PropertyChangeListener {

	private ArrayList<XpCompositePort> portList = new ArrayList<XpCompositePort>();
	private boolean propagating = false;

	public void connectViewport(XpViewport viewport) {
		// Viewports that are not composite ports are skipped, and a port already in the list gets
		// no second listener.
		if (viewport == null || !(viewport instanceof XpCompositePort) || portList.contains(viewport))
			return;
		portList.add((XpCompositePort) viewport);
		viewport.addPropertyChangeListener("zoom", this);
	}

	public void disconnectViewport(XpViewport viewport) {
		if (viewport == null || !portList.contains(viewport))
			return;
		portList.remove(viewport);
		viewport.removePropertyChangeListener("zoom", this);
	}

	public void disconnectAllViewports() {
		for (XpCompositePort port : portList)
			port.removePropertyChangeListener("zoom", this);
		portList.clear();
	}

	public void propertyChange(PropertyChangeEvent evt) {
		if (propagating || !(evt.getSource() instanceof XpCompositePort))
			return;
		XpCompositePort source = (XpCompositePort) evt.getSource();
		// This is set before the loop so that any zoom events raised by the setZoom calls are
		// ignored rather than copied back again. The finally block clears it even if a call
		// throws.
		propagating = true;
		try {
			for (XpCompositePort port : portList) {
				if (port != source)
					port.setZoom(source.getZoom());
			}
		} finally {
			propagating = false;
		}
	}
}
