package com.ge.med.cse.cvf.idc;

import com.ge.med.idc.Capable;
import com.ge.med.terra.jami.XpCPI;

/**
 * Ports that show the graphics of a presentation state (CPI) and can hide them.
 */
public interface XpCPICapable extends Capable {

	void setCvCPI(XpCPI cpi);

	void showGraphics(boolean show);

	boolean isGraphicsShowing();
}
