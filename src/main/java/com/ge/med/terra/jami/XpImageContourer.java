/*
 * Finds iso-level contours in a 16-bit grey image and stores them as labelled pixels in a 4-bit
 * indexed output image, which the component paints at its origin. The caller supplies pixels
 * through setInputImage, then calls doContouring with a threshold level. The scan compares each
 * pixel with its left and upper neighbours and marks the pixel on the inside of each crossing. It
 * can also mark sparse columns inside a region. createOverlayContour turns the output into a
 * single-colour mask overlay.
 */
package com.ge.med.terra.jami;

import com.ge.med.terra.jami.render.XpColorOverlay;
import com.ge.med.terra.jami.render.XpImageRenderSettings;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.util.Arrays;

public  class XpImageContourer extends XpVisualComponent 
{
    private BufferedImage  bi  = null;
    private BufferedImage bo = null;  

    private int type  = 0;      
    private int m_width = 0;
    private int m_height = 0;

    /**
     * Packed raster wrapping outDataBuffer, kept between calls and rebuilt only when the region or
     * buffer changes.
     */
    private Raster m_ro = null;
    private boolean m_trace = false;
    private  long  m_milliStart = 0L;
 
    public static  int FINE   = 3;
    public static  int MEDIUM = 5;
    public static  int COARSE = 7;
    
    
   
    /**
     * Initialised before the constructor body runs, so bo can be created with it there.
     */
    IndexColorModel cm  = generateColorModel();
    
    DataBufferByte outDataBuffer = null;
    /**
     * Row-major unsigned 16-bit input, read through & 0xFFFF so values above 32767 compare as
     * positive.
     */
    short[]  inData    = null;

    /**
     * Per-row state: true after a rising crossing has been seen and no falling one since; drives
     * the sparse fill.
     */
    private boolean in_flag    = false;   
    private boolean on_flag    = false;   
    /**
     * Output pixel value written at contour points; with the default 1 it selects colour-model
     * entry 1.
     */
    private byte    contour_label =  (byte) 1;
    
    private boolean fill_flag    =  true; 
    /**
     * Column spacing of the sparse fill; FINE gives the densest fill and COARSE the sparsest.
     */
    private int     fill_mode    = MEDIUM; 


    public XpImageContourer(int width, int height)
    {
      super(); 

      m_width  = width;
      m_height = height;

      //initial image
      bi = new BufferedImage(m_width, m_height, BufferedImage.TYPE_USHORT_GRAY);
      
      inData = new short[m_width * m_height];

      bo = new BufferedImage(m_width, m_height, BufferedImage.TYPE_BYTE_INDEXED, cm);
      outDataBuffer = new DataBufferByte(m_width * m_height);
    }
    
     
    /**
     * Covers the whole image at the size of bi, which setInputImage keeps in step with inData;
     * setInputImage must be called first after the no-argument constructor.
     */
    public void doContouring(int level)
    { 
      doContours(0, 0, bi.getWidth(), bi.getHeight(), level);
    }
    
    
    /**
     * generates Contour from x to last column , y to last row, doing on information in inData
     */
    private void doContours(int x,int y, int nx,int ny, int level)
    {
               
      int changed    = 0;
      
      if(m_trace)
        m_milliStart = System.currentTimeMillis();
      
     
      // The packed raster is rebuilt when the region or outDataBuffer changes, so the cached raster
      // stays on the current buffer.
      if(m_ro != null)
      {
        Rectangle ror =  m_ro.getBounds();
        // createPackedRaster places the raster at 0,0, so any non-zero x or y forces a rebuild on
        // every call.
        if(ror.x != x ||  ror.y != y || ror.width != nx || ror.height != ny || m_ro.getDataBuffer() != outDataBuffer)
        changed = 1;
      }
      else
        changed = 1;           
         
      if(changed == 1)
        m_ro = Raster.createPackedRaster(outDataBuffer, nx, ny, 8, null);
       
      //create data
      byte[] data =  outDataBuffer.getData();
 
      // The output is cleared each time, so labels from an earlier level never remain.
      java.util.Arrays.fill(data, (byte)0);
   
      // row start index of the current row
      int offset = nx * (y + 1);
      
      // Starts at row y+1 and column x+1 so every pixel visited has a left and an upper neighbour;
      // the first row and column are never marked. The row stride is nx.
      for(int iy = y + 1; iy < y + ny; iy++)
      {
        in_flag = false;
        for (int ix = x + 1; ix < x + nx; ix++)
        {
          // Rising edge, marked on the current pixel. Example with level 100 and a row
          // 50,120,130,90: at ix=1 pixel 1 is marked and in_flag set; at ix=3, 90 falls below 100,
          // so pixel 2 is marked. Both marks land on pixels at or above the level.
          if ((inData[offset + ix] & 0xFFFF) >= level &&   (inData[(offset + ix) - 1] & 0xFFFF) < level)
          {
            data[offset+ix]  = contour_label;
            in_flag = true;
          }
          
          if((inData[ offset + ix] & 0xFFFF) < level && (inData[(offset + ix)-1] & 0xFFFF) >= level)
          {
            data[(offset+ix)-1] = contour_label;
            in_flag = false;
          }
          
          
          // The same test in the vertical direction against the pixel one row up; these checks
          // leave in_flag unchanged.
          if((inData[offset + ix] & 0xFFFF) >= level && (inData[offset + ix - nx] & 0xFFFF) < level)
             data[offset + ix] = contour_label;
          
          if((inData[offset + ix] & 0xFFFF) < level && (inData[offset + ix - nx] & 0xFFFF) >= level)
             data[offset + ix - nx] = contour_label;
               
          // While inside, only columns divisible by fill_mode are marked. With MEDIUM, columns 5,
          // 10, 15 and so on get marked.
          if(fill_flag && in_flag && (ix % fill_mode) == 0 )
             data[offset + ix] = contour_label;
                
        }

        offset += nx;
      }
   
      // Copies the labelled raster into bo, which paintComponent and createOverlayContour read.
      bo.setData(m_ro);
      
      if(m_trace)
      {
        m_milliStart =  System.currentTimeMillis() - m_milliStart;
        System.out.println("ContourTime:" + m_milliStart);
      }
      
    }
    
 
    
