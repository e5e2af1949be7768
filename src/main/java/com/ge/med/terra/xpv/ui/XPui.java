/*
 * Builds common UI pieces on demand. The color getters read named colors from UIManager on each
 * call. The four side borders each build a new CuiButtonBorder, with the shared edge value, a
 * corner array and four flags specific to each side. The arrow getters each return a new 14 by 14
 * ArrowIcon.
 */
package com.ge.med.terra.xpv.ui;

import com.ge.med.ptk.PtkBorderFactory;
import com.ge.med.ptk.border.CuiButtonBorder;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * <p>Title: XPui</p>
 * <p>Description: An instance factory for common XP UI elements</p>
 */

public class XPui
{
    /**
     * Used as the first two arguments of every CuiButtonBorder built here.
     */
    private static double edge = 1.5;
    private static double[] corner = {2, 2, 2, 2};

    public static Color p2 () { return (UIManager.getColor ("P2")); }

    public static Color p4 () { return (UIManager.getColor ("P4")); }

    public static Color p3 () { return (UIManager.getColor ("P3")); }

    public static Color p5 () { return (UIManager.getColor ("P5")); }

    public static Color p6 () { return (UIManager.getColor ("P6")); }

    public static Color p7 () { return (UIManager.getColor ("P7")); }

    public static Color p8 () { return (UIManager.getColor ("P8")); }

    /**
     * The side borders differ only in their corner array and the four boolean flags.
     */
    public static Border northBorder ()
    {
        Border inner = PtkBorderFactory.createRaisedBorder ();
        return (new CuiButtonBorder (edge, edge, new double[]{2, 0, 0, 2},
                                     true, true, false, true));
    }

    public static Border southBorder ()
    {
        return (new CuiButtonBorder (edge, edge, new double[]{0, 2, 2, 0},
                                     false, true, true, true));
    }

    public static Border eastBorder ()
    {
        return (new CuiButtonBorder (edge, edge, new double[]{0, 0, 2, 2},
                                     true, false, true, true));
    }

    public static Border westBorder ()
    {
        return (new CuiButtonBorder (edge, edge, new double[]{2, 2, 0, 0},
                                     true, true, true, false));
    }


    // returns arrow icons
    public static Icon upIcon () { return (new ArrowIcon (14, 14, 1)); }

    /**
     * Each call returns a new icon, and the four arrow methods differ only in the third argument.
     */
    public static Icon downIcon () { return (new ArrowIcon (14, 14, 0)); }

    public static Icon leftIcon () { return (new ArrowIcon (14, 14, 3)); }

    public static Icon rightIcon () { return (new ArrowIcon (14, 14, 2)); }

}
