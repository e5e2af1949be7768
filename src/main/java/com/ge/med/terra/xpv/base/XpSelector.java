/*
 * Abstract Swing panel that fixes the contract for a selector: configuration from properties,
 * action listeners, the selected item and application, and adding panels with a title, icon and
 * host name.
 */
package com.ge.med.terra.xpv.base;

import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.JPanel;

public abstract class XpSelector extends JPanel {

    abstract public void setProperties( Properties properties );

    abstract public void addActionListener( ActionListener aListener );

    abstract public void setSelectedItem( String selectedItem );

    abstract public String getSelectedItem();

    abstract public void setSelectedApplication( String selectedApplication );

    abstract public void addElement( XPcaPanel xpcaPanel, String title, Icon icon, String hostName );

    /**
     * Does nothing here; a subclass that needs the screen must override it.
     */
    public void setScreen(XPscreen screen) {
    }
}
