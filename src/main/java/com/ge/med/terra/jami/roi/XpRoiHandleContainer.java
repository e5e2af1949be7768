/*
 * Holds an ordered list of XpHandle objects for an ROI and supplies default painting, hit testing
 * and mouse routing. Subclasses extend it by overriding paintShape, containsROI and the roi and
 * anchor hooks. For each mouse event the listener decides whether a handle or the ROI body
 * receives it, and handles take priority. Handles are painted and hit-tested only when isSelected
 * is true or the policy is SHOW_HANDLES_ALLWAYS_POLICY; because isSelected here always returns
 * false, the default policy keeps handles hidden and unreachable unless a subclass overrides it.
 * Visibility changes are announced as a ROI_MODEL property change.
 */
package com.ge.med.terra.jami.roi;

import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.GSPSGraphic;
import com.ge.med.terra.jami.RoiActor;
import com.ge.med.terra.jami.XpAnchorable;
import com.ge.med.terra.jami.XpHandle;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpVisualComponent;
import com.ge.med.terra.jami.capable.TooltipCapable;
import com.ge.med.terra.jami.capable.Visible;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Vector;

import javax.swing.event.MouseInputListener;

/**
 * Implementation of a RoiActor that contains anchor handles <CODE>XpHandle</CODE>.
 */
public class XpRoiHandleContainer implements RoiActor, XpAnchorable, Visible, TooltipCapable {

    /**
     * Policy 0 shows and hit-tests handles at all times; policy 1 does so only while isSelected
     * returns true.
     */
    public static final int SHOW_HANDLES_ALLWAYS_POLICY = 0;
    public static final int SHOW_HANDLES_ONLYSELECTED_POLICY = 1;
    private boolean visible = true;
    private int handlePolicy = SHOW_HANDLES_ONLYSELECTED_POLICY;
    /**
     * Handle order matters: whichHandle returns the first match, and copyObject pairs handles by
     * index.
     */
    private Vector handles;
    private PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    /**
     * Tooltip text starts as an empty string rather than null.
     */
    private String tip = "";

    /**
     * Construct an empty handle container
     */
    public XpRoiHandleContainer() {
        handles = new Vector();
    }

    public XpHandle get(int n) {
        // Vector.get throws ArrayIndexOutOfBoundsException for n outside 0..size-1.
        return (XpHandle)handles.get(n);
    }

    public int getNumHandles() {
        return handles.size();
    }

    public void add(XpHandle h) {
        handles.add(h);
    }

    /**
     * remove this handle
     *
     * @param h the handle to remove
     */
    public void remove(XpHandle h) {
        // Vector.remove(Object) removes only the first element equal to h and does nothing if h is
        // absent.
        handles.remove(h);
    }

    public void add(int n, XpHandle h) {
        // Inserts at n and shifts later handles up one place; n may range from 0 to the current
        // size.
        handles.add(n,h);
    }

    public void clearHandles() {
        handles.clear();
    }

    public void setToolTipText(String tip) {
        this.tip = tip;
    }

    public String getToolTipText() {
        return tip;
    }

    public final int getHandlePolicy() {
        return handlePolicy;
    }

    public final void setHandlePolicy(int policy) {
        this.handlePolicy = policy;
    }

    protected void copyObject(Object o) {

        XpRoiHandleContainer c = (XpRoiHandleContainer)o;
        XpHandle hc,hth;
        // The loop runs over this container's handle count, so the target must have at least as
        // many handles or get(i) throws; only locations are copied, not other handle settings.
        int nh = handles.size();
        for (int i=0;i<nh;i++) {
            hc = c.get(i);
            hth = get(i);
            hc.setLocation(hth.getX(),hth.getY());
        }
    }


    /**
     * Holds a graphic type, its points and a fill flag; the points array is kept and returned by
     * reference, so later changes to it by the caller show through getPoints.
     */
    protected static class GraphicDescriptor implements GSPSGraphic {

        private String gtype = "POINT";
        private boolean filled = false;
        private Point2D pts[] = null;

        public GraphicDescriptor(String gtype, Point2D pts[]) {
            this.gtype = gtype;
            this.pts = pts;
        }

