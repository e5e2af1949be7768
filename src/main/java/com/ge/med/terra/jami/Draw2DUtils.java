package com.ge.med.terra.jami;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**<P>
 *	Static helpers for drawing lines into simple pixel rasters,
 *	together with small raster implementations backed by a
 *	gray-scale BufferedImage.
 */
public class Draw2DUtils
{
  private Draw2DUtils()
  {
  }

  /**<P>
   *	Draw a line into a raster that is addressed by a linear
   *	offset (y * width + x).  The pixel value itself is chosen
   *	by the raster's setPixel implementation.
   *
   *  @param x0 x location of the start point.
   *  @param y0 y location of the start point.
   *  @param x1 x location of the end point.
   *  @param y1 y location of the end point.
   *  @param clr  Foreground Color of pixels being set.
   *  @param pixels the Raster1D frame buffer to be modified.
   */
  public static void lineFast(int x0, int y0, 
                                 int x1, int y1, 
                                 Color clr, Raster1D pixels)
  {
    int rgb  = clr.getRGB();

    // slope = dy / dx
    int dy = y1 - y0;
    int dx = x1 - x0;

    int rw = pixels.getWidth();
    int yinc;
    if (dy < 0)
    {
      dy   = -dy;
      yinc = -rw;
    }
    else
    {
      yinc = +rw;
    }

    int xinc;
    if (dx < 0)
    {
      dx   = -dx;
      xinc = -1;
    }
    else
    {
      xinc = +1;
    }

    // Bresenham's line drawing algorithm.
    // 2r * dv = 2r * (v1 - v0)
    // where r = MAX[dx,dy]
    //       v = MAX[x ,y ]
    int err = 0;
    int dy2 = (dy << 1);
    int dx2 = (dx << 1);

    int yidx = (y0 * rw);
    int ymax = (y1 * rw);
    pixels.setPixel(x0 + yidx);
    if (dx2 > dy2)      // 2*Math.max(dx,dy) == 2*dx == (dx << 1)
    {
      // x is major component
      err = dy2 - (dx2 >> 1);
      while (x0 != x1)
      {
        if (err >= 0)
        {
          yidx += yinc;    
          err -= dx2;              // (err = err - 2*dx)
        }
        x0  += xinc;
        err += dy2;               // (err = err + 2*dy)
        pixels.setPixel(x0 + yidx);
      }
    }
    else
    {
      // y is major component
      err = dx2 - (dy2 >> 1);
      while (yidx != ymax)
      {
        if (err >= 0)
        {
          x0  += xinc;
          err -= dy2;               // (err = err - 2*dy)
        }
        yidx += yinc;
        err += dx2;                // (err = err + 2*dx)
        pixels.setPixel(x0 + yidx);
      }
    }
  }

  /**<P>
   *	Draw a line into a raster that is addressed by x,y
   *	coordinates.  The pixel value itself is chosen by the
   *	raster's setPixel implementation.
   *
   *  @param x0 x location of the start point.
   *  @param y0 y location of the start point.
   *  @param x1 x location of the end point.
   *  @param y1 y location of the end point.
   *  @param clr  Foreground Color of pixels being set.
   *  @param pixels the Raster2D frame buffer to be modified.
   */
  public static void lineBresenham(int x0, int y0, 
                                   int x1, int y1, 
                                   Color clr, Raster2D pixels)
  {
    int rgb  = clr.getRGB();

    // slope = dy / dx
    int dy = y1 - y0;
    int dx = x1 - x0;

    int yinc;
    if (dy < 0)
    {
      dy   = -dy;
      yinc = -1;
    }
    else
    {
      yinc = +1;
    }

    int xinc;
    if (dx < 0)
    {
      dx   = -dx;
      xinc = -1;
    }
    else
    {
      xinc = +1;
    }

    // Bresenham's line drawing algorithm.
    // 2r * dv = 2r * (v1 - v0)
    // where r = MAX[dx,dy]
    //       v = MAX[x ,y ]
    int err = 0;
    int dy2 = (dy << 1);
    int dx2 = (dx << 1);

    pixels.setPixel(x0, y0);
    if (dx2 > dy2)      // 2*Math.max(dx,dy) == 2*dx == (dx << 1)
    {
      // x is major component
      err = dy2 - (dx2 >> 1);
      while (x0 != x1)
      {
        if (err >= 0)
        {
          y0  += yinc;
          err -= dx2;               // (err = err - 2*dx)
        }
        x0  += xinc;
        err += dy2;                // (err = err + 2*dy)
        pixels.setPixel(x0, y0);
      }
    }
    else
    {
      // y is major component
      err = dx2 - (dy2 >> 1);
      while (y0 != y1)
      {
        if (err >= 0)
        {
          x0  += xinc;
          err -= dy2;               // (err = err - 2*dy)
        }
        y0  += yinc;
        err += dx2;                // (err = err + 2*dx)
        pixels.setPixel(x0, y0);
      }
    }
  }

  /**<P>
   *	Simple main program that shows a window with test lines.
   */
  public static void main(String args[])
  {
    JFrame frame = new JFrame("LineFast");

    Object check = null;
    String imgfile = null;
    if (args.length > 0)
    {
      imgfile = args[0];
    }

    ImgPanel ipanel = new ImgPanel(500, 500);

    frame.setBounds(100, 100, 512, 512);
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.setContentPane(ipanel);
    frame.setVisible(true);
  }

