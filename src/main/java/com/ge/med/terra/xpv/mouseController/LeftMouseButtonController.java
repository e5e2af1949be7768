/*
 * Keeps the selected mode for the left and middle mouse buttons and routes button events to the
 * controller installed for that mode. Controllers and per-mode property maps share one index
 * range, 0 to 19. Changing a mode registers the mode's controller in a RetargetableMouseController
 * under that button's down mask, updates the target's cursor and notifies the change listeners.
 * Every mouse callback is passed straight to that dispatcher, which picks a controller from the
 * modifiers at press time.
 */
package com.ge.med.terra.xpv.mouseController;

import com.ge.med.terra.jami.XpMouseController;
import com.ge.med.terra.xpv.cuiPanels.CuiPanelResources;

import java.awt.Cursor;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class LeftMouseButtonController implements XpMouseController, LeftMouseButtonModeCapable
{
    private static ResourceBundle res = CuiPanelResources.STRING_RESOURCES;
    /**
     * Sets the size of both the controller array and the property array, so every mode must be
     * between 0 and 19. Other values throw ArrayIndexOutOfBoundsException.
     */
    private static final int MAX_CONTROLLERS = 20;

    protected RetargetableMouseController impl_ = new RetargetableMouseController();
    JComponent       target;
    List             changeListeners = new ArrayList();
    /**
     * -1 means no mode has been chosen yet. updateCursor skips that case, and no menu item matches
     * it.
     */
    int              mode_           = -1;
    private XpMouseController controllers_[] = new XpMouseController[MAX_CONTROLLERS];
    private ChangeEvent changeEvent;

    /**
     * Holds one lazily created map per mode index, filled with keys such as name_property,
     * icon_property and cursor_property.
     */
    Map[] modeProps_ = new Map[MAX_CONTROLLERS];

    int middleMode_ = -1;

    /**
     * Sets the display properties for modes 0 to 5 only. A mode is offered to the user only after
     * a controller has been installed at its index.
     */
    public LeftMouseButtonController()
    {
        // mode 0: select
        putModeProperty(0, "name_property", res.getString("MouseButtonController.SELECT"));
        putModeProperty(0, "icon_property",
                        new ImageIcon(LeftMouseButtonController.class.getResource("icocursorarrow_16_1.gif")));
        putModeProperty(0, "selected_icon_property",
                        new ImageIcon(LeftMouseButtonController.class.getResource("icocursorarrow_16_3.gif")));
        putModeProperty(0, "short_description_property", "Object Select Mode");

        // mode 1: paging
        putModeProperty(1, "name_property", res.getString("MouseButtonController.PAGE"));
        putModeProperty(1, "icon_property",
                        new ImageIcon(LeftMouseButtonController.class.getResource("icomodecursorpaging_24_1.png")));
        putModeProperty(1, "short_description_property", "Page Through Images");
        putModeProperty(1, "cursor_property", CustomCursor.PAGE_CURSOR);

        // mode 2: pan
        putModeProperty(2, "name_property", res.getString("MouseButtonController.PAN"));
        putModeProperty(2, "icon_property",
                        new ImageIcon(LeftMouseButtonController.class.getResource("icopan_16_1.gif")));
        putModeProperty(2, "selected_icon_property",
                        new ImageIcon(LeftMouseButtonController.class.getResource("icopan_16_3.gif")));
        putModeProperty(2, "short_description_property", "Pan/Roam Image");
        putModeProperty(2, "cursor_property", CustomCursor.PAN_CURSOR);

        // mode 3: zoom
        putModeProperty(3, "name_property", res.getString("MouseButtonController.ZOOM"));
        putModeProperty(3, "icon_property",
                        new ImageIcon(LeftMouseButtonController.class.getResource("icozoom_16_1.gif")));
        putModeProperty(3, "selected_icon_property",
                        new ImageIcon(LeftMouseButtonController.class.getResource("icozoom_16_3.gif")));
        putModeProperty(3, "short_description_property", "Zoom Image");
        putModeProperty(3, "cursor_property", CustomCursor.ZOOM_CURSOR);

        // mode 4: window/level
        putModeProperty(4, "name_property", res.getString("MouseButtonController.WINDOWING"));
        putModeProperty(4, "icon_property",
                        new ImageIcon(LeftMouseButtonController.class.getResource("icowindowlevel_16_1.gif")));
        putModeProperty(4, "selected_icon_property",
                        new ImageIcon(LeftMouseButtonController.class.getResource("icowindowlevel_16_3.gif")));
        putModeProperty(4, "short_description_property", "Window/Level Image");
        putModeProperty(4, "cursor_property", CustomCursor.WL_CURSOR);

        // mode 5: 3D rotation
        putModeProperty(5, "name_property", res.getString("MouseButtonController.ROTATE"));
        putModeProperty(5, "icon_property",
                        new ImageIcon(LeftMouseButtonController.class.getResource("drag3dcubecorner1.gif")));
        putModeProperty(5, "selected_icon_property",
                        new ImageIcon(LeftMouseButtonController.class.getResource("drag3dcubecorner1.gif")));
        putModeProperty(5, "short_description_property", "Rotate");
        putModeProperty(5, "cursor_property", CustomCursor.ROTATION_3D_CURSOR);
    }

    public void setTarget(JComponent target)
    {
        impl_.setTarget(target);
        // The target is kept as well as passed on, so that later mode changes can set its cursor.
        this.target = target;
        updateCursor();
    }

    private void updateCursor()
    {
        if (target != null && mode_ >= 0)
        {
            // Mode 0 has no cursor property, so the value is null. Component.setCursor(null) makes
            // the target use its parent's cursor.
            Cursor cursor = (Cursor) getModeProperty(mode_, "cursor_property");
            target.setCursor(cursor);
        }
    }

    public void mouseClicked(MouseEvent e)
    {
        impl_.mouseClicked(e);
    }

    public void mouseEntered(MouseEvent e)
    {
        impl_.mouseEntered(e);
    }

    public void mouseExited(MouseEvent e)
    {
        impl_.mouseExited(e);
    }

    public void mousePressed(MouseEvent e)
    {
        impl_.mousePressed(e);
    }

    public void mouseReleased(MouseEvent e)
    {
        impl_.mouseReleased(e);
    }

    public void mouseDragged(MouseEvent e)
    {
        impl_.mouseDragged(e);
    }

    public void mouseMoved(MouseEvent e)
    {
        impl_.mouseMoved(e);
    }

    public void addChangeListener(ChangeListener l)
    {
        changeListeners.add(l);
    }

    public int getLeftMouseButtonMode()
    {
        return mode_;
    }

    public Object getModeProperty(int mode, String prop)
    {
        // Returns null both for a mode that has no map and for a missing key.
        if (modeProps_[mode] != null)
        {
            return modeProps_[mode].get(prop);
        }
        else
        {
            return null;
        }
    }

    public void putModeProperty(int mode, String prop, Object val)
    {
        if (modeProps_[mode] == null)
        {
            modeProps_[mode] = new HashMap();
        }
        modeProps_[mode].put(prop, val);
    }

    public void removeChangeListener(ChangeListener l)
    {
        changeListeners.remove(l);
    }

    public void setLeftMouseButtonMode(int mode)
    {
        // Setting the mode it already has does nothing, so no event is fired and no controller is
        // registered again.
        if (mode_ != mode)
        {
            mode_ = mode;
            // The controller replaces whatever was registered under the left-button mask. If this
            // mode has no controller, the earlier left-button controller stays registered while
            // mode_ changes.
            if (controllers_[mode] != null)
                impl_.addMouseController(controllers_[mode], InputEvent.BUTTON1_DOWN_MASK);
            updateCursor();
            fireStateChanged();
        }
    }

    public void setMiddleButtonMode(int mode)
    {
        if (middleMode_ != mode)
        {
            middleMode_ = mode;
            // Works like the left-button setter but registers under the middle-button mask and
            // does not touch the cursor. It still fires a change event, and listeners read the
            // left-button mode from it.
            if (controllers_[mode] != null)
                impl_.addMouseController(controllers_[mode], InputEvent.BUTTON2_DOWN_MASK);
            fireStateChanged();
        }
    }

    protected void fireStateChanged()
    {
        for (Iterator iter = changeListeners.listIterator(); iter.hasNext();)
        {
            ChangeListener l = (ChangeListener) iter.next();
            // A single ChangeEvent whose source is this controller is created on first use and
            // reused for every later notification.
            if (changeEvent == null)
                changeEvent = new ChangeEvent(this);
            l.stateChanged(changeEvent);
        }

    }

    public void installController(XpMouseController ctrl, int mode)
    {
        // A negative mode is ignored. Installing for the mode that is already current does not
        // register the controller with impl_; that happens only when setLeftMouseButtonMode
        // switches to a different mode.
        if (mode >= 0)
        {
            controllers_[mode] = ctrl;
        }
    }

    /**
     * Uses two passes: the first counts the filled slots and the second copies their indexes. For
     * example, controllers at 0, 2 and 3 give [0, 2, 3]. Modes that have properties but no
     * controller are left out, and an empty array comes back when nothing is installed.
     */
    public int[] getSupportedModes()
    {
        int count = 0;
        for (int x = 0; x < controllers_.length; x++)
        {
            if (controllers_[x] != null)
                count++;
        }

        int modes[] = new int[count];
        if(count > 0) {
            int index=0;
            for (int x = 0; x < controllers_.length; x++) {
                if (controllers_[x] != null)
                    modes[index++] = x;
            }
        }
        return modes;
    }
}
