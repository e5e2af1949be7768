package com.ge.med.terra.xpv.cuiAutoControls;

import com.ge.med.idc.Capable;
import com.ge.med.idc.RowColCapable;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.xpv.autoControls.AutoControlPanelSeek;
import com.ge.med.terra.xpv.autoControls.AutoControlResources;
import com.ge.med.terra.xpv.base.CapableListener;
import com.ge.med.terra.xpv.base.PlasmaControl;
import com.ge.med.terra.xpv.base.XPcontrolArea;
import com.ge.med.terra.xpv.base.XPscreen;
import com.ge.med.terra.xpv.ui.RowColumnButton;

import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JComponent;

/**
 * <p>Title: CUI RowColumnControl</p>
 * <p>Description: CUI RowColumnControl</p>
 */


public class RowColumnControl extends RowColumnButton 
    implements CapableListener, PlasmaControl 
{

  static ResourceBundle res = AutoControlResources.STRING_RESOURCES;

  AutoControlPanelSeek panelSeek = null;

  /**
   * The ancestor listener is registered before jbInit(), and any exception from jbInit() is only
   * printed, so construction always completes.
   */
  public RowColumnControl() {
    panelSeek = new AutoControlPanelSeek(this);
    addAncestorListener(panelSeek);
    try {
      jbInit();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Set an array of DMObjects for this control
   * @param dmObjects DMObject[] 
   */
  public void setData(DMObject[] dmObjects) {}

  /**
   * Set CUI properties
   * @param properties Properties 
   */
  public void setProperties(Properties properties) {}

  /**
   * Tracks the screen's selected port. A port that isn't Capable, or no screen at all, clears the
   * control so it never keeps driving the previously selected port.
   */
  public void selectionChanged(JComponent oldComponent,JComponent newComponent) {
    if (screen != null) {
      if (screen.getSelectedPort() instanceof Capable) {
	setCapable((Capable) screen.getSelectedPort());
      }
      else {
	setCapable(null);
      }
    }
    else {
	setCapable(null);
    }
  }

  /**
   * Set the Screen that manages this Port
   * @param newScreen XPscreen
   */
  
  private XPscreen screen;
  /**
   * Unlike selectionChanged, a null screen or a non-Capable selected port leaves the current
   * capable unchanged.
   */
  public void setScreen(XPscreen newScreen) {
    screen = newScreen;
    if ((newScreen != null) && (newScreen.getSelectedPort() instanceof Capable)) {
      setCapable((Capable) newScreen.getSelectedPort());
    }
  }
  
  /**
   * Set the ControlArea
   * @param area XPcontrolArea - the ControlArea this PlasmaControl belongs to.
   */
  public void setControlArea(XPcontrolArea area) {
  }

  private void jbInit() 
        throws Exception {
  }

  /**
   * Null clears the row/column target. Otherwise the capability is looked up by interface name,
   * and a returned object that is not a RowColCapable fails the cast with ClassCastException.
   */
  public void setCapable(Capable capable) {
    if(capable != null)
      setRowColumnCapable((RowColCapable)capable.getCapable("com.ge.med.idc.RowColCapable"));
    else
      setRowColumnCapable(null);
  }
  
}