  /**<P>
   *	ImgPanel is a simple Panel backed by a gray-scale image that
   *	serves as both a Raster1D and a Raster2D, used to display
   *	the output of the line drawing routines.
   */
  private static class ImgPanel
          extends    JPanel
          implements Raster1D, Raster2D
  {
    private BufferedImage  bi   = null;
    private byte []        pixels= null;

    public ImgPanel(int width, int height)
    {
      // create a Buffered Imaged and get a handle to its pixels
      bi = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
      pixels = ((DataBufferByte)bi.getRaster().getDataBuffer()).getData();

      drawLines(width, height, this);
    }

    public void drawLines(int width, int height, Raster2D fb)
    {
      // Draw 4 lines
      Draw2DUtils.lineBresenham(0,     0, width-1,height-1, Color.red, fb);
      Draw2DUtils.lineBresenham(width-1,0, 0,     height-1, Color.red, fb);
      Draw2DUtils.lineBresenham(width/2,0, width/2,height-1, Color.red, fb);
      Draw2DUtils.lineBresenham(0,height/2, width-1,height/2, Color.red, fb);
    }

    /**<P>
     *	Return the width (columns) of this Raster.
     */
    public int getWidth()
    {
      return(bi.getWidth());
    }

    /**<P>
     *	Return the height (rows) of this Raster.
     */
    public int getHeight()
    {
      return(bi.getHeight());
    }

    /**<P>
     *	Clear the underlying frame buffer.
     */
    public void clear()
    {
      Arrays.fill(pixels, (byte)0);
    }

    /**<P>
     *	Set the pixel at the given linear offset.
     *
     *  @param xyoffset offset of the pixel (ie; y*stride + x).
     */
    public void setPixel(int xyoffset)
    {
      // set the value at offset 'xy' (ie; y*stride + x)
      pixels[xyoffset] = 125;
    }

    /**<P>
     *	Set the pixel at the given x,y position.
     *
     *  @param x x location of the pixel.
     *  @param y y location of the pixel.
     */
    public void setPixel(int x, int y)
    {
      // set the value at offset 'xy' (ie; y*stride + x)
      pixels[(y * bi.getWidth()) + x] = 125;
    }

    /**<P>
     *	Simply blit the image to a surface (Component) using the
     *	Graphics2D approach.
     */
    public void paintComponent(Graphics g)
    {
      ((Graphics2D)g).drawRenderedImage(bi, null);
    }
  }

  /**<P>
   *	ImageBuffer is a Raster2D backed by a gray-scale BufferedImage.
   *	Pixels outside the buffer are ignored rather than causing an
   *	array bounds exception.
   */
  public static class ImageBuffer implements Raster2D
  {
    private BufferedImage bi = null;
    private int           w  = 0;
    private int           h  = 0;
    private byte []       pixels = null;

    /**<P>
     *	Create an ImageBuffer of the given size.
     */
    public ImageBuffer(int w, int h)
    {
      this.bi = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
      this.pixels = ((DataBufferByte)bi.getRaster().getDataBuffer()).getData();
      this.w = w;
      this.h = h;
    }

    /**<P>
     *	Return the underlying BufferedImage used by this surface.
     */
    public final BufferedImage getImage()
    {
      return(bi);
    }

    public int getWidth()
    {
      return(bi.getWidth());
    }

    public int getHeight()
    {
      return(bi.getHeight());
    }

    /**<P>
     *	Clear the underlying frame buffer.
     */
    public void clear()
    {
      Arrays.fill(pixels, (byte)0);
    }

    /**<P>
     *	Set the pixel at the given x,y position; positions outside
     *	the buffer are ignored.
     *
     *  @param x x location of the pixel.
     *  @param y y location of the pixel.
     */
    public void setPixel(int x, int y)
    {
        if ((0 <= x) && (x < w) && (0 <= y) && (y < h))
        {
          pixels[(y * w) + x] = 125;
        }
    }
  }

  /**<P>
   *	The Raster1D interface is used simply to describe frame
   *	buffers that are accessed in a linear (1D) fashion.
   */
  public static interface Raster1D
  {
    /**<P>
     *	Return the width (columns) of this Raster.
     */
    public int getWidth();

    /**<P>
     *	Return the height (rows) of this Raster.
     */
    public int getHeight();

    /**<P>
     *	Clear the underlying frame buffer.
     */
    public void clear();

    /**<P>
     *	Set the pixel at the given linear offset.
     *
     *  @param xyoffset offset of the pixel (ie; y*stride + x).
     */
    public void setPixel(int xyoffset);
  }

  /**<P>
   *	The Raster2D interface is used simply to describe frame
   *	buffers that are accessed by x,y coordinates.
   */
  public static interface Raster2D
  {
    /**<P>
     *	Return the width (columns) of this Raster.
     */
    public int getWidth();

    /**<P>
     *	Return the height (rows) of this Raster.
     */
    public int getHeight();

    /**<P>
     *	Clear the underlying frame buffer.
     */
    public void clear();

    /**<P>
     *	Set the pixel at the given x,y position.
     *
     *  @param x x location of the pixel.
     *  @param y y location of the pixel.
     */
    public void setPixel(int x, int y);
  }
}