        public GraphicDescriptor(String gtype, Point2D pts[], boolean filled) {
            this(gtype,pts);
            this.filled = filled;
        }

        public final String getGraphicType() {
            return gtype;
        }

        public final Point2D[] getPoints() {
            return pts;
        }

        public boolean isGraphicFilled() {
            return filled;
        }
    }

    /**
     * Routes each mouse event to the handle under the pointer or to the ROI body. It remembers the
     * press target in clickHandle or clickROI and the hover target in enteredHandle or enteredROI
     * between events.
     */
    MouseInputListener listener = new MouseInputListener() {

        boolean clickROI = false;
        boolean enteredROI = false;
        XpHandle clickHandle, enteredHandle;

        public void mouseClicked(MouseEvent e) {
            if (clickHandle != null) {
                clickHandle.handleClicked(e);
            }
            else if (clickROI) {
                roiClicked(e);
            }
        }

        public void mousePressed(MouseEvent e) {

            clickHandle = whichHandle((XpVisualComponent)e.getSource(), e.getX(), e.getY());
            // A handle that does not accept this button press is dropped, and the press falls
            // through to the ROI body test.
            if (clickHandle != null && !clickHandle.buttonTrigger(e)) {
                clickHandle = null;
            }
            if (clickHandle != null) {
                clickHandle.handlePressed(e);
            }
            else if (containsROI((XpVisualComponent)e.getSource(), e.getX(), e.getY())) {
                clickROI = true;
                roiPressed(e);
            }
        }

        public void mouseReleased(MouseEvent e) {

            if (clickHandle != null) {
                clickHandle.handleReleased(e);
            }
            else if (clickROI) {
                roiReleased(e);
            }
            // Both press targets are cleared on every release, so the next gesture starts fresh.
            clickHandle = null;
            clickROI = false;
        }

        public void mouseEntered(MouseEvent e) {
            enteredHandle = whichHandle((XpVisualComponent)e.getSource(), e.getX(), e.getY());
            // A handle takes precedence over the body; enteredROI is reset so that mouseExited
            // will notify only the handle.
            if (enteredHandle != null) {
                enteredHandle.handleEntered(e);
                enteredROI = false;
            }
            else if (containsROI((XpVisualComponent)e.getSource(), e.getX(), e.getY())) {
                enteredROI = true;
                roiEntered(e);
            }
        }

        public void mouseExited(MouseEvent e) {
            // The exit goes to whichever target was entered, never both, and clears it.
            if (enteredHandle != null) {
                enteredHandle.handleExited(e);
                enteredHandle = null;
            }
            else if (enteredROI) {
                roiExited(e);
                enteredROI = false;
            }
        }

        public void mouseDragged(MouseEvent e) {
            if (clickHandle != null) {
                clickHandle.handleDragged(e);
            }
            else if (clickROI) {
                roiDragged(e);
            }
        }

        public void mouseMoved(MouseEvent e) {
            XpHandle entered = whichHandle((XpVisualComponent)e.getSource(), e.getX(), e.getY());
            // When the handle under the pointer differs from the remembered one, an exit and an
            // enter are synthesized from the same event; e.g. moving off a handle onto the body
            // calls handleExited, then roiEntered if containsROI is true. Otherwise roiMove gets
            // the move whenever no handle is under the pointer, whether or not containsROI is
            // true.
            if (entered != enteredHandle) {
                mouseExited(e);
                mouseEntered(e);
            }
            else if (entered != null)
                entered.handleMove(e);
            else
                roiMove(e);
        }
    };

    // handle the ROI interface implementation

    public MouseInputListener getMouseInputListener() {
        return listener;
    }

    public void setSelected(boolean v) {
    }

    public boolean isSelected() {
        return false;
    }

    // Default empty handlings  BEGIN ---

    public void anchorDragged(MouseEvent cause, CPoint pt, Object handle) {
    }

    public void anchorPressed(MouseEvent cause, Object handle) {
    }

    public void anchorReleased(MouseEvent cause, Object handle) {

    }

    // Default empty handlings  END ---

