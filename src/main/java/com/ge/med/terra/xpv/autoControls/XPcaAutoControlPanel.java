package com.ge.med.terra.xpv.autoControls;

import com.ge.med.terra.xpv.base.CapableListener;
import com.ge.med.terra.xpv.base.XPcaPanel;

import java.util.Iterator;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * Auto controls panel class. 
 */
public class XPcaAutoControlPanel extends XPcaPanel
{
    public Vector autoControls = new Vector();

    /**
     * Pushes the panel's current screen, properties and control area into the new listener. If a
     * screen is set, the listener is also told the current selection, with a null old port.
     */
    public void addCapableListener(CapableListener capableListener)
    {
        autoControls.add(capableListener);
        capableListener.setScreen(screen_);
        capableListener.setProperties(properties_);
        capableListener.setControlArea(base_);

        if (screen_ != null)
        {
            capableListener.selectionChanged(null, screen_.getSelectedPort());
        }

        // Resynchronises so that a newly added "all" check box shows isAll().
        checkAllCheckBox();
    }

    /**
     * Builds a new vector rather than removing in place. The comparison is by identity, so every
     * occurrence of the listener is dropped. Each entry is cast to JComponent, so the list must
     * hold only components.
     */
    public void removeCapableListener(CapableListener capableListener)
    {
        Vector temp = new Vector();

        for (Iterator iterator = autoControls.iterator(); iterator.hasNext(); )
        {
            JComponent component = (JComponent) iterator.next();

            if (capableListener != component)
            {
                temp.add(component);
            }
        }

        this.autoControls = temp;
    }

    /**
     * Inform all interested parties that the selection has changed.
     */
    public void selectionChanged(int oldIndex, int newIndex)
    {
        JComponent oldPort = screen_.getPort(oldIndex);
        JComponent newPort = screen_.getPort(newIndex);

        // Entries that are not CapableListener are skipped, so other components can share the
        // list.
        for (Iterator iterator = autoControls.iterator(); iterator.hasNext(); )
        {
            JComponent item = (JComponent) iterator.next();

            if (item instanceof CapableListener)
            {
                ((CapableListener) item).selectionChanged(oldPort, newPort);
            }
        }
    }

    /**
     * Indicate whether to apply an associated action to every port or to the current one.
     * @param all If True, apply to every port on screen.
     */
    public void setAll(boolean all)
    {
        super.setAll(all);
        checkAllCheckBox();
    }

    private void checkAllCheckBox()
    {
        // check or uncheck every "all" check box to match isAll()
        Iterator iterator = autoControls.iterator();

        while (iterator.hasNext())
        {
            Object object = iterator.next();

            if (object instanceof XPwAllCheckBox)
            {
                XPwAllCheckBox box = (XPwAllCheckBox) object;

                box.setSelected(isAll());
                box.repaint();
            }
        }
    }
}
