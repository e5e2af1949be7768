package com.ge.med.terra.jami.j3d;

import com.ge.med.terra.jami.XpMouseController;

import javax.swing.JComponent;
import javax.swing.event.MouseInputAdapter;

/**
 * Mouse controller to be used when selecting sub volumes in the Volume Mode of T3D.
 * 
 */
public class SelectMouseController extends MouseInputAdapter 
implements 
	XpMouseController
{

	/**
	 * The target is ignored, and all mouse callbacks keep the adapter's empty behaviour.
	 */
	public void setTarget(JComponent target) {
	}

}
