/*
 * Applies a named display preset to the image in the current capable. It reads the frame's
 * modality string, looks up the WWWLModel for that modality, and turns the two-number setting
 * stored under the preset key into a min/max range on the window-level capable. The six nested
 * PresetN classes differ only in the name they return, which serves as resource prefix, preset key
 * and model lookup name. setCapable also registers a listener that re-reads the modality on data,
 * content or selection changes and retitles the action. The model field is static, so every
 * instance shares whichever model was looked up last.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.model.WWWLModel;
import com.ge.med.idc.Capable;
import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.capable.FrameCapable;
import com.ge.med.terra.xpv.cuiPanels.TransactionLogName;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

public class XpWindowPresetAction extends BaseAction {

    private static final long serialVersionUID = 1L;
    /**
     * XpDicomObject.getValue fills this element in place, and its string value is then read as the
     * modality; being static, one element object serves every instance and every call.
     */
    private static final XpDicomElement elemet = new XpDicomElement(0x08, 0x60);
    /**
     * Shared by all preset instances: prepareModel and the listener overwrite it, and setLevels
     * reads whatever was stored last.
     */
    private static WWWLModel model = null;
    /**
     * Key passed to model.getWWWL; it stays null until setPreset is called, which each PresetN
     * constructor does.
     */
    private String presetKey;
    private String modality = "";
    private TransactionLogName preset = null;

    /**
     * getName
     *
     * @return String
     */
    protected String getName() {
        return "XpWindowPresetAction";
    }

    /**
     * setPreset
     *
     * @param presetkey String
     */
    public void setPreset(String presetkey) {
        this.presetKey = presetkey;
        // The TransactionLogName is used only in the FINE log lines of actionPerformed.
        preset = new TransactionLogName(presetkey);
    }

    /**
     * prepareModel
     */
    protected void prepareModel() {
        FrameCapable frCap;
        frCap = (FrameCapable) getCapable().getCapable(
                FrameCapable.class.getName());
        // When the frame is not an XpDicomObject, modality and model keep their previous values.
        if (frCap.getFrame() instanceof XpDicomObject) {
            XpDicomObject object = (XpDicomObject) frCap.getFrame();
            object.getValue(elemet);
            modality = elemet.getStringValue();

            model = WWWLModel.getModel(modality);
        }
    }
    /**
     * Per-instance record of the last selected viewport the listener saw, so repeated
     * ComponentSelection events for the same viewport are ignored.
     */
    private JComponent selectedComp = null;

    /**
     * setLevels
     */
    protected void setLevels() {
        double[] setting = (double[]) model.getWWWL(presetKey);
        // A null setting, or one with fewer than two numbers, leaves the display untouched.
        if (setting != null && setting.length >= 2) {
            // The first number is the span and the second its midpoint: for {400, 40}, min = 40 -
            // 400/2 = -160 and max = -160 + 400 = 240.
            double min = setting[1] - setting[0] / 2;
            double max = min + setting[0];

            getWindowLevelCapable().setWinMinMax(min, max);
            // Repaint after the range change so the viewport redraws with the new values.
            getWindowLevelCapable().repaint();
        }
    }

    /**
     * setCapable
     *
     * @param cap Capable
     */
    public void setCapable(Capable cap) {
        super.setCapable(cap);
        // A new listener is added on every call, so passing a capable twice registers it twice.
        cap.addPropertyChangeListener(new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                // data_changed and CONTENT_CHANGED must match exactly, while ComponentSelection
                // matches in any case.
                if (evt.getPropertyName().equals("data_changed") || evt.getPropertyName().equals("CONTENT_CHANGED") || evt.getPropertyName().equalsIgnoreCase("ComponentSelection")) {
                    // Only react to a selection event when the selected viewport actually changed
                    if (evt.getPropertyName().equalsIgnoreCase("ComponentSelection")) {
                        if (getSelectedViewport() == selectedComp) {
                            return;
                        } else {
                            selectedComp = getSelectedViewport();
                        }
                    }

                    FrameCapable frCap;
                    frCap = (FrameCapable) getCapable().getCapable(FrameCapable.class.getName());
                    if (frCap.getFrame() instanceof XpDicomObject) {
                        XpDicomObject object = (XpDicomObject) frCap.getFrame();
                        object.getValue(elemet);
                        XpWindowPresetAction.this.modality = elemet.getStringValue();
                        model = WWWLModel.getModel(modality);
                        String key = "";
                        try {
                            // getName() here is the subclass name, such as Predef1, so title and
                            // shortcut come from that preset's entry; if any step in this block
                            // throws, the action keeps its previous name.
                            key = model.getShortCutKey(getName());

                            // For example, a title "Head" and key "F1" give the name "Head (F1)".
                            String text = model.getTitle(getName()) + " (" + key + ")";
                            if (text != null) {
                                putValue(AbstractAction.NAME, text);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        });
    }

    /**
     * actionPerformed
     *
     * @param e ActionEvent
     */
    public void actionPerformed(ActionEvent e) {
        getLogger().log(Level.FINE, "{0} " + presetKey +
                "Key Action Begin " + preset);
        // prepareModel must run first, because setLevels reads the static model it refreshes.
        prepareModel();
        setLevels();
        getLogger().log(Level.FINE, "{0} " + presetKey +
                "Key Action END " + preset);
    }

    //Now declare Inner Classes

    /**
     * Preset1
     */
    public static class Preset1 extends XpWindowPresetAction {

        /**
         * Preset1
         */
        public Preset1() {
            super();
            // Runs after the base constructor, whose configure() already read this name's resource
            // entries; the preset key is then set to the same name.
            setPreset(getName());
        }

        /**
         * getName
         *
         * @return String
         */
        protected String getName() {
            // Used as the resource prefix (Predef1_NAME and so on), as the key for getWWWL, and as
            // the lookup name for title and shortcut.
            return "Predef1";
        }
    }

    /**
     * Preset2
     */
    public static class Preset2 extends XpWindowPresetAction {

        /**
         * Preset2
         */
        public Preset2() {
            super();
            setPreset(getName());
        }

        /**
         * getName
         *
         * @return String
         */
        protected String getName() {
            return "Predef2";
        }
    }

    /**
     * Preset3
     */
    public static class Preset3 extends XpWindowPresetAction {

        /**
         * Preset3
         */
        public Preset3() {
            super();
            setPreset(getName());
        }

        /**
         * getName
         *
         * @return String
         */
        protected String getName() {
            return "Predef3";
        }
    }

    /**
     * Preset4
     */
    public static class Preset4 extends XpWindowPresetAction {

        /**
         * Preset4
         */
        public Preset4() {
            super();
            setPreset(getName());
        }

        /**
         * getName
         *
         * @return String
         */
        protected String getName() {
            return "Predef4";
        }
    }

    /**
     * Preset5
     */
    public static class Preset5 extends XpWindowPresetAction {

        /**
         * Preset5
         */
        public Preset5() {
            super();
            setPreset(getName());
        }

        /**
         * getName
         *
         * @return String
         */
        protected String getName() {
            return "Predef5";
        }
    }

    /**
     * Preset6
     */
    public static class Preset6 extends XpWindowPresetAction {

        /**
         * Preset6
         */
        public Preset6() {
            super();
            setPreset(getName());
        }

        /**
         * getName
         *
         * @return String
         */
        protected String getName() {
            return "Predef6";
        }
    }
}
