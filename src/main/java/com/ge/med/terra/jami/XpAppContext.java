/*
 * Keeps one lazily created application context that owns the selection manager, plus static
 * selection colours and a shadow flag. The manager is the class named by the
 * "jami.selectionmanager" property, or the built-in DSelectionManager when that property is absent
 * or the class cannot be created. DSelectionManager listens for key and mouse events on every
 * component passed to addComponent. A mouse press focuses the source and selects its selectables,
 * with shift extending the selection. The Delete key removes selected ROI actors or user
 * annotations from their enclosing container. Each change is broadcast as a "ComponentSelection"
 * property change.
 */
package com.ge.med.terra.jami;

import com.ge.med.idc.Selectable;
import com.ge.med.terra.jami.capable.ROICapable;
import com.ge.med.terra.jami.capable.UserAnnoCapable;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.AWTEventListener;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

public class XpAppContext 
{
    /**
     * Static and shared by every caller; in this class it is only stored by setShadowed and read
     * back by isShadowed.
     */
    private static boolean shadowed = false;

	private static XpAppContext app = null;

	private XpSelectionManager sm = null;
	
	public final XpSelectionManager getSelectionManager()
	{
		return sm;
	}
	/**
	 * Runs once, from the first instance() call, so the property is read a single time and later
	 * property changes do not swap the manager.
	 */
	private XpAppContext()
	{
		String className = XpPropertiesManager.getProperty("jami.selectionmanager", null);
		if (className != null)
			sm = createSelectionManager(className);
		else
			sm = new XpAppContext.DSelectionManager();
	}
		
	
	 /**
	  * A null from XpPropertiesManager.create only logs a warning and falls back to the default
	  * manager. A non-null object that is not an XpSelectionManager makes the cast throw
	  * ClassCastException instead.
	  */
	 private XpSelectionManager createSelectionManager(String className)
	 {
		 XpSelectionManager sm = (XpSelectionManager)XpPropertiesManager.create(className);
		 
		 if (sm == null)
		 {
		     XpLog.logger().warning("Cannot create implementation "+className+",  will use default selection manager.");
			 sm = new XpAppContext.DSelectionManager();
		 }
		 
		 return sm;
		 
	 }
	
	/**
	 * Debug listener for AWT events: it prints the source of key events and the two components of
	 * focus events to stderr.
	 */
	private static class AWTRecorder implements AWTEventListener
	{
		 /**
		  * MouseEvent inherits these mask constants from InputEvent, so the result is the input
		  * mask reduced to its three button bits; e.g. BUTTON1_MASK | SHIFT_MASK gives
		  * BUTTON1_MASK alone.
		  */
		 private int buttonMask(int mask)
		 {
			 int amask = 0;
			 boolean button1 = (0 != ((mask)&InputEvent.BUTTON1_MASK));
			 boolean button2 = (0 != ((mask)&InputEvent.BUTTON2_MASK));
	    	 boolean button3 = (0 != ((mask)&InputEvent.BUTTON3_MASK));
	    
	    	if (button1)
	    		amask = amask | MouseEvent.BUTTON1_MASK;
	    
	    	if (button2)
	    		amask = amask | MouseEvent.BUTTON2_MASK;
	    
	    	if (button3)
	    		amask = amask | MouseEvent.BUTTON3_MASK;
			return amask;
		}
		 
