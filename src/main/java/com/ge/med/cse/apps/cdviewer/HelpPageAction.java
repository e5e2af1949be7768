/*
 * Toggles the screen's "HelpPage" client property each time the action fires, once setCapable has
 * supplied an XPscreen.
 */
package com.ge.med.cse.apps.cdviewer;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.idc.Capable;
import com.ge.med.terra.xpv.base.XPscreen;

import java.awt.event.ActionEvent;

/**
 * HelpPageAction class for displaying help page
 */

public class HelpPageAction extends BaseAction {

	private static final long serialVersionUID = 1L;
	XPscreen screen=null;
	boolean status=false;

	public void actionPerformed(ActionEvent e) {
		if(screen!=null){
			// The current value is sent before it is flipped, so successive clicks send false,
			// true, false and so on. With no screen, nothing is sent and status stays unchanged.
			screen.putClientProperty("HelpPage", status);
			status = !status;
		}
	}

	public void setCapable(Capable cap) {
		super.setCapable(cap);
		if(cap instanceof XPscreen) {
			screen=(XPscreen)cap;
		}
	}

	protected String getName() {
		return "MV_HELP_PAGE";
	}
}
