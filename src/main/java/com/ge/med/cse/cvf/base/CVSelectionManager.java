/*
 * Tracks which Selectable objects are selected across the components it is given, by listening for
 * mouse presses on them. addComponent registers a component's selectables and makes the manager
 * its mouse listener. A press then focuses the source and runs doSelect, which replaces or extends
 * the list depending on the Ctrl key. The selected list is the shared state, and select,
 * removeSelectable and clearSelection keep each item's own selected flag in step with membership
 * of that list. The property change listener methods keep no listeners.
 */
package com.ge.med.cse.cvf.base;

import com.ge.med.idc.Selectable;
import com.ge.med.terra.jami.RoiActor;
import com.ge.med.terra.jami.XpImageRoiVc;
import com.ge.med.terra.jami.XpSelectableOwner;
import com.ge.med.terra.jami.XpSelectionManager;
import com.ge.med.terra.jami.XpUserAnnotationModel;
import com.ge.med.terra.jami.XpUserAnnotationVc;
import com.ge.med.terra.jami.capable.ROICapable;
import com.ge.med.terra.jami.capable.UserAnnoCapable;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class CVSelectionManager implements XpSelectionManager {

	/**
	 * Items in selection order; select never lists an item twice.
	 */
	private List<Selectable> selected = new ArrayList<Selectable>();   

	/* (non-Javadoc)
	 * @see com.ge.med.terra.jami.XpSelectionManager#getSelected()
	 */

	public final List getSelected() {
		// Returns the field itself, so a caller that modifies it changes the manager's list
		// without touching the items' selected flags.
		return selected;
	}

	/* (non-Javadoc)
	 * @see com.ge.med.terra.jami.XpSelectionManager#addComponent(java.awt.Component)
	 */

	public final void addComponent(Component c) {
		// An owner contributes each of its selectables, but each addSelectable call clears the
		// list first, so after the loop at most the last element of the array remains in it.
		if (c instanceof XpSelectableOwner) {
			XpSelectableOwner so = (XpSelectableOwner) c;
			Selectable s[] = so.getSelectable();
			if (s != null) {
				for (int i=0; i<s.length; i++) addSelectable(s[i]);
			}	        
		} else if (c instanceof Selectable) {
			addSelectable((Selectable) c);        
		}
		// Registering here is what routes later presses on c into mousePressed and doSelect.
		c.addMouseListener(this);
	}

	/* (non-Javadoc)
	 * @see com.ge.med.terra.jami.XpSelectionManager#removeComponent(java.awt.Component)
	 */

	public final void removeComponent(Component c) {
		if (c instanceof XpSelectableOwner) {
			XpSelectableOwner so = (XpSelectableOwner) c;
			Selectable s[] = so.getSelectable();
			if (s != null) {
				for (int i=0; i<s.length; i++) removeSelectable(s[i]);
			}
		} else if (c instanceof Selectable) {
			removeSelectable((Selectable) c);
		}
		// Detaching stops presses on c from changing the selection; the selectables removed above
		// are left with their flag false.
		c.removeMouseListener(this);
	}
	
	/* (non-Javadoc)
	 * @see com.ge.med.terra.jami.XpSelectionManager#addSelectable(com.ge.med.idc.Selectable)
	 */
    
	public final void addSelectable(Selectable s) {
		if (s != null) {
			// Adding replaces the whole selection rather than extending it.
			clearSelection();
			select(s);
		}
	}

	/* (non-Javadoc)
	 * @see com.ge.med.terra.jami.XpSelectionManager#removeSelectable(com.ge.med.idc.Selectable)
	 */
    
	public final void removeSelectable(Selectable s) {
	if (s != null) {
		selected.remove(s);
		s.setSelected(false);	    
        }
	}

    
	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
	 */
    
	public void mouseClicked(MouseEvent me) {
	}
    
	private void select(Selectable s) {
		s.setSelected(true);
		// The item may not accept selection, so it is listed only if its flag actually became
		// true, and only once.
		if (s.isSelected() && !selected.contains(s)) selected.add(s);
	}
    
	@SuppressWarnings("unchecked")
	private void doSelect(MouseEvent me) {
    
		// With Ctrl held during the press the existing selection is kept and added to; without it
		// the selection is replaced.
		boolean multi = 0 != (me.getModifiers() & InputEvent.CTRL_MASK);
		Object source = me.getSource();
		if (source instanceof XpSelectableOwner) {
			if (!multi) 
				clearSelection();
	        
			XpSelectableOwner so = (XpSelectableOwner) source;
			List rois = null;
			List uas = null;

			// For an ROI or annotation view, the nearest parent that holds ROIs or user
			// annotations supplies the items belonging to the current frame; either list may stay
			// null.
			if (source instanceof XpImageRoiVc) {
				XpImageRoiVc roivc = (XpImageRoiVc)source;
				ROICapable rc = (ROICapable)roivc.findParentByClass(roivc, ROICapable.class);
				if (rc != null)
					rois = rc.getRois();
				if (rc instanceof UserAnnoCapable)
					uas = ((UserAnnoCapable)rc).getUserAnnos();
			}
			else if (source instanceof XpUserAnnotationVc) {
				XpUserAnnotationVc uavc = (XpUserAnnotationVc)source;
				UserAnnoCapable uac = (UserAnnoCapable)uavc.findParentByClass(uavc, UserAnnoCapable.class);
				if (uac != null)
					uas = uac.getUserAnnos();
				if (uac instanceof ROICapable)
					rois = ((ROICapable)uac).getRois();
			}

			if (rois != null || uas != null) {
				// Walks backwards because removeSelectable shrinks the list, so indices not yet
				// visited stay valid; an item is dropped only when the list for its kind is known
				// and lacks it, e.g. an RoiActor is kept when rois is null.
				int len = selected.size();

				//deselect all the ROIs that are not in the currently selected frame
				for (int i = len - 1; i >= 0; i--) {
					Selectable s = (Selectable) selected.get(i);

					if (s instanceof RoiActor && rois != null) {
						if (!rois.contains(s))
							removeSelectable(s);
					}
					else if (s instanceof XpUserAnnotationModel && uas != null) {
						if (!uas.contains(s))
							removeSelectable(s);
					}
				}
			}

			// The source's own selectables are then added; select skips ones already listed.
			Selectable s[] = so.getSelectable();
			if (s != null) {
				for (int i=0; i<s.length; i++) {
					select(s[i]);
				}
			}	        
		} else {
			// A press on anything that owns no selectables empties the selection.
			clearSelection();
		}
		
		// Repaints the pressed component so the changed selection is drawn.
		Component c = (Component)source;		
		c.repaint();
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
	 */
    
	public void mouseReleased(MouseEvent me) {
	}
    
	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
	 */
    
	public void mouseEntered(MouseEvent me) {
	}
    
	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
	 */
   public void mouseExited(MouseEvent me) {
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
	 */
    
   public void mousePressed(MouseEvent me) {
	   // Focus moves to the pressed component before the selection is updated; selection happens
	   // on press, while mouseClicked does nothing.
	   Object o = me.getSource();
	   if (o instanceof Component)
		   ((Component)o).requestFocusInWindow();

	   doSelect(me);
   }

	/* (non-Javadoc)
	 * @see com.ge.med.terra.jami.XpSelectionManager#clearSelection()
	 */
    
	public final void clearSelection() {
    	Selectable s;

    	// The list is not changed inside the loop, and clear afterwards empties it even for items
    	// whose flag was already false.
    	int len = selected.size();
	    for (int i = 0; i < len; i++) {
	        s = selected.get(i);
	        if (s.isSelected()) {
	            s.setSelected(false);
	        }
	    }
	    selected.clear();
	}

	/* (non-Javadoc)
	 * @see com.ge.med.terra.jami.XpSelectionManager#addPropertyChangeListener(java.beans.PropertyChangeListener)
	 */

	public void addPropertyChangeListener(PropertyChangeListener listener) {
	}

	/* (non-Javadoc)
	 * @see com.ge.med.terra.jami.XpSelectionManager#addPropertyChangeListener(java.lang.String, java.beans.PropertyChangeListener)
	 */
	public void addPropertyChangeListener(String propertyName,
			PropertyChangeListener listener) {
	}


	/* (non-Javadoc)
	 * @see com.ge.med.terra.jami.XpSelectionManager#removePropertyChangeListener(java.beans.PropertyChangeListener)
	 */
	public void removePropertyChangeListener(PropertyChangeListener listener) {
	}


	/* (non-Javadoc)
	 * @see com.ge.med.terra.jami.XpSelectionManager#removePropertyChangeListener(java.lang.String, java.beans.PropertyChangeListener)
	 */
	public void removePropertyChangeListener(String propertyName,
			PropertyChangeListener listener) {
	}
}