		public void eventDispatched(AWTEvent event) 
		{
			if (event instanceof MouseEvent)
			{
				// mouse events are only inspected, nothing is forwarded or logged
				MouseEvent me = (MouseEvent)event;
				Component component = (Component)me.getSource();
				
				me.getModifiers();
				
				if (event instanceof MouseWheelEvent)
				{
					MouseWheelEvent mwe = (MouseWheelEvent)event;
				}
				else if ((me.getID() != MouseEvent.MOUSE_RELEASED) && (me.getID() != MouseEvent.MOUSE_PRESSED))
				{
					if ((me.getID() == MouseEvent.MOUSE_MOVED) || (me.getID() == MouseEvent.MOUSE_DRAGGED))
					{
						component.getLocationOnScreen();
					}
				}
			}
			else if (event instanceof KeyEvent)
			{
	    		KeyEvent ke = ((KeyEvent)event);
	    		System.err.println("-- KeyEvent[" +ke.getSource() + "]");
			}
	    	else if (event instanceof FocusEvent)
	    	{
	    		FocusEvent fe = (FocusEvent)event;
	    		String strA = fe.getComponent().toString();
	    		// Component.toString puts a bracketed parameter list after the class name, so this
	    		// cut keeps only the class name.
	    		strA = strA.substring(0, fe.getComponent().toString().indexOf("["));
	    		// String concatenation prints "null" when there is no opposite component, so a
	    		// missing one does not throw.
	    		String strB = ""+fe.getOppositeComponent();
	    		
	    		System.err.println("-- FocusEvent: " + strA + "   "+strB);
	    	}
		}
	}
    /**
     * Default selection manager: selected holds the selected Selectables in the order they were
     * picked, and each one in it has had setSelected(true).
     */
    private static class DSelectionManager extends KeyAdapter implements XpSelectionManager, MouseListener
    {
    	private List selected = new ArrayList();
    	
    	/**
    	 * Returns the live list itself, so callers see later changes and can alter the manager's
    	 * state.
    	 */
    	public final List getSelected() 
    	{
    		return selected;
    	}
    	/**
    	 * Fires "ComponentSelection" with (null, s) on add, (s, null) on removal and (null, null)
    	 * on a clear or on a click that leaves nothing selected; two null values still fire
    	 * because they are not a non-null equal pair.
    	 */
    	PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    	/**
    	 * Because addSelectable clears before it selects, an owner's selectables replace one
    	 * another; for an owner with [a, null, b] only b ends up selected.
    	 */
    	public final void addComponent(Component c) 
		{
    		if (c instanceof XpSelectableOwner)
    		{
        		XpSelectableOwner owner = (XpSelectableOwner)c;
        		Selectable selectable[] = owner.getSelectable();
        		if (selectable != null)
        		{
        			for(int i=0;i<selectable.length;i++)
        			   if (selectable[i] != null)
        				   addSelectable(selectable[i]);
        		}
    			
    		}
    		else
    		if (c instanceof Selectable)
    		{
    		   Selectable s = (Selectable)c;
    		   addSelectable(s);    		   
    		}
    		
    		c.addKeyListener(this);
    		c.addMouseListener(this);
		}

		/**
		 * removeSelectable fires an event for each non-null selectable, even one that was not in
		 * the selection.
		 */
		public final void removeComponent(Component c) 
		{
    		if (c instanceof XpSelectableOwner)
    		{
        		XpSelectableOwner owner = (XpSelectableOwner)c;
        		Selectable selectable[] = owner.getSelectable();
        		if (selectable != null)
        		{
        			for(int i=0;i<selectable.length;i++)
             		   if (selectable[i] != null)
             			   removeSelectable(selectable[i]);
        		}
    			
    		}
    		else
    		if (c instanceof Selectable)
    		{
    		   Selectable s = (Selectable)c;
    		   removeSelectable(s);
    		}

    		c.removeKeyListener(this);
    		c.removeMouseListener(this);
		}

		/**
		 * clear() fires nothing, so listeners get a single (null, s) event for the replacement
		 * rather than a clear followed by an add.
		 */
		public final void addSelectable(Selectable s)
		{
			if (s == null) return;
			
			clear();
			Selectable s_ = s;
			select(s_);
		}
		
		/**
		 * The event fires and the item is deselected whether or not s was in the list.
		 */
		public final void removeSelectable(Selectable s) 
		{
			if (s == null) return;

			selected.remove(s);
			s.setSelected(false);
			
			pcs.firePropertyChange("ComponentSelection", s, null);
		}
		
