/*
 * Container that builds and hosts the tool panels. setProperties loads the classes listed in
 * "ControlAreas" and chooses a layout by their count: a single panel fills the pad, up to
 * stackLimit go in a tabbed pane (with stacked tabs above tabLimit), and more go in an
 * XPcomboPanel. An optional "TopControlArea" panel occupies slot 0 of ctlPanels and sits north.
 * setScreen gives the screen to every panel and subscribes to screen property and container
 * events, then rebroadcasts each event to all panels. Panels created by setProperties receive the
 * screen only if setScreen runs afterwards.
 */
package com.ge.med.terra.xpv.base;

import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.xpv.onport.XPopControlFactory;
import com.ge.med.terra.xpv.ui.TitlePanel;
import com.ge.med.terra.xpv.util.XPutil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.beans.Beans;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Properties;
import java.util.logging.Level;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.SoftBevelBorder;

/**
 *  MuVP struct class. This is the container of the control panels.
 */
public class XPcontrolArea extends JPanel {

    JPanel panelXYZ = new JPanel();
    protected TitlePanel tPanel = new TitlePanel(0);
    JPanel innerPanel = new JPanel();
    /**
     * Null unless the tabbed layout was chosen or addToTab created one.
     */
    JTabbedPane panelSet = null;
    /**
     * Slot 0 holds the top panel whenever topSlot is true. The other slots follow the
     * "ControlAreas" order.
     */
    protected XPcaPanel[] ctlPanels = {};
    JPanel tpanelPad = new JPanel();
    /**
     * Set only when the combo layout is chosen.
     */
    protected XPcomboPanel comboPanel = null;
    XPscreen screen_ = null;
    public Color baseColor = null;
    Border softBev = new SoftBevelBorder(SoftBevelBorder.RAISED);
    /**
     * Maximum panel count that still uses plain tabs.
     */
    private int tabLimit = 3;
    /**
     * Maximum panel count that uses tabs at all; setProperties keeps it at least tabLimit.
     */
    private int stackLimit = 5;
    private boolean topSlot = false;

    /**
     * Valid only after setProperties has chosen the combo layout; otherwise comboPanel is null.
     */
    public XpSelector getSelector() {
        return comboPanel.selector;
    }

    /** Default constructor */
    public XPcontrolArea() {

        // Registers the UI class names looked up by these IDs, which the stacked tabbed pane
        // needs. This is skipped in a bean design tool.
        if (!Beans.isDesignTime()) {
            UIManager.getLookAndFeelDefaults().put("StackedTabsUI", CuiStackedTabsUI.class.getName());
            UIManager.getLookAndFeelDefaults().put("PaletteComboBoxUI", "com.ge.med.terra.xpv.ui.CuiPaletteComboBoxUI");
        }

        try {
            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace();
            XPutil.getLogger().log(Level.SEVERE, "XPcontrolArea creation failed", ex);
        }
        // The new Exception records the creation call stack in the log.
        XPutil.getLogger().log(Level.FINEST, "XPcontrolArea is created", new Exception());
    }

