package com.ge.med.cse.cvf.commands;

import com.ge.med.terra.xpv.base.PlasmaControl;

/**
 * A command (action) that acts on the Capable it is pointed at and takes the
 * parameters written beside it in the properties.
 */
public interface CommandControl extends PlasmaControl {

	void setParams(String[] params);

	String[] getParams();
}