	/**
	 * The owner is the XpVisualComponent the key came from, an ROI view or an annotation view
	 * whatever the item: the item is removed from the ROICapable or UserAnnoCapable enclosing it.
	 * A null owner deletes nothing. Focus moves to the enclosing XpImage2DVc before the item is
	 * removed.
	 */
	private void deleteTheSelectable(Selectable selectable, Object xpUserAnnotationOwner)
	{
          if (selectable instanceof RoiActor)
          {
      	    RoiActor a = (RoiActor)selectable;
      	    // The owner is cast without a type check, so a non-null owner that is not an
      	    // XpVisualComponent throws ClassCastException.
      	    XpVisualComponent ivc = (XpVisualComponent)xpUserAnnotationOwner;
      	if (ivc != null)
      	{
      		ROICapable roic = (ROICapable)ivc.findParentByClass(ivc, ROICapable.class);
      	if (roic != null)
      	{
      		XpImage2DVc ivc_p = (XpImage2DVc)ivc.findParentByClass(ivc, XpImage2DVc.class);
      		if (ivc_p != null)
      			ivc_p.requestFocus();
      		
      	   roic.remove(a);
      	}
      	}
          }
          else
          if (selectable instanceof XpUserAnnotationModel)
          {
      	XpUserAnnotationModel userAnnot = (XpUserAnnotationModel)selectable;
      	XpVisualComponent userAnotationVc = (XpVisualComponent)xpUserAnnotationOwner;
      	if (userAnotationVc != null)
      	{
      		UserAnnoCapable roic = (UserAnnoCapable)userAnotationVc.findParentByClass(userAnotationVc, UserAnnoCapable.class);
      	if (roic != null)
      	{
      		XpImage2DVc ivc_p = (XpImage2DVc)userAnotationVc.findParentByClass(userAnotationVc, XpImage2DVc.class);
      		if (ivc_p != null)
      			ivc_p.requestFocus();
      		
      	   roic.remove(userAnnot);
      	}
      	}
          }
	}
	@Override
	public void keyPressed(KeyEvent e) 
	{
		// Only VK_DELETE is handled; every other key is ignored.
		int vki = e.getKeyCode();
		Object source  = e.getSource();
		
	    switch(vki)
            {
               case KeyEvent.VK_DELETE:
                   // The count is fixed before the loop, and each pass deletes entry 0 and then
                   // takes it out of selected, as the views keep their hidden item components.
                   int nSelected = selected.size();
                   
                   if (nSelected > 0)
                   {
                	   // always takes the first entry of the current selection
                	   for(int i = 0; i < nSelected; i++)
                	   {
                		  // Index 0 only moves on because removeSelectable shrinks the list. For
                		  // selected [a, b], pass one removes a and leaves [b], and pass two
                		  // removes b.
                		  Selectable a = (Selectable)selected.get(0);
                		  deleteTheSelectable(a, source);
                		  removeSelectable(a);
                	   }
                   }
                   else
                	   if (source instanceof XpSelectableOwner) {
                		 XpSelectableOwner owner = (XpSelectableOwner)source;
                		 
                		 Selectable selectables[] = owner.getSelectable();
                		 if (selectables != null && selectables.length > 0)
                		 {
                		   Selectable selectable = selectables[0];
                           deleteTheSelectable(selectable, owner);
                		 }
                	   }
                   break;
           }
	}

