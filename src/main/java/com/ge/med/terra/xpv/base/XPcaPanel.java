/*
 * Base class for one tool page in the control area, holding the screen, the owning control area
 * and the shared properties. XPcontrolArea sets all three after construction and then forwards
 * screen, selection, data and header events through the empty hook methods, which subclasses
 * override. The port getters choose the target a tool acts on. With the all flag set they return
 * the screen itself. Otherwise they return the screen's selected port, but only when it implements
 * the requested interface; in every other case they return null.
 */
package com.ge.med.terra.xpv.base;

import com.ge.med.idc.Capable;
import com.ge.med.idc.CineCapable;
import com.ge.med.idc.ColorMapCapable;
import com.ge.med.idc.FramePositioningCapable;
import com.ge.med.idc.PanZoomCapable;
import com.ge.med.idc.RowColCapable;
import com.ge.med.idc.WindowLevelCapable;
import com.ge.med.terra.jami.capable.AnnotCapable;
import com.ge.med.terra.jami.capable.ImageOpCapable;
import com.ge.med.terra.jami.capable.ROICapable;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.xpv.ui.XPui;

import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * This class is to buld a new control panel but contain most of function for each component.
 */
public class XPcaPanel extends JPanel {
    /**
     * Null until XPcontrolArea.setScreen forwards a screen, and every port getter returns null
     * while it is null.
     */
    protected XPscreen screen_;
    /**
     * Owning control area. setTitle uses its panelSet to relabel this panel's tab.
     */
    protected XPcontrolArea base_;
    /**
     * Shared configuration from the control area. addTopCtlArea(XPcaPanel) passes null here.
     */
    protected Properties properties_;
    private String panelTitle = null;
    private String panelDescription = null;
    private Icon panelIcon = null;
    /**
     * When true, the port getters return the screen as a whole instead of its selected port.
     */
    private boolean all = false;

    /**
     * XPcomboPanel calls this on the panel that has just become the visible card.
     */
    public void panelStart() {
    }

    /**
     * XPcomboPanel calls this on the previously shown panel before it switches cards.
     */
    public void panelStop() {
    }

    /**
     * A failure in jbInit is only printed, so construction always completes.
     */
    public XPcaPanel() {
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This runs after jbInit, so it overrides jbInit's setOpaque(false) and the panel ends up
        // opaque with the XPui.p8 background.
        setOpaque(true);
        setBackground(XPui.p8());
    }

    //Component initialization
    private void jbInit() throws Exception {
        setBorder(border1);

        setOpaque(false);
    }

    /**
     * Instance field initializers run before the constructor body, so border1 is already set when
     * jbInit reads it.
     */
    Border border1 = BorderFactory.createEmptyBorder(0, 5, 0, 5);

    public void setScreen(XPscreen screen) {
        this.screen_ = screen;
    }

    public XPscreen getScreen() {
        return screen_;
    }

    public void setProperties(Properties properties) {
        this.properties_ = properties;
    }

    /**
     * Forwarded by XPcontrolArea when the screen fires "parent_port_changed", with the old and new
     * port indices.
     */
    public void selectionChanged(int oldPort, int newPort) {
    }

    public void setData(DMObject[] dmobjs) {
    }

    /**
     * Called once for each component added to the screen container.
     */
    public void screenComponentAdded(JComponent component) {
    }

    public void setHeader(ScreenHeader header) {

    }

    /**
     * Stores the title and, when a control area with a tabbed pane is attached, also updates this
     * panel's tab label.
     */
    public void setTitle(String labelName) {
        this.panelTitle = labelName;
        if (base_ != null && base_.panelSet != null) {
            base_.panelSet.setTitleAt(base_.panelSet.indexOfComponent(this), labelName);
            base_.panelSet.repaint();
        }
    }

    /**
     * Never returns null. XPcontrolArea.showPanel matches on this value, and XPcomboPanel uses it
     * as the display name.
     */
    public String getTitle() {
        if (panelTitle == null) {
            return "NoName";
        }
        return panelTitle;
    }

    public String getPanelDescription() {
        if (panelDescription == null) {
            return "UnDefined Description";
        }
        return panelDescription;
    }

    public void setPanelDescription(String description) {
        this.panelDescription = description;
    }

    public Icon getIcon() {
        return panelIcon;
    }

    public void setIcon(Icon icon) {
        this.panelIcon = icon;
    }

