/*
 * A tabbed-pane look that puts every tab in one full-width column: tabs up to and including the
 * selected one sit at the top, later tabs sit at the bottom, and the selected content fills the
 * gap. createUI seeds the StackedTabs defaults into the look-and-feel table, and installUI copies
 * them into per-pane fields, with fallbacks where a lookup gives null. calculateBounds and
 * calculateContentBounds rebuild the geometry from calculateTabMinimum on every call, and paint,
 * tabForCoordinate and getTabBounds all use that geometry. installUI must run before painting or
 * mouse handling, because getTabColor, paintContentBorder and the mouse listener read tabPane_.
 */
package com.ge.med.terra.xpv.base;

import com.ge.med.ptk.PtkBorderFactory;
import com.ge.med.ptk.laf.Utilities;
import com.ge.med.ptk.utilities.VersionStamp;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.TabbedPaneUI;

/**
 * Tabbed pane UI that stacks the tabs vertically, above and below the selected content.
 */
public class CuiStackedTabsUI extends TabbedPaneUI implements SwingConstants
{
    /**
     * Only passes the arguments and a fixed marker string to VersionStamp.handleVersionQuery; no
     * UI is created.
     */
    public static void main(String[] args)
    {
        // handle version request
        VersionStamp.handleVersionQuery(args, "@(#)@BUILD_INFO@");
    }

    /**
     * Shared by every instance. The first createUI call puts the defaults into the look-and-feel
     * table, and later calls skip that step unless a new look-and-feel table lacks them.
     */
    protected static boolean initialized_ = false;

    /**
     * Set by installUI and read by getTabColor, paintContentBorder and the mouse listener.
     */
    protected JTabbedPane tabPane_;
    protected Color dummyColor_;
    /**
     * An empty anonymous component passed wherever a border or icon needs a component argument:
     * reading border insets, painting the tab border, and acting as the icon's image observer.
     */
    protected JComponent dummyComponent_ = new JComponent()
    {};
    /**
     * Lower bound on each tab's size; calculateTabMinimum takes the larger of this and the
     * measured label size in each dimension.
     */
    protected Dimension tabMinimumSize_;
    protected Color selectedBackground_;
    protected Color unselectedBackground_;
    /**
     * Padding inside the tab border; it is added both to the minimum tab size and to the border
     * insets around the label area.
     */
    protected Insets tabInsets_;
    protected Border tabBorder_;
    protected Border contentBorder_;
    /**
     * When true, the selected tab gives up its bottom border strip and the content border loses
     * its top edge, so the tab and content look like one shape. installUI replaces this initial
     * value with the look-and-feel property.
     */
    protected boolean blendBorders_ = true;
    protected int verticalAlignment_;
    protected int horizontalAlignment_;
    protected int verticalTextPosition_;
    protected int horizontalTextPosition_;
    protected int textIconGap_;

    public static ComponentUI createUI(JComponent comp)
    {
        // The defaults are put again when this class has not yet done so, or when the current
        // look-and-feel table lacks the tabInsets key, for example after the table has been
        // replaced. That one key stands as the test for the whole group.
        if (!initialized_ || UIManager.getLookAndFeelDefaults().get("StackedTabs.tabInsets") == null)
        {
            UIManager.getLookAndFeelDefaults().put("StackedTabs.verticalAlignment", new Integer(CENTER));
            UIManager.getLookAndFeelDefaults().put("StackedTabs.horizontalAlignment", new Integer(LEADING));
            UIManager.getLookAndFeelDefaults().put("StackedTabs.verticalTextPosition", new Integer(CENTER));
            UIManager.getLookAndFeelDefaults().put("StackedTabs.horizontalTextPosition", new Integer(TRAILING));
            UIManager.getLookAndFeelDefaults().put("StackedTabs.textIconGap", new Integer(4));

            // Top inset 1 and left inset 4, with no bottom or right padding.
            UIManager.getLookAndFeelDefaults().put("StackedTabs.tabInsets", new Insets(1, 4, 0, 0));
            UIManager.getLookAndFeelDefaults().put("StackedTabs.tabBorder", PtkBorderFactory.createRaisedBorder());
            UIManager.getLookAndFeelDefaults().put("StackedTabs.contentBorder", PtkBorderFactory.createRaisedBorder());
            UIManager.getLookAndFeelDefaults().put("StackedTabs.blendBorders", Boolean.TRUE);

            // Read when the defaults are put. A missing colour stays null, and getTabColor then
            // falls back on the pane's own colours.
            UIManager.getLookAndFeelDefaults().put("StackedTabs.selected", UIManager.getColor("P8"));
            UIManager.getLookAndFeelDefaults().put("StackedTabs.unselected", UIManager.getColor("P9"));

            initialized_ = true;
        }

        // A new instance for each pane, because the fields hold per-pane state.
        return new CuiStackedTabsUI();
    }