	public void mouseClicked(MouseEvent arg0) 
	{
	}
	/**
	 * setSelected(true) comes first and isSelected is checked afterwards. A Selectable that stays
	 * unselected is not listed and fires nothing, and one already listed is not added twice.
	 */
	private void select(Selectable s)
	{
		s.setSelected(true);
		if (s.isSelected() && !selected.contains(s))
		{
			selected.add(s);
			pcs.firePropertyChange("ComponentSelection", null, s);
		}
	}
	private void doSelect(MouseEvent e)
	{
		// shift keeps the previous selection
		boolean add = (0 != (e.getModifiers()&InputEvent.SHIFT_MASK));
		Object o = e.getSource();
		
		if (o instanceof XpSelectableOwner)
		{
			int i = 0;
			// i records how many items the clear deselected, so a click that replaces a selection
			// with nothing can still be reported below.
			if (!add) i = clear();
			XpSelectableOwner sowner = (XpSelectableOwner)o;
			Selectable ss[] = sowner.getSelectable();
			
			int number_of_selected = 0;
			if (ss != null)
				for(int j=0;j<ss.length;j++)
				{
		    	  if (ss[j] == null) continue;
		    	  select(ss[j]);
		    	  if (ss[j].isSelected()) number_of_selected++;
				}
			
			// Example: two items were selected and the clicked owner yields none, so i is 2 and
			// the count is 0, and listeners get one (null, null) event. With shift held, i stays 0
			// and no event fires.
			if ((number_of_selected == 0) && (i>0))
				pcs.firePropertyChange("ComponentSelection", null, null);
	    }
		else // Nadie selecciona... limpia la selección previa
		   clearSelection();
		
    	((Component)o).repaint();
	}
	public void mouseReleased(MouseEvent arg1) 
	{
	}
	public void mouseEntered(MouseEvent arg0) 
	{
	}
	public void mouseExited(MouseEvent arg0) 
	{
	}
	/**
	 * Focus is requested before selecting so that the following Delete key press is sent to this
	 * component, which keyPressed then uses as the owner.
	 */
	public void mousePressed(MouseEvent e) 
	{
		Object o = e.getSource();
		if (o instanceof Component)
		{
			Component com = (Component)o;
			com.requestFocus();
		}
		doSelect(e);
	}
	/**
	 * Counts only entries that still report isSelected; for [a selected, b already deselected
	 * elsewhere] it returns 1. It empties the list in every case and fires nothing.
	 */
	private int clear()
	{
		int size = selected.size();
		int count = 0;
		
		for(int i=0;i<size;i++)
		{
			Selectable actor_x = (Selectable)selected.get(i);
			if (actor_x.isSelected()) 
			{
			    count++;
			    actor_x.setSelected(false);
			}
		}
		
		selected.clear();
		return count;
		
	}
	/**
	 * Fires a single (null, null) event, and only when at least one item was actually deselected.
	 */
	public final void clearSelection()
	{
		int count = clear();
		
		if (count > 0)	
			pcs.firePropertyChange("ComponentSelection", null, null);

	}
		
	// PROP
	public void addPropertyChangeListener(PropertyChangeListener listener) 
	{
		pcs.addPropertyChangeListener(listener);
	}
	/**
	 * Only the "ComponentSelection" property is ever fired by this manager.
	 */
	public void addPropertyChangeListener(String propiedad, PropertyChangeListener listener) 
	{
		pcs.addPropertyChangeListener(propiedad, listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) 
	{
		pcs.removePropertyChangeListener(listener);
		
	}
	public void removePropertyChangeListener(String propiedad,PropertyChangeListener listener) 
	{
		pcs.removePropertyChangeListener(propiedad, listener);
		
	}
    }
	
	/**
	 * Creates the context on the first call and returns that same object afterwards.
	 */
	public static XpAppContext instance()
	{
		if (app == null)
			app = new XpAppContext();
		
		return app;
	}
    /**
     * Static values shared by every user, yellow and cyan by default; the setters change what
     * every later getter call returns.
     */
    private static Color SELECTED_COLOR = Color.yellow;
	private static Color UNSELECTED_COLOR = Color.cyan;

	
	public final static Color getSelectedColor()
    {
            return SELECTED_COLOR;
    }

	
	public final static Color getUnSelectedColor() 
	{
		return UNSELECTED_COLOR;
	}
    public final static void setSelectedColor(Color color)
    {
            SELECTED_COLOR = color;
    }

	
	public final static void setUnSelectedColor(Color color) 
	{
	    UNSELECTED_COLOR = color;
	}


	public final static void setShadowed(boolean b)
    {
		shadowed = b;
    	
    }

    public final static boolean isShadowed()
    {
    	return shadowed;
    	
    }

}
