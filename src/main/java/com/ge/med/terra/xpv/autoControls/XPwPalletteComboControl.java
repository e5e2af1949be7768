/*
 * A palette combo button built from an array of actions that also takes the CapableListener role,
 * so a control panel can hand it a screen, properties and a control area. Its data and properties
 * setters do nothing, and its selection, screen and control-area callbacks only print a trace line
 * to standard output.
 */
package com.ge.med.terra.xpv.autoControls;

import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.xpv.base.CapableListener;
import com.ge.med.terra.xpv.base.XPcontrolArea;
import com.ge.med.terra.xpv.base.XPscreen;
import com.ge.med.terra.xpv.ui.PaletteComboButton2;

import java.io.Serializable;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.JComponent;

public class XPwPalletteComboControl extends PaletteComboButton2 implements CapableListener, Serializable
{
	static ResourceBundle res = AutoControlResources.STRING_RESOURCES;
	/**
	 * Marked transient, so this field is left out when the control is serialized.
	 */
	transient XPscreen screen = null;
	transient AutoControlPanelSeek panelSeek = null;	
   
	public XPwPalletteComboControl(Action[] actions)
  {
	  super( actions );
	  		
	  // Each control gets its own AutoControlPanelSeek, built with a reference to this control.
	  panelSeek = new AutoControlPanelSeek(this);
	  // Registering it as an ancestor listener means it is called when this control is added to,
	  // removed from or moved within a container hierarchy.
	  addAncestorListener(panelSeek);		
  }
    
	/**
	 *  @see CapableListener#setData
	 */        
	public void setData(DMObject[] dms)
	{
		// not implemented
	}
  
  /**
   *  @see CapableListener#setProperties
   */        
	public void setProperties(Properties properties)
	{
		// not implemented
		
	}

  /**
   * @see  CapableListener#selectionChanged(JComponent,JComponent)
   */
	public void selectionChanged(javax.swing.JComponent oldPort, javax.swing.JComponent newPort)
	{
		System.out.println("XPwPalletteComboControl.selectionChanged()");
	}
  
	public void setScreen(XPscreen value)
	{
		System.out.println("XPwPalletteComboControl.enclosing_method()");
	}
  
	public void setControlArea(XPcontrolArea caller)
	{
		System.out.println("XPwPalletteComboControl.setControlArea()");
	}
}
