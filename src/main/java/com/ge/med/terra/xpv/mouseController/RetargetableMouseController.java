/*
 * Sends each mouse gesture to one controller chosen by the extended modifier mask at the moment of
 * the press. Controllers are registered by their exact mask, so a plain left press, whose mask
 * holds only BUTTON1_DOWN_MASK, finds the controller registered under that mask. The controller
 * found on press stays active for the click, drag and release events that follow. A reverse map
 * lets a controller be removed without knowing its mask, and setTarget passes the shared target on
 * to all registered controllers.
 */
package com.ge.med.terra.xpv.mouseController;

import com.ge.med.terra.jami.XpMouseController;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.event.MouseInputAdapter;

/**
 * Dispatches mouse events to the controller registered for the
 * mouse button modifiers active when the button was pressed.
 */
public class RetargetableMouseController extends MouseInputAdapter implements XpMouseController, MouseWheelListener {

    static Logger logger = Logger.getLogger("com.ge.med.terra.xpv");

    public RetargetableMouseController() {
    }

    public XpMouseController getMouseController(int modifier) {
        return (XpMouseController) controllerMap_.get(new Integer(modifier));
    }

    /**
     * Maps an Integer modifier mask to a controller. Each mask has at most one controller, and a
     * later registration replaces the earlier one.
     */
    protected Map controllerMap_ = new HashMap();

    public static void main(String[] args) {

    }

    public void setTarget(JComponent target) {
        target_ = target;

        Iterator itr = controllerMap_.values().iterator();
        while (itr.hasNext()) {
            XpMouseController ctrl = (XpMouseController) itr.next();
            ctrl.setTarget(target_);
        }
    }

    private JComponent target_;
    /**
     * Maps a controller to the mask it was last registered under. Because this map is keyed by
     * controller, it can still hold a controller that was replaced in controllerMap_.
     */
    private Map controllerReverseMap_ = new HashMap();

    public void addMouseController(XpMouseController ctrl, int mouseModifier) {
        controllerMap_.put(new Integer(mouseModifier), ctrl);
        controllerReverseMap_.put(ctrl, new Integer(mouseModifier));

        // A controller added after the target was set receives it at once. Controllers added
        // earlier received it through setTarget.
        if (target_ != null)
            ctrl.setTarget(target_);
    }

    public void removeMouseController(XpMouseController ctrl) {
        if (ctrl == null)
            return;

        // remove from the reverse map, then drop the modifier it was registered under
        Object key = controllerReverseMap_.remove(ctrl);
        // The identity check keeps a newer controller registered under the same mask from being
        // removed along with the old one that it replaced.
        if (key != null && controllerMap_.get(key) == ctrl) {
            controllerMap_.remove(key);
        }
    }

    /**
     * This is set on every press, including to null when no mask matches, so the following events
     * go nowhere until the next press that matches.
     */
    private XpMouseController activeController_;

    public void mouseClicked(MouseEvent e) {
        if (activeController_ == null)
            return;

        activeController_.mouseClicked(e);

    }

    public void mouseDragged(MouseEvent e) {
        if (activeController_ == null)
            return;

        activeController_.mouseDragged(e);

    }

    public void mouseWheelMoved(MouseWheelEvent e) {
    }

    private void debugModifier(int mmm) {
        String str = "";
        if ((mmm & InputEvent.BUTTON1_DOWN_MASK) != 0)
            str = str + " | BUTTON1_DOWN";
        if ((mmm & InputEvent.BUTTON2_DOWN_MASK) != 0)
            str = str + " | BUTTON2_DOWN";
        if ((mmm & InputEvent.BUTTON3_DOWN_MASK) != 0)
            str = str + " | BUTTON3_DOWN";
        if ((mmm & InputEvent.BUTTON1_MASK) != 0)
            str = str + " | BUTTON1";
        if ((mmm & InputEvent.BUTTON2_MASK) != 0)
            str = str + " | BUTTON2";
        if ((mmm & InputEvent.BUTTON3_MASK) != 0)
            str = str + " | BUTTON3";
        if ((mmm & InputEvent.MOUSE_EVENT_MASK) != 0)
            str = str + " | MOUSE_EVENT";
        if ((mmm & InputEvent.META_MASK) != 0)
            str = str + " | META";
        if ((mmm & InputEvent.META_DOWN_MASK) != 0)
            str = str + " | META_DOWN";

        System.err.println("modifier = [" + mmm + "] " + str);
    }

    public void mousePressed(MouseEvent e) {

        int modifier = e.getModifiersEx();
        // The Meta bit is cleared, so a press with Meta held still matches the controller
        // registered for the button alone. Other modifiers such as Shift or Ctrl are kept, so a
        // Shift+left press finds no match unless that exact mask was registered.
        modifier &= ~MouseEvent.META_DOWN_MASK;

        activeController_ = (XpMouseController) controllerMap_.get(new Integer(modifier));

        if (activeController_ == null) {
            System.err.println("mouse controller not found!");
            return;
        }

        activeController_.mousePressed(e);

    }

    public void mouseReleased(MouseEvent e) {

        if (activeController_ == null)
            return;

        activeController_.mouseReleased(e);

    }

}
