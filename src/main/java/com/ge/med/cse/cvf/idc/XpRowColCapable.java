package com.ge.med.cse.cvf.idc;

import com.ge.med.idc.RowColCapable;

/**
 * Ports laid out in rows and columns that can show one image maximized and go back.
 */
public interface XpRowColCapable extends RowColCapable {

	void maximize();

	void minimize();

	boolean isMaximized();
}
