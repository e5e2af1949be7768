/*
 * Keeps the window of linked composite ports in step. Each connected port is listened to for
 * winMin and winMax changes, and a change on one sets the same minimum and maximum on every other
 * connected port whose frame has the same modality (0008,0060). The propagating flag makes the
 * events raised while the other ports are being set start no second pass.
 */
package com.ge.med.cse.apps.cdviewer;

import com.ge.med.terra.jami.XpCompositePort;
import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.XpViewportDirector;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

/**
 * Links the window of the connected viewports: when the window of one changes, the others that
 * show images of the same modality take the same window minimum and maximum.
 */
public class MvWinLinkDirector implements XpViewportDirector, PropertyChangeListener {

	private ArrayList<XpCompositePort> portList = new ArrayList<XpCompositePort>();
	private boolean propagating = false;

	public void connectViewport(XpViewport viewport) {
		// Only composite ports are linked, since only they give getWinMin, getWinMax and
		// setWinMinMax; a port already in the list is skipped, so it never gets a second pair of
		// listeners.
		if (viewport == null || !(viewport instanceof XpCompositePort) || portList.contains(viewport))
			return;
		XpCompositePort port = (XpCompositePort) viewport;
		portList.add(port);
		port.addPropertyChangeListener("winMin", this);
		port.addPropertyChangeListener("winMax", this);
	}

	public void disconnectViewport(XpViewport viewport) {
		if (viewport == null || !portList.contains(viewport))
			return;
		portList.remove(viewport);
		viewport.removePropertyChangeListener("winMin", this);
		viewport.removePropertyChangeListener("winMax", this);
	}

	public void disconnectAllViewports() {
		for (XpCompositePort port : portList) {
			port.removePropertyChangeListener("winMin", this);
			port.removePropertyChangeListener("winMax", this);
		}
		portList.clear();
	}

	public void propertyChange(PropertyChangeEvent evt) {
		if (propagating || !(evt.getSource() instanceof XpCompositePort))
			return;
		XpCompositePort source = (XpCompositePort) evt.getSource();
		String modality = getModality(source);
		propagating = true;
		try {
			for (XpCompositePort port : portList) {
				// A null modality matches nothing, so a port whose frame is not a DICOM object
				// neither sends its window nor takes one.
				if (port != source && modality != null && modality.equals(getModality(port))) {
					port.setWinMinMax(source.getWinMin(), source.getWinMax());
				}
			}
		} finally {
			// Cleared in finally, so an exception thrown by one port leaves later window changes
			// still linked.
			propagating = false;
		}
	}

	private static String getModality(XpCompositePort port) {
		XpImage frame = port.getFrame();
		if (!(frame instanceof XpDicomObject))
			return null;
		XpDicomElement elem = new XpDicomElement(8, 0x0060);
		((XpDicomObject) frame).getValue(elem);
		// Trimmed so that a padded value such as "CT " still equals "CT".
		return elem.value == null ? null : elem.value.toString().trim();
	}
}
