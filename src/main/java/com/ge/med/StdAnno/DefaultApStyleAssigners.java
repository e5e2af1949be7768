/*
 * Holds one assigner class per run-time variable of the default style. ApStyle.setRTVar looks up
 * an assigner by name in assigners and calls one of its setValue overloads. Each setter stores the
 * value in the enclosing style, sets that variable's iC_ and iV_ flags, and clears the iC_ flag of
 * each display value that build derives from it, so the next build recomputes only those segments.
 * The ApStyle base classes convert the value first: toInt for a String given to an int variable, a
 * cast for a double, and String.valueOf for numbers given to a String variable.
 */
package com.ge.med.StdAnno;

/**
 * The assigners are inner, not static, classes, so each one must be created from a style instance
 * and writes that instance's fields through DefaultApStyleAssigners.this.
 */
public abstract class DefaultApStyleAssigners extends DefaultApStyleBuild {

    /**
     * Two segments read the stretch description. AWindowWidth takes the " G  W = " prefix, and
     * AviewFilterType appends " GSE: " plus the text, in each case unless the text is exactly
     * three blanks. Both flags are therefore cleared.
     */
    class varstretchDescription extends ApStyle.StringAssigner {
        varstretchDescription() {
            super();
        }

        public void setValue(String value) {
            DefaultApStyleAssigners.this.stretchDescription = value;
            DefaultApStyleAssigners.this.iC_stretchDescription = true;
            DefaultApStyleAssigners.this.iV_stretchDescription = true;
            DefaultApStyleAssigners.this.iC_AWindowWidth = false;
            DefaultApStyleAssigners.this.iC_AviewFilterType = false;
        }

        public String getStringValue() {
            return DefaultApStyleAssigners.this.stretchDescription;
        }
    }

    class varreportPixel_V extends ApStyle.StringAssigner {
        varreportPixel_V() {
            super();
        }

        public void setValue(String value) {
            DefaultApStyleAssigners.this.reportPixel_V = value;
            DefaultApStyleAssigners.this.iC_reportPixel_V = true;
            DefaultApStyleAssigners.this.iV_reportPixel_V = true;
            DefaultApStyleAssigners.this.iC_ArepPixV = false;
        }

        public String getStringValue() {
            return DefaultApStyleAssigners.this.reportPixel_V;
        }
    }

    /**
     * For the S, R and A reports, build also writes an empty text when seType is "3D" or "SSAVE";
     * the V report has no such test.
     */
    class varreportPixel_S extends ApStyle.StringAssigner {
        varreportPixel_S() {
            super();
        }

        public void setValue(String value) {
            DefaultApStyleAssigners.this.reportPixel_S = value;
            DefaultApStyleAssigners.this.iC_reportPixel_S = true;
            DefaultApStyleAssigners.this.iV_reportPixel_S = true;
            DefaultApStyleAssigners.this.iC_ArepPixS = false;
        }

        public String getStringValue() {
            return DefaultApStyleAssigners.this.reportPixel_S;
        }
    }

    class varreportPixel_R extends ApStyle.StringAssigner {
        varreportPixel_R() {
            super();
        }

        public void setValue(String value) {
            DefaultApStyleAssigners.this.reportPixel_R = value;
            DefaultApStyleAssigners.this.iC_reportPixel_R = true;
            DefaultApStyleAssigners.this.iV_reportPixel_R = true;
            DefaultApStyleAssigners.this.iC_ArepPixR = false;
        }

        public String getStringValue() {
            return DefaultApStyleAssigners.this.reportPixel_R;
        }
    }

    class varreportPixel_A extends ApStyle.StringAssigner {
        varreportPixel_A() {
            super();
        }

        public void setValue(String value) {
            DefaultApStyleAssigners.this.reportPixel_A = value;
            DefaultApStyleAssigners.this.iC_reportPixel_A = true;
            DefaultApStyleAssigners.this.iV_reportPixel_A = true;
            DefaultApStyleAssigners.this.iC_ArepPixA = false;
        }

