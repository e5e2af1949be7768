/*
 * Adds a right-button popup menu to the left-button mode controller so the user can pick the
 * left-button mode from a list. The menu is rebuilt from the supported modes and their name and
 * icon properties whenever a controller is installed or an action group is added. Choosing a radio
 * item calls setLeftMouseButtonMode. A change listener then moves the radio selection back to
 * whatever mode is current, so mode changes made elsewhere also show in the menu.
 */
package com.ge.med.terra.xpv.mouseController;

import com.ge.med.terra.jami.XpMouseController;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;

public class ConfigurableMouseController extends LeftMouseButtonController
{
    JPopupMenu popup_ = new JPopupMenu();
    /**
     * Each element is itself a List of Action objects. Each list becomes its own section after the
     * mode items, with a separator in front of it.
     */
    List       actionsList = new ArrayList();
    /**
     * Holds the radio items in menu order. It is cleared on every rebuild, and the change listener
     * scans it to find the item that matches the current mode.
     */
    List       modeItems = new ArrayList();

    public ConfigurableMouseController() {
        super();
        // the right mouse button opens the mode menu
        impl_.addMouseController(new MenuController(), InputEvent.BUTTON3_DOWN_MASK);
        addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // The source is the shared event created by fireStateChanged, whose source is this
                // controller, so the cast holds.
                int active = ((LeftMouseButtonModeCapable) e.getSource()).getLeftMouseButtonMode();
                for (Iterator iter = modeItems.iterator(); iter.hasNext(); ) {
                    JRadioButtonMenuItem item = (JRadioButtonMenuItem) iter.next();
                    // Items are matched by the mode stored in their client property and not by
                    // their position. The ButtonGroup clears the other items. If the mode is -1,
                    // no item matches and the old selection stays.
                    if (((Integer) item.getClientProperty("mode")).intValue() == active)
                        item.setSelected(true);
                }
            }
        });
    }

    public void installController(XpMouseController ctrl, int id)
    {
        super.installController(ctrl,id);
        // The menu is rebuilt so that the new mode appears. Any earlier radio items are thrown
        // away with their listeners.
        refreshMenu();
    }
    private void refreshMenu()
    {
        popup_.removeAll();
        modeItems.clear();
        int modes[] = getSupportedModes();
        ButtonGroup bg = new ButtonGroup();
        int activeMode = getLeftMouseButtonMode();
        for(int x=0; x<modes.length; x++) {
            String name = (String)getModeProperty(modes[x],"name_property");
            Icon icon   = (Icon)  getModeProperty(modes[x],"icon_property");
            // A mode with an installed controller but no name property still gets an item,
            // labelled with a fixed text.
            if(name == null)
                name = "Unknown mode";

            final JRadioButtonMenuItem btn = new JRadioButtonMenuItem(name,icon);
            if(activeMode == modes[x])
            {
                btn.setSelected(true);
            }

            popup_.add(btn);
            bg.add(btn);

            final int mode = modes[x];
            // The mode is stored on the item so that the change listener can find it again without
            // keeping a separate map.
            btn.putClientProperty("mode", new Integer(mode));
            modeItems.add(btn);

            btn.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setLeftMouseButtonMode(mode);
                }
            });

        }
        
        for( Iterator iter = actionsList.listIterator() ; iter.hasNext() ; ) {
            // Every action group, including the first, starts with a separator, which also sets it
            // apart from the mode items.
            popup_.addSeparator();
            for( Iterator actionIter = ((List)iter.next()).iterator() ; actionIter.hasNext(); ) {
                popup_.add((Action)actionIter.next());
            }
        }
    }

    public void addActionGroup(List actionList) {
        actionsList.add(actionList);
        refreshMenu();
    }
    
    /**
     * Registered under the right button. It only opens the shared popup and ignores its target,
     * because the popup is anchored to the component and position of each event.
     */
    protected class MenuController extends MouseInputAdapter implements XpMouseController
    {
        public void setTarget(JComponent target)
        {
        }

        public void mousePressed(MouseEvent evt)
        {
            showMenu(evt);
        }
        private void showMenu(MouseEvent e) {
            // Press, release and click all call this method, so the isShowing check keeps the menu
            // open at the first position instead of reopening it on release.
            if (popup_.isShowing() == false)
                popup_.show(e.getComponent(), e.getX(), e.getY());
        }

        public void mouseReleased(MouseEvent evt)
        {
            showMenu(evt);
        }

        public void mouseClicked(MouseEvent evt)
        {
            showMenu(evt);
        }
    }
    
}
