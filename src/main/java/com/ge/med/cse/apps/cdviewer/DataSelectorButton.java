/*
 * Toggle button that publishes its selected state to a screen as the "DataSelector" client
 * property, and forces that property to false while the screen's "Cine" property is true.
 * setCapable must be given an XPscreen before the button is clicked, because both the action and
 * the cine listener write through that screen.
 */
package com.ge.med.cse.apps.cdviewer;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.idc.Capable;
import com.ge.med.terra.xpv.base.PlasmaControl;
import com.ge.med.terra.xpv.base.XPscreen;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JToggleButton;

/**
 * DataSelectorButton for Mediaviewer viewer
 */
public class DataSelectorButton extends JToggleButton implements PlasmaControl {
	
	/**
	 * Set only by setCapable when it receives an XPscreen, and stays null otherwise.
	 */
	XPscreen cap=null;
	
	public DataSelectorButton()
	{
		setAction( new DataSelectorAction() );
	}
	
	private class DataSelectorAction extends BaseAction {		
		protected String getName() {
			return "DATA_SELECTOR";
		}

		public void actionPerformed(ActionEvent e) {
			cap.putClientProperty("DataSelector", DataSelectorButton.this.isSelected());
		}		
	}
	
	public void setCapable(Capable capable)
	{
		if (capable instanceof XPscreen)
		{
			cap = (XPscreen)capable;
			// Each call with an XPscreen registers one more listener. The new value must be a
			// Boolean, since it is cast and unboxed.
			cap.addPropertyChangeListener("Cine", new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					Boolean obj=(Boolean)evt.getNewValue();
					boolean cineStatus=obj.booleanValue();
					// While cine is running, the selector is reported as off. Once cine stops, the
					// button's own selection is published again.
					if(cineStatus){
						cap.putClientProperty("DataSelector", new Boolean(false));						
					}
					else{
						cap.putClientProperty("DataSelector", new Boolean(isSelected()));					
					}
				}
			});
		}			
	}
	
}
