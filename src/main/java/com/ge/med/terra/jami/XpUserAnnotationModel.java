/*
 * Holds the state of one text annotation on an image: its text, a text anchor point, a target
 * point, its size, colors, borders, and its visibility, selection and edit flags. It can also be
 * bound to an XpUserAnnotationVc view. Setters for size, visibility and listeners forward to the
 * bound view when one exists, and the model keeps its own listener lists. Selection changes go out
 * as "COMPONENT_SELECTED" and "COMPONENT_UNSELECTED" property events, and configUserAnnotation
 * then applies the matching colors and border to the view's text area. Custom serialization writes
 * both points field by field, and a nested creator adds a new annotation on a mouse press.
 */
package com.ge.med.terra.jami;

import com.ge.med.idc.ComponentCreator;
import com.ge.med.idc.Selectable;
import com.ge.med.terra.jami.capable.Replicable;
import com.ge.med.terra.jami.capable.UserAnnoCapable;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Shape;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;
import javax.swing.border.Border;

public class XpUserAnnotationModel
    implements
        Serializable,
        Selectable,
        KeyListener,
        Replicable {
    /**
     * Values for pointerShape; a new model starts with POINTER_ARROW.
     */
    public static final int POINTER_CIRCLE = 0;
    public static final int POINTER_ARROW = 1;

    /**
     * Defaults are read from XpAppContext once, when the class is initialized, and shared by all
     * instances. setSelectedColor and setUnselectedColor replace an instance's color and its line
     * border together.
     */
    private static Color dselColor = XpAppContext.getSelectedColor();
    private static Color duselColor = XpAppContext.getUnSelectedColor();
    private static Border duselBorder = BorderFactory.createLineBorder(duselColor);
    private static Border dselBorder = BorderFactory.createLineBorder(dselColor);

    private Color selectedColor = dselColor;
    private Color unselectedColor = duselColor;
    private Border unselectedBorder = duselBorder;
    private Border selectedBorder = dselBorder;
    private Font textFont = null;

    /**
     * Transient, so it is null after deserialization until setUserAnnotationVc is called again.
     * Every method that touches the view checks it for null first.
     */
    private transient XpUserAnnotationVc uavc = null;

    private String text = "";
    private CPoint textAnchor = new CPoint();
    private CPoint target = new CPoint();
    /**
     * getSize truncates both values to int, so a width of 100.7 becomes 100 pixels.
     */
    private double width = 100;
    private double height = 40;

    private PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private boolean selected = false;
    private boolean showTarget = true;
    private boolean showBorder = true;
    private boolean resize = true;
    private boolean editable = true;

    private boolean bVisible = true;
    private boolean autoResize = true;
    private int pointerShape = POINTER_ARROW;

    /**
     * These lists record the listeners added through the model. A listener is also added to the
     * view only if a view is bound at that moment; setUserAnnotationVc does not re-register these
     * lists on a newly bound view.
     */
    private List mListeners = new ArrayList();
    private List mmListeners = new ArrayList();
    private List keyListeners = new ArrayList();
    private List focusListeners = new ArrayList();

    private boolean moveHandleFilled = true;
    private boolean resizeHandleFilled = false;

    /**
     * These rectangles are reused on every call to getMoveHandleShape or getResizeHandleShape, so
     * a returned Shape changes on the next call. readObject recreates them, because transient
     * fields come back null.
     */
    private transient Rectangle2D moveShape = new Rectangle2D.Double();
    private transient Rectangle2D resizeShape = new Rectangle2D.Double();

    /**
     * Static and shared by every annotation; each cursor is null until its setter is called.
     */
    private static Cursor resizeCursor = null;
    private static Cursor moveCursor = null;
    private static Cursor selectionCursor = null;

    /**
     * Keeps the passed points by reference. setTarget and setTextAnchor later call setPoint on
     * these same instances instead of replacing them.
     */
    public XpUserAnnotationModel(String text, CPoint textAnchor, CPoint target) {
        this.text = text;
        this.textAnchor = textAnchor;
        this.target = target;
    }

    public Dimension getSize() {
        return new Dimension( (int) width,
                             (int) height);
    }

    /**
     * Fills a fresh model from this one. If a view is bound, the text comes from its text area, so
     * edits typed there but not yet saved through setText are still copied. Only the selected and
     * unselected property listeners are copied. The font, pointer shape, autoResize, handle-filled
     * flags, view and the mouse, key and focus listener lists keep their defaults in the copy.
     */
    protected void copyObject(Object o) {
        XpUserAnnotationModel model = (XpUserAnnotationModel) o;
        if (uavc != null) {
            model.text = uavc.getTextArea().getText();
        } else {
            model.text = this.text;
        }
        model.textAnchor = (CPoint) textAnchor.clone();
        model.target = (CPoint) target.clone();
        model.width = this.width;
        model.height = this.height;
        copyListeners("COMPONENT_SELECTED", model);
        copyListeners("COMPONENT_UNSELECTED", model);
        // The copy's flag is assigned directly, so no selection event fires on the copy.
        model.selected = this.selected;
        model.showTarget = this.showTarget;
        model.showBorder = this.showBorder;
        model.resize = resize;
        model.editable = editable;

        model.bVisible = this.bVisible;
        // Going through the setters rebuilds the copy's borders from the copied colors.
        model.setUnselectedColor(unselectedColor);
        model.setSelectedColor(selectedColor);
    }

    private void copyListeners(String which, XpUserAnnotationModel model) {
        PropertyChangeListener[] pcl = pcs.getPropertyChangeListeners(which);
        if (pcl == null) {
            return;
        }
        for (int ii = 0; ii < pcl.length; ii++) {
            model.pcs.addPropertyChangeListener(which,
                                                pcl[ii]);
        }
    }

    public Object clone() {
        // The null points given to the constructor are replaced by clones in copyObject before the
        // model is returned.
        XpUserAnnotationModel model = new XpUserAnnotationModel("", null, null);
        copyObject(model);
        return model;
    }

    public boolean isMoveHandleFilled() {
        return moveHandleFilled;
    }

    public void setMoveHandleFilled(boolean moveHandleFilled) {
        this.moveHandleFilled = moveHandleFilled;
    }

    public boolean isResizeHandleFilled() {
        return resizeHandleFilled;
    }

    public void setResizeHandleFilled(boolean resizeHandleFilled) {
        this.resizeHandleFilled = resizeHandleFilled;
    }

    /**
     * Before switching views, the model removes itself as key listener from the old text area, so
     * typing there no longer triggers repaints. Passing null detaches the model. A new view is
     * then made to match the model's visibility.
     */
    public void setUserAnnotationVc(XpUserAnnotationVc uavc) {
        if (this.uavc != null) {
            this.uavc.getTextArea().removeKeyListener(this);
        }
        this.uavc = uavc;
        if (this.uavc != null) {
            this.uavc.getTextArea().addKeyListener(this);
        }
        if(this.uavc != null) 
            this.uavc.setVisible(isVisible());
    }

    public final XpUserAnnotationVc getUserAnnotationVc() {
        return uavc;
    }

    public final boolean isEditable() {
        return editable;
    }

    public final void setEditable(boolean b) {
        // Deselects first, while editable is still true, so unselected listeners see the model
        // before it becomes read-only.
        if (b == false && isSelected()) {
            setSelected(false);
        }
        editable = b;
    }

    public final boolean isResize() {
        return resize;
    }

    public final void setResize(boolean b) {
        this.resize = b;
    }

    public final boolean isVisible() {
        return bVisible;
    }

    public final void setVisible(boolean b) {
        bVisible = b;
        if (uavc != null) {
            uavc.setVisible(b);
        }
    }

    public String getText() {
        return text;
    }

    public void setText(String s) {
        text = s;
    }

    public void setPointerShape(int shape) {
        this.pointerShape = shape;
    }

    public final int getPointerShape() {
        return pointerShape;
    }

    public void setShowTarget(boolean b) {
        this.showTarget = b;
    }

    public final boolean isShowTarget() {
        return showTarget;
    }

    public void setShowBorder(boolean b) {
        this.showBorder = b;
    }

    public final boolean isShowBorder() {
        return showBorder;
    }

    public CPoint getTextAnchor() {
        return textAnchor;
    }

    /**
     * Keeps the same CPoint instance and hands p to its setPoint, so callers holding the object
     * from getTextAnchor keep a live reference.
     */
    public void setTextAnchor(CPoint p) {
        this.textAnchor.setPoint(p);
    }

    public CPoint getTarget() {
        return target;
    }

    public void setTarget(CPoint p) {
        target.setPoint(p);
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double aHeight) {
        // Resizes the bound text area to the truncated getSize value.
        height = aHeight;
        if (uavc != null) {
            uavc.getTextArea().setSize(getSize());
        }
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double aWidth) {
        // Resizes the bound text area in the same way as setHeight.
        width = aWidth;

        if (uavc != null) {
            uavc.getTextArea().setSize(getSize());
        }
    }

    public void removePropertyChangeListener(String which, PropertyChangeListener pcl) {
        pcs.removePropertyChangeListener(which,
                                         pcl);
    }

    public void addPropertyChangeListener(String which, PropertyChangeListener pcl) {
        pcs.addPropertyChangeListener(which,
                                      pcl);
    }

    protected void firePropertyChange(String which, Object oldO, Object newO) {
        pcs.firePropertyChange(which,
                               oldO,
                               newO);
    }

    /**
     * Selecting a non-editable model is ignored. For example, with editable false,
     * setSelected(true) returns and selected stays false. Setting the current value again fires
     * nothing. Events carry null as the old value and this model as the new value.
     */
    public void setSelected(boolean b) {
        if (editable == false && b == true) {
            return;
        }
        if (selected == b) {
            return;
        }
        selected = b;
        if (selected) {
            pcs.firePropertyChange("COMPONENT_SELECTED",
                                   null,
                                   this);
        } else {
            pcs.firePropertyChange("COMPONENT_UNSELECTED",
                                   null,
                                   this);
        }
    }

    public void setUnselectedColor(Color clr) {
        this.unselectedColor = clr;
        this.unselectedBorder = BorderFactory.createLineBorder(clr);
    }

    public void setFont(Font font) {
        textFont = font;
    }

    public void setSelectedColor(Color clr) {
        this.selectedColor = clr;
        this.selectedBorder = BorderFactory.createLineBorder(clr);
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Only mode 0 yields a creator; any other mode returns null.
     */
    public static ComponentCreator getComponentCreator(int toolBarCreationMode) {
        if (toolBarCreationMode == 0) {
            return new UserAnnoCreator();
        } else {
            return null;
        }
    }

    public void addMouseListener(MouseListener l) {
        mListeners.add(l);
        if (uavc != null) {
            uavc.addMouseListener(l);
        }
    }

    public void removeMouseListener(MouseListener l) {
        mListeners.remove(l);
        if (uavc != null) {
            uavc.removeMouseListener(l);
        }
    }

    public List getMouseListeners() {
        return mListeners;
    }

    public void addMouseMotionListener(MouseMotionListener l) {
        mmListeners.add(l);
        if (uavc != null) {
            uavc.addMouseMotionListener(l);
        }
    }

    public void removeMouseMotionListener(MouseMotionListener l) {
        mmListeners.remove(l);
        if (uavc != null) {
            uavc.removeMouseMotionListener(l);
        }
    }

    public List getMouseMotionListeners() {
        return mmListeners;
    }

    public void addKeyListener(KeyListener l) {
        keyListeners.add(l);
        if (uavc != null) {
            uavc.addKeyListener(l);
        }
    }

    public void removeKeyListener(KeyListener l) {
        keyListeners.remove(l);
        if (uavc != null) {
            uavc.removeKeyListener(l);
        }
    }

    public List getKeyListeners() {
        return keyListeners;
    }

    public void addFocusListener(FocusListener l) {
        focusListeners.add(l);
        if (uavc != null) {
            uavc.addFocusListener(l);
        }
    }

    public void removeFocusListener(FocusListener l) {
        focusListeners.remove(l);
        if (uavc != null) {
            uavc.removeFocusListener(l);
        }
    }

    public List getFocusListeners() {
        return focusListeners;
    }

    public Border getUnselectedBorder() {
        return unselectedBorder;
    }

    public Color getUnselectedColor() {
        return unselectedColor;
    }

    public Font getFont() {
        return textFont;
    }

    public Border getSelectedBorder() {
        return selectedBorder;
    }

    public Color getSelectedColor() {
        return selectedColor;
    }

    /**
     * Does nothing without a view. A selected model gets the selected caret color, border and
     * foreground. An unselected model gets a non-editable text area with the unselected border and
     * foreground. The border is null whenever showBorder is false. The selected branch never calls
     * setEditable(true) on the text area.
     */
    public void configUserAnnotation() {
        if (uavc == null) {
            return;
        }
        JTextArea ta = uavc.getTextArea();
        if (isSelected()) {
            ta.setCaretColor(getSelectedColor());
            if (isShowBorder()) {
                ta.setBorder(getSelectedBorder());
            } else {
                ta.setBorder(null);
            }
            ta.setForeground(getSelectedColor());
        } else {
            ta.setEditable(false);
            if (isShowBorder()) {
                ta.setBorder(getUnselectedBorder());
            } else {
                ta.setBorder(null);
            }
            ta.setForeground(getUnselectedColor());
        }
    }

    /**
     * Frames the shared rectangle at the origin with the given size; the caller positions it.
     */
    public Shape getMoveHandleShape(int width, int height) {
        moveShape.setFrame(0,
                           0,
                           width,
                           height);
        return moveShape;
    }

    public Shape getResizeHandleShape(int width, int height) {
        resizeShape.setFrame(0,
                             0,
                             width,
                             height);
        return resizeShape;
    }

    public static void setResizeHandleCursor(Cursor cursor) {
        XpUserAnnotationModel.resizeCursor = cursor;
    }

    public static void setMoveHandleCursor(Cursor cursor) {
        XpUserAnnotationModel.moveCursor = cursor;
    }

    public static void setSelectionCursor(Cursor cursor) {
        XpUserAnnotationModel.selectionCursor = cursor;
    }

    public static Cursor getResizeHandleCursor() {
        return XpUserAnnotationModel.resizeCursor;
    }

    public static Cursor getMoveHandleCursor() {
        return XpUserAnnotationModel.moveCursor;
    }

    public static Cursor getSelectionCursor() {
        return XpUserAnnotationModel.selectionCursor;
    }

    /**
     * After the default fields, writes target and then text anchor, each as x, y, z doubles
     * followed by the csystem byte. readObject must read them back in exactly this order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // custom written class objects
        // we need to serialize it.
        out.defaultWriteObject();
        out.writeDouble(getTarget().x);
        out.writeDouble(getTarget().y);
        out.writeDouble(getTarget().z);
        out.writeByte(getTarget().csystem);
        out.writeDouble(getTextAnchor().x);
        out.writeDouble(getTextAnchor().y);
        out.writeDouble(getTextAnchor().z);
        out.writeByte(getTextAnchor().csystem);
    }

    /**
     * Reads the eight values in the order writeObject wrote them and copies them into the points
     * through setTarget and setTextAnchor. The view stays null after this method.
     */
    private void readObject(ObjectInputStream in) throws IOException,
                                                         ClassNotFoundException {
        // custom written class objects
        // we need to de-serialize it.
        in.defaultReadObject();
        double x1 = in.readDouble();
        double y1 = in.readDouble();
        double z1 = in.readDouble();
        byte c1 = in.readByte();
        double x2 = in.readDouble();
        double y2 = in.readDouble();
        double z2 = in.readDouble();
        byte c2 = in.readByte();
        setTarget(new CPoint(x1,
                             y1,
                             z1,
                             c1));
        setTextAnchor(new CPoint(x2,
                                 y2,
                                 z2,
                                 c2));
        this.moveShape = new Rectangle2D.Double();
        this.resizeShape = new Rectangle2D.Double();
    }

    /**
     * On a mouse press over a component whose capability is found, converts the press to image
     * coordinates and truncates them to whole pixels. The target uses csystem 0 at that image
     * point; the text anchor uses csystem 1 at the raw mouse position shifted by (-90, -60). For
     * example, a press at (200, 150) puts the anchor at (110, 90).
     */
    private static class UserAnnoCreator
        extends XpComponentCreator {
        public void mousePressed(MouseEvent mouseevent) {
            XpVisualComponent avc = (XpVisualComponent) mouseevent.getSource();
            int ix = mouseevent.getX();
            int iy = mouseevent.getY();
            UserAnnoCapable ac = (UserAnnoCapable) getComponentCapable(avc);
            // A component without a capability gets no annotation.
            if (ac != null) {
                CPoint p = getImgPt(avc,
                                    ix,
                                    iy);
                int imgX = (int) p.x;
                int imgY = (int) p.y;
                CPoint target = new CPoint(imgX,
                                           imgY,
                                           0,
                                           (byte) 0);
                CPoint text = new CPoint(ix - 90,
                                         iy - 60,
                                         0,
                                         (byte) 1);
                XpUserAnnotationModel anno = new XpUserAnnotationModel("",
                    text,
                    target);
                ac.add(anno);
                // In non-perpetual mode one annotation is created: listeners are notified and the
                // creator then calls removeFromAll.
                if (!isPerpetual()) {
                    notifyAdditionListeners(ac);
                    notifyCreationListeners(ac);
                    removeFromAll();
                }
            }

        }
    }

    public void setAutoResize(boolean autoResize) {
        this.autoResize = autoResize;
    }

    public boolean isAutoResize() {
        return this.autoResize;
    }

    /**
     * Registered on the text area by setUserAnnotationVc; it repaints the view on each key press
     * so it follows the typed text.
     */
    public void keyPressed(KeyEvent evt) {
        if (uavc != null) {
            uavc.repaint();
        }
    }

    /**
     * No action on key release or key typed; only key presses trigger a repaint.
     */
    public void keyReleased(KeyEvent evt) {

    }

    public void keyTyped(KeyEvent evt) {

    }
}//XpUserAnnotationModel
