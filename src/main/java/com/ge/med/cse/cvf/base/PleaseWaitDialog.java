/*
 * Overlays a frame with a busy indicator: a component on the frame's popup layer that shows a wait
 * cursor, swallows mouse presses, holds focus while visible and draws a spinner of bars. A Swing
 * timer advances the frame counter every 65 ms while the component is visible, and paintComponent
 * shades the bars from that counter. dispose hides the overlay and removes it from the frame.
 */
package com.ge.med.cse.cvf.base;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.Timer;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

public class PleaseWaitDialog extends JComponent implements ActionListener {

  // Animation frame and constants
    private int frame = -1;
    private final int nBars = 8;
    private final float barWidth = 6.0f;
    private final float outerRadius = 28.0f;
    private final float innerRadius = 12.0f;
    private final int trailLength = 4;
    private final float barGray = 200.0f;

    // Timer that will animate movements
    private final Timer timer = new Timer(65, this);

    // Will be drawn (over, then rotated) to create a bar
    private final RoundRectangle2D bar = new RoundRectangle2D.Float(
      +innerRadius, -barWidth/2.0f, outerRadius, barWidth, barWidth, barWidth
    );

    /**
     * Eight bars give steps of 45 degrees.
     */
    private final double angle = 2.0 * Math.PI / nBars;

    public PleaseWaitDialog(JFrame frm) {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        MouseInputListener blockMouseEvents = new MouseInputAdapter() {
            // Only presses are consumed; motion and other mouse events pass through unchanged.
            public void mousePressed(MouseEvent evt) { evt.consume(); }
        };
        addMouseMotionListener(blockMouseEvents);
        addMouseListener(blockMouseEvents);

        setInputVerifier(new InputVerifier() {
            public boolean verify(JComponent c) {
                // While visible the verifier fails, so focus cannot leave this component; once
                // hidden it passes.
                return !c.isVisible();
            }
        });

        // Placed on the popup layer with the frame's bounds so it covers the frame's content.
        frm.getRootPane().getLayeredPane().add(this, JLayeredPane.POPUP_LAYER);
        setBounds(frm.getBounds());
    }

    public void actionPerformed(ActionEvent ignored) {
        frame++;
        repaint();
    }

    public void dispose() {
        setVisible(false);
        // Hiding first stops the timer before the component leaves its parent.
        getParent().remove(PleaseWaitDialog.this);
    }

    public void setVisible(boolean flag) {
        super.setVisible(flag);
        if (flag) {
            this.requestFocusInWindow();
            // The timer runs only while visible.
            timer.start();
        } else {
            timer.stop();
        }
    }

    protected void paintComponent(Graphics g) {
        Graphics2D g2d = (Graphics2D)g;
        // Drawing is centred; the bar shape spans 12 to 40 pixels out from the centre, 6 wide with
        // round ends.
        g2d.translate(getWidth()/2, getHeight()/2);
        g2d.setRenderingHint(
          RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON
        );

        for(int i=0; i<nBars; i++) {
            Color barColor = new Color((int)barGray, (int)barGray, (int)barGray);
            if (frame != -1) {
                for(int t=0; t<trailLength; t++) {
                    // The bar at the current position and the three before it form the trail; with
                    // frame 9, bars 1, 0, 7 and 6 match t 0 to 3.
                    if (i == ((frame-t) + nBars) % nBars) {
                        float tlf = (float)trailLength;
                        float pct = 1.0f - ((tlf-t) / tlf);
                        // t 0 gives gray 200, t 1 150, t 2 100, t 3 50; other bars keep 200, and
                        // before the first tick frame is -1 so all bars are 200.
                        int gray = (int)(barGray - (pct * barGray)  + 0.5f);
                        barColor = new Color(gray, gray, gray);
                    }
                }
            }
            g2d.setColor(barColor);
            g2d.fill(bar);
            // Each bar is drawn and then the context rotates, so bar i lands at i times 45
            // degrees.
            g2d.rotate(angle);
        }
    }
}