    public void setControlArea(XPcontrolArea base) {
        this.base_ = base;
    }

    /**
     * Returns null when there is no screen or no key. In all mode the screen resolves the key;
     * otherwise only a selected port that implements Capable is asked.
     */
    public Capable getCapable(String key) {
        if (screen_ == null || key == null) {
            return null;
        }
        if (all) {
            return screen_.getCapable(key);
        } else {
            if (screen_.getSelectedPort() instanceof Capable) {
                return ((Capable) screen_.getSelectedPort()).getCapable(key);
            } else {
                return null;
            }
        }
    }

    /**
     * Each getter below follows the same pattern. For example, with all false and a selected port
     * that is not WindowLevelCapable, this returns null, so callers must null-check. Returning
     * screen_ directly requires XPscreen to implement each of these interfaces.
     */
    public WindowLevelCapable getWLPort() {
        if (screen_ == null) {
            return null;
        }

        if (all) {
            return screen_;
        } else {
            if (screen_.getSelectedPort() instanceof WindowLevelCapable) {
                return (WindowLevelCapable) screen_.getSelectedPort();
            } else {
                return null;
            }
        }
    }

    public FramePositioningCapable getFPPort() {
        if (screen_ == null) {
            return null;
        }

        if (all) {
            return screen_;
        } else {
            if (screen_.getSelectedPort() instanceof FramePositioningCapable) {
                return (FramePositioningCapable) screen_.getSelectedPort();
            } else {
                return null;
            }
        }
    }

    /**
     * Unlike the other getters this one does not check screen_, so setScreen must have been called
     * first.
     */
    public JComponent getSelectedPort() {
        return screen_.getSelectedPort();
    }

    public CineCapable getCinePort() {
        if (screen_ == null) {
            return null;
        }

        if (all) {
            return screen_;
        } else {
            if (screen_.getSelectedPort() instanceof CineCapable) {
                return (CineCapable) screen_.getSelectedPort();
            } else {
                return null;
            }
        }
    }

    public ColorMapCapable getCMapPort() {
        if (screen_ == null) {
            return null;
        }

        if (all) {
            return screen_;
        } else {
            if (screen_.getSelectedPort() instanceof ColorMapCapable) {
                return (ColorMapCapable) screen_.getSelectedPort();
            } else {
                return null;
            }
        }
    }

    public PanZoomCapable getPZPort() {
        if (screen_ == null) {
            return null;
        }

        if (all) {
            return screen_;
        } else {
            if (screen_.getSelectedPort() instanceof PanZoomCapable) {
                return (PanZoomCapable) screen_.getSelectedPort();
            } else {
                return null;
            }
        }
    }

    public AnnotCapable getAnnotPort() {
        if (screen_ == null) {
            return null;
        }

        if (all) {
            return screen_;
        } else {
            if (screen_.getSelectedPort() instanceof AnnotCapable) {
                return (AnnotCapable) screen_.getSelectedPort();
            } else {
                return null;
            }
        }
    }

    public RowColCapable getRCPort() {
        if (screen_ == null) {
            return null;
        }

        if (all) {
            return screen_;
        } else {
            if (screen_.getSelectedPort() instanceof RowColCapable) {
                return (RowColCapable) screen_.getSelectedPort();
            } else {
                return null;
            }
        }
    }

    public ImageOpCapable getImageOpPort() {
        if (screen_ == null) {
            return null;
        }

        if (all) {
            return screen_;
        } else {
            if (screen_.getSelectedPort() instanceof ImageOpCapable) {
                return (ImageOpCapable) screen_.getSelectedPort();
            } else {
                return null;
            }
        }
    }

    public ROICapable getROIPort() {
        if (screen_ == null) {
            return null;
        }

        if (all) {
            return screen_;
        } else {
            if (screen_.getSelectedPort() instanceof ROICapable) {
                return (ROICapable) screen_.getSelectedPort();
            } else {
                return null;
            }
        }
    }

    public boolean isAll() {
        return all;
    }

    /**
     * Switching this flag changes the target of every later port lookup; lookups already returned
     * are not affected.
     */
    public void setAll(boolean all) {
        this.all = all;
    }

    /**
     * Forwarded by XPcontrolArea when the screen fires a "ViewportContext" property change.
     */
    public void ViewportContextChanged(ViewportContext vpc) {
    }
}
