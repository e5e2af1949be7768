/*
 * Binds mouse controllers for a 3D view. The right button drives a context-menu controller that is
 * handed the whole controller table, and the left button starts on the trackball in row 0.
 * setLeftMouseBinding puts another row's controller on the left button and reports the old and new
 * row index to property listeners under LEFT_MOUSE_BINDING_PROPERTY.
 */
package com.ge.med.terra.jami.j3d;

import com.ge.med.terra.jami.XpMouseController;

import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Map;

public class DefaultT3DMouseController extends RetargetableMouseController {

    public static final String LEFT_MOUSE_BINDING_PROPERTY="leftMouse";
    
	// This array specifies the new mouse controllers to install and the input event properties to bind them to.
    Object[][] controllers={
							{new T3DTrackball(), TRACKBALL_PROPERTIES }, // add tracker trackball
			                {new PanMouseController(), PAN_PROPERTIES },       // add pan controller
			                {new ZoomMouseController(), ZOOM_PROPERTIES },       // add zoom controller
			                {new WLMouseController(), WL_PROPERTIES },       // add wl controller
			                {new SelectMouseController(), SELECT_PROPERTIES }       // add select controller
    	};
    
    /**
     * Carries the left-binding events; the int overload of firePropertyChange fires only when the
     * old and new values differ.
     */
    protected PropertyChangeSupport pcs_=new PropertyChangeSupport(this);
    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
    	pcs_.addPropertyChangeListener(listener);
    }
    public void addPropertyChangeListener(String propertyName,PropertyChangeListener listener)
    {
    	pcs_.addPropertyChangeListener(propertyName,listener);
    }
    public void removePropertyChangeListener(PropertyChangeListener listener)
    {
    	pcs_.removePropertyChangeListener(listener);
    }
    public void removePropertyChangeListener(String propertyName,PropertyChangeListener listener)
    {
    	pcs_.removePropertyChangeListener(propertyName,listener);
    }
    public DefaultT3DMouseController()
    {
        // add context menu controller
    	addMouseController( new ContextMenuMouseController( this, controllers ), MouseEvent.BUTTON3_DOWN_MASK, PAN_PROPERTIES );
    	// Row 0 is installed here, which matches the starting value 0 of index_.
    	addMouseController((XpMouseController)controllers[0][0], MouseEvent.BUTTON1_DOWN_MASK, (Map)controllers[0][1]);
    }
    
    @Override
    public void addMouseController(XpMouseController mouseController,int buttonMask,Map properties)
    {
    	super.addMouseController(mouseController,buttonMask,properties);
    }

    /**
     * Row of controllers currently bound to the left button.
     */
    int index_=0;
    /**
     * index must be a valid row of controllers. Passing the current index does nothing and fires
     * no event.
     */
    public void setLeftMouseBinding(int index)
    {
    	if(index!=index_)
    	{
    		// The old index is kept so the event can carry both values.
    		int o=index_;
    		index_=index;
    		addMouseController((XpMouseController)controllers[index][0], MouseEvent.BUTTON1_DOWN_MASK, (Map)controllers[index][1]);
            pcs_.firePropertyChange(LEFT_MOUSE_BINDING_PROPERTY,o,index_);
    	}
    }

}
