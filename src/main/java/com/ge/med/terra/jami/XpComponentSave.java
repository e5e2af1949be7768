/*
 * Turns Swing components into BufferedImages and writes them through ImageIO. An image comes about
 * in one of three ways. It can be painted at the component's current size. It can be laid out in a
 * hidden frame at a requested size and then painted, after which the component is put back into
 * its parent. Or the screen pixels under its visible area can be copied with a Robot. The int
 * constants choose the BufferedImage type.
 */
package com.ge.med.terra.jami;

import java.awt.AWTException;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

public final class XpComponentSave 
{

	/**
	 * jf is only packed to lay components out and is never shown here. jp is swapped in as the
	 * content pane to release the rendered component.
	 */
	private final JFrame jf = new JFrame("Offscreen");
	private final JPanel jp = new JPanel();
	private Robot robot = null;
	private Rectangle tmpRect = new Rectangle();
	
	public XpComponentSave()
	{
		
		// robot stays null when an AWTException is thrown; only getScreenRendering, and through it
		// screenSave, uses it.
		try
		{
		  robot = new Robot();
		}
		catch(AWTException awt)
		{}
	}

	public static final int RGB = 0;
	
	public static final int LUMINANCE_16 = 1;
	
 	public static final int LUMINANCE_8 = 2;
 	
	public static final int LUMINANCE_1 = 3;

 	public static final int BYTE_BGR = 4;
 	
 	public static final int ARGB = 5;
	
	/**
	 * LUMINANCE_1 and any code not matched above map to TYPE_BYTE_BINARY.
	 */
	private static int getBufferedType(int type)
	{
		if (type == LUMINANCE_8)
		{
			return BufferedImage.TYPE_BYTE_GRAY;
		}
		else if (type == LUMINANCE_16)
		{
			return BufferedImage.TYPE_USHORT_GRAY;
		}
		else if (type == RGB)
		{
			return BufferedImage.TYPE_INT_RGB;
		}
		else if (type == ARGB)
		{
			return BufferedImage.TYPE_INT_ARGB;
		}
		else if (type == BYTE_BGR)
		{
			return BufferedImage.TYPE_3BYTE_BGR;
		}
		return BufferedImage.TYPE_BYTE_BINARY;
	}

	public static BufferedImage getBufferedImage(JComponent jc, int type)
	{
		Dimension d = jc.getSize();
		return getBufferedImage(jc, (int)d.getWidth(), (int)d.getHeight(), type);
	}

	
	public static BufferedImage getBufferedImage(JComponent jc, int width, int height, int type)
	{
		// The component paints itself with its current layout. A width or height of 0 makes the
		// BufferedImage constructor throw IllegalArgumentException.
		BufferedImage bi = new BufferedImage(width, height, getBufferedType(type));
		Graphics g = bi.getGraphics();
		
		jc.paint(g);
		
		return bi;
		
	}
	public BufferedImage renderOffscreen(JComponent jc, int w, int h, int t)
	{
	      jc.setPreferredSize(new Dimension(w, h));
	
		  Container parent = jc.getParent();
		  // Putting jc into the frame takes it out of its parent, so the parent and its z-order
		  // index are saved here and used to put it back at the same position.
		  int index = parent == null ? -1 : parent.getComponentZOrder(jc);
		  jf.setContentPane(jc);
		  
		  // pack sizes the content pane to jc's preferred w by h, which is the size
		  // getBufferedImage then reads.
		  jf.pack();
	      BufferedImage bi = getBufferedImage(jc, t);
	

	      jf.setContentPane(jp);
	      jf.dispose();
	      if (parent != null)
	      {
	    	  parent.add(jc, index);
	    	  parent.revalidate();
	    	  parent.repaint();
	      }
	      return bi;
	}

    /**
     * Paints into the caller's image at that image's size. Unlike the other overload, jc is not
     * put back into any earlier parent.
     */
    public void renderOffscreen(JComponent jc, BufferedImage bi)
    {
        int w,h;
        w = bi.getWidth();
        h = bi.getHeight();
        
      jc.setPreferredSize(new Dimension(w, h));

      jf.setContentPane(jc);
      
      jf.pack();
      Graphics g = bi.getGraphics();
      jc.paint(g);
  

      jf.setContentPane(jp);
      jf.dispose();
    }
	
	
	public final void saveJPEG(JComponent jc, int w, int h, String file)
	{
		// RGB has no alpha channel, which suits the JPEG format.
		BufferedImage bi = renderOffscreen(jc, w, h, RGB);
		imageSave(bi, "jpeg", file);		
	}
	
	public static void offscreenSave(JComponent jc, String format, String file, int type)
	{
		BufferedImage bi = getBufferedImage(jc, type);
		imageSave(bi, format, file);		
	}
	
	
	public final void screenSave(JComponent jc, String format, String file)
	{
		BufferedImage bi = getScreenRendering(jc);
		imageSave(bi, format, file);		
	}
	
	public static void imageSave(RenderedImage image, String format, String name) 
	{
		try
		{
			// A write failure is reported on stderr and passed on to the caller unchecked.
			if (!ImageIO.write(image, format, new File(name)))
			{
				// ImageIO.write returns false when no writer exists for the format; that case is
				// turned into an exception instead of a silent return.
				throw new IllegalArgumentException("No writer for format "+format);
			}
		}
		catch(IOException ioex)
		{
			System.err.println("ERROR: Writing to "+name);
			throw new UncheckedIOException(ioex);
		}
		
	}
	
	public final BufferedImage getScreenRendering(JComponent component)
	{
		BufferedImage bufferedImage = null;
		
		// The component must be showing on screen, or getLocationOnScreen throws
		// IllegalComponentStateException.
		Point location = component.getLocationOnScreen();
		Rectangle r =  component.getVisibleRect();
		
		// The visible rectangle is offset by the screen location. A component at (100, 50) with
		// visible rect (0, 20, 300, 200) captures a 300 by 200 area at (100, 70).
		int x = (int)location.getX() + r.x;
		int y = (int)location.getY() + r.y;
		int w = (int)r.getWidth();
		int h = (int)r.getHeight();
		
		tmpRect.setBounds(x, y, w, h);
		
		bufferedImage = robot.createScreenCapture(tmpRect);
		
		return bufferedImage ;
	}
}