    /**
     * Sixteen entries for 4-bit indices. Entry 0 is fully transparent, so unmarked pixels let the
     * image below show through. Entries 1 to 15 are opaque colours chosen by contour_label.
     */
    private static IndexColorModel generateColorModel()
    {
 
       int bits = 4;

      byte[] reds   = new byte[16];
      byte[] greens = new byte[16];
      byte[] blues  = new byte[16];
      byte[] alphas = new byte[16];

      // entries are R,G,B,A

      // Not filled
      reds[0]   = 0;
      greens[0] = 0;
      blues[0]  = 0;
      alphas[0] = 0;

      // simple color
      reds[1]   = 0;
      greens[1] = 0;
      blues[1]  = (byte) 0xc0;
      alphas[1] = (byte) 0xFF;

      reds[2]   = 0;
      greens[2] = 0;
      blues[2]  = (byte) 0xFF;
      alphas[2] = (byte) 0xff;
      
      reds[3]   = 0;
      greens[3] = (byte) 0xc0;
      blues[3]  = 0;
      alphas[3] = (byte) 0xff;
      
      reds[4]   = 0;
      greens[4] = (byte) 0xFF;
      blues[4]  = 0;
      alphas[4] = (byte) 0xff;

      reds[5]   = 0;
      greens[5] = (byte) 0xC0;
      blues[5]  = (byte) 0xC0;
      alphas[5] = (byte) 0xff;

      reds[6]   = 0;
      greens[6] = (byte) 0xFF;
      blues[6]  = (byte) 0xff;
      alphas[6] = (byte) 0xff;
      
      reds[7]   = (byte) 0xC0;
      greens[7] = 0;
      blues[7]  = 0;
      alphas[7] = (byte) 0xff;
      
      reds[8]   = (byte)0xFF;
      greens[8] = 0;
      blues[8]  = 0;
      alphas[8] = (byte) 0xff;


      reds[9]   = (byte) 0xC0;
      greens[9] = 0;
      blues[9]  = (byte) 0xC0;
      alphas[9] = (byte) 0xff;
      
      reds[10]   = (byte) 0xFF;
      greens[10] = 0;
      blues[10]  = (byte) 0xff;
      alphas[10] = (byte) 0xff;



      reds[11]   = (byte) 0xC0;
      greens[11] = (byte) 0xC0;
      blues[11]  = 0;
      alphas[11] = (byte) 0xff;
      
      reds[12]   = (byte)0xFF;
      greens[12] = (byte) 0xFF;
      blues[12]  = 0;
      alphas[12] = (byte) 0xff;
      
      reds[13]   = 80;
      greens[13] = 80;
      blues[13]  = 80;
      alphas[13] = (byte) 0xff;

      reds[14]   = (byte) 0xC0;
      greens[14] = (byte) 0xC0;
      blues[14]  = (byte) 0xC0;
      alphas[14] = (byte) 0xff;
       
      reds[15]   = (byte) 0xFF;
      greens[15] = (byte) 0xFF;
      blues[15]  = (byte) 0xFF;
      alphas[15] = (byte) 0xff;
      
      
      IndexColorModel cmodel = new IndexColorModel(bits,16, reds, greens, blues, alphas);
      return cmodel;
    }
    
    
    public  BufferedImage getOutputImage()
    {
      return bo;
    }
 
  
    public boolean isFillRegionEnabled()
    {
      return fill_flag;
    }
  
  
    
    public void setContourLabel(byte label)
    {
      contour_label = label;
    }
  
  
  
    public void setFillMode(int mode)
    {
  
      // Any value other than the three constants falls back to MEDIUM, so the modulo in doContours
      // never sees zero.
      if(mode == FINE || mode == MEDIUM || mode == COARSE)
        fill_mode = mode;
      else
        fill_mode = MEDIUM;
    
    }
  
  
  
