package com.ge.med.StdAnno;

/**
 * Where a segment stands: the quadrant of the view (0 right middle, 1 top right, 2 top centre,
 * 3 top left, 4 left middle, 5 bottom left, 6 bottom centre, 7 bottom right, 8 centre), the line
 * in that quadrant (negative lines count upward from the bottom), and the position in the line.
 */
public class ApLocation {
	public int line;
	public int quadrant;
	public int position;

	public ApLocation() {
	}

	public ApLocation(int line, int quadrant, int position) {
		this.line = line;
		this.quadrant = quadrant;
		this.position = position;
	}
}