    public void installUI(JComponent component)
    {
        // A component that is not a JTabbedPane fails here with a ClassCastException.
        tabPane_ = (JTabbedPane) component;

        tabMinimumSize_ = Utilities.getUIPropertyDimension(component, "StackedTabs.tabMinimumSize");

        // Checking for null keeps later arithmetic such as Math.max(totalWidth,
        // tabMinimumSize_.width) from failing when the property is absent.
        if (tabMinimumSize_ == null)
        {
            tabMinimumSize_ = new Dimension(0, 0);
        }

        tabInsets_ = Utilities.getUIPropertyInsets(component, "StackedTabs.tabInsets");

        if (tabInsets_ == null)
        {
            tabInsets_ = new Insets(0, 0, 0, 0);
        }

        tabBorder_ = Utilities.getUIPropertyBorder(component, "StackedTabs.tabBorder");

        if (tabBorder_ == null)
        {
            tabBorder_ = new EmptyBorder(0, 0, 0, 0);
        }

        contentBorder_ = Utilities.getUIPropertyBorder(component, "StackedTabs.contentBorder");

        if (contentBorder_ == null)
        {
            contentBorder_ = new EmptyBorder(0, 0, 0, 0);
        }

        blendBorders_ = Utilities.getUIPropertyBoolean(component, "StackedTabs.blendBorders");

        selectedBackground_ = Utilities.getUIPropertyColor(component, "StackedTabs.selected");
        unselectedBackground_ = Utilities.getUIPropertyColor(component, "StackedTabs.unselected");

        // These SwingConstants values go straight to SwingUtilities.layoutCompoundLabel in paint
        // and calculateTabMinimum.
        verticalAlignment_ = Utilities.getUIPropertyInt(component, "StackedTabs.verticalAlignment");
        horizontalAlignment_ = Utilities.getUIPropertyInt(component, "StackedTabs.horizontalAlignment");
        verticalTextPosition_ = Utilities.getUIPropertyInt(component, "StackedTabs.verticalTextPosition");
        horizontalTextPosition_ = Utilities.getUIPropertyInt(component, "StackedTabs.horizontalTextPosition");
        textIconGap_ = Utilities.getUIPropertyInt(component, "StackedTabs.textIconGap");

        super.installUI(component);
        // An opaque component has its background filled by ComponentUI.update before paint runs,
        // which covers the area that paint leaves unfilled.
        component.setOpaque(true);
        component.addPropertyChangeListener(propertyChangeListener_);
        component.addMouseListener(mouseListener_);

        // The pane's layout is replaced with a StackedTabLayout that is given this UI.
        component.setLayout(new StackedTabLayout(this));

    }

    public void uninstallUI(JComponent component)
    {
        component.removeMouseListener(mouseListener_);
        component.removePropertyChangeListener(propertyChangeListener_);
        component.setOpaque(false);
        super.uninstallUI(component);
    }

