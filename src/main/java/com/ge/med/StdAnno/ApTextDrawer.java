package com.ge.med.StdAnno;

/**
 * Draws the segments of a style; open and close enclose one paint.
 */
public interface ApTextDrawer {
	public void open();

	public void draw(StringBuffer str, ApLocation loc, ApAppearance appear, int key);

	public void close();
}
