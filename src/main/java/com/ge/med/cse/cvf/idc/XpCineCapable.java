package com.ge.med.cse.cvf.idc;

import com.ge.med.idc.CineCapable;

/**
 * Cine control tagging interface
 * The methods should be implemented according the desired behavior of skipping 
 * this viewport from common cine control
 */
public interface XpCineCapable extends CineCapable {
	
	/**
	 * Names for the skip flag and start and end offsets a viewport can set to leave or trim the
	 * common cine.
	 */
	public static final String CINE_SKIP="CineSkip";
	public static final String CINE_START_OFFSET="CineStartOffset";
	public static final String CINE_END_OFFSET="CineEndOffset";
	

	void pauseCine();
	
	void resumeCine();
	
}