    /**
     * Each tab gets the full usable width and the shared height from calculateTabMinimum; when
     * blending, the selected tab is shortened by the tab border's bottom inset. For example, with
     * a usable height of 300, four tabs of height 20, tab 1 selected and a bottom inset of 2, the
     * heights are 20, 18, 20, 20, the y values are 0, 20, 38, 58, and the used height is 78.
     */
    protected Rectangle[] calculateBounds(JTabbedPane tabPane)
    {
        Insets insets = tabPane.getInsets();
        int useableWidth = tabPane.getWidth() - (insets.left + insets.right);
        int useableHeight = tabPane.getHeight() - (insets.top + insets.bottom);
        int tabCount = tabPane.getTabCount();
        int selectedIndex = tabPane.getSelectedIndex();
        Dimension tabMinimum = calculateTabMinimum(tabPane);
        int tabHeight = tabMinimum.height;

        Rectangle[] boundses = new Rectangle[tabCount];
        int yPosition = 0;

        // The index is advanced at the end of the body, after the current tab's height has been
        // added to yPosition.
        for (int i = 0; i < tabCount; )
        {
            boundses[i] = new Rectangle(
                insets.left,
                yPosition + insets.top,
                useableWidth,
                tabHeight
            );

            if (blendBorders_)
            {
                if (i == selectedIndex)
                {
                    boundses[i].height -= tabBorder_.getBorderInsets(dummyComponent_).bottom;
                }
            }

            yPosition += boundses[i++].height;
        }

        // In the example, extraSpace is 300 - 78 = 222, so tabs 2 and 3 move to 260 and 280 and
        // the last one ends at 300. With no selection (-1), every tab moves down; if the pane is
        // too short, extraSpace is negative and the later tabs shift up and overlap.
        int extraSpace = useableHeight - yPosition;

        for (int i = selectedIndex + 1; i < tabCount; i++)
        {
            boundses[i].y += extraSpace;
        }

        return (boundses);
    }

    /**
     * Uses the same arithmetic as calculateBounds without building the array. In the example, y =
     * (1 + 1) * 20 - 2 = 38 and height = 300 - (4 * 20 - 2) = 222, which is exactly the gap
     * between the selected tab and tab 2.
     */
    protected Rectangle calculateContentBounds(JTabbedPane tabPane)
    {
        //
        // Calculate the content bounds based on the other tabs height
        //
        Insets insets = tabPane.getInsets();
        int useableWidth = tabPane.getWidth() - (insets.left + insets.right);
        int useableHeight = tabPane.getHeight() - (insets.top + insets.bottom);
        int tabCount = tabPane.getTabCount();
        int selectedIndex = tabPane.getSelectedIndex();
        Dimension tabMinimum = calculateTabMinimum(tabPane);
        int tabHeight = tabMinimum.height;
        int tabBorderHeight = (blendBorders_ ? tabBorder_.getBorderInsets(dummyComponent_).bottom : 0);

        return (new Rectangle(
            insets.left,
            insets.top + (selectedIndex + 1) * tabHeight - tabBorderHeight,
            useableWidth,
            useableHeight - (tabCount * tabHeight - tabBorderHeight)));
    }

    /**
     * Bounds are recomputed on each call, and the first rectangle that holds the point wins. A
     * point in the content area or outside every tab gives -1.
     */
    public int tabForCoordinate(JTabbedPane tabPane, int x, int y)
    {
        Rectangle[] boundses = calculateBounds(tabPane);

        for (int i = 0; i < boundses.length; ++i)
        {
            if (boundses[i].contains(x, y))
            {
                return (i);
            }
        }

        return (-1);
    }

    /**
     * An index outside 0 to tabCount - 1 throws ArrayIndexOutOfBoundsException. Each call returns
     * a newly computed rectangle.
     */
    public Rectangle getTabBounds(JTabbedPane tabPane, int tabIndex)
    {
        Rectangle[] boundses = calculateBounds(tabPane);

        return (boundses[tabIndex]);
    }

    /**
     * The tabs form a single stacked column, so there is one run.
     */
    public int getTabRunCount(JTabbedPane tabPane)
    {
        return (1);
    }

    protected void paintContentBorder(Graphics g, int x, int y, int width, int height)
    {
        // the border is painted around the selected content component
        contentBorder_.paintBorder(tabPane_.getSelectedComponent(), g, x, y, width, height);
    }

    /**
     * A selected tab takes the background of an opaque content component so that it blends into
     * the content. Otherwise it takes selectedBackground_, and then the pane's background. An
     * unselected tab takes unselectedBackground_, falling back on that tab's own background.
     */
    protected Color getTabColor(int tabIndex, boolean tabIsSelected)
    {
        Color rv;

        if (tabIsSelected)
        {
            Component content = tabPane_.getSelectedComponent();

            // Check with content first
            if (content != null &&
                content.isOpaque())
            {
                Color contentColor = content.getBackground();

                if (contentColor != null)
                {
                    rv = contentColor;
                }
                else
                {
                    // Otherwise go with this...
                    if ((rv = selectedBackground_) == null)
                    {
                        // Or fall back on this
                        rv = tabPane_.getBackground();
                    }
                }
            }
            else
            {
                // Don't bother with contents
                if ((rv = selectedBackground_) == null)
                {
                    // Or fall back on this
                    rv = tabPane_.getBackground();
                }
            }
        }
        else
        {
            if ((rv = unselectedBackground_) == null)
            {
                rv = tabPane_.getBackgroundAt(tabIndex);
            }
        }

        return (rv);
    }