    public void setFillRegion( boolean flag)
    {
      fill_flag = flag;
    }
    
  
    /**
     * Buffers are reallocated only when the size changes. The caller's array is then kept by
     * reference, so later changes to it affect the next doContouring. bi is not filled from it.
     */
    public void setInputImage(short[] image, int width, int height)
    {
      
      if(m_width != width || m_height != height)
      {  
        m_width  = width;
        m_height = height;
  
        //initial image
        bi = new BufferedImage(m_width, m_height, BufferedImage.TYPE_USHORT_GRAY);
        
        inData = new short[m_width * m_height];
  
        bo = new BufferedImage(m_width, m_height, BufferedImage.TYPE_BYTE_INDEXED, cm);
        outDataBuffer = new DataBufferByte(m_width * m_height);
      }
      
      
      inData = image;
    }
  
    
     
    /**
     * The image must be backed by a DataBufferUShort, or the cast throws ClassCastException. Its
     * backing array becomes inData directly, with no copy.
     */
    public void setInputImage(BufferedImage image)
    {
      
      if(m_width != image.getWidth() || m_height != image.getHeight())
      {  
        m_width  = image.getWidth();
        m_height = image.getHeight();
  
        //initial image
        bi = new BufferedImage(m_width, m_height, BufferedImage.TYPE_USHORT_GRAY);
        
        inData = new short[m_width * m_height];
  
        bo = new BufferedImage(m_width, m_height, BufferedImage.TYPE_BYTE_INDEXED, cm);
        outDataBuffer = new DataBufferByte(m_width * m_height);
      }
      
      bi = image;
      Raster ri = bi.getRaster();         
      DataBufferUShort buf = (DataBufferUShort)   ri.getDataBuffer();
      inData = buf.getData();
    }
  
    
    
    /**
     * Reports no point as inside, so the component takes no mouse hits.
     */
    public boolean contains(int x,int y)
    {
        return false;
    }
    
    
    
    public void paintComponent(Graphics g)
    {
      Graphics2D g2 = (Graphics2D)g;
      
      getSize();
   
      if(bo != null)
        g2.drawImage(bo,0,0,null);
   
    }
    
  
    /**
     * The palette has 256 entries, and only index 1 is non-zero. Because the mask maps every
     * non-zero output label to 1, all contour labels show in that one colour. The mask is never
     * null, so an overlay is always returned.
     */
    public XpColorOverlay createOverlayContour()
    {
      new XpImageRenderSettings();
      
      XpColorOverlay overlay = null;
      
    
      int[] palette = new int[256];
      for(int i = 0 ; i  < 255; i++)
        palette[i]   = 0x00000000;

      palette[1]   = 0xF0FF0000;
      
      byte[]overlayData  =  getOverlayMaskPixels(bo);
      
      
      
      if(overlayData != null)
        overlay = new XpColorOverlay(overlayData, palette, bo.getWidth() , bo.getHeight());
     
      return overlay;
    }
    
    
    /**
     * The image must be backed by a DataBufferByte. Rows are assumed to be packed with a stride of
     * w.
     */
    private byte[] getOverlayMaskPixels(BufferedImage bi)
    {
      byte[] obuf = null;
    
     
      int w = bi.getWidth();
      int h = bi.getHeight();
      obuf = new byte[w * h];
      
      java.util.Arrays.fill(obuf, (byte) 0);
     
      byte[] data = ((DataBufferByte) bi.getRaster().getDataBuffer()).getData();
      int offset   = 0;
      int y        =  0;
      int height   =  h;
      int ysup     =  height;
      int xstart   =  0;
      int xsup     =  w;
      int i;
    
      for(; y < ysup; y++)
      {
        for (int x = xstart; x < xsup; x++)
        {
          i= offset + x;
          if(data[i] != 0)
            obuf[i] = 1;
        }
      
        offset += w;
      }
      
      
      return obuf;
    }
    
  
    
   private void printDebugPoints(short[] d1,byte[] d2, int iy,int level)
   {
     System.out.print("Iy: " + (iy - 1) + " x: ");     
     for(int x = 0; x < bi.getWidth(); x++)
     {
       if(d1[ x + ((iy - 1)  * bi.getWidth())]  >= level)
         System.out.print(x + " ");
     }
     System.out.println("");
   
     System.out.print("Iy: " + iy + " x: ");
     for(int x = 0; x < bi.getWidth(); x++)
     {
       if(d1[x + (iy * bi.getWidth())]  >= level)
         System.out.print(x + " ");
     }
     System.out.println("");
     
     
     System.out.print("Oy: " + iy + " x: ");
     for(int x = 0; x < bi.getWidth(); x++)
     {
       if(d2[x + (iy * bi.getWidth())]  > 0)
         System.out.print(x + " ");
     }
     System.out.println("");
     
   }  
  
   
   /**
    * Leaves all buffers null and the size 0 by 0; setInputImage allocates them once it gets a
    * non-zero size.
    */
   public XpImageContourer()
   {
   }
    
}
