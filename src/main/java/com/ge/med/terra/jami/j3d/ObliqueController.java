package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.T3DCapable;
import com.ge.med.jnu.JnMatrix3d;

import java.awt.Color;

/**
 * Drives the camera of oblique viewers from an Rx line drawn on a controlling view.
 */
public interface ObliqueController {
	public void addViewer(T3DCapable viewer);

	public void remove(T3DCapable viewer);

	public void removeAllViewers();

	/** Rotation of the oblique plane. */
	public JnMatrix3d getRotation();

	public double getThickness();

	public boolean isObliqueInteractive();

	/** Snaps the viewers to the standard orientation closest to the controller's view. */
	public void snapViewer();

	public T3DCapable[] getObliqueViewers();

	public void setRxColor(Color c);

	public Color getRxColor();
}