        public String getStringValue() {
            return DefaultApStyleAssigners.this.reportPixel_A;
        }
    }

    /**
     * Stores the title and sets its own flags but clears no segment flag, so a new title makes
     * build rewrite no segment.
     */
    class varwindowTitle extends ApStyle.StringAssigner {
        varwindowTitle() {
            super();
        }

        public void setValue(String value) {
            DefaultApStyleAssigners.this.windowTitle = value;
            DefaultApStyleAssigners.this.iC_windowTitle = true;
            DefaultApStyleAssigners.this.iV_windowTitle = true;
        }

        public String getStringValue() {
            return DefaultApStyleAssigners.this.windowTitle;
        }
    }

    class varrasWest extends ApStyle.StringAssigner {
        varrasWest() {
            super();
        }

        public void setValue(String value) {
            DefaultApStyleAssigners.this.rasWest = value;
            DefaultApStyleAssigners.this.iC_rasWest = true;
            DefaultApStyleAssigners.this.iV_rasWest = true;
            DefaultApStyleAssigners.this.iC_ArasW = false;
        }

        public String getStringValue() {
            return DefaultApStyleAssigners.this.rasWest;
        }
    }

    class varrasEast extends ApStyle.StringAssigner {
        varrasEast() {
            super();
        }

        public void setValue(String value) {
            DefaultApStyleAssigners.this.rasEast = value;
            DefaultApStyleAssigners.this.iC_rasEast = true;
            DefaultApStyleAssigners.this.iV_rasEast = true;
            DefaultApStyleAssigners.this.iC_ArasE = false;
        }

        public String getStringValue() {
            return DefaultApStyleAssigners.this.rasEast;
        }
    }

    /**
     * The ROI results go to the bottom-right quadrant on lines -4, -3 and -2, counted upward from
     * the bottom. Like the ras labels, they are shown only for normal images.
     */
    class varroiResult1 extends ApStyle.StringAssigner {
        varroiResult1() {
            super();
        }

        public void setValue(String value) {
            DefaultApStyleAssigners.this.roiResult1 = value;
            DefaultApStyleAssigners.this.iC_roiResult1 = true;
            DefaultApStyleAssigners.this.iV_roiResult1 = true;
            DefaultApStyleAssigners.this.iC_ARoiResult1 = false;
        }

        public String getStringValue() {
            return DefaultApStyleAssigners.this.roiResult1;
        }
    }

    class varroiResult2 extends ApStyle.StringAssigner {
        varroiResult2() {
            super();
        }

        public void setValue(String value) {
            DefaultApStyleAssigners.this.roiResult2 = value;
            DefaultApStyleAssigners.this.iC_roiResult2 = true;
            DefaultApStyleAssigners.this.iV_roiResult2 = true;
            DefaultApStyleAssigners.this.iC_ARoiResult2 = false;
        }

        public String getStringValue() {
            return DefaultApStyleAssigners.this.roiResult2;
        }
    }

    class varroiResult3 extends ApStyle.StringAssigner {
        varroiResult3() {
            super();
        }

        public void setValue(String value) {
            DefaultApStyleAssigners.this.roiResult3 = value;
            DefaultApStyleAssigners.this.iC_roiResult3 = true;
            DefaultApStyleAssigners.this.iV_roiResult3 = true;
            DefaultApStyleAssigners.this.iC_ARoiResult3 = false;
        }

        public String getStringValue() {
            return DefaultApStyleAssigners.this.roiResult3;
        }
    }

    /**
     * Example: a String "400.7" goes to intAssigner.setValue(String), where toInt parses 400.7 and
     * truncates it to 400. That calls this setValue(400). The next build writes "W = " plus "400"
     * padded to five characters, giving "W =   400 ".
     */
    class varwindowWidth extends ApStyle.intAssigner {
        varwindowWidth() {
            super();
        }

        public void setValue(int value) {
            DefaultApStyleAssigners.this.windowWidth = value;
            DefaultApStyleAssigners.this.iC_windowWidth = true;
            DefaultApStyleAssigners.this.iV_windowWidth = true;
            DefaultApStyleAssigners.this.iC_AWindowWidth = false;
        }

