/*
 * Lays out a set of viewport components in a grid described by an XPscreenLayout and acts as one
 * facade over them for annotation, color map, pan/zoom, row/column, cine, window/level, frame,
 * ROI, image filter and selection operations. The pport array holds the ports by slot index;
 * Capable ports are placed in the panel inside a FadeAwayOverLay cached on the port, while pport
 * keeps the port itself. Setters are broadcast to every port that implements the matching
 * interface, while most getters read the selected port and fall back to fixed defaults. Selection
 * lives in selectedPortNumber: addPort hooks each port's selection or mouse events to
 * selectionChangeOnChild, and setSelectedPortNumber moves a forwarding listener so the selected
 * port's property changes are re-fired by this screen. setProperties has to run before ports are
 * added, because addPort builds on-port controls from the classes it parses only when it first
 * wraps a port.
 */
package com.ge.med.terra.xpv.base;

import com.ge.med.idc.Capable;
import com.ge.med.idc.CineCapable;
import com.ge.med.idc.ColorMapCapable;
import com.ge.med.idc.ComponentCreator;
import com.ge.med.idc.DelayedPrintCapable;
import com.ge.med.idc.FramePositioningCapable;
import com.ge.med.idc.PanZoomCapable;
import com.ge.med.idc.RowColCapable;
import com.ge.med.idc.Selectable;
import com.ge.med.idc.SelectionCapable;
import com.ge.med.idc.WindowLevelCapable;
import com.ge.med.terra.jami.RoiActor;
import com.ge.med.terra.jami.annotation.XpAnnotationGenerator;
import com.ge.med.terra.jami.capable.AnnotCapable;
import com.ge.med.terra.jami.capable.ImageOpCapable;
import com.ge.med.terra.jami.capable.ROICapable;
import com.ge.med.terra.jami.filter.XpImageOp;
import com.ge.med.terra.xpv.onport.XPopPanel;
import com.ge.med.terra.xpv.ui.FadeAwayOverLay;
import com.ge.med.terra.xpv.util.XPutil;
import com.ge.med.terra.xpv.util.XpColorConverter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * This class will present the layout of viewports
 */
