package com.ge.med.cse.cvf.idc;

import com.ge.med.idc.Capable;

/**
 * Screens whose ports can be linked through the link directors.
 */
public interface XpLinkPortCapable extends Capable {

	boolean getPortsLinked();

	void setPortsLinked(boolean linkPorts);
}
