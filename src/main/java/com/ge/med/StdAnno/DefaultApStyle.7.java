package com.ge.med.StdAnno;

/**
 * Style state kept as package-visible fields, mostly in groups of a value, an iV_ flag, an iC_
 * flag and an iC_A flag. The only writers shown are the inner assigner classes, which always set
 * iV_ and iC_ to true and clear the related iC_A flags. Nothing shown resets iV_ or iC_ to false.
 */
public class DefaultApStyle extends ApStyle {
    /**
     * Cleared only by the zoomFactor setter; it starts false like every boolean field here.
     */
    boolean iC_AzoomFactor;
    double zoomFactor = 1.0D;
    boolean iV_zoomFactor;
    boolean iC_zoomFactor;
    /**
     * The text fields start non-null (empty, one space or three spaces), so the getters return
     * null only after a setter has stored null.
     */
    String rasNorth = "";
    boolean iV_rasNorth;
    boolean iC_rasNorth;
    boolean iC_ArasN;
    String rasSouth = "";
    boolean iV_rasSouth;
    boolean iC_rasSouth;
    boolean iC_ArasS;
    /**
     * Three spaces, unlike the empty or single-space defaults of other text fields; keep each
     * default as it stands when adding fields.
     */
    String currentOrientation = "   ";
    boolean iV_currentOrientation;
    boolean iC_currentOrientation;
    boolean iC_AcurrentROT;
    boolean iC_AcurrentFL;
    String currentFilterDescription = "   ";
    boolean iV_currentFilterDescription;
    boolean iC_currentFilterDescription;
    boolean iC_AviewFilterType;
    String reportPixel_V = " ";
    boolean iV_reportPixel_V;
    boolean iC_reportPixel_V;
    boolean iC_ArepPixV;
    String reportPixel_S = " ";
    boolean iV_reportPixel_S;
    boolean iC_reportPixel_S;
    boolean iC_ArepPixS;
    String reportPixel_R = " ";
    boolean iV_reportPixel_R;
    boolean iC_reportPixel_R;
    boolean iC_ArepPixR;
    String reportPixel_A = " ";
    boolean iV_reportPixel_A;
    boolean iC_reportPixel_A;
    boolean iC_ArepPixA;
    int windowWidth = 50;
    boolean iV_windowWidth;
    boolean iC_windowWidth;
    boolean iC_AWindowWidth;
    int windowLevel = 400;
    boolean iV_windowLevel;
    boolean iC_windowLevel;
    boolean iC_AWindowLevel;
    /**
     * windowTitle and stretchDescription have no iC_A flag of their own.
     */
    String windowTitle = " ";
    boolean iV_windowTitle;
    boolean iC_windowTitle;
    String rasEast = "";
    boolean iV_rasEast;
    boolean iC_rasEast;
    boolean iC_ArasE;
    String rasWest = "";
    boolean iV_rasWest;
    boolean iC_rasWest;
    boolean iC_ArasW;
    String roiResult1 = "";
    boolean iV_roiResult1;
    boolean iC_roiResult1;
    boolean iC_ARoiResult1;
    String roiResult2 = "";
    boolean iV_roiResult2;
    boolean iC_roiResult2;
    boolean iC_ARoiResult2;
    String roiResult3 = "";
    boolean iV_roiResult3;
    boolean iC_roiResult3;
    boolean iC_ARoiResult3;
    String stretchDescription = "   ";
    boolean iV_stretchDescription;
    boolean iC_stretchDescription;

    /**
     * Inner classes, not static, so each assigner reads and writes the fields of the
     * DefaultApStyle instance that created it.
     */
    class varstretchDescription extends ApStyle.StringAssigner {
        varstretchDescription() {
            super();
        }

        /**
         * The value is stored as passed, with no null or length check; the flags are set even when
         * it equals the current value.
         */
        public void setValue(String value) {
            DefaultApStyle.this.stretchDescription = value;
            DefaultApStyle.this.iC_stretchDescription = true;
            DefaultApStyle.this.iV_stretchDescription = true;
            // Setting the stretch description also clears the A flags owned by window width and by
            // the filter type, so a stretch change resets the same flags that the windowWidth and
            // currentFilterDescription setters clear.
            DefaultApStyle.this.iC_AWindowWidth = false;
            DefaultApStyle.this.iC_AviewFilterType = false;
        }

        public String getStringValue() {
            return DefaultApStyle.this.stretchDescription;
        }
    }

    class varreportPixel_V extends ApStyle.StringAssigner {
        varreportPixel_V() {
            super();
        }

