package com.ge.med.ptk.laf;

import java.awt.Color;
import java.awt.Font;

import javax.swing.UIDefaults;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * The CUI look and feel: Metal with the dark CUI palette. The palette colours are
 * entered in the defaults table as "P1" to "P10"; the colours and fonts of the Swing
 * components are set from them.
 * The bold font's family is the "ptk.sansserifBold" system property (SansSerif by
 * default), which an application sets for languages whose glyphs need another font.
 */
public class CuiLookAndFeel extends MetalLookAndFeel
{
    /** The palette, darkest first; P7 is the text colour, P10 the title colour. */
    private static final Color[] PALETTE = {
        new Color(0, 0, 0),         // P1
        new Color(28, 30, 34),      // P2
        new Color(56, 60, 66),      // P3
        new Color(76, 80, 88),      // P4
        new Color(100, 104, 112),   // P5
        new Color(140, 144, 152),   // P6
        new Color(230, 230, 230),   // P7
        new Color(64, 78, 98),      // P8
        new Color(96, 110, 130),    // P9
        new Color(42, 50, 64),      // P10
    };

    public String getName()
    {
        return "CUI";
    }

    public String getID()
    {
        return "CUI";
    }

    public String getDescription()
    {
        return "CUI look and feel";
    }

    public boolean isNativeLookAndFeel()
    {
        return false;
    }

    public boolean isSupportedLookAndFeel()
    {
        return true;
    }

    /** Metal's defaults, with the CUI palette and fonts put over those of its theme. */
    public UIDefaults getDefaults()
    {
        UIDefaults table = super.getDefaults();

        for (int i = 0; i < PALETTE.length; i++)
        {
            table.put("P" + (i + 1), new ColorUIResource(PALETTE[i]));
        }

        String bold = System.getProperty("ptk.sansserifBold", Font.SANS_SERIF);
        FontUIResource font = new FontUIResource(Font.SANS_SERIF, Font.PLAIN, 12);
        FontUIResource titleFont = new FontUIResource(bold, Font.BOLD, 12);

        // panels and lists in P8, buttons in P9 (flat, pressed in P10), text in P7
        ColorUIResource text = new ColorUIResource(PALETTE[6]);
        ColorUIResource back = new ColorUIResource(PALETTE[7]);
        ColorUIResource control = new ColorUIResource(PALETTE[8]);
        ColorUIResource pressed = new ColorUIResource(PALETTE[9]);
        String[] components = {"Button", "ToggleButton", "RadioButton", "CheckBox", "Label", "Panel",
                               "TabbedPane", "ComboBox", "Slider", "MenuBar", "Menu", "MenuItem",
                               "PopupMenu", "ToolTip", "List", "Table", "TableHeader", "Tree",
                               "ScrollPane", "Viewport", "OptionPane", "TitledBorder"};
        for (int i = 0; i < components.length; i++)
        {
            String c = components[i];
            table.put(c + ".font", "TitledBorder".equals(c) ? titleFont : font);
            if (!"TitledBorder".equals(c))
            {
                table.put(c + ".foreground", text);
                table.put(c + ".background", "Button".equals(c) || "ToggleButton".equals(c) ? control : back);
            }
        }
        table.put("TitledBorder.titleColor", text);
        table.put("Label.disabledForeground", new ColorUIResource(PALETTE[5]));
        table.put("Button.gradient", null);
        table.put("ToggleButton.gradient", null);
        table.put("Button.select", pressed);
        table.put("ToggleButton.select", pressed);
        table.put("TabbedPane.selected", control);
        return table;
    }
}
