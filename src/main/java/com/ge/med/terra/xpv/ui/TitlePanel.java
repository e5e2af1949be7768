/*
 * Shows a titled panel. Under CuiLookAndFeel, a custom Border paints a JLabel strip across the top
 * plus one-pixel lines on the sides and bottom; under any other look and feel, a standard
 * TitledBorder is used. The border is chosen once in jbInit from the look and feel installed at
 * construction. getTitle and setTitle instead check the installed look and feel on every call, to
 * decide between the label and the TitledBorder. The title-color accessors always go to the
 * TitledBorder.
 */
package com.ge.med.terra.xpv.ui;

import com.ge.med.ptk.PtkBorderFactory;
import com.ge.med.ptk.laf.CuiLookAndFeel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * <p>Title: TitlePanel</p>
 * <p>Description: This is a specialized panel that will render a rounded title border when the
 * CUI look and feel is installed, and regular titled borders when another L&F is loaded</p>
 */


public class TitlePanel extends JPanel
{
    private TitledBorder titledBorder;
    private Color color;


    /**
     * When true, the title label gets zero corner radii instead of the rounded default.
     */
    boolean square;
    JLabel title = new JLabel("Your Message Here");
    Border cuiBorder;
    BorderLayout borderLayout = new BorderLayout();

    public TitlePanel()
    {
        this(SwingConstants.CENTER, false);
    }

    public TitlePanel(int align)
    {
        this(align, false);
    }

    /**
     * align is passed to the label's horizontal alignment, for example SwingConstants.CENTER.
     */
    public TitlePanel(int align, boolean square)
    {
        title.setHorizontalAlignment(align);
        this.square = square;
        try
        {
            jbInit();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Passing false installs the custom border even when another look and feel is active.
     */
    public void setNoTitleBorder(boolean b)
    {
        setBorder(b ? new EmptyBorder(0, 0, 0, 0) : cuiBorder);
    }

    private void jbInit() throws Exception
    {
        this.setLayout(borderLayout);
        // The label lives in a pane with no layout manager; the instance initializer below styles
        // it once when the border is created.
        cuiBorder = new Border()
        {
            JPanel pane = new JPanel(null);


            {
                Insets inset = new Insets(4, 4, 4, 20);
                // The corner values go to PtkBorderFactory unchanged: all zeros when square,
                // otherwise 4, 0, 0, 4.
                double[] corner = square ?
                        new double[]{0, 0, 0, 0} :
                        new double[]{4, 0, 0, 4};
                title.setBorder(PtkBorderFactory.createRoundedCornerBorder(inset, corner));
                title.setForeground(UIManager.getColor("P7"));
                title.setBackground(UIManager.getColor("P10"));
                title.setOpaque(true);
                pane.add(title);
            }

            public boolean isBorderOpaque()
            {
                return( false);
            }


            // Paints the label as a strip 20 pixels high across the full width, then draws the
            // left and right lines from below that strip and a bottom line.
            public void paintBorder(Component c, Graphics g, int x, int y, int w, int h)
            {
                pane.setBackground(c.getParent().getBackground());
                title.setBounds(0, 0, w, 20);
                title.paint(g);

                int edge = 20;
                g.setColor(UIManager.getColor("P10"));
                g.fillRect(0, edge, 1, h - edge);
                g.fillRect(w - 1, edge, 1, h - edge);
                g.fillRect(0, h-1, w, 1);
            }

            public Insets getBorderInsets(Component c)
            {
                // These match what paintBorder draws: 20 pixels for the title strip and 1 pixel on
                // each other side.
                return new Insets(20, 1, 1, 1);
            }
        };

        if (UIManager.getLookAndFeel() instanceof com.ge.med.ptk.laf.CuiLookAndFeel)
        {
            this.setBorder(cuiBorder);
        }
        else
        {
            this.setBorder(titledBorder = new TitledBorder("Title"));
        }
    }

    public String getTitle()
    {
        if (UIManager.getLookAndFeel() instanceof com.ge.med.ptk.laf.CuiLookAndFeel)
        {
            return(title.getText());
        }
        else
        {
            return(titledBorder.getTitle());
        }
    }

    public void setTitle(String s)
    {
        if (UIManager.getLookAndFeel() instanceof com.ge.med.ptk.laf.CuiLookAndFeel)
        {
            title.setText(s);
        }
        else
        {
            titledBorder.setTitle(s);
        }
    }

    public void setTitleColor(Color c)
    {
        this.titledBorder.setTitleColor(c);
    }

    public Color getTitleColor()
    {
        return(this.titledBorder.getTitleColor());
    }

    public static void main(String[] args)
    {
        try
        {
            // The look and feel is installed before the panel is built, so the custom border is
            // the one chosen.
            UIManager.setLookAndFeel(new CuiLookAndFeel());
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        testFrame(args);
    }

    public static JFrame testFrame(String[] args)
    {
        TitlePanel tp = new TitlePanel();
        JFrame jf = new JFrame("test");
        jf.setContentPane(tp);
        jf.setBounds(100, 100, 200, 200);
        jf.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        jf.setVisible(true);
        return(jf);
    }
}
