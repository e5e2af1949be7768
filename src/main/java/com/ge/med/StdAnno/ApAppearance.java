package com.ge.med.StdAnno;

/**
 * How a segment is drawn: font size step (0 small to 3 very large), font style (0 plain, 1 bold),
 * direction (0 horizontal, 1 vertical) and colour ("#rrggbb").
 */
public class ApAppearance {
	public int fontSize;
	public int fontStyle;
	public int direction;
	public String color;

	public ApAppearance() {
	}

	public ApAppearance(int fontSize, int fontStyle, int direction, String color) {
		this.fontSize = fontSize;
		this.fontStyle = fontStyle;
		this.direction = direction;
		this.color = color;
	}
}