public class XPscreen extends javax.swing.JPanel implements Printable, AnnotCapable, ColorMapCapable, PanZoomCapable
        , RowColCapable, CineCapable, WindowLevelCapable, FramePositioningCapable, ROICapable,
        DelayedPrintCapable, ImageOpCapable, SelectionCapable {

    /**
     * Static, so shared by every XPscreen; setProperties replaces it for all screens at once.
     * selectionChangeOnChild and updateSelection apply both borders to the port components
     * themselves, not to their overlays.
     */
    public static Border selectedBorder = BorderFactory.createLineBorder(Color.white, 2);
    /**
     * Set to null by setProperties when UNSLECT_PORT_NO_BORDER is present, which leaves unselected
     * ports with no border at all.
     */
    public static Border unselectedBorder = BorderFactory.createLineBorder(Color.black, 2);

    /**
     * Ports indexed by screen slot. Its length can exceed the layout's port count, because
     * setLayout grows it but never shrinks it; only clearScreen empties it.
     */
    JComponent[] pport = new JComponent[0];
    /**
     * Starts as a two-by-two layout; jbInit installs it through setLayout, which fills the empty
     * port array with EmptyPort placeholders.
     */
    XPscreenLayout layout = XPscreenLayout.layout2x2();
    /**
     * Not range-checked: it may be -1 or past the array end, and then getSelectedPort returns null
     * and the selected-port getters return their defaults.
     */
    private int selectedPortNumber = 0;

    /**
     * Fired by setSelectedPortNumber with the old and new port indexes.
     */
    public static final String PARENT_PORT_CHANGE = "parent_port_changed";
    /**
     * Fired by dataChanged with the selected index as old value and -1 as new value.
     */
    public static final String DATA_CHANGE = "data_changed";
    /**
     * Fired by setLayout with the new layout as the new value.
     */
    public static final String LAYOUT_CHANGE = "layout_changed";

    Properties prop;

    /**
     * Falls back to light gray when the configured color cannot be converted.
     */
    Color selectedPortBorderColor = Color.lightGray;

    /**
     * Control classes parsed from PortControls, aligned by index with location; an entry stays
     * null when its class fails to load, and addPort then skips it.
     */
    Class[] onPort = null;
    /**
     * Side names for each control class, matched case-insensitively against west, east, north and
     * south in addPort.
     */
    String[] location = null;

    /**
     * Keeps the slot count but swaps every slot for a fresh EmptyPort; since addPort selects each
     * port it adds, the selection ends on the last slot and is then put back to 0.
     */
    public void reset() {
        for (int i = 0; i < pport.length; i++) {
            pport[i] = new EmptyPort();
            addPort(pport[i], i);
        }
        setSelectedPortNumber(0);
    }

    /**
     * Installs the layout, grows the port array to the layout's port count with EmptyPort
     * placeholders, and fires LAYOUT_CHANGE. For a three-slot array and a four-port layout, slot 3
     * gets a new EmptyPort; for a four-slot array and a two-port layout nothing is removed.
     */
    public void setLayout(XPscreenLayout layout) {
        super.setLayout(layout);
        // Saved because each addPort call below selects the port it adds.
        int oldSelectedPortNumber = getSelectedPortNumber();

        int newNoOfPorts = layout.getNoOfPorts();
        if (newNoOfPorts > pport.length) {
            JComponent[] newPports = new JComponent[newNoOfPorts];
            // Existing ports keep their slots; only the new tail gets placeholders.
            System.arraycopy(pport, 0, newPports, 0, pport.length);
            for (int i = pport.length; i < newNoOfPorts; i++) {
                newPports[i] = new EmptyPort();
                addPort(newPports[i], i);
            }
            pport = newPports;
            // Restores the selection that the addPort calls moved to the last new slot.
            setSelectedPortNumber(oldSelectedPortNumber);
        }

        // A selection beyond the new port count, such as 3 after switching to a two-port layout,
        // is reset to slot 0.
        if (getSelectedPortNumber() >= layout.getNoOfPorts()) {
            setSelectedPortNumber(0);
        }
        // Only the first newNoOfPorts ports are made visible here; ports past that count are left
        // as they are.
        for (int i = 0; i < newNoOfPorts; i++) {
            pport[i].setVisible(true);
        }
        // Assigned only after the ports are in place, so LAYOUT_CHANGE listeners and
        // getScreenLayout see the array already resized.
        this.layout = layout;
        firePropertyChange(LAYOUT_CHANGE, null, layout);
    }

    public XPscreenLayout getScreenLayout() {
        return layout;
    }

    /**
     * Drops every child and the array but leaves selectedPortNumber as it was, so getSelectedPort
     * returns null until ports are added again; the installed layout is not changed.
     */
    public void clearScreen() {
        removeAll();
        pport = new JComponent[0];
    }

    /**
     * @param name
     * @return a Capable for a name
     */
    public Capable getCapable(String name) {
        // Matched by substring, so a fully qualified name such as com.ge.med.idc.PanZoomCapable
        // also returns this screen; a name containing none of these, such as Selectable, gives
        // null, and a null name throws.
        String[] capableType = {
                "Printable",
                "AnnotCapable",
                "ColorMapCapable",
                "PanZoomCapable",
                "RowColCapable",
                "CineCapable",
                "WindowLevelCapable",
                "FramePositioningCapable",
                "ROICapable",
                "DelayedPrintCapable",
                "ImageOpCapable",
                "SelectionCapable"
        };
        for (int i = 0; i < capableType.length; i++) {
            if (name.indexOf(capableType[i]) >= 0) {
                return this;
            }
        }
        return null;
    }

    /**
     * @return true if the currently selected viewport is set for auto repaint
     */
    public boolean isAutoRepaint() {
        // Reads only the selected port; false when nothing is selected or the port is not Capable.
        JComponent comp = getSelectedPort();
        if (comp instanceof Capable) {
            return ((Capable) comp).isAutoRepaint();
        }
        return false;
    }

    public void setAutoRepaint(boolean auto) {
        // Applies to every Capable port, selected or not.
        for (int i = 0; i < pport.length; i++) {
            if (pport[i] instanceof Capable) {
                ((Capable) pport[i]).setAutoRepaint(auto);
            }
        }
    }

    /**
     * @return number of viewport in screen
     */
    public int getNumPorts() {
        // Counts array slots, which after switching to a smaller layout can exceed the layout's
        // port count.
        return pport.length;
    }

    /**
     * @return number of viewport in screen
     */
    public int getNumComponents() {
        return getNumPorts();
    }

    public XPscreen() {
        // Any exception from jbInit is logged and the screen is still returned, possibly without
        // ports. The new Exception passed to the FINEST record puts the creating call stack in the
        // log.
        try {
            jbInit();
        } catch (Exception e) {
            XPutil.getLogger().log(Level.SEVERE, "XPscreen creation failed", e);
        }
        XPutil.getLogger().log(Level.FINEST, "XPscreen is created", new Exception());
    }

    /**
     * Runs from the constructor after the field initializers, so layout already holds the
     * two-by-two default and setLayout fills the empty array with EmptyPorts.
     */
    private void jbInit() throws Exception {
        setLayout(layout);
        setOpaque(false);
        setBackground(Color.black);

        setSelectedPortNumber(0);
    }

    /**
     * Over wrote paintComponent in order to clear the background with
     * OP's background color.
     */
    public void paintComponent(java.awt.Graphics g) {
        // The fill stops at the insets so a border around this panel is not painted over;
        // super.paintComponent is not called, so this fill is the whole background painting.
        Insets ins = getInsets();  //paint only the bounds
        g.setColor(getBackground());
        g.fillRect(ins.left, ins.top, getWidth()-(ins.left+ins.right), getHeight()-(ins.top+ins.bottom));
    }

    /**
     * @param index
     * @return reference to the viewport at index
     */
    public JComponent getPort(int index) {
        // Out-of-range indexes, including -1, give null rather than throwing.
        if ( (index >=0) && (index < pport.length) )
            return pport[index];
        return null;
    }

    /**
     * @param index
     * @return reference to the viewport at index
     */
    public JComponent getViewportComponent(int index) {
        return getPort(index);
    }

    /**
     * @param prop passes Properties to XPscreen
     */
    public void setProperties(Properties prop) {
        // prop must not be null. PORT_SELECTION_BORDER_COLOR rebuilds the shared selected border;
        // UNSLECT_PORT_NO_BORDER with any value, even false, removes the unselected border;
        // PortControls lists on-port control classes. Both border changes happen even when
        // PortControls is absent.
        this.prop = prop;

        String on_port = prop.getProperty("PortControls");
        String _color = prop.getProperty("PORT_SELECTION_BORDER_COLOR");
        if (_color != null) {
            selectedPortBorderColor = XpColorConverter.getColor(_color);
            if (selectedPortBorderColor == null) selectedPortBorderColor = Color.lightGray;

            selectedBorder = BorderFactory.createLineBorder(selectedPortBorderColor, 2);
        }

        String unselNoBorder = prop.getProperty("UNSLECT_PORT_NO_BORDER");
        if (unselNoBorder != null) {
            unselectedBorder = null;
        }

        if (on_port == null)
            return;

        // PortControls is a comma-separated list of className@side entries. Each entry must hold
        // an '@': with none, lastIndexOf gives -1 and substring(0, -1) throws. For pkg.Ctl@west
        // the class name is pkg.Ctl and the side is west.
        StringTokenizer toker = new StringTokenizer(on_port, ",");
        onPort = new Class[toker.countTokens()];
        location = new String[toker.countTokens()];
        int cnt = 0;

        while (toker.hasMoreTokens()) {
            String token = toker.nextToken();
            // Splitting at the last '@' keeps any earlier '@' inside the class-name part.
            int atIndex = token.lastIndexOf('@');
            String className = token.substring(0, atIndex);
            String position = token.substring(atIndex + 1, token.length());

            try {
                // A class that cannot be loaded is printed and its onPort entry left null, while
                // its location is still recorded, so both arrays stay aligned by index.
                Class loadedClass = Class.forName(className);
                onPort[cnt] = loadedClass;                
            } catch (Exception e) {
                e.printStackTrace();
            }
            location[cnt] = position;

            cnt++;
        }
    }

    /**
     * tell the world that the data has changed
     */
    public void dataChanged() {
        // The int overload of firePropertyChange fires only when old and new differ, so no event
        // goes out while selectedPortNumber is -1.
        firePropertyChange(DATA_CHANGE, selectedPortNumber, -1);
    }

    /**
     * @param component to be added at the location index
     * @param index     index of the component on the screen
     */
    public void addPort(JComponent component, int index) {
        // An index at or past the end grows the array to index + 1, appending EmptyPort
        // placeholders to both the array and the panel, so a panel child at index exists before it
        // is replaced. For a two-slot screen and index 4, slots 2, 3 and 4 get placeholders.
        if (pport.length <= index) {
            JComponent[] newPports = new JComponent[index + 1];
            System.arraycopy(pport, 0, newPports, 0, pport.length);
            for (int i = pport.length; i <= index; i++) {
                newPports[i] = new EmptyPort();
                add(newPports[i]);
            }
            pport = newPports;
        }

        // The panel child at position index is taken to be this slot's current occupant, so panel
        // order must match pport order.
        pport[index].setVisible(false);
        remove(index);

        pport[index] = component;
        // Capable ports go into the panel wrapped in a FadeAwayOverLay; pport still holds the port
        // itself.
        if (component instanceof Capable) {
            // The overlay is cached as a client property, so re-adding the same component reuses
            // it with its controls; on-port controls are built only when the overlay is first
            // created.
            FadeAwayOverLay cp = (FadeAwayOverLay) component.getClientProperty("FadeAwayOverLay");
            if (cp == null) {
                cp = new FadeAwayOverLay();
                cp.addBase(component);

                component.putClientProperty("FadeAwayOverLay", cp);

                XPopPanel ctl = null;
                try {
                    if (onPort != null) {
                        for (int i = 0; i < onPort.length; i++) {
                            if (onPort[i] == null) continue;
                            // A new control instance is made for each configured class and each
                            // port. Each class must be an XPopPanel with a no-argument
                            // constructor; any failure ends the loop and leaves the remaining
                            // controls unbuilt.
                            ctl = (XPopPanel) onPort[i].newInstance();
                            if (ctl.isSupported((Capable)component)) {
                                // Side names are compared ignoring case; a supported control with
                                // any other side is not placed on the overlay but is still given
                                // the port by setPort.
                                if (location[i].compareToIgnoreCase("west") == 0)
                                    cp.addOnPortCtl(ctl, "West");
                                else if (location[i].compareToIgnoreCase("east") == 0)
                                    cp.addOnPortCtl(ctl, "East");
                                else if (location[i].compareToIgnoreCase("north") == 0)
                                    cp.addOnPortCtl(ctl, "North");
                                else if (location[i].compareToIgnoreCase("south") == 0)
                                    cp.addOnPortCtl(ctl, "South");
                                ctl.setPort(component);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    XPutil.getLogger().log(Level.INFO, "XPscreen.addPort()", e);
                }
            }

            // The overlay, not the port, takes panel position index.
            super.add(cp, index);
        } else {
            super.add(component, index);
        }
        
        component.setVisible(true);


        // Selection wiring is tried in order: the port's SelectionCapable, then its Selectable,
        // then a plain mouse press. Each call registers a new listener; none is removed here.
        if (component instanceof Capable) {
            SelectionCapable sc = (SelectionCapable)
                    ((Capable)component).getCapable("com.ge.med.idc.SelectionCapable");

            Selectable selectable = (Selectable)((Capable)component).getCapable(Selectable.class.getName());
            
            if(sc != null) {
                sc.addPropertyChangeListener("ComponentSelection", new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
                        // A port whose selection is cleared to -1 is not selected again.
                        if (Integer.valueOf(-1).equals(propertyChangeEvent.getNewValue())) return;
                        selectionChangeOnChild(propertyChangeEvent.getSource());
                    }});
            } else
                if(selectable != null) {
                    // Any COMPONENT_SELECTED event selects the port, whatever its new value.
                    selectable.addPropertyChangeListener("COMPONENT_SELECTED",
                        new PropertyChangeListener() {
                        public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
                            selectionChangeOnChild(propertyChangeEvent.getSource());
                        }
                    });
                } else {
                    // With no selection interface, a mouse press reported by the port selects it.
                    component.addMouseListener(new MouseAdapter() {
                        public void mousePressed(MouseEvent mouseEvent) {
                            selectionChangeOnChild(mouseEvent.getSource());
                        }
                    });
                }
        } else {
            component.addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent mouseEvent) {
                    selectionChangeOnChild(mouseEvent.getSource());
                }
            });
        }

        // Adding a port always makes it the selected one and resets every port's border.
        selectionChangeOnChild(component);

        component.removePropertyChangeListener(vpContextListener);
        // Re-fires the port's ViewportContext client property as this screen's ViewportContext
        // event through vpContextListener.
        component.addPropertyChangeListener("ViewportContext", vpContextListener);
        
        // Every Capable port is switched to auto repaint on adding, overriding any earlier
        // setAutoRepaint(false) on the screen.
        if (component instanceof Capable) {
            ((Capable) component).setAutoRepaint(true);
        }

        // Re-runs the layout with the new child.
        revalidate();
    }

    /**
     * Selects the slot whose port is source or contains it, so events from inner components of a
     * port also select that port. When source matches no port, every port gets the unselected
     * border and the selected number stays. Other SelectionCapable ports are set to -1, which
     * their ComponentSelection listener from addPort ignores.
     */
    void selectionChangeOnChild(Object source) {
        for (int i = 0; i < pport.length; i++) {
            if (pport[i] == source ||
                (source instanceof Component && pport[i].isAncestorOf((Component) source))) {
                // setSelectedPortNumber fires its events and moves the forwarding listener before
                // this port's border changes.
                setSelectedPortNumber(i);

                ((JComponent)pport[i]).setBorder(selectedBorder);
            } else {
                if (pport[i] instanceof SelectionCapable) {
                    ((SelectionCapable)pport[i]).setComponentSelection(-1);
                }

                ((JComponent)pport[i]).setBorder(unselectedBorder);
            }
        }
    }

    /**
     * Called by other components to forward Selection info to the underlying viewport.
     * Selected port number is tracked internally.
     */
    public void updateSelection() {
        // Re-applies borders from the stored selection rather than from an event source; a stored
        // -1 or out-of-range number marks every port unselected.
        int activePortNo = getSelectedPortNumber();

        for (int i = 0; i < pport.length; i++) {
            if (activePortNo == i) {
                pport[i].setBorder(selectedBorder);
            } else {
                if (pport[i] instanceof SelectionCapable) {
                    ((SelectionCapable)pport[i]).setComponentSelection(-1);
                }

                pport[i].setBorder(unselectedBorder);
            }
        }
    }

    /**
     * @return all of the viewport components contained in this screen
     */
    public JComponent[] getAllPorts() {
        // Returns the live array, so writes into it change this screen's slots without touching
        // the panel's children.
        return pport;
    }

    /**
     * Changes the port location
     */
    public void switchPort(int at, int with) {
        // The forwarding listener comes off the selected port before the swap, because afterwards
        // setSelectedPortNumber looks up the old index and finds the other component. Both indexes
        // must be in range, or the array writes throw.
        JComponent selected = getSelectedPort();
        if (selected != null) {
            selected.removePropertyChangeListener(portPropertyChange);
        }
        JComponent x = getPort(at);
        JComponent withComp = getPort(with);

        pport[at] = withComp;
        pport[with] = x;

        // The panel is rebuilt from scratch so child order again matches pport, using each port's
        // cached overlay where it has one.
        removeAll();

        for (int i = 0; i < pport.length; i++) {
            FadeAwayOverLay cp = (FadeAwayOverLay) pport[i].getClientProperty("FadeAwayOverLay");
            if (cp != null) add(cp, i);
            else
                add(pport[i], i);    
        }

        // The selection follows the swap: with 0 selected, switchPort(0, 2) selects 2; with 2
        // selected it selects 0; with 1 selected, outside the swap, it selects 2, which now holds
        // the component from slot 0.
        if (getSelectedPortNumber() != with)
            setSelectedPortNumber(with);
        else
            setSelectedPortNumber(at);

        revalidate();
    }

    /**
     * Interfaces that qualify a port for the forwarding listener; implementing any one is enough.
     */
    Class[] capables = {PanZoomCapable.class, CineCapable.class, RowColCapable.class,
            WindowLevelCapable.class, FramePositioningCapable.class};

    /**
     * Re-fires each property change of the selected port under the same name and values, so
     * listeners on the screen follow whichever port is selected.
     */
    private PropertyChangeListener portPropertyChange = new PropertyChangeListener() {
        public void propertyChange(final PropertyChangeEvent propertyChangeEvent) {
            firePropertyChange(propertyChangeEvent.getPropertyName(),
                    propertyChangeEvent.getOldValue(),
                    propertyChangeEvent.getNewValue());
        }
    };

    /**
     * Expects a JComponent source; the value is read from the source's ViewportContext client
     * property, not from the event. A null old value keeps the event from being suppressed as
     * unchanged.
     */
    PropertyChangeListener vpContextListener = new PropertyChangeListener() {
        public void propertyChange(final PropertyChangeEvent propertyChangeEvent) {
            ViewportContext newVpc = (ViewportContext)((JComponent)propertyChangeEvent.getSource()).getClientProperty("ViewportContext");
            firePropertyChange("ViewportContext", null, newVpc);
        }
    };

    public void addPropertyChangeListener(final PropertyChangeListener propertyChangeListener) {
        super.addPropertyChangeListener(propertyChangeListener);
    }

    /**
     * No range check: an out-of-range number, including -1, just means no port gets the forwarding
     * listener. Each loop breaks at the first matching interface, so the listener is removed or
     * attached at most once per call. Events fire only on a real change: moving from 1 to 3 sends
     * (1, 3) under both names, and selecting the same number sends nothing.
     */
    public void setSelectedPortNumber(int portNumber) {
        int oldSelectedPortNumber = this.selectedPortNumber;

        this.selectedPortNumber = portNumber;

        JComponent sp = getPort(oldSelectedPortNumber);
        JComponent card = getPort(portNumber);

        for (int i = 0; i < capables.length; i++) {
            if (capables[i].isInstance(sp)) {
                ((Capable) sp).removePropertyChangeListener(portPropertyChange);
                break;
            }
        }
        for (int i = 0; i < capables.length; i++) {
            if (capables[i].isInstance(card)) {
                ((Capable) card).addPropertyChangeListener(portPropertyChange);
                break;
            }
        }

        firePropertyChange(PARENT_PORT_CHANGE, oldSelectedPortNumber, portNumber);
        // Same event name that addPort listens for on SelectionCapable ports.
        firePropertyChange("ComponentSelection", oldSelectedPortNumber, portNumber);

        repaint();
    }

    public void setComponentSelection(int v) {
        setSelectedPortNumber(v);
    }

    public int getSelectedPortNumber() {
        return selectedPortNumber;
    }

    /**
     * Implements SelectionCapable
     */
    public int getComponentSelection() {
        return getSelectedPortNumber();
    }

    /**
     * @return currently selected viewport
     */
    public JComponent getSelectedPort() {
        if ( (selectedPortNumber >= 0) && (selectedPortNumber < pport.length) )
            return pport[selectedPortNumber];
        return null;
    }

    /**
     * Prints the whole screen on page 0, scaled uniformly to fit the imageable area. The smaller
     * ratio is used for both axes: a 936 by 648 screen on a 468 by 648 area gives 0.5 and 1.0, so
     * both become 0.5 and the screen prints at 468 by 324.
     */
    public int print(Graphics graphics, PageFormat pageFormat, int i) {
        if (i > 0) {
            return NO_SUCH_PAGE;
        }
        Graphics2D g2 = (Graphics2D)graphics;
        // Moves the origin to the imageable area's corner before scaling, so the scale does not
        // shift the margin.
        g2.translate(pageFormat.getImageableX(), pageFormat.getImageableY());

        double scaleX = pageFormat.getImageableWidth() / getWidth();
        double scaleY = pageFormat.getImageableHeight() / getHeight();

        if (scaleX > scaleY) {
            scaleX = scaleY;
        } else {
            scaleY = scaleX;
        }
        g2.scale(scaleX, scaleY);

        // Only page 0 exists; it reports PAGE_EXISTS.
        printAll(g2);
        return PAGE_EXISTS;
    }

    /**
     * @return the selected port's annotation groups
     */
    public String[] getAnnotationGroups() {
        // Annotation getters read only the selected port and return null when it is not
        // AnnotCapable.
        JComponent sp = getSelectedPort();
        if (sp instanceof AnnotCapable) {
            return ((AnnotCapable) sp).getAnnotationGroups();
        }
        return null;
    }

    /**
     * @return the selected port's annotation fields
     */
    public String[] getAnnotationItems() {
        JComponent sp = getSelectedPort();
        if (sp instanceof AnnotCapable) {
            return ((AnnotCapable) sp).getAnnotationItems();
        }
        return null;
    }

    /**
     * @return all the annotation fields inside a certain group of the currently selected port
     */
    public String[] getAnnotationItems(String group) {
        JComponent sp = getSelectedPort();
        if (sp instanceof AnnotCapable) {
            return ((AnnotCapable) sp).getAnnotationItems(group);
        }
        return null;
    }

    /**
     * @return the currently selected port's colormap
     */
    public int[] getColorMap() {
        JComponent sp = getSelectedPort();
        // The selected port's map is returned as is; setColorMap below hands the same array
        // reference to every ColorMapCapable port.
        if (sp instanceof ColorMapCapable) {
            return ((ColorMapCapable) sp).getColorMap();
        }
        return null;
    }

    /**
     * @param cmap a new colormap
     */
    public void setColorMap(int[] cmap) {
        for (int i = 0; i < pport.length; i++) {
            if (pport[i] instanceof ColorMapCapable) {
                ((ColorMapCapable) pport[i]).setColorMap(cmap);
            }
        }
    }

    /**
     * @param zoom set the zoom of every viewport
     */
    public void setZoom(double zoom) {
        // Every PanZoomCapable port gets the same zoom, selected or not.
        for (int i = 0; i < pport.length; i++) {
            if (pport[i] instanceof PanZoomCapable) {
                ((PanZoomCapable) pport[i]).setZoom(zoom);
            }
        }
    }

    /**
     * reset pan and zoom of every viewport
     */
    public void resetPanZoom() {
        for (int i = 0; i < pport.length; i++) {
            if (pport[i] instanceof PanZoomCapable) {
                ((PanZoomCapable) pport[i]).resetPanZoom();
            }
        }
    }

    /**
     * @return the zoom of the currently selected viewport
     */
    public double getZoom() {
        // Falls back to the first PanZoomCapable port when the selected one is not, then to 1.0
        // when no port is.
        JComponent sp = getSelectedPort();
        if (sp instanceof PanZoomCapable) {
            return ((PanZoomCapable) sp).getZoom();
        }
        for (int i = 0; i < pport.length; i++) {
            if (pport[i] instanceof PanZoomCapable) {
                return ((PanZoomCapable) pport[i]).getZoom();
            }
        }
        return 1.0;
    }

    /**
     * @param rot set rotate in degrees
     */
    public void setRotate(double rot) {
        for (int i = 0; i < pport.length; i++) {
            if (pport[i] instanceof PanZoomCapable) {
                ((PanZoomCapable) pport[i]).setRotate(rot);
            }
        }
    }

    /**
     * @return the rotation of the currently selected viewport
     */
    public double getRotate() {
        // Unlike getZoom and the pan getters, no other port is consulted; 0.0 when the selected
        // port lacks PanZoomCapable.
        JComponent sp = getSelectedPort();
        if (sp instanceof PanZoomCapable) {
            return ((PanZoomCapable) sp).getRotate();
        }
        return 0.0;
    }

    /**
     * @param y new Y pan
     */
    public void setPanY(double y) {
        for (int i = 0; i < pport.length; i++) {
            if (pport[i] instanceof PanZoomCapable) {
                ((PanZoomCapable) pport[i]).setPanY(y);
            }
        }
    }

    /**
     * @return the Y pan of the currently selected viewport
     */
    public double getPanY() {
        JComponent sp = getSelectedPort();
        if (sp instanceof PanZoomCapable) {
            return ((PanZoomCapable) sp).getPanY();
        }
        // Same fallback order as getZoom, ending in 0.0.
        for (int i = 0; i < pport.length; i++) {
            if (pport[i] instanceof PanZoomCapable) {
                return ((PanZoomCapable) pport[i]).getPanY();
            }
        }
        return 0.0;
    }

    /**
     * @param x new X pan
     */
    public void setPanX(double x) {
        for (int i = 0; i < pport.length; i++) {
            if (pport[i] instanceof PanZoomCapable) {
                ((PanZoomCapable) pport[i]).setPanX(x);
            }
        }
    }

    /**
     * @return the X pan of the currently selected viewport
     */
    public double getPanX() {
        JComponent sp = getSelectedPort();
        if (sp instanceof PanZoomCapable) {
            return ((PanZoomCapable) sp).getPanX();
        }
        for (int i = 0; i < pport.length; i++) {
            if (pport[i] instanceof PanZoomCapable) {
                return ((PanZoomCapable) pport[i]).getPanX();
            }
        }
        return 0.0;
    }

    /**
     * @param x new X pan
     * @param y new Y pan
     */
    public void setPan(double x, double y) {
        for (int i = 0; i < pport.length; i++) {
            if (pport[i] instanceof PanZoomCapable) {
                ((PanZoomCapable) pport[i]).setPan(x, y);
            }
        }
    }

    public void flipHorizontal() {
        for (int i = 0; i < pport.length; i++) {
            if (pport[i] instanceof PanZoomCapable) {
                ((PanZoomCapable) pport[i]).flipHorizontal();
            }
        }
    }

    public void flipVertical() {
        for (int i = 0; i < pport.length; i++) {
            if (pport[i] instanceof PanZoomCapable) {
                ((PanZoomCapable) pport[i]).flipVertical();
            }
        }
    }

    /**
     * @param rows new number of rows to be displayed ranging from 1 - n
     * @param cols new number of cols to be displayed ranging from 1 - n
     */
    public void setRowCol(int rows, int cols) {
        for (int i = 0; i < pport.length; i++) {
            if (pport[i] instanceof RowColCapable) {
                ((RowColCapable) pport[i]).setRowCol(rows, cols);
            }
        }
    }

    public void setRows(int rows) {
        for (int i = 0; i < pport.length; i++) {
            if (pport[i] instanceof RowColCapable) {
                ((RowColCapable) pport[i]).setRows(rows);
            }
        }
    }

    /**
     * @return current number rows displayed
     */
    public int getRows() {
        // 1 when the selected port cannot report rows.
        JComponent sp = getSelectedPort();
        if (sp instanceof RowColCapable) {
            return ((RowColCapable) sp).getRows();
        }
        return 1;
    }

    public void setCols(int cols) {
        for (int i = 0; i < pport.length; i++) {
            if (pport[i] instanceof RowColCapable) {
                ((RowColCapable) pport[i]).setCols(cols);
            }
        }
    }

    /**
     * @return current number columns displayed
     */
    public int getCols() {
        JComponent sp = getSelectedPort();
        if (sp instanceof RowColCapable) {
            return ((RowColCapable) sp).getCols();
        }
        return 1;
    }

    /**
     * @return current window range of the selected viewport
     */
    public double[] getRange() {
        JComponent sp = getSelectedPort();
        if (sp instanceof WindowLevelCapable) {
            return ((WindowLevelCapable) sp).getRange();
        }
        // Default range 0 to 100 when the selected port has no window/level support; getWinMax
        // uses the same 100, while getWinLowerLimit and getWinUpperLimit both default to 0.
        return new double[]{0.0, 100.0};
    }

    /**
     * reset windowing of every viewport
     */
    public void resetWindowing() {
        for (int i = 0; i < pport.length; i++) {
            if (pport[i] instanceof WindowLevelCapable) {
                ((WindowLevelCapable) pport[i]).resetWindowing();
            }
        }
    }

    /**
     * @param upper
     */
    public void setWinUpperLimit(double upper) {
        for (int i = 0; i < pport.length; i++) {
            if (pport[i] instanceof WindowLevelCapable) {
                ((WindowLevelCapable) pport[i]).setWinUpperLimit(upper);
            }
        }
    }
    /**
     * @return upperlimit of current selected viewport
     */
    public double getWinUpperLimit() {
        if (getSelectedPort() instanceof WindowLevelCapable) {
            return ((WindowLevelCapable) getSelectedPort()).getWinUpperLimit();
        }
        return 0.0;
    }
    /**
     * @param lower windowing lower limit of all viewports
     */
    public void setWinLowerLimit(double lower) {
        for (int i = 0; i < pport.length; i++) {
            if (pport[i] instanceof WindowLevelCapable) {
                ((WindowLevelCapable) pport[i]).setWinLowerLimit(lower);
            }
        }
    }
    /**
     * @return lower limit of current selected viewport
     */
    public double getWinLowerLimit() {
        if (getSelectedPort() instanceof WindowLevelCapable) {
            return ((WindowLevelCapable) getSelectedPort()).getWinLowerLimit();
        }
        return 0.0;
    }
    /**
     * @param windowMin window min
     * @param windowMax window max
     */
    public void setWinMinMax(double windowMin, double windowMax) {
        for (int i = 0; i < pport.length; i++) {
            if (pport[i] instanceof WindowLevelCapable) {
                ((WindowLevelCapable) pport[i]).setWinMinMax(windowMin, windowMax);
            }
        }
    }
    /**
     * @return windowMin of current selected viewport
     */
    public double getWinMin() {
        JComponent sp = getSelectedPort();
        if (sp instanceof WindowLevelCapable) {
            return ((WindowLevelCapable) sp).getWinMin();
        }
        return 0.0;
    }
    /**
     * @param min windowmin of all viewports
     */
    public void setWinMin(double min) {
        for (int i = 0; i < pport.length; i++) {
            if (pport[i] instanceof WindowLevelCapable) {
                ((WindowLevelCapable) pport[i]).setWinMin(min);
            }
        }
    }

    /**
     * @return windowMax of current selected viewport
     */
    public double getWinMax() {
        JComponent sp = getSelectedPort();
        if (sp instanceof WindowLevelCapable) {
            return ((WindowLevelCapable) sp).getWinMax();
        }
        // This 100 matches the upper end of getRange's default.
        return 100.0;
    }
    /**
     * @param max windowMax of all viewports
     */
    public void setWinMax(double max) {
        for (int i = 0; i < pport.length; i++) {
            if (pport[i] instanceof WindowLevelCapable) {
                ((WindowLevelCapable) pport[i]).setWinMax(max);
            }
        }
    }

    /**
     * @param inVideo inverse video state of all viewports
     */
    public void setVideoInverted(boolean inVideo) {
        for (int i = 0; i < pport.length; i++) {
            if (pport[i] instanceof WindowLevelCapable) {
                ((WindowLevelCapable) pport[i]).setVideoInverted(inVideo);
            }
        }
    }
    /**
     * @return Inverse video state of current selected viewport
     */
    public boolean isVideoInverted() {
        JComponent sp = getSelectedPort();
        if (sp instanceof WindowLevelCapable) {
            return ((WindowLevelCapable) sp).isVideoInverted();
        }
        return false;
    }

    /**
     * @param cineMode start/stop cine of all viewports
     */
    public void setCine(boolean cineMode) {
        // Starts or stops cine on all CineCapable ports at once, not only the selected one.
        for (int i = 0; i < pport.length; i++) {
            if (pport[i] instanceof CineCapable) {
                ((CineCapable) pport[i]).setCine(cineMode);
            }
        }
    }

    /**
     * @return true if currently selected viewport is cining
     */
    public boolean getCine() {
        JComponent sp = getSelectedPort();
        if (sp instanceof CineCapable) {
            return ((CineCapable) sp).getCine();
        }
        return false;
    }

    public int getCineMode() {
        JComponent sp = getSelectedPort();
        if (sp instanceof CineCapable) {
            return ((CineCapable) sp).getCineMode();
        }
        return 0;
    }

    /**
     * Applies to the selected port only, unlike the other cine setters, which reach every
     * CineCapable port.
     */
    public void setCineMode(int mode) {
        JComponent sp = getSelectedPort();
        if (sp instanceof CineCapable) {
            ((CineCapable) sp).setCineMode(mode);
        }
    }

    /**
     * @param cineRate new cine rate for all viewports
     */
    public void setCineRate(int cineRate) {
        for (int i = 0; i < pport.length; i++) {
            if (pport[i] instanceof CineCapable) {
                ((CineCapable) pport[i]).setCineRate(cineRate);
            }
        }
    }

    /**
     * @return cine rate of current selected viewport
     */
    public int getCineRate() {
        JComponent sp = getSelectedPort();
        if (sp instanceof CineCapable) {
            return ((CineCapable) sp).getCineRate();
        }
        // Default rate 1 when the selected port is not CineCapable.
        return 1;
    }

    /**
     * @param offset new cine offset
     */
    public void setOffset(int offset) {
        for (int i = 0; i < pport.length; i++) {
            if (pport[i] instanceof CineCapable) {
                ((CineCapable) pport[i]).setOffset(offset);
            }
        }
    }

    /**
     * @return cine offset of the current selected viewport
     */
    public int getOffset() {
        JComponent sp = getSelectedPort();
        if (sp instanceof CineCapable) {
            return ((CineCapable) sp).getOffset();
        }
        return 0;
    }
    /**
     * @param startOffset new cine start offset
     */
    public void setStartOffset(int startOffset) {
        for (int i = 0; i < pport.length; i++) {
            if (pport[i] instanceof CineCapable) {
                ((CineCapable) pport[i]).setStartOffset(startOffset);
            }
        }
    }
    /**
     * @return offset of the current selected viewport
     */
    public int getStartOffset() {
        JComponent sp = getSelectedPort();
        if (sp instanceof CineCapable) {
            return ((CineCapable) sp).getStartOffset();
        }
        return 0;
    }
    /**
     * @param endOffset new cine end offset
     */
    public void setEndOffset(int endOffset) {
        for (int i = 0; i < pport.length; i++) {
            if (pport[i] instanceof CineCapable) {
                ((CineCapable) pport[i]).setEndOffset(endOffset);
            }
        }
    }
    /**
     * @return end offset of the current selected viewport
     */
    public int getEndOffset() {
        JComponent sp = getSelectedPort();
        if (sp instanceof CineCapable) {
            return ((CineCapable) sp).getEndOffset();
        }
        return 0;
    }
    /**
     * @return number of frames in selected viewport
     */
    public int getMaxFrame() {
        JComponent sp = getSelectedPort();
        if (sp instanceof CineCapable) {
            return ((CineCapable) sp).getMaxFrame();
        }
        return 0;
    }
    /**
     * @return number of frames viewed in selected viewport
     */
    public int getNumberShown() {
        JComponent sp = getSelectedPort();
        if (sp instanceof CineCapable) {
            return ((CineCapable) sp).getNumberShown();
        }
        return 0;
    }

    /**
     * @return frame skip
     */
    public int getCineSkip() {
        JComponent sp = getSelectedPort();
        if (sp instanceof CineCapable) {
            return ((CineCapable) sp).getCineSkip();
        }
        return 0;
    }
    /**
     * @param skip new frame skip
     */
    public void setCineSkip(int skip) {
        for (int i = 0; i < pport.length; i++) {
            if (pport[i] instanceof CineCapable) {
                ((CineCapable) pport[i]).setCineSkip(skip);
            }
        }
    }
    /**
     * @param clazz (@see AnnotationGenerator)
     * @param prop  (@see AnnotationGenerator)
     */
    public void setAnnotationGenerator(Class clazz, Properties prop) {
        for (int i = 0; i < pport.length; i++) {
            if (pport[i] instanceof AnnotCapable) {
                ((AnnotCapable) pport[i]).setAnnotationGenerator(clazz, prop);
            }
        }
    }
    /**
     * @return true if visible
     */
    public boolean isAnnotationVisible() {
        JComponent sp = getSelectedPort();
        if (sp instanceof AnnotCapable) {
            return ((AnnotCapable) sp).isAnnotationVisible();
        }
        return false;
    }
    /**
     * @param group   ALLGroup
     * @param enabled if true - add otherwise remove
     */
    public void setAnnotationGroup(String group, boolean enabled) {
        for (int i = 0; i < pport.length; i++) {
            if (pport[i] instanceof AnnotCapable) {
                ((AnnotCapable) pport[i]).setAnnotationGroup(group, enabled);
            }
        }
    }
    /**
     * @param fields ALLItems
     * @param hid    if true - add otherwise remove
     */
    public void setAnnotationItems(String[] fields, boolean hid) {
        for (int i = 0; i < pport.length; i++) {
            if (pport[i] instanceof AnnotCapable) {
                ((AnnotCapable) pport[i]).setAnnotationItems(fields, hid);
            }
        }
    }
    /**
     * @param visible true - add generator otherwise remove
     */
    public void setAnnotationVisible(boolean visible) {
        for (int i = 0; i < pport.length; i++) {
            if (pport[i] instanceof AnnotCapable) {
                ((AnnotCapable) pport[i]).setAnnotationVisible(visible);
            }
        }
    }
    /**
     * @return current/selected annotation generator of selected viewport 
     */
    public XpAnnotationGenerator getAnnotationGenerator() {
        JComponent sp = getSelectedPort();
        if (sp instanceof AnnotCapable) {
            return ((AnnotCapable) sp).getAnnotationGenerator();
        }
        return null;
    }
    /**
     * @return number of frames in the selected viewport
     */
    public int getNumFrames() {
        JComponent sp = getSelectedPort();
        if (sp instanceof FramePositioningCapable) {
            return ((FramePositioningCapable) sp).getNumFrames();
        }
        return 0;
    }

    /**
     * @param index new frame index
     */
    public void setFrameIndex(int index) {
        for (int i = 0; i < pport.length; i++) {
            if (pport[i] instanceof FramePositioningCapable) {
                ((FramePositioningCapable) pport[i]).setFrameIndex(index);
            }
        }
    }
    /**
     * @return display frame index of the selected viewport
     */
    public int getFrameIndex() {
        JComponent sp = getSelectedPort();
        if (sp instanceof FramePositioningCapable) {
            return ((FramePositioningCapable) sp).getFrameIndex();
        }
        return 0;
    }

    /**
     * Constant white; it does not reflect colors passed to setAnnotationColor.
     */
    public Color getAnnotationColor() {
        return Color.white;
    }

    /**
     * @param atColor set annotation color of all viewports
     */
    public void setAnnotationColor(Color atColor) {
        for (int i = 0; i < pport.length; i++) {
            if (pport[i] instanceof AnnotCapable) {
                ((AnnotCapable) pport[i]).setAnnotationColor(atColor);
            }
        }
    }

    /**
     * @param language set annotation language of all viewports
     */
    public void setAnnotationLanguage(String language) {
        for (int i = 0; i < pport.length; i++) {
            if (pport[i] instanceof AnnotCapable) {
                ((AnnotCapable) pport[i]).setAnnotationLanguage(language);
            }
        }
    }

    /**
     * @param fields - tag definition
     * @param b      - if true the group of fields would be shown - otherwise removed
     */
    public void queryAnnotationItems(String[] fields, boolean[] b) {
        // b is filled by the selected port; when that port is not AnnotCapable, b is left
        // untouched.
        JComponent sp = getSelectedPort();
        if (sp instanceof AnnotCapable) {
            ((AnnotCapable) sp).queryAnnotationItems(fields, b);
        }
    }

    /**
     * @param field field name
     * @return true if the given filed is visible
     */
    public boolean queryAnnotationItem(String field) {
        JComponent sp = getSelectedPort();
        if (sp instanceof AnnotCapable) {
            return ((AnnotCapable) sp).queryAnnotationItem(field);
        }
        return false;
    }

    /**
     * @param roi A ROI actor to add to the captured image
     */
    public void add(RoiActor roi) {
        // The same RoiActor instance is handed to every ROICapable port.
        for (int i = 0; i < pport.length; i++) {
            if (pport[i] instanceof ROICapable) {
                ((ROICapable) pport[i]).add(roi);
            }
        }
    }

    /**
     * @return A List of ROI actors
     */
    public List getRois() {
        JComponent sp = getSelectedPort();
        if (sp instanceof ROICapable) {
            return ((ROICapable) sp).getRois();
        }
        return null;
    }

    /**
     * @param roi ROI actor to be removed
     * @return always true
     */
    public boolean remove(RoiActor roi) {
        for (int i = 0; i < pport.length; i++) {
            if (pport[i] instanceof ROICapable) {
                ((ROICapable) pport[i]).remove(roi);
            }
        }
        // true regardless of what the ports did.
        return true;
    }
    /**
     * @return current selected roi actor
     */
    public RoiActor getRoi() {
        JComponent sp = getSelectedPort();
        if (sp instanceof ROICapable) {
            return ((ROICapable) sp).getRoi();
        }
        return null;
    }

    /**
     * @param cont Container to add ROI actors
     */
    public void setComponentCreator(ComponentCreator cont) {
        for (int i = 0; i < pport.length; i++) {
            if (pport[i] instanceof ROICapable) {
                ((ROICapable) pport[i]).setComponentCreator(cont);
            }
        }
    }
    /**
     * @return Registered Container
     */
    public ComponentCreator getComponentCreator() {
        JComponent sp = getSelectedPort();
        if (sp instanceof ROICapable) {
            return ((ROICapable) sp).getComponentCreator();
        }
        return null;
    }
    /**
     * @return Printable instance
     */
    public Printable getPrintable() {
        // The returned Printable shifts the origin by width over height and height over width of
        // the imageable area before delegating to print, which then adds its own translate and
        // scale; a 468 by 648 area gives a shift of about 0.72 by 1.38 units.
        return new Printable() {
            public int print(Graphics graphics, PageFormat pageFormat, int i) {
                ((Graphics2D)graphics).translate(pageFormat.getImageableWidth() / pageFormat.getImageableHeight(),
                                                 pageFormat.getImageableHeight() /
                                                 pageFormat.getImageableWidth());
                return XPscreen.this.print(graphics, pageFormat, i);
            }
        };
    }

    /**
     * Pass a image filter to all registered viewports
     */
    public void addImageOp(XpImageOp imgOp) {
        // The same filter instance goes to every ImageOpCapable port.
        for (int i = 0; i < pport.length; i++) {
            if (pport[i] instanceof ImageOpCapable) {
                ((ImageOpCapable) pport[i]).addImageOp(imgOp);
            }
        }
    }

    /**
     * @return the filters registered with a given viewport
     */
    public List getImageOps() {
        JComponent sp = getSelectedPort();
        if (sp instanceof ImageOpCapable) {
            return ((ImageOpCapable) sp).getImageOps();
        }
        return null;
    }

    /**
     * Clear all the image filters of all registered viewports
     */
    public void clearImageOps() {
        for (int i = 0; i < pport.length; i++) {
            if (pport[i] instanceof ImageOpCapable) {
                ((ImageOpCapable) pport[i]).clearImageOps();
            }
        }
    }

    /**
     * Black placeholder panel for slots with no real viewport; setLayout, reset and addPort create
     * them.
     */
    public static class EmptyPort extends JPanel {
        public EmptyPort() {
            setBackground(Color.black);
        }

    }

}
