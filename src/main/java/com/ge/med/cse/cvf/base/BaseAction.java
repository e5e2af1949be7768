/*
 * Base for commands. Each action finds the services it works on by asking a single Capable for
 * capability interfaces by class name, and fills its Swing action properties from resource entries
 * keyed by getName(). The constructor runs configure(), which calls the abstract getName() before
 * any subclass field initializer or constructor body has run, so overrides must return a fixed
 * value. The capability getters dereference the stored Capable without a check and need setCapable
 * first; the viewport and modality helpers return null instead. The selection helpers walk nested
 * SelectionCapable components down the current selection path.
 */
package com.ge.med.cse.cvf.base;

import com.ge.med.cse.cvf.commands.CommandControl;
import com.ge.med.cse.cvf.crossref.XpReferenceImageApp;
import com.ge.med.cse.cvf.idc.XpCPICapable;
import com.ge.med.cse.cvf.idc.XpPropagationCapable;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.Capable;
import com.ge.med.idc.CineCapable;
import com.ge.med.idc.ColorMapCapable;
import com.ge.med.idc.ComponentCapable;
import com.ge.med.idc.PanZoomCapable;
import com.ge.med.idc.RowColCapable;
import com.ge.med.idc.SelectionCapable;
import com.ge.med.idc.WindowLevelCapable;
import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.capable.AnnotCapable;
import com.ge.med.terra.jami.capable.CPICapable;
import com.ge.med.terra.jami.capable.FrameCapable;
import com.ge.med.terra.jami.capable.FrameOwner;
import com.ge.med.terra.jami.capable.ImageOpCapable;
import com.ge.med.terra.jami.capable.ROICapable;
import com.ge.med.terra.jami.capable.UserAnnoCapable;

import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * BaseAction - Base class command.
 */
