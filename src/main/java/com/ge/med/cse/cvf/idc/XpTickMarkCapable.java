package com.ge.med.cse.cvf.idc;

import com.ge.med.idc.Capable;

/**
 * Ports that show orientation tick marks.
 */
public interface XpTickMarkCapable extends Capable {

	void addTickMark(int orientation);

	void removeTickMark(int orientation);
}
