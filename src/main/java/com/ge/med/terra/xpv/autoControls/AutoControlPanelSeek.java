package com.ge.med.terra.xpv.autoControls;

import com.ge.med.terra.xpv.base.CapableListener;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * Joins an auto control to the auto-control panel that it is placed in: when the
 * control enters a containment hierarchy, it is added as a CapableListener of the
 * enclosing XPcaAutoControlPanel, and removed again when it leaves.
 */
public class AutoControlPanelSeek implements AncestorListener
{
    private JComponent control_;
    private XPcaAutoControlPanel panel_;

    public AutoControlPanelSeek(JComponent control)
    {
        control_ = control;
    }

    public XPcaAutoControlPanel getPanel()
    {
        return panel_;
    }

    public void ancestorAdded(AncestorEvent event)
    {
        seek();
    }

    public void ancestorMoved(AncestorEvent event)
    {
    }

    public void ancestorRemoved(AncestorEvent event)
    {
        seek();
    }

    private void seek()
    {
        XPcaAutoControlPanel panel = (XPcaAutoControlPanel)
            SwingUtilities.getAncestorOfClass(XPcaAutoControlPanel.class, control_);
        if (panel == panel_ || !(control_ instanceof CapableListener))
        {
            return;
        }
        if (panel_ != null)
        {
            panel_.removeCapableListener((CapableListener) control_);
        }
        panel_ = panel;
        if (panel_ != null)
        {
            panel_.addCapableListener((CapableListener) control_);
        }
    }
}
