package com.ge.med.StdAnno;

/**
 * Gives a style the DICOM values of the image it annotates.
 */
public interface ApDicomAccessor {
	/**
	 * @param tagIdx index of the value in a multi-valued element
	 * @param type 0 integer, 1 floating point, any other string
	 */
	public ApDicomElement getValue(int group, int element, int tagIdx, int type);
}
