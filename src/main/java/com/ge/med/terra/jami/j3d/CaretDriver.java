/*
 * Returns the given point unchanged; the slice list is not consulted.
 */
package com.ge.med.terra.jami.j3d;

import java.awt.Point;
import java.util.List;

public class CaretDriver{
	public Point getCaretPoint(Point pt, List slices){
		return pt;
	}
}