    public void paintRoi(XpVisualComponent component, Graphics2D g) {
        // An invisible ROI paints nothing; handles are drawn after the shape so they appear on top
        // of it.
        if (visible) {
            paintShape(component,g);
            if (isSelected() || handlePolicy == SHOW_HANDLES_ALLWAYS_POLICY)
                paintHandles(component,g);
        }
    }

    /**
     * Override this method for painting the container's shape.
     *
     * @param component the drawable component
     * @param g the Graphic device to use for drawing
     */
    public void paintShape(XpVisualComponent component, Graphics2D g) {
    }

    public void paintHandles(XpVisualComponent component, Graphics2D g) {
        int nh = handles.size();
        for (int i=0;i<nh;i++) {
            XpHandle h = (XpHandle) handles.get(i);
            h.paintHandle(component,g);
        }
    }

    public boolean contains(XpVisualComponent component, int x, int y) {

        // Handles are tested before the body, and an invisible ROI never reports a hit.
        if (visible) {
            if (containsHandles(component,x,y))
                return true;
            else
                return containsROI(component,x,y);
        }
        else
            return false;
    }

    public boolean containsHandles(XpVisualComponent component, int x, int y) {
        // Same condition as in paintRoi, so only handles that are painted can be hit.
        if (isSelected() || handlePolicy == SHOW_HANDLES_ALLWAYS_POLICY) {
            int nh = handles.size();
            for (int i=0;i<nh;i++) {
                XpHandle h = (XpHandle) handles.get(i);
                if (h.contains(component, x, y))
                    return true;
            }
        }
        return false;
    }


    /**
     * Returns the first handle in list order that contains the point, so with overlapping handles
     * the lower index wins; returns null when none matches or handles are not shown.
     */
    private XpHandle whichHandle(XpVisualComponent component, int x, int y) {
        if (isSelected() || handlePolicy == SHOW_HANDLES_ALLWAYS_POLICY) {
            int nh = handles.size();
            for (int i=0;i<nh;i++) {
                XpHandle h = (XpHandle) handles.get(i);
                if (h.contains(component,x,y))
                    return h;
            }
        }
        return null;
    }

    public boolean containsROI(XpVisualComponent component, int x, int y) {
        return false;
    }

    public void setImage(XpImage img) {
    }

    public XpImage getImage() {
        return null;
    }

    // Property change support methods

    public void removePropertyChangeListener(String property,PropertyChangeListener l) {
        pcs.removePropertyChangeListener(property,l);
    }

    public void addPropertyChangeListener(String property,PropertyChangeListener l) {
        pcs.addPropertyChangeListener(property,l);
    }

    protected final void firePropertyChange(String property, Object maerker) {
        // The old value is always null, so PropertyChangeSupport fires the event even when the new
        // value has not changed.
        PropertyChangeEvent e = new PropertyChangeEvent(this,property,null,maerker);
        pcs.firePropertyChange(e);
    }


    public GSPSGraphic gspsDescription() {
        return null;
    }

    public void addRoiEventListener(XpRoiEventListener l) {
    }

    public void removeRoiEventListener(XpRoiEventListener l) {
    }

    public void roiDragged(java.awt.event.MouseEvent e) {
    }


    public void roiMove(java.awt.event.MouseEvent e) {
    }


    public void roiClicked(java.awt.event.MouseEvent e) {
    }


    public void roiEntered(java.awt.event.MouseEvent e) {
    }


    public void roiExited(java.awt.event.MouseEvent e) {
    }


    /**
     * invoked, when the mouse button has been pressed
     *
     * @param e the mouse event
     */
    public void roiPressed(java.awt.event.MouseEvent e) {
    }


    /**
     * invoked, when a mouse button has been released
     *
     * @param e the mouse event
     */
    public void roiReleased(java.awt.event.MouseEvent e) {
    }


    public void setVisible(boolean v) {
        this.visible = v;
        // Fires on every call, including when v equals the current visibility; listeners receive
        // this container as the new value.
        firePropertyChange("ROI_MODEL",this);
    }

    public boolean isVisible() {
        return visible;
    }
}
