/*
 * Base for creators that watch mouse events on viewports while the user creates or edits
 * components. addViewport hooks the creator onto a viewport and records its ComponentCapable main
 * view. Subclasses override the empty mouse callbacks, find the main view with getComponentCapable
 * and convert points with getImgPt. shutdown reports the last component to the creation listeners
 * and unhooks from every recorded viewport.
 */
package com.ge.med.terra.jami;

import com.ge.med.idc.ComponentCapable;
import com.ge.med.idc.ComponentCreationListener;
import com.ge.med.idc.ComponentCreator;
import com.ge.med.idc.T3DCapable;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;

/**
 * ComponentCreator base that listens to mouse events on viewports while users create or edit components,
 * with helpers for coordinate conversion and listener notification.
 */
public abstract class XpComponentCreator implements ComponentCreator, MouseListener, MouseMotionListener 
{

	/**
	 * A HashSet, so adding a listener twice keeps one entry and the notification order is
	 * unspecified.
	 */
	private Set listeners = new HashSet();
	/**
	 * Reused scratch list that holds a copy of the listeners during each notification.
	 */
	private List notify = new ArrayList();
	
	/**
	 * Maps each viewport to its main view, and only holds views that are ComponentCapable.
	 */
	private Map capables = new HashMap();
	private Set viewports = new HashSet();
	
	/**
	 * Both points are reused on every conversion, so no new point is allocated.
	 */
	private CPoint disp_pt = new CPoint((byte)1);
	private CPoint img_pt = new CPoint((byte)0);
	
	// useful for creation-edition modes:
	private boolean perpetual = false;
	
	
	/** 
	 * 
	 * A ImageROI Edition/Creator use ivc to detect mouse events
	 * 
	 * 
	 */
	public void addViewport(JComponent mainView, JComponent viewport)
	{
		// Listeners are always attached, but the viewport is recorded only when mainView is
		// ComponentCapable. removeFromAll reaches every viewport added here.
		viewport.addMouseListener(this);
		viewport.addMouseMotionListener(this);
		viewports.add(viewport);
		// Only the put depends on the check; the listeners and the viewport set are updated for
		// any main view.
		if (mainView instanceof ComponentCapable)
		capables.put(viewport, mainView);
	}
	/**
	 * Removing a viewport that was never added leaves the listeners and both collections
	 * unchanged.
	 */
	public void removeViewport(JComponent mainView, JComponent viewport)
	{
		viewport.removeMouseListener(this);
		viewport.removeMouseMotionListener(this);
		capables.remove(viewport);
		viewports.remove(viewport);
	}
	/**
	 * Returns null for an unknown viewport, or for one whose main view was not ComponentCapable.
	 */
	protected final ComponentCapable getComponentCapable(Object viewport)
	{
		ComponentCapable capable = (ComponentCapable)capables.get(viewport);
	
		return  capable;
	}
    
    /**
     * 3D views get the raw x and y with z set to 0, with no transform; 2D views are transformed by
     * ivc. The same img_pt object comes back on every call, so callers must copy it before
     * converting again.
     */
    protected CPoint getImgPt(XpVisualComponent ivc, int x, int y)
	{
	    if (ivc instanceof T3DCapable)
		    {
			    // MODO 3D
	    	img_pt.x = x;
	    	img_pt.y = y;
	    	img_pt.z = 0.0;
		    }
	    else
		    {
	          // MODO 2D...
	          disp_pt.setPoint(x, y, 0.0, (byte)1);
	          ivc.transform(disp_pt, img_pt, (byte)0);
		    }
	      	return img_pt;		
	}
	/**
	 * Only the listeners are removed; viewports and capables keep their entries, so
	 * getComponentCapable still answers after shutdown.
	 */
	protected void removeFromAll()
	{
		Set keys = viewports;
		Iterator it = keys.iterator();
	while(it.hasNext())
	{
		JComponent jcomp = (JComponent)it.next();
		jcomp.removeMouseListener(this);
		jcomp.removeMouseMotionListener(this);
	}
	}
	public void addComponentCreationListener(ComponentCreationListener listener)
	{
		listeners.add(listener);
	}

	public void removeComponentCreationListener(ComponentCreationListener listener)
	{
		listeners.remove(listener);
	}
	/**
	 * Listeners are copied into notify first, so the callbacks run from the list rather than from
	 * the set's iterator.
	 */
	protected void notifyCreationListeners(ComponentCapable model)
	{
		Iterator it = listeners.iterator();
		while(it.hasNext())
		{
			notify.add(it.next());
			
		}	
		
		int nlistener = listeners.size();
		for(int i=0;i<nlistener;i++)
		{
			ComponentCreationListener ccl = (ComponentCreationListener)notify.get(i);
			ccl.componentCreationNotification(model);
		}
		
		
		// Emptying the list is needed because the next notification appends to it and reads from
		// index 0.
		notify.clear();
	}
    protected void notifyAdditionListeners(ComponentCapable model)
    {
        Iterator it = listeners.iterator();
        while(it.hasNext())
        {
            notify.add(it.next());
            
        }
        
        int nlistener = listeners.size();
        for(int i=0;i<nlistener;i++)
        {
            ComponentCreationListener ccl = (ComponentCreationListener)notify.get(i);
            ccl.componentAddedNotification(model);
        }
        
        
        notify.clear();
    }
	
	public void mouseClicked(MouseEvent e) 
	{
	}
	public void mouseReleased(MouseEvent e) 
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
	}
	public void mouseDragged(MouseEvent e) 
	{
	}
	public void mouseMoved(MouseEvent e) 
	{
	}
	/**
	 * Listeners are told while the creator is still attached, and only then is it detached from
	 * the viewports.
	 */
	public final void shutdown(ComponentCapable lastComponentInserted)
	{
		notifyCreationListeners(lastComponentInserted);
		removeFromAll();
	}

	/**
	 * Only stored here; the subclasses decide what a perpetual creator does.
	 */
	public final boolean isPerpetual()
	{
		return perpetual;
	}


	public final void setPerpetual(boolean perpetual)
	{
		this.perpetual = perpetual;
	}
}
