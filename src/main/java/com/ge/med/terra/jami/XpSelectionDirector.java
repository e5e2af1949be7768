/*
 * Tracks a set of connected viewports and records which of them the user has pressed the mouse in.
 * connectViewport registers this object as mouse and hierarchy listener on the viewport and on
 * each component inside it at that moment. A press on any of them is traced up the parent chain to
 * the nearest XpViewport, which joins the selection if it is connected. Disconnecting removes the
 * viewport from both collections and unregisters the listeners.
 */
package com.ge.med.terra.jami;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class XpSelectionDirector implements XpViewportDirector, MouseListener, HierarchyListener
{

	Vector viewports = new Vector();
	Set    selection = new HashSet();

	public void connectViewport(XpViewport vp)
	{
		viewports.add(vp);
		addListeners(vp);
	}

	void addListeners(Component c)
	{
		c.addMouseListener(this);
		c.addHierarchyListener(this);
		if (c instanceof Container)
		{
			Component[] cs = ((Container)c).getComponents();
			for (int i=0; i<cs.length; i++)
				addListeners(cs[i]);
		}
	}

	public void hierarchyChanged(HierarchyEvent e)
	{

	}

	Iterator getSelectedViewports()
	{
		// The iterator walks the live HashSet, so its order is unspecified.
		return selection.iterator();
	}

	public void disconnectViewport(XpViewport vp)
	{
		viewports.remove(vp);
		selection.remove(vp);
		removeListeners(vp);
	}

	private void removeListeners(Component c)
	{
		c.removeMouseListener(this);
		c.removeHierarchyListener(this);
		if (c instanceof Container)
		{
			Component[] cs = ((Container)c).getComponents();
			for (int i=0; i<cs.length; i++)
				removeListeners(cs[i]);
		}
	}

	public void disconnectAllViewports()
	{
		// iterate over a copy, since disconnectViewport removes from viewports
		for (Iterator it = new Vector(viewports).iterator(); it.hasNext(); )
			disconnectViewport((XpViewport)it.next());
	}

	XpViewport viewportOfEvent(MouseEvent e)
	{
		XpViewport vp = findViewportAncestor(e.getComponent());
		if (vp == null)
			return vp;
		// indexOf matches with equals; a viewport found in the hierarchy but never connected
		// yields null.
		int vpIdx = viewports.indexOf(vp);
		XpLog.logger().finest("Vp of "+e+" ("+e.getComponent()+")");
		if (vpIdx < 0)
			return null;
		else
			return (XpViewport)viewports.get(vpIdx);
	}

	XpViewport findViewportAncestor(Component c)
	{
		if (c instanceof XpViewport)
			return (XpViewport)c;
		// Recurses toward the root; a component with no viewport ancestor gives null.
		Container parent = c.getParent();
		if (parent != null)
			return findViewportAncestor(parent);
		else
			return null;
	}

	public void mouseClicked(MouseEvent e)
	{
	}

	public void mouseEntered(MouseEvent e)
	{
	}

	public void mouseExited(MouseEvent e)
	{
	}

	public void mousePressed(MouseEvent e)
	{
		XpViewport vp = viewportOfEvent(e);
		// The HashSet ignores repeated presses on the same viewport.
		if (vp != null)
			selection.add(vp);
		XpLog.logger().finest("Pressed mouse on "+vp);
	}

	public void mouseReleased(MouseEvent e)
	{
	}

}
