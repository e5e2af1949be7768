/*
 * A check box that sets the all flag of the auto-control panel it sits in. It finds that panel
 * through an AutoControlPanelSeek, and it implements CapableListener only so the panel will accept
 * it.
 */
package com.ge.med.terra.xpv.autoControls;

import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.xpv.base.CapableListener;
import com.ge.med.terra.xpv.base.XPcontrolArea;
import com.ge.med.terra.xpv.base.XPscreen;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * The "all ports" check box of an auto-control panel: it sets the panel's all flag,
 * and the panel keeps it checked as isAll() says.
 */
public class XPwAllCheckBox extends JCheckBox implements CapableListener
{
    /**
     * Transient, so it is not serialized with the component.
     */
    transient AutoControlPanelSeek panelSeek = new AutoControlPanelSeek(this);

    public XPwAllCheckBox(String text)
    {
        super(text);
        // Registered at construction, so the panel is found once the box is placed in a hierarchy.
        addAncestorListener(panelSeek);
        addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Until the box is placed inside a panel, clicks change only the box itself.
                if (panelSeek.getPanel() != null)
                {
                    panelSeek.getPanel().setAll(isSelected());
                }
            }
        });
    }

    /**
     * The box ignores data, properties, selection changes, screen and control area.
     */
    public void setData(DMObject[] dms)
    {
    }

    public void setProperties(Properties properties)
    {
    }

    public void selectionChanged(JComponent oldPort, JComponent newPort)
    {
    }

    public void setScreen(XPscreen screen)
    {
    }

    public void setControlArea(XPcontrolArea area)
    {
    }
}