    public void paint(Graphics g, JComponent c)
    {
        Graphics2D g2D = (Graphics2D) g;
        JTabbedPane tabPane = (JTabbedPane) c;
        Rectangle[] boundses = calculateBounds(tabPane);
        Rectangle contentBounds = calculateContentBounds(tabPane);
        String title;
        Icon icon;
        int selectedIndex = tabPane.getSelectedIndex();
        Insets borderInsets = tabBorder_.getBorderInsets(dummyComponent_);
        // The label area is the tab bounds less both the border insets and tabInsets_.
        Insets internalInsets = new Insets(
            borderInsets.top + tabInsets_.top,
            borderInsets.left + tabInsets_.left,
            borderInsets.bottom + tabInsets_.bottom,
            borderInsets.right + tabInsets_.right
        );

        for (int i = 0; i < boundses.length; ++i)
        {
            boolean isSelected = (i == selectedIndex);

            g.setColor(dummyColor_ = getTabColor(i, isSelected));

            // Extend the fill over the bottom border of the selected tab when blending borders
            int whoCaresAboutBorder = (isSelected && blendBorders_ ? borderInsets.bottom : 0);

            // The clip is saved here and restored after the border, so that later tabs and the
            // content border are not limited to this tab's rectangle.
            Shape clip = g.getClip();

            g.fillRect(
                boundses[i].x + borderInsets.left,
                boundses[i].y + borderInsets.top,
                boundses[i].width - (borderInsets.left + borderInsets.right) ,
                boundses[i].height - (borderInsets.top + borderInsets.bottom) + whoCaresAboutBorder);

            // Clip off any border that sticks out
            g.clipRect(boundses[i].x, boundses[i].y, boundses[i].width, boundses[i].height);

            // Draw the tab border
            tabBorder_.paintBorder(
                dummyComponent_,
                g,
                boundses[i].x,
                boundses[i].y,
                boundses[i].width,
                boundses[i].height + whoCaresAboutBorder);

            g.setClip(clip);

            Rectangle textRectInsets = new Rectangle(
                boundses[i].x + internalInsets.left,
                boundses[i].y + internalInsets.top,
                boundses[i].width - (internalInsets.left + internalInsets.right),
                boundses[i].height - (internalInsets.top + internalInsets.bottom));

            // Calculate where the icon and text goes
            Rectangle textRect = new Rectangle();
            Rectangle iconRect = new Rectangle();

            g.setFont(tabPane.getFont());
            title = tabPane.getTitleAt(i);
            icon = tabPane.getIconAt(i);

            // These hints are set on the shared Graphics and stay in force after paint returns.
            g2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2D.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);

            // Fills iconRect and textRect inside the label area. The gap is used only when there
            // is both an icon and a non-empty title.
            SwingUtilities.layoutCompoundLabel(
                tabPane,
                g.getFontMetrics(),
                tabPane.getTitleAt(i),
                tabPane.getIconAt(i),
                verticalAlignment_,
                horizontalAlignment_,
                verticalTextPosition_,
                horizontalTextPosition_,
                textRectInsets,
                iconRect,
                textRect,
                (icon != null && title != null && title.length() > 0)? textIconGap_ : 0
            );

            // Draw the icon
            g.setColor(dummyColor_ = getTabColor(i, isSelected));

            if (icon != null)
            {
                // dummyComponent_ serves as the image observer
                icon.paintIcon(dummyComponent_, g, iconRect.x, iconRect.y);
            }

            // Draw the text
            if (isSelected)
            {
                // Selected titles are always drawn in white, whatever the pane's foreground
                // colour.
                g.setColor(Color.white);
            }
            else
            {
                g.setColor(tabPane.getForeground());
            }

            if (title != null && title.length() > 0)
            {
                // drawString takes a baseline, so the font ascent is added to the top of the text
                // rectangle.
                g.drawString(title, textRect.x, textRect.y + g.getFontMetrics().getAscent());
            }
        }

