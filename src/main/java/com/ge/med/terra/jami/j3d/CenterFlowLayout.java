package com.ge.med.terra.jami.j3d;

import java.awt.FlowLayout;

/**
 * A flow layout that centres each row of components.
 */
public class CenterFlowLayout extends FlowLayout {
	public CenterFlowLayout() {
		super(FlowLayout.CENTER);
	}
}
