package com.ge.med.cse.cvf.idc;

import com.ge.med.idc.Capable;

/**
 * Ports that show the report cursor, which reports the pixel value under it.
 */
public interface XpReportCursorCapable extends Capable {

	boolean isReportCursorVisible();

	void setReportCursorVisible(boolean onOff);
}