public abstract class BaseAction extends AbstractAction
        implements CommandControl {

    /**
     * Source of every capability lookup; null until setCapable is called.
     */
    private Capable cap_ = null;
    /**
     * Stored and returned as given; no other member here reads it.
     */
    private String[] cmdparams_ = null;
    /**
     * One logger, named after this class, shared by all subclasses.
     */
    private static final Logger logger_ =
            Logger.getLogger(BaseAction.class.getName());

    /**
     * Appended to getName() to form resource keys, e.g. Predef1 plus _NAME gives Predef1_NAME.
     */
    protected static final String TOOLTIP_SUFFIX = "_TOOLTIP";
    protected static final String NAME_SUFFIX = "_NAME";
    protected static final String ICON_SUFFIX = "_ICON";
    protected static final String SHORT_COMMAND_SUFFIX = "_SHORT_COMMAND";
    protected static final String ACTION_COMMAND_SUFFIX = "_ACTION_COMMAND_KEY";
    protected static final String COMMAND_SYNTAX_SUFFIX = "_COMMAND_SYNTAX";
    protected static final String LONG_DESCRIPTION_SUFFIX = "_LONG_DESCRIPTION";

    /**
     * Custom keys stored through putValue beside the standard Action keys.
     */
    public static final String SHORT_COMMAND = "SHORT_COMMAND";
    public static final String COMMAND_SYNTAX = "COMMAND_SYNTAX";
    /**
     * The same string Swing uses for Action.SELECTED_KEY, so setSelected drives the selected state
     * of bound buttons.
     */
    public static final String SELECTED_KEY = "SwingSelectedKey";

    /**
     * BaseAction
     */
    public BaseAction() {
        configure();
    }

    /**
     * setCapable
     *
     * @param cap Capable
     */
    public void setCapable(Capable cap) {
        cap_ = cap;
    }

    /**
     * getCapable
     *
     * @return Capable
     */
    protected Capable getCapable() {
        return cap_;
    }

    /**
     * setParams
     *
     * @param params String[]
     */
    public void setParams(String[] params) {
        cmdparams_ = params;
    }

    /**
     * getParams
     *
     * @return String[]
     */
    public String[] getParams() {
        return cmdparams_;
    }

    /**
     * getLogger
     *
     * @return Logger
     */
    protected Logger getLogger() {
        return logger_;
    }

    /**
     * getROICapable
     *
     * @return ROICapable
     */
    protected ROICapable getROICapable() {
        // Each getter passes the interface's class name as the key; a null from getCapable is
        // returned as null.
        return (ROICapable) cap_.getCapable(ROICapable.class.getName());
    }

    /**
     * getCineCapable
     *
     * @return CineCapable
     */
    protected CineCapable getCineCapable() {
        return (CineCapable) cap_.getCapable(CineCapable.class.getName());
    }

    /**
     * getPanZoomCapable
     *
     * @return PanZoomCapable
     */
    protected PanZoomCapable getPanZoomCapable() {
        return (PanZoomCapable) cap_.getCapable(PanZoomCapable.class.getName());
    }

    /**
     * getWindowLevelCapable
     *
     * @return WindowLevelCapable
     */
    protected WindowLevelCapable getWindowLevelCapable() {
        return (WindowLevelCapable) cap_.getCapable(
                WindowLevelCapable.class.getName());
    }

    /**
     * getFrameCapable
     *
     * @return FrameCapable
     */
    protected FrameCapable getFrameCapable() {
        return (FrameCapable) cap_.getCapable(FrameCapable.class.getName());
    }

    /**
     * getCPICapable
     *
     * @return CPICapable
     */
    protected CPICapable getCPICapable() {
        return (CPICapable) cap_.getCapable(CPICapable.class.getName());
    }

    /**
     * getXpCPICapable
     *
     * @return XpCPICapable
     */
    protected XpCPICapable getXpCPICapable() {
        return (XpCPICapable) cap_.getCapable(XpCPICapable.class.getName());
    }

    /**
     * getAnnotCapable
     *
     * @return AnnotCapable
     */
    protected AnnotCapable getAnnotCapable() {
        return (AnnotCapable) cap_.getCapable(AnnotCapable.class.getName());
    }

    /**
     * getRowColCapable
     *
     * @return RowColCapable
     */
    protected RowColCapable getRowColCapable() {
        return (RowColCapable) cap_.getCapable(
                RowColCapable.class.getName());
    }

    /**
     * getSelectionCapable
     *
     * @return SelectionCapable
     */
    protected SelectionCapable getSelectionCapable() {
        return (SelectionCapable) cap_.getCapable(
                SelectionCapable.class.getName());
    }

    /**
     * getUserAnnotationCapable
     *
     * @return UserAnnoCapable
     */
    protected UserAnnoCapable getUserAnnotationCapable() {
        return (UserAnnoCapable) cap_.getCapable(
                UserAnnoCapable.class.getName());
    }

    /**
     * getComponentCapable
     *
     * @return ComponentCapable
     */
    protected ComponentCapable getComponentCapable() {
        return (ComponentCapable) cap_.getCapable(
                ComponentCapable.class.getName());
    }

    /**
     * getImageOpCapable
     *
     * @return ImageOpCapable
     */
    protected ImageOpCapable getImageOpCapable() {
        return (ImageOpCapable) cap_.getCapable(
                ImageOpCapable.class.getName());
    }

    /**
     * getColorMapCapable
     *
     * @return ColorMapCapable
     */
    protected ColorMapCapable getColorMapCapable() {
        return (ColorMapCapable) cap_.getCapable(
                ColorMapCapable.class.getName());
    }

    /**
     * getPropagationCapable
     *
     * @return XpPropagationCapable
     */
    protected XpPropagationCapable getPropagationCapable() {
        return (XpPropagationCapable) cap_.getCapable(
                XpPropagationCapable.class.getName());
    }

    /**
     * getSelectedViewport
     *
     * @return JComponent
     */
    protected JComponent getSelectedViewport() {

        // With no capable, nothing counts as selected.
        if (cap_ == null) {
            return null;
        }

        SelectionCapable selCap =
                (SelectionCapable) cap_.getCapable(
                SelectionCapable.class.getName());

        if (selCap == null) {
            return null;
        }

        JComponent comp = null;
        // Descends while the selected component is itself SelectionCapable. For a layout holding a
        // viewport that holds a sub-port, the loop stops at the sub-port, or at null if some level
        // has no component for its selection.
        do {
            comp = selCap.getViewportComponent(
                    selCap.getComponentSelection());
            selCap = ((comp instanceof SelectionCapable)) ? (SelectionCapable) comp : null;
        } while ((comp != null) && (selCap != null));

        return comp;
    }

    /**
     * getSelectedMainViewport
     *
     * @return JComponent
     */
    protected JComponent getSelectedMainViewport() {

        if (cap_ == null) {
            return null;
        }

        SelectionCapable selCap =
                (SelectionCapable) cap_.getCapable(
                SelectionCapable.class.getName());

        if (selCap == null) {
            return null;
        }

        JComponent comp = null;
        do {
            comp = selCap.getViewportComponent(
                    selCap.getComponentSelection());
            // At a viewport whose reference port is selected, the reference port's index replaces
            // the ordinary selection at this level.
            if (selCap instanceof XpViewport && XpReferenceImageApp.isRefPortSelected((XpViewport) selCap)) {

                int index = XpReferenceImageApp.getSelectedRefPortIndex((XpViewport) selCap);
                comp = selCap.getViewportComponent(index);

            }
            selCap =
                    ((comp instanceof SelectionCapable)) ? (SelectionCapable) comp : null;
        } while ((comp != null) && (selCap != null));

        return comp;
    }

    /**
     * findSelectedViewportByClass
     *
     * @param c Class
     * @return XpViewport
     */
    protected XpViewport findSelectedViewportByClass(Class c) {

        if (cap_ == null) {
            return null;
        }

        SelectionCapable selCap =
                (SelectionCapable) cap_.getCapable(
                SelectionCapable.class.getName());

        // Without selection support, the capable itself qualifies only if it is an XpViewport of
        // the requested class.
        if (selCap == null) {
            return (c.isInstance(cap_) && (cap_ instanceof XpViewport)) ? (XpViewport) cap_ : null;
        }

        JComponent comp = null;
        do {
            comp = selCap.getViewportComponent(selCap.getComponentSelection());
            // Returns the outermost match on the selection path, not the innermost.
            if (c.isInstance(comp) && (comp instanceof XpViewport)) {
                return (XpViewport) comp;
            }
            selCap = (comp instanceof SelectionCapable) ? (SelectionCapable) comp : null;
        } while ((comp != null) && (selCap != null));

        return null;
    }
    /**
     * Shared element filled in place by getValue; its string value is the modality.
     */
    private static final XpDicomElement mod = new XpDicomElement(0x08, 0x60);

    /**
     * getCurrentModality
     *
     * @return String
     */
    protected String getCurrentModality() {
        if (cap_ == null) {
            return null;
        }

        // Looks up FrameOwner, not FrameCapable, and returns null when it is missing or its frame
        // is not an XpDicomObject.
        FrameOwner focap =
                (FrameOwner) cap_.getCapable(FrameOwner.class.getName());
        if (focap != null && (focap.getFrame() instanceof XpDicomObject)) {
            XpDicomObject obj = (XpDicomObject) focap.getFrame();
            obj.getValue(mod);
            // Trimmed, so a padded value such as "XY " comes back as "XY".
            return mod.getStringValue().trim();
        }
        return null;
    }

    /**
     * getResourceBundle
     *
     * @return ResourceBundle
     */
    protected ResourceBundle getResourceBundle() {
        return (ResourceBundle) CvUtils.getResourceBundle();
    }

    /**
     * configure
     */
    protected void configure() {

        String namePrefix = getName();
        // Every key is getName() plus a suffix; a missing or empty entry becomes null.
        String strName = getI18NString(namePrefix + NAME_SUFFIX);
        String strShortName = getI18NString(namePrefix + SHORT_COMMAND_SUFFIX);
        String strActCmd = getI18NString(namePrefix + ACTION_COMMAND_SUFFIX);
        String strLongDesc = getI18NString(namePrefix + LONG_DESCRIPTION_SUFFIX);
        String strCmdSntx = getI18NString(namePrefix + COMMAND_SYNTAX_SUFFIX);
        String strToolTip = getI18NString(namePrefix + TOOLTIP_SUFFIX);
        // The icon key uses the same getName() prefix as the strings above.
        Icon icon = (Icon) CvUtils.getIcon(getName() + ICON_SUFFIX);

        // putValue is called even with null strings; only the icon is guarded against absence.
        putValue(AbstractAction.NAME, strName);
        putValue(SHORT_COMMAND, strShortName);
        putValue(AbstractAction.ACTION_COMMAND_KEY, strActCmd);
        putValue(AbstractAction.LONG_DESCRIPTION, strLongDesc);
        putValue(COMMAND_SYNTAX, strCmdSntx);
        putValue(AbstractAction.SHORT_DESCRIPTION, strToolTip);

        if (icon != null) {
            putValue(AbstractAction.SMALL_ICON, icon);
        }
    }

    /**
     * Gets I18N string from this command's resource bundle.
     *
     * @param s the string key whose i18ned string is queried.
     *
     * @return the i18ned string. null if no such string exists.
     */
    protected String getI18NString(String s) {
        String istr = null;
        try {
            // A MissingResourceException for an absent key, or any failure to get the bundle, is
            // caught and yields null.
            istr = getResourceBundle().getString(s);
            // Empty entries count as absent, so callers see only null or non-empty text.
            if (istr != null && istr.equals("")) {
                istr = null;
            }
        } catch (Exception e) {
            //swallow
        }
        return istr;
    }

    /**
     * getName
     *
     * @return String
     */
    protected abstract String getName();

    /**
     * setName
     *
     * @param name String
     */
    protected void setName(String name) {
        // Overwrites the NAME that configure set from the _NAME entry.
        putValue(AbstractAction.NAME, name);
    }

    /**
     * setToolTip
     *
     * @param toolTip String
     */
    protected void setToolTip(String toolTip) {
        putValue(AbstractAction.SHORT_DESCRIPTION, toolTip);
    }

    /**
     * setIcon
     *
     * @param icon Icon
     */
    protected void setIcon(Icon icon) {
        putValue(AbstractAction.SMALL_ICON, icon);
    }

    /**
     * setMenonicKey
     *
     * @param key int
     */
    protected void setMenonicKey(int key) {
        // Boxed as the Integer that Swing reads under MNEMONIC_KEY.
        putValue(AbstractAction.MNEMONIC_KEY, new Integer(key));
    }

    /**
     * setActionCommand
     *
     * @param command String
     */
    protected void setActionCommand(String command) {
        putValue(AbstractAction.ACTION_COMMAND_KEY, command);
    }

    /**
     * setSelected
     *
     * @param selected boolean
     */
    protected void setSelected(boolean selected) {
        // Boxed Boolean stored under SELECTED_KEY.
        putValue(SELECTED_KEY, new Boolean(selected));
    }

    /**
     * setShortCommand
     *
     * @param shortCmd String
     */
    protected void setShortCommand(String shortCmd) {
        // Overwrites the value configure read from the _SHORT_COMMAND entry.
        putValue(SHORT_COMMAND, shortCmd);
    }

    /**
     * setCommandSyntax
     *
     * @param cmdSyntax String
     */
    protected void setCommandSyntax(String cmdSyntax) {
        putValue(COMMAND_SYNTAX, cmdSyntax);
    }

    /**
     * setDescription
     *
     * @param desc String
     */
    protected void setDescription(String desc) {
        // Overwrites the value configure read from the _LONG_DESCRIPTION entry.
        putValue(AbstractAction.LONG_DESCRIPTION, desc);
    }
}