        Shape clip = g.getClip();
        // The content border is drawn starting this many pixels above the content bounds and that
        // much taller, so the clip removes its top edge where it meets the selected tab.
        int whoCaresAboutBorder = (blendBorders_ ? contentBorder_.getBorderInsets(dummyComponent_).top : 0);

        // Clip off any border that sticks out
        g.clipRect(contentBounds.x, contentBounds.y, contentBounds.width, contentBounds.height);

        // Draw the content border
        paintContentBorder(
            g,
            contentBounds.x,
            contentBounds.y - whoCaresAboutBorder,
            contentBounds.width ,
            contentBounds.height + whoCaresAboutBorder);
        g.setClip(clip);
    }

    /**
     * Measures every tab's icon and text union, keeps the largest width and height, adds the tab
     * border insets and tabInsets_, then raises the result to tabMinimumSize_. For example, a
     * tallest label of 16 with border insets 2 + 2 and tabInsets_ 1 + 0 gives 21. With no tabs,
     * only the insets count.
     */
    protected Dimension calculateTabMinimum(JTabbedPane tabPane)
    {
        FontMetrics fontMetrics = tabPane.getFontMetrics(tabPane.getFont());
        // A huge layout area keeps layoutCompoundLabel from clipping or shortening long titles
        // while measuring.
        Rectangle maxTextRect = new Rectangle(Short.MAX_VALUE, Short.MAX_VALUE);
        int tabCount = tabPane.getTabCount();
        int maxTotalWidth = 0;
        int maxTotalHeight = 0;

        for (int i = 0; i < tabCount; i++)
        {
            Rectangle labelRect = new Rectangle();
            Rectangle iconRect = new Rectangle();
            String title = tabPane.getTitleAt(i);
            Icon icon = tabPane.getIconAt(i);

            SwingUtilities.layoutCompoundLabel(
                tabPane,
                fontMetrics,
                title,
                icon,
                verticalAlignment_,
                horizontalAlignment_,
                verticalTextPosition_,
                horizontalTextPosition_,
                maxTextRect,
                iconRect,
                labelRect,
                (icon != null && title != null && title.length() > 0)? textIconGap_ : 0
            );

            Rectangle union = iconRect.union(labelRect);

            maxTotalWidth = Math.max(maxTotalWidth, union.width);
            maxTotalHeight = Math.max(maxTotalHeight, union.height);

        }

        Insets tabInsets = tabBorder_.getBorderInsets(dummyComponent_);
        int totalHeight = maxTotalHeight + (tabInsets.top + tabInsets.bottom);
        int totalWidth = maxTotalWidth + (tabInsets.left + tabInsets.right);

        totalHeight += (tabInsets_.top + tabInsets_.bottom);
        totalWidth += (tabInsets_.left + tabInsets_.right);

        Dimension minDimension = new Dimension(
            Math.max(totalWidth, tabMinimumSize_.width),
            Math.max(totalHeight, tabMinimumSize_.height)
        );

        return (minDimension);
    }

    /**
     * Selects the tab under the mouse when it is pressed.
     */
    protected MouseListener mouseListener_ = new MouseListener()
    {
        public void mouseReleased(MouseEvent mouseEvent)
        {
        }

        public void mousePressed(MouseEvent mouseEvent)
        {
            // Selection happens on press, not on click, and the hit test goes through whichever UI
            // the pane holds at that moment.
            int index = tabPane_.getUI().tabForCoordinate(tabPane_, mouseEvent.getX(), mouseEvent.getY());

            if (index >= 0)
            {
                tabPane_.setSelectedIndex(index);
            }
        }

        public void mouseExited(MouseEvent mouseEvent)
        {
        }

        public void mouseEntered(MouseEvent mouseEvent)
        {
        }

        public void mouseClicked(MouseEvent mouseEvent)
        {
        }
    };

    /**
     * Watches property changes of the tabbed pane.
     */
    protected PropertyChangeListener propertyChangeListener_ = new PropertyChangeListener()
    {
        public void propertyChange(PropertyChangeEvent propertyChangeEvent)
        {
            if (propertyChangeEvent.getPropertyName().equals("tabLayoutPolicy"))
            {
                ;
            }
            else if (propertyChangeEvent.getPropertyName().equals("tabPlacement"))
            {
                ;
            }
        }
    };
}
