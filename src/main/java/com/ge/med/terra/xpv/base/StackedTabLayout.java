/*
 * Lays out a tabbed pane whose tab size and content bounds come from the CuiStackedTabsUI it is
 * given. The selected tab's component gets the content bounds less the UI's content border insets
 * and is shown; every other component is hidden. Preferred and minimum sizes share one
 * computation. It takes the widest and tallest component plus the border insets, then adds one
 * tab-minimum height per tab, as if the tabs were stacked above the content.
 */
package com.ge.med.terra.xpv.base;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JTabbedPane;

/**
 * Layout of a tabbed pane painted by CuiStackedTabsUI: the selected tab's component
 * fills the content bounds of the UI, inside the content border; the others are hidden.
 */
public class StackedTabLayout implements LayoutManager
{
    protected CuiStackedTabsUI ui_;

    public StackedTabLayout(CuiStackedTabsUI ui)
    {
        ui_ = ui;
    }

    /**
     * Components are reached through the tab pane's indexes at layout time, so nothing is recorded
     * here.
     */
    public void addLayoutComponent(String name, Component comp)
    {
    }

    public void removeLayoutComponent(Component comp)
    {
    }

    public Dimension preferredLayoutSize(Container parent)
    {
        return size(parent, true);
    }

    public Dimension minimumLayoutSize(Container parent)
    {
        return size(parent, false);
    }

    private Dimension size(Container parent, boolean preferred)
    {
        JTabbedPane tabPane = (JTabbedPane) parent;
        // One tab's minimum size: its width is the floor for the total width, and its height is
        // counted once per tab.
        Dimension tab = ui_.calculateTabMinimum(tabPane);
        Insets content = ui_.contentBorder_.getBorderInsets(tabPane);
        int w = tab.width;
        int h = 0;
        for (int i = 0; i < tabPane.getTabCount(); i++)
        {
            Component c = tabPane.getComponentAt(i);
            if (c != null)
            {
                Dimension d = (preferred ? c.getPreferredSize() : c.getMinimumSize());
                w = Math.max(w, d.width + content.left + content.right);
                h = Math.max(h, d.height + content.top + content.bottom);
            }
        }
        Insets insets = tabPane.getInsets();
        return new Dimension(w + insets.left + insets.right,
                             h + tab.height * tabPane.getTabCount() + insets.top + insets.bottom);
    }

    public void layoutContainer(Container parent)
    {
        JTabbedPane tabPane = (JTabbedPane) parent;
        Component selected = tabPane.getSelectedComponent();
        Rectangle bounds = ui_.calculateContentBounds(tabPane);
        Insets content = ui_.contentBorder_.getBorderInsets(tabPane);

        for (int i = 0; i < tabPane.getTabCount(); i++)
        {
            Component c = tabPane.getComponentAt(i);
            if (c == null)
            {
                continue;
            }
            if (c == selected)
            {
                // Width and height are clamped at zero, so a pane smaller than its border insets
                // never gives the component a negative size.
                c.setBounds(bounds.x + content.left,
                            bounds.y + content.top,
                            Math.max(0, bounds.width - content.left - content.right),
                            Math.max(0, bounds.height - content.top - content.bottom));
                c.setVisible(true);
            }
            else
            {
                c.setVisible(false);
            }
        }
    }
}