        /**
         * All the reportPixel, ras, roiResult and orientation setters follow one pattern: store
         * the value, set iC_ and iV_, and clear only the matching iC_A flag.
         */
        public void setValue(String value) {
            DefaultApStyle.this.reportPixel_V = value;
            DefaultApStyle.this.iC_reportPixel_V = true;
            DefaultApStyle.this.iV_reportPixel_V = true;
            DefaultApStyle.this.iC_ArepPixV = false;
        }

        public String getStringValue() {
            return DefaultApStyle.this.reportPixel_V;
        }
    }

    class varreportPixel_S extends ApStyle.StringAssigner {
        varreportPixel_S() {
            super();
        }

        public void setValue(String value) {
            DefaultApStyle.this.reportPixel_S = value;
            DefaultApStyle.this.iC_reportPixel_S = true;
            DefaultApStyle.this.iV_reportPixel_S = true;
            DefaultApStyle.this.iC_ArepPixS = false;
        }

        public String getStringValue() {
            return DefaultApStyle.this.reportPixel_S;
        }
    }

    class varreportPixel_R extends ApStyle.StringAssigner {
        varreportPixel_R() {
            super();
        }

        public void setValue(String value) {
            DefaultApStyle.this.reportPixel_R = value;
            DefaultApStyle.this.iC_reportPixel_R = true;
            DefaultApStyle.this.iV_reportPixel_R = true;
            DefaultApStyle.this.iC_ArepPixR = false;
        }

        public String getStringValue() {
            return DefaultApStyle.this.reportPixel_R;
        }
    }

    class varreportPixel_A extends ApStyle.StringAssigner {
        varreportPixel_A() {
            super();
        }

        public void setValue(String value) {
            DefaultApStyle.this.reportPixel_A = value;
            DefaultApStyle.this.iC_reportPixel_A = true;
            DefaultApStyle.this.iV_reportPixel_A = true;
            DefaultApStyle.this.iC_ArepPixA = false;
        }

        public String getStringValue() {
            return DefaultApStyle.this.reportPixel_A;
        }
    }

    class varwindowTitle extends ApStyle.StringAssigner {
        varwindowTitle() {
            super();
        }

        /**
         * The only setter that clears no iC_A flag, because this field has none.
         */
        public void setValue(String value) {
            DefaultApStyle.this.windowTitle = value;
            DefaultApStyle.this.iC_windowTitle = true;
            DefaultApStyle.this.iV_windowTitle = true;
        }

        public String getStringValue() {
            return DefaultApStyle.this.windowTitle;
        }
    }

    class varrasWest extends ApStyle.StringAssigner {
        varrasWest() {
            super();
        }

        public void setValue(String value) {
            DefaultApStyle.this.rasWest = value;
            DefaultApStyle.this.iC_rasWest = true;
            DefaultApStyle.this.iV_rasWest = true;
            DefaultApStyle.this.iC_ArasW = false;
        }

        public String getStringValue() {
            return DefaultApStyle.this.rasWest;
        }
    }

    class varrasEast extends ApStyle.StringAssigner {
        varrasEast() {
            super();
        }

        public void setValue(String value) {
            DefaultApStyle.this.rasEast = value;
            DefaultApStyle.this.iC_rasEast = true;
            DefaultApStyle.this.iV_rasEast = true;
            DefaultApStyle.this.iC_ArasE = false;
        }

        public String getStringValue() {
            return DefaultApStyle.this.rasEast;
        }
    }

    class varroiResult1 extends ApStyle.StringAssigner {
        varroiResult1() {
            super();
        }

        public void setValue(String value) {
            DefaultApStyle.this.roiResult1 = value;
            DefaultApStyle.this.iC_roiResult1 = true;
            DefaultApStyle.this.iV_roiResult1 = true;
            DefaultApStyle.this.iC_ARoiResult1 = false;
        }

        public String getStringValue() {
            return DefaultApStyle.this.roiResult1;
        }
    }

    class varroiResult2 extends ApStyle.StringAssigner {
        varroiResult2() {
            super();
        }

        public void setValue(String value) {
            DefaultApStyle.this.roiResult2 = value;
            DefaultApStyle.this.iC_roiResult2 = true;
            DefaultApStyle.this.iV_roiResult2 = true;
            DefaultApStyle.this.iC_ARoiResult2 = false;
        }

        public String getStringValue() {
            return DefaultApStyle.this.roiResult2;
        }
    }

