package com.ge.med.terra.jami;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.text.DecimalFormat;

/**
 * A visual component monitor that reports the framerates
 * and drawing times. This is a debugging visual component.
 */
public class FPSMonitorVc extends XpVisualComponent
{
  private static final int FPS_RENDERWINDOW   = 64;

  private static Font font = new Font("Monospaced", Font.ITALIC, 12);
  private int fpsWidth  = 128;
  private int fpsHeight = 64;
  private RoundRectangle2D rect = new RoundRectangle2D.Double();


  // keep a running measurement of the frames
  private double fps = 0;
  private int n_measurements = 0;
  private long time_msec = 0;
  private long measurements[] = new long[FPS_RENDERWINDOW];
  private int idx = 0;
  private DecimalFormat nformat = new DecimalFormat("#0.##");

  /**
   * Default (visible) constructor.
   */
  public FPSMonitorVc()
  {
    setForeground(new Color(255, 0, 0, 128));
    setBackground(Color.black);
    setFont(font);
  }

  /**
   * Hit-testing for the component; this monitor never reports a hit.
   *
   * @param lx int  local x coordinate
   * @param ly int  local y coordinate
   * @return always false.
   */
  public boolean contains(int lx, int ly)
  {
    // our bounding (layout) box is not static and therefore we will not be
    // able to locate it in the displayed panel
    return(false);
  }
  
  public void addMeasurement(long msec)
  {
    // add, and roll
    measurements[idx] = msec;
    idx = (idx + 1) % measurements.length;

    n_measurements++;

    long total = 0;
    int n = Math.min(measurements.length, n_measurements);
    for (int i = 0; i < n; i++)
    {
      total += measurements[i];
    }
    fps = 1000.0 / ((double) total / n);
    time_msec = (long) ((double)total / n);
  }

  /**
   * Paint the component
   */
  public void paintComponent(Graphics g1)
  {
    Graphics2D g2 = (Graphics2D) g1;
    double pWidth  = getWidth();
    double pHeight = getHeight();
    g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

    // draw the background (ie; underlying layout region)

    // draw the measurements on the bottom right corner of the canvas
    double pad = 3;
    double x0  = (pWidth * 0.7);
    double y0  = (pHeight - fpsHeight - 5);

    rect.setRoundRect(x0, y0, fpsWidth, fpsHeight, 15, 10);
    g2.setColor(getForeground());
    g2.fill(rect);

    g2.setColor(getBackground());
    g2.draw(rect);


    // measurements
    g2.setFont(getFont());
    double charH = 0;
    charH += drawString(g2, "FPS  : " + nformat.format(fps), x0+1*pad, y0+charH);
    charH += drawString(g2, "Draws: " + n_measurements,       x0+1*pad, y0+charH);
    charH += drawString(g2, "Time : " + time_msec + "ms",     x0+1*pad, y0+charH);
  }

  private double drawString(Graphics2D g2, String s, double x, double y) 
  {
    Rectangle2D bbT = getFont().getStringBounds(s, g2.getFontRenderContext());
    g2.drawString(s, (int)x, (int)(y+bbT.getHeight()));
    return(bbT.getHeight());
  }
}
