package com.ge.med.cse.apps.cdviewer.treetable;

import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMTag;

import java.util.Vector;

/**
 * A row of the series tree table: a series, or a phase shown as its child.
 */
public interface TableRowObject {

	public Object getValue(DMTag dmTag);

	public boolean hasChild();

	public boolean isChild();

	public boolean isExpanded();

	public void toggleExpanded();

	public Vector getChildren();

	public Object getID();

	public DMObject getDMObject();
}