    /** Initiate the conponents in the container. */
    void jbInit() throws Exception {
        panelXYZ.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));

        panelXYZ.setOpaque(false);
        this.setLayout(new BorderLayout());
        panelXYZ.setLayout(new BorderLayout());
        innerPanel.setLayout(new BorderLayout());
        tPanel.setTitle("Tools");
        tpanelPad.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        tpanelPad.setLayout(new BorderLayout());
        tpanelPad.add(tPanel, BorderLayout.CENTER);
        panelXYZ.add(tpanelPad, BorderLayout.CENTER);
        tPanel.add(innerPanel, BorderLayout.CENTER);
        // The panel goes north unless the system property "CenterTopPanel" is set to any value.
        this.add(panelXYZ, null == System.getProperty("CenterTopPanel") ? BorderLayout.NORTH : BorderLayout.CENTER);

        setBackground(null);
        innerPanel.setBackground(UIManager.getColor("P10"));
        panelXYZ.setBackground(null);
        tpanelPad.setBackground(null);
    }

    public static void main(String[] args) {
        JWindow ww = new JWindow();
        XPcontrolArea xp = new XPcontrolArea();
        ww.getContentPane().add(xp);
        ww.setBounds(64, 200, 200, 824+0);
        ww.setVisible(true);
    }

    /** Get reference to the RadiologyScreen */
    public XPscreen getScreen() {
        return screen_;
    }

    /**
     * Binds the keystroke for the whole focused window. The action's NAME is the map key, with
     * toString as the fallback, so a second action with the same name replaces the first.
     */
    public void addKeyEventInputActionMap(KeyStroke ks, Action action) {
        String id = (String) action.getValue(Action.NAME);
        if (id == null) {
            id = action.toString();
        }
        this.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, id);
        this.getActionMap().put(id, action);
    }

    public void setProperties(Properties props) {
        String str;

        str = props.getProperty("ControlArea.TabStyleLimit");
        if (str != null)
            tabLimit = Integer.parseInt(str);

        str = props.getProperty("ControlArea.StackStyleLimit");
        if (str != null)
            stackLimit = Integer.parseInt(str);

        // For example, TabStyleLimit=6 and StackStyleLimit=4 give stackLimit 6. A non-numeric
        // limit throws NumberFormatException out of this method.
        stackLimit = Math.max(tabLimit, stackLimit);

        // Decoration defaults to off, which means setNoTitleBorder(true).
        tPanel.setNoTitleBorder(!Boolean.parseBoolean(props.getProperty("ctl.showDecoration", "false")));

        // extract "ControlAreas" property
        //
        str = props.getProperty("ControlAreas");
        String[] controlAreas = new String[0];

        if (str != null) {
            // Whitespace around commas is dropped: "a.B , c.D" gives {"a.B","c.D"}. An empty value
            // gives one empty name, which fails to load and becomes a placeholder.
            controlAreas = str.split("\\s*,\\s*");
        }


        // reserve XPcaPanel[0] for TopControlArea.
        //
        int offs = 0;
        str = props.getProperty("TopControlArea");
        if (str != null) {
            offs = 1;
        }
        ctlPanels = new XPcaPanel[offs + controlAreas.length];
        // Slot 0 is reserved here and filled later by addTopCtlArea.
        topSlot = offs == 1;

        for (int i = offs; i < ctlPanels.length; ++i) {
            String className = controlAreas[i-offs];
            try {
                Class<?> cls = Class.forName(className);
                Object obj = cls.newInstance();
                // A class that is not an XPcaPanel gets wrapped. A Component is added inside the
                // wrapper and its getName becomes the title. Any other object is dropped, and only
                // its class name remains as the title.
                if (!XPcaPanel.class.isInstance(obj)) {
                    XPcaPanel pa = new XPcaPanel();
                    pa.setLayout(new BorderLayout());
                    String name = cls.getName();
                    if (obj instanceof Component) {
                        pa.add((Component) obj);
                        name = ((Component) obj).getName();
                    }
                    // The control area is not yet attached at this point, so setTitle skips the
                    // tab update.
                    pa.setTitle(name);
                    obj = pa;
                }
                ctlPanels[i] = (XPcaPanel) obj;
                ctlPanels[i].setBackground(null);
                ctlPanels[i].setProperties(props);
                ctlPanels[i].setControlArea(this);
            } catch (Exception ex) {
                XPutil.getLogger().log(Level.INFO, "XPcontrolArea.setProperties()...class not found " + className, ex);
                ex.printStackTrace();
                // A panel that was already assigned before a later step failed is kept. Otherwise
                // a placeholder titled with the class name is used, so every slot from offs onward
                // is non-null.
                if (ctlPanels[i] == null) {
                    ctlPanels[i] = new XPcaPanel();
                    ctlPanels[i].setTitle(className);
                }
            }


        }
        // With the default limits 3 and 5: one panel goes directly in the pad; 0, 2 or 3 use plain
        // tabs; 4 or 5 use stacked tabs; 6 or more use the combo.
        if (controlAreas.length == 1) {
            tpanelPad.removeAll();
            // The panel replaces the titled tools panel in the pad, so no title or tabs appear.
            tpanelPad.add(ctlPanels[offs], BorderLayout.CENTER);
            tpanelPad.setBackground(null);
        } else if (controlAreas.length <= this.stackLimit) {
            if (controlAreas.length > this.tabLimit)
                panelSet = new JTabbedPane() {
                           @Override
                    public String getUIClassID() {
                        // This ID selects the UI that the constructor registered under
                        // "StackedTabsUI".
                        return "StackedTabsUI"; } };
            else {
                panelSet = new JTabbedPane();
            }

            // k is the tab index for the panel at slot i.
            int k = 0;
            for (int i = offs; i < ctlPanels.length; ++i) {
                try {
                    addToTab(ctlPanels[i]);
                    panelSet.setToolTipTextAt(k, ctlPanels[i].getPanelDescription());
                } catch (Exception ex) {
                    XPutil.getLogger().log(Level.INFO, "fail to load " + controlAreas[i-offs] + " class", ex);
                }

                ++k;
            }
            panelSet.setTabPlacement(JTabbedPane.TOP);
        } else {
            comboPanel = new XPcomboPanel(props, ctlPanels);
            tPanel.setTitle("");
            for (int i = offs; i < ctlPanels.length; ++i) {
                try {
                    // Placeholders for classes that failed to load fail here again, so they are
                    // left out of the combo.
                    Class.forName(controlAreas[i-offs]);
                    XPcaPanel ti = ctlPanels[i];
                    ti.setProperties(props);
                    ti.setControlArea(this);
                    comboPanel.addPanel(ti.getTitle(), ti, ti.getIcon(), ti.getPanelDescription());
                } catch (Exception e) {
                    System.err.println(controlAreas[i - offs]);
                    System.err.println(e);
                    e.printStackTrace();
                }
            }
        }
        if (panelSet != null) {
            panelSet.setOpaque(false);
            innerPanel.add(panelSet, BorderLayout.CENTER);
            if(panelSet.getFont() == null){
                System.out.println("null");
            }
        }
        if (comboPanel != null) {
            innerPanel.add(comboPanel, BorderLayout.CENTER);
        }
        // Runs last so that slot 0, reserved above, is filled.
        this.addTopCtlArea(props);
    }

    /**
     * Creates a plain tabbed pane if none exists. With the base getTitle, which never returns
     * null, the tab is either a text tab or, when an icon is set, a LabelIcon tab.
     */
    public void addToTab(XPcaPanel panel) {

        Icon icon = panel.getIcon();
        String name = panel.getTitle();
        if (panelSet == null) {
            System.out.println("need to create panel");
            panelSet = new JTabbedPane();
            innerPanel.add(panelSet, BorderLayout.CENTER);
        }
        if (icon == null && name == null) {
            panelSet.add(panel);
        } else if (icon == null && name != null) {
            panelSet.add(panel, name);
        } else if (icon != null && name == null) {
            panelSet.add(panel, icon);
        } else if (icon != null && name != null) {
            panelSet.add(panel, new LabelIcon(this, name, icon));
        }
    }

    /**
     * Loads the panel named by the "TopControlArea" property into slot 0.
     */
    public void addTopCtlArea(Properties props) {

        String cl = null;
        // extract "TopControlArea" property
        //
        cl = props.getProperty("TopControlArea");
        if (cl != null) {

            try {
                Class<?> cls = Class.forName(cl);
                ctlPanels[0] = (XPcaPanel) (cls.newInstance());
                panelXYZ.add(ctlPanels[0], BorderLayout.NORTH);
                ctlPanels[0].setProperties(props);
                ctlPanels[0].setControlArea(this);
            } catch (Exception ex) {
                XPutil.getLogger().log(Level.INFO, "fail to load " + cl + " class", ex);
                if (ctlPanels[0] == null) {
                    ctlPanels[0] = new XPcaPanel();
                }
            }

            XPopControlFactory.getFactory().setProperties(props);
        }
    }

    /**
     * Inserts top at slot 0. For example, [A,B] with no reserved slot becomes [top,A,B], while a
     * reserved slot is simply overwritten. The panel receives null properties.
     */
    public void addTopCtlArea(XPcaPanel top) {

        if (ctlPanels == null || ctlPanels.length == 0) {
            ctlPanels = new XPcaPanel[1];
        } else if (!topSlot) {
            XPcaPanel[] panels = new XPcaPanel[ctlPanels.length + 1];
            System.arraycopy(ctlPanels, 0, panels, 1, ctlPanels.length);
            ctlPanels = panels;
        }
        topSlot = true;
        ctlPanels[0] = top;
        panelXYZ.add(ctlPanels[0], BorderLayout.NORTH);
        ctlPanels[0].setProperties(null);
        ctlPanels[0].setControlArea(this);
    }

    public void setHeader(ScreenHeader header) {
        for (int i = 0; i < ctlPanels.length; ++i) {
            ctlPanels[i].setHeader(header);
        }
    }

    public void setScreen(XPscreen screen) {
        this.screen_ = screen;
        for (int i = 0; i < ctlPanels.length; ++i) {
            ctlPanels[i].setScreen(screen);
        }
        // The event carries the old and new port indices as Integer values, which are forwarded to
        // every panel.
        screen.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent e) {
                if (e.getPropertyName().equals("parent_port_changed")) {
                    selectionChanged(((Integer) e.getOldValue()).intValue(),
                                     ((Integer) e.getNewValue()).intValue());
                }
            }
        });
        screen.addPropertyChangeListener("ViewportContext",
                new PropertyChangeListener() {
            @Override
            public void propertyChange(final PropertyChangeEvent e) {
                viewportContextChanged((ViewportContext) e.getNewValue());
            }
        });
        // Each child added to the screen is passed to every panel.
        screen.addContainerListener(new ContainerListener() {
            @Override
            public void componentAdded(ContainerEvent e) {
                for (int i = 0; i < ctlPanels.length; ++i) {
                    ctlPanels[i].screenComponentAdded((JComponent)e.getChild());
                }
            }

            @Override
            public void componentRemoved(ContainerEvent e) {
            }
        });
        if (comboPanel != null) {
            comboPanel.setScreen(screen);
        }
    }

    public void setToolsPanelTitle(String str) {
        tPanel.setTitle(str);
    }

    public String getToolsPanelTitle() {
        return tPanel.getTitle();
    }

    /**
     * In tabbed mode this matches titles without regard to case, skips the top slot, and selects
     * the first match; otherwise it defers to the combo selector.
     */
    public void showPanel(String panelName) {
        if (panelSet != null) {
            for (int k = topSlot ? 1 : 0; k < ctlPanels.length; ++k) {
                XPcaPanel pa = ctlPanels[k];
                if (pa.getTitle().equalsIgnoreCase(panelName)) {
                    panelSet.setSelectedComponent(pa);
                    panelSet.repaint();
                    break;
                }
            }
        } else {
            comboPanel.showPanel(panelName);
        }
    }

    public void selectionChanged(int oldPort, int newPort) {
        for (int i = 0; i < ctlPanels.length; ++i) {
            ctlPanels[i].selectionChanged(oldPort, newPort);
        }
    }

    public void viewportContextChanged(ViewportContext e) {
        for (int i = 0; i < ctlPanels.length; ++i) {
            ctlPanels[i].ViewportContextChanged(e);
        }
    }

    public void setData(DMObject[] dmobjs) {
        for (int i = 0; i < ctlPanels.length; ++i) {
            ctlPanels[i].setData(dmobjs);
        }
    }

    /**
     * Returns the internal array itself, including the top slot.
     */
    public XPcaPanel[] getControlPanels() {
        return ctlPanels;
    }
}