        public int getIntValue() {
            return DefaultApStyleAssigners.this.windowWidth;
        }
    }

    /**
     * The level goes to position 1 of the width's line as "L = " plus the value padded to five
     * characters; -50 gives "L =   -50".
     */
    class varwindowLevel extends ApStyle.intAssigner {
        varwindowLevel() {
            super();
        }

        public void setValue(int value) {
            DefaultApStyleAssigners.this.windowLevel = value;
            DefaultApStyleAssigners.this.iC_windowLevel = true;
            DefaultApStyleAssigners.this.iV_windowLevel = true;
            DefaultApStyleAssigners.this.iC_AWindowLevel = false;
        }

        public int getIntValue() {
            return DefaultApStyleAssigners.this.windowLevel;
        }
    }

    /**
     * Only AviewFilterType reads this text. It shows "FLT: " plus the text unless the text is
     * exactly three blanks.
     */
    class varcurrentFilterDescription extends ApStyle.StringAssigner {
        varcurrentFilterDescription() {
            super();
        }

        public void setValue(String value) {
            DefaultApStyleAssigners.this.currentFilterDescription = value;
            DefaultApStyleAssigners.this.iC_currentFilterDescription = true;
            DefaultApStyleAssigners.this.iV_currentFilterDescription = true;
            DefaultApStyleAssigners.this.iC_AviewFilterType = false;
        }

        public String getStringValue() {
            return DefaultApStyleAssigners.this.currentFilterDescription;
        }
    }

    /**
     * The orientation is the key into both FLAnnotTable and ROTAnnotTable, so both lines are
     * cleared. Three blanks mean no orientation. A key absent from a table gives an empty entry,
     * not three blanks, so " FL: " or "ROT: " is then shown with nothing after it.
     */
    class varcurrentOrientation extends ApStyle.StringAssigner {
        varcurrentOrientation() {
            super();
        }

        public void setValue(String value) {
            DefaultApStyleAssigners.this.currentOrientation = value;
            DefaultApStyleAssigners.this.iC_currentOrientation = true;
            DefaultApStyleAssigners.this.iV_currentOrientation = true;
            DefaultApStyleAssigners.this.iC_AcurrentROT = false;
            DefaultApStyleAssigners.this.iC_AcurrentFL = false;
        }

        public String getStringValue() {
            return DefaultApStyleAssigners.this.currentOrientation;
        }
    }

    class varrasSouth extends ApStyle.StringAssigner {
        varrasSouth() {
            super();
        }

        public void setValue(String value) {
            DefaultApStyleAssigners.this.rasSouth = value;
            DefaultApStyleAssigners.this.iC_rasSouth = true;
            DefaultApStyleAssigners.this.iV_rasSouth = true;
            DefaultApStyleAssigners.this.iC_ArasS = false;
        }

        public String getStringValue() {
            return DefaultApStyleAssigners.this.rasSouth;
        }
    }

    class varrasNorth extends ApStyle.StringAssigner {
        varrasNorth() {
            super();
        }

        public void setValue(String value) {
            DefaultApStyleAssigners.this.rasNorth = value;
            DefaultApStyleAssigners.this.iC_rasNorth = true;
            DefaultApStyleAssigners.this.iV_rasNorth = true;
            DefaultApStyleAssigners.this.iC_ArasN = false;
        }

        public String getStringValue() {
            return DefaultApStyleAssigners.this.rasNorth;
        }
    }

    class varzoomFactor extends ApStyle.doubleAssigner {
        varzoomFactor() {
            super();
        }

        public void setValue(double value) {
            DefaultApStyleAssigners.this.zoomFactor = value;
            DefaultApStyleAssigners.this.iC_zoomFactor = true;
            DefaultApStyleAssigners.this.iV_zoomFactor = true;
            DefaultApStyleAssigners.this.iC_AzoomFactor = false;
        }

        public double getDoubleValue() {
            return DefaultApStyleAssigners.this.zoomFactor;
        }
    }
}
