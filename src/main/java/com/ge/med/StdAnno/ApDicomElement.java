package com.ge.med.StdAnno;

/**
 * A DICOM value as a style reads it; isValued is false for a missing element.
 */
public class ApDicomElement {
	public boolean isValued;
	public String apdString;
	public double apdFloat;
	public int apdInteger;
}
