package com.ge.med.cse.cvf.annotation;

import com.ge.med.StdAnno.ApAppearance;
import com.ge.med.StdAnno.ApLocation;
import com.ge.med.StdAnno.ApStyle;
import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.annotation.XpApdAnnotation;

/**
 * XpCVAnnotation
 */
public class XpCVAnnotation extends XpApdAnnotation {

    /**
     * No initializer on purpose. An explicit "= null" would run after the super constructor and
     * would wipe a drawer created there.
     */
    private CVAnnotationDrawer cad;

    /**
     * XpCVAnnotation
     *
     * @param mi XpDicomObject
     * @param ap ApStyle 
     */
    public XpCVAnnotation(XpDicomObject mi, ApStyle ap) {
        super(mi, ap);
    }

    /**
     * createAnnotationDrawer
     *
     * @return AnnotationDrawer 
     */
    protected AnnotationDrawer createAnnotationDrawer() {
        cad = new CVAnnotationDrawer(this);
        return cad;
    }

    /**
     * Sets a list of annotation keys that should be rendered in
     * large font for this object.
     *
     * @param annotKeys An Array of valid keys that should be rendered in
     * large font.
     */
    public void setLargeFontRendering(int[] annotKeys) {
        // Needs createAnnotationDrawer to have run first. The array is handed on unchanged.
        cad.setLargeFontKeys(annotKeys);
    }

    /**
     * CVAnnotationDrawer
     */
    protected static class CVAnnotationDrawer extends AnnotationDrawer {

        /**
         * Static, so all drawers share them. They are set only when key 0 is drawn, so the default
         * comes from the latest key-0 draw of any annotation; before that both are 0.
         */
        private static int defFontSize = 0;
        private static int defFontStyle = 0;
        private int[] aKeys = null;
        private boolean largefont = false;

        /**
         * CVAnnotationDrawer
         *
         * @param apdAnnot XpCVAnnotation
         */
        public CVAnnotationDrawer(XpCVAnnotation apdAnnot) {
            super(apdAnnot);
        }

        /**
         * Sets a list of annotation keys that should be rendered in
         * large font for the associated object.
         *
         * @param keys An Array of valid keys that should be rendered in
         * large font.
         */
        public void setLargeFontKeys(int[] keys) {
            // Keeps the caller's array itself, so later changes to it affect drawing. A null or
            // empty array turns large font off.
            aKeys = keys;
            if (aKeys != null && aKeys.length > 0) {
                largefont = true;
            } else {
                largefont = false;
            }
        }

        /**
         * draw
         *
         * @param stringBuff StringBuffer 
         * @param location ApLocation 
         * @param appearance ApAppearance
         * @param annotKey int 
         */
        public void draw(StringBuffer stringBuff, ApLocation location,
                ApAppearance appearance, int annotKey) {
            /*
             * Draw the text annotations for an annotation module
             * pass in-
             * 1.the string to be rendered,
             * 2.the location of the text,
             * 3.the appearance of the text
             * according to the Stadard and annotation code
             */

            ApAppearance ap = new ApAppearance(appearance.fontSize,
                    appearance.fontStyle,
                    appearance.direction, appearance.color);

            boolean lannofound = false;

            // Key 0 sets the base size for the keys drawn after it; its style is always stored as
            // 0.
            if (annotKey == 0) {
                defFontSize = ap.fontSize;
                defFontStyle = 0;
            }
            if (largefont == true) {
                for (int i = 0; i < aKeys.length; i++) {
                    if (annotKey == aKeys[i]) {
                        lannofound = true;
                        break;
                    }
                }
                if (lannofound == true) {
                    // Listed keys step up one size from the default and get style 1, e.g. default
                    // 1 gives size 2. Any other default leaves a listed key with its incoming size
                    // and style.
                    if (defFontSize == 2) {
                        ap.fontSize = 3;
                        ap.fontStyle = 1;
                    } else if (defFontSize == 1) {
                        ap.fontSize = 2;
                        ap.fontStyle = 1;
                    } else if (defFontSize == 0) {
                        ap.fontSize = 1;
                        ap.fontStyle = 1;
                    }
                } else {
                    // Unlisted keys, and every key when large font is off, use the shared default
                    // size and style.
                    ap.fontSize = defFontSize;
                    ap.fontStyle = defFontStyle;
                }
            } else {
                ap.fontSize = defFontSize;
                ap.fontStyle = defFontStyle;
            }
            super.draw(stringBuff, location, ap, annotKey);
        }
    }
}