    class varroiResult3 extends ApStyle.StringAssigner {
        varroiResult3() {
            super();
        }

        public void setValue(String value) {
            DefaultApStyle.this.roiResult3 = value;
            DefaultApStyle.this.iC_roiResult3 = true;
            DefaultApStyle.this.iV_roiResult3 = true;
            DefaultApStyle.this.iC_ARoiResult3 = false;
        }

        public String getStringValue() {
            return DefaultApStyle.this.roiResult3;
        }
    }

    /**
     * Integer assigner. The value is stored without a range check, so zero or negative widths are
     * kept as given.
     */
    class varwindowWidth extends ApStyle.intAssigner {
        varwindowWidth() {
            super();
        }

        public void setValue(int value) {
            DefaultApStyle.this.windowWidth = value;
            DefaultApStyle.this.iC_windowWidth = true;
            DefaultApStyle.this.iV_windowWidth = true;
            DefaultApStyle.this.iC_AWindowWidth = false;
        }

        public int getIntValue() {
            return DefaultApStyle.this.windowWidth;
        }
    }

    class varwindowLevel extends ApStyle.intAssigner {
        varwindowLevel() {
            super();
        }

        /**
         * Stores the value unchecked and clears only the level's own A flag, not the width's.
         */
        public void setValue(int value) {
            DefaultApStyle.this.windowLevel = value;
            DefaultApStyle.this.iC_windowLevel = true;
            DefaultApStyle.this.iV_windowLevel = true;
            DefaultApStyle.this.iC_AWindowLevel = false;
        }

        public int getIntValue() {
            return DefaultApStyle.this.windowLevel;
        }
    }

    class varcurrentFilterDescription extends ApStyle.StringAssigner {
        varcurrentFilterDescription() {
            super();
        }

        public void setValue(String value) {
            DefaultApStyle.this.currentFilterDescription = value;
            DefaultApStyle.this.iC_currentFilterDescription = true;
            DefaultApStyle.this.iV_currentFilterDescription = true;
            // iC_AviewFilterType is shared with the stretchDescription setter, so either setter
            // clears it and neither sets it back to true.
            DefaultApStyle.this.iC_AviewFilterType = false;
        }

        public String getStringValue() {
            return DefaultApStyle.this.currentFilterDescription;
        }
    }

    class varcurrentOrientation extends ApStyle.StringAssigner {
        varcurrentOrientation() {
            super();
        }

        public void setValue(String value) {
            DefaultApStyle.this.currentOrientation = value;
            DefaultApStyle.this.iC_currentOrientation = true;
            DefaultApStyle.this.iV_currentOrientation = true;
            // One orientation value drives two A flags, and both are cleared together; clearing
            // only one would leave the other stale after an orientation change.
            DefaultApStyle.this.iC_AcurrentROT = false;
            DefaultApStyle.this.iC_AcurrentFL = false;
        }

        public String getStringValue() {
            return DefaultApStyle.this.currentOrientation;
        }
    }

    class varrasSouth extends ApStyle.StringAssigner {
        varrasSouth() {
            super();
        }

        public void setValue(String value) {
            DefaultApStyle.this.rasSouth = value;
            DefaultApStyle.this.iC_rasSouth = true;
            DefaultApStyle.this.iV_rasSouth = true;
            DefaultApStyle.this.iC_ArasS = false;
        }

        public String getStringValue() {
            return DefaultApStyle.this.rasSouth;
        }
    }

    class varrasNorth extends ApStyle.StringAssigner {
        varrasNorth() {
            super();
        }

        public void setValue(String value) {
            DefaultApStyle.this.rasNorth = value;
            DefaultApStyle.this.iC_rasNorth = true;
            DefaultApStyle.this.iV_rasNorth = true;
            DefaultApStyle.this.iC_ArasN = false;
        }

        public String getStringValue() {
            return DefaultApStyle.this.rasNorth;
        }
    }

    /**
     * Double assigner, starting from a zoom of 1.0. Zero, negative or NaN values are stored as
     * given.
     */
    class varzoomFactor extends ApStyle.doubleAssigner {
        varzoomFactor() {
            super();
        }

        public void setValue(double value) {
            DefaultApStyle.this.zoomFactor = value;
            DefaultApStyle.this.iC_zoomFactor = true;
            DefaultApStyle.this.iV_zoomFactor = true;
            DefaultApStyle.this.iC_AzoomFactor = false;
        }

        public double getDoubleValue() {
            return DefaultApStyle.this.zoomFactor;
        }
    }
}
