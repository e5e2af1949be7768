/*
 * Shows a selector above a CardLayout of XPcaPanels; XPcontrolArea uses it when there are more
 * tool panels than tabs allow. Each added panel becomes a card keyed by its class name. The
 * selector translates display names to those keys. Its action listener switches the card, stopping
 * the panel that was shown and starting the new one. The "ctl.selector" property can name a
 * replacement selector class; otherwise SimpleSelector, a plain combo box, is used.
 */
package com.ge.med.terra.xpv.base;

import com.ge.med.ptk.PtkBorderFactory;
import com.ge.med.terra.xpv.ui.XPui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * This class is used to build combo box for XPcontrolArea
 */
public class XPcomboPanel extends JPanel {

    JPanel toolPanel = new JPanel();
    JPanel controlPanels = new JPanel();
    JPanel selectorPanel = new JPanel();
    /**
     * Default selector, kept unless the constructor builds the class named by "ctl.selector".
     */
    XpSelector selector = new SimpleSelector();
    int numPanels;
    CardLayout controlPanelCards = new CardLayout(0, 0);
    /**
     * Class name of the first panel added; it is set only once.
     */
    String first = null;
    /**
     * Maps a panel's class name to the panel, so changeControlView can find which panel to start.
     */
    HashMap map = new HashMap();
    /**
     * Panel currently shown; it receives panelStop before the next switch.
     */
    XPcaPanel shownPanel;

    public XPcomboPanel() {
        // With null properties, the getProperty call below throws NullPointerException, which the
        // outer catch absorbs, so the default SimpleSelector stays.
        this(null, null);
    }

    public XPcomboPanel(Properties properties, XPcaPanel[] panels) {
        String sel;
        Class<?> cls;
        Constructor<?> constr;

        // First, try to obtain a Selector implementation from properties
        //
        try {
            sel = properties.getProperty("ctl.selector");
            if (sel != null) {
                cls = XPcomboPanel.class;
                try {
                    // Prefers a constructor that takes the XPcaPanel array. If there is none, the
                    // selector class's no-arg constructor is used instead.
                    constr = Class.forName(sel).getConstructor(panels.getClass());
                } catch (NoSuchMethodException nsme) {
                    constr = null;
                }
                if (constr != null) {
                    selector = (XpSelector) constr.newInstance(new Object[]{panels});
                } else {
                    cls = getClass();
                    selector = (XpSelector) Class.forName(sel).newInstance();
                }
                selector.setProperties(properties);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // build GUI
        //
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // add action listener
        selector.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                changeControlView();
            }
        });

        // set colors
        toolPanel.setBorder(PtkBorderFactory.createRaisedBorder());
        this.setBackground(XPui.p8());
        // A null background makes Swing use the parent's background, so these panels show this
        // panel's XPui.p8 color.
        toolPanel.setBackground(null);
        controlPanels.setBackground(null);
        selectorPanel.setBackground(null);
        selector.setBackground(null);
        selector.setForeground(Color.white);
    }

    /**
     * For SimpleSelector the argument is a display name. Selecting a different item fires the
     * action listener and so switches the card.
     */
    public void showPanel(String panelName) {
        selector.setSelectedItem(panelName);
    }

    /**
     * Order matters: stop the old panel, show the card, then start the new one. If the name
     * matches no card, CardLayout.show does nothing, shownPanel becomes null, and no panel is
     * started.
     */
    private void changeControlView() {
        if (shownPanel != null) {
            shownPanel.panelStop();
        }
        String panelName = selector.getSelectedItem();
        controlPanelCards.show(controlPanels, panelName);
        shownPanel = (XPcaPanel) map.get(panelName);
        if (shownPanel == null) {
            return;
        }
        shownPanel.panelStart();
    }

    private void jbInit() throws Exception {
        this.setLayout(new BorderLayout());
        this.setMinimumSize(new Dimension(10, 10));
        toolPanel.setLayout(new BorderLayout());
        selectorPanel.setLayout(new BorderLayout());
        controlPanels.setLayout(controlPanelCards);

        selectorPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
        controlPanels.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 2));

        this.add(toolPanel, BorderLayout.CENTER);
        toolPanel.add(selectorPanel, BorderLayout.NORTH);
        selectorPanel.add(selector, BorderLayout.CENTER);
        toolPanel.add(controlPanels, BorderLayout.CENTER);
    }

    /**
     * add panel to the card layout
     */
    public void addPanel(String name, XPcaPanel panel, Icon icon,
            String tipText) {
        if (first == null) {
            first = panel.getClass().getName();
            controlPanelCards.show(controlPanels, first);
        }
        // Panels of the same class share a key, so a later one replaces the earlier one in map and
        // in the card lookup.
        controlPanels.add(panel, panel.getClass().getName());
        map.put(panel.getClass().getName(), panel);
        selector.addElement(panel, name, icon, tipText);
    }

    /**
     * tell combo panel to send actions to the radiologyScreen
     */
    public void setScreen(XPscreen screen) {
        // Only the selector receives the screen; the cards get theirs from XPcontrolArea.
        selector.setScreen(screen);
    }

    /**
     *  SimpleSelector selector that items' names are shown one at a time
     */
    static class SimpleSelector extends XpSelector {

        JComboBox cb = new JComboBox();
        DefaultComboBoxModel cbm = new DefaultComboBoxModel();
        /**
         * Maps each display name to its panel's class name, which is the card key.
         */
        Map nameMap = new HashMap();

        public SimpleSelector() {
            this.setLayout(new BorderLayout());
            this.add(cb);
            cb.setModel(cbm);
        }

        @Override
        public void addActionListener(ActionListener listener) {
            cb.addActionListener(listener);
        }

        @Override
        public void setProperties(Properties properties) {
        }

        @Override
        public void setSelectedItem(String name) {
            cbm.setSelectedItem(name);
        }

        @Override
        public String getSelectedItem() {
            // For example, after addElement(panel of class a.B, "Filters", ...), choosing
            // "Filters" returns "a.B". When nothing is selected, this returns null.
            return (String) nameMap.get(cb.getSelectedItem());
        }

        /** add a new element to the list with name which follows the panel. */
        @Override
        public void addElement(XPcaPanel panel, String name, Icon icon,
                String description) {
            // A repeated display name keeps only its last class name here, while the combo lists
            // it twice.
            nameMap.put(name, panel.getClass().getName());
            cbm.addElement(name);
        }

        @Override
        public void setSelectedApplication(String appName) {
        }
    }
}
