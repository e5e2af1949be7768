package com.ge.med.StdAnno;

/**
 * One annotation segment: its place, look, key, priority, name, group, and the text that the
 * style's build gives it.
 */
public class ApSeg {
	public ApLocation location;
	public ApAppearance appearance;
	public int annotationKey;
	public int priority;
	public String name;
	public int groupNumber;
	public StringBuffer string = new StringBuffer();
}
