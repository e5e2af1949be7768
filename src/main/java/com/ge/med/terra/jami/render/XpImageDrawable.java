/*
 * Turns indexed pixel data from an XpPixels source into the pixels of a BufferedImage by looking
 * each value up in a colormap, optionally blending a colored overlay on top. pixelTransfer uses
 * maskPixelTransfer when the render attributes carry an overlay whose length matches the pixel
 * count, and basicPixelTransfer otherwise. Each nested subclass creates or wraps an image of one
 * type and caches its raster's backing array, so transfers write straight into the image without a
 * copy. Overlay blending weights the overlay colormap entry by its alpha out of 256, and filtered
 * overlays go into scratch buffers that are kept in the base class and reused across calls.
 */
package com.ge.med.terra.jami.render;

import com.ge.med.terra.jami.XpLog;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.WritableRaster;

/**
 * Subclasses must call setBufferedImage in their constructors before anything calls getWidth,
 * getHeight or getBufferedImage, because those read the image field directly.
 */
public abstract class XpImageDrawable {
  
  public static final String INT_RGB = "int_rgb";          // [BufferedImage.TYPE_INT_RGB]
  public static final String BYTE_BGR = "byte_bgr";        // [BufferedImage.TYPE_3BYTE_BGR]
  public static final String LUMINANCE_BYTE = "luminance_byte";  // [BufferedImage.TYPE_BYTE_GRAY]
  
  private static final int USHORT_MAX = 65535;
  /**
   * Full blend weight: an overlay alpha of 0..255 and its complement always add up to 256, so
   * shifting the weighted sum right by 8 divides by 256 without a division.
   */
  private static final int ALPHA_MAX = 256;
  
  /**
   * Set only through setBufferedImage; null until a subclass constructor runs.
   */
  private BufferedImage bi = null;
  /**
   * Cached from the image when it is set; 0 before then, which is the value of
   * BufferedImage.TYPE_CUSTOM.
   */
  private int bufferedImageType = 0;
  
  /**
   * Scratch targets for filtered overlays, reused while their length still fits; allocating one
   * drops the other, so at most one is held at a time.
   */
  protected byte[] overlay_bytebuff = null;
  protected short[] overlay_shortbuff = null;
  
  public final int getBufferedImageType() {
    return bufferedImageType;
  }
  
  /**
   * Stores the image and records its type in one step; a null image fails at the getType call.
   */
  protected void setBufferedImage(BufferedImage bi) {
    this.bi = bi;
    bufferedImageType = bi.getType();
  }
  
  /**
   * Returns the same image the transfers write into, so drawn pixels appear in it without any
   * further step.
   */
  public BufferedImage getBufferedImage() {
    return bi;
  }
  
  public int getWidth() {
    return bi.getWidth();
  }
  
  public int getHeight() {
    return bi.getHeight();
  }
  
  
  /**
   * Base version draws nothing; subclasses that support overlays override it.
   */
  public void maskPixelTransfer(XpPixels pix, int[] colormap, XpImageRenderAttributes attr) {
    // for overriding...
  }
  
  /**
   * Base version draws nothing; every nested subclass overrides it.
   */
  public void basicPixelTransfer(XpPixels pix, int[] colormap, XpImageRenderAttributes attr) {
    // for overriding...
  }


  /**
   * Chooses the drawing path for one frame of pixel data; this is the entry point, and the two
   * transfer methods are its branches.
   */
  public void pixelTransfer(XpPixels pix, int[] colormap, XpImageRenderAttributes attr) {
    XpColorOverlay co = attr.getColorOverlay();
    boolean transferOverlay = false;
    // The overlay is used only when it exists and covers exactly as many pixels as the source,
    // e.g. 262144 source values and 262144 overlay values pick the masked path; any other length
    // falls back to unmasked drawing without notice.
    if (co != null) {
      int overlay_len = co.getLength();
      if (pix.getLength() == overlay_len) {
        transferOverlay = true;
      }
    }
    if (transferOverlay) {
      maskPixelTransfer(pix, colormap, attr);
    } else {
      basicPixelTransfer(pix, colormap, attr);
    }
  }
  

  // ========== INNER CLASSES ==========

  
  
  public static class LuminanceByte extends XpImageDrawable {
    
    /**
     * Grayscale target: the raster's own byte array with one gray byte per pixel, so writing it
     * changes the image directly.
     */
    private byte[] pixels = null;
    
    /**
     * Creates a new TYPE_BYTE_GRAY image of the given size and binds its data array.
     */
    public LuminanceByte(int width, int height) {
      BufferedImage newbi = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
      setBufferedImage(newbi);
      init(newbi);
    }
    
    /**
     * Wraps an existing image; its raster must use a DataBufferByte, or the cast in init throws
     * ClassCastException.
     */
    public LuminanceByte(BufferedImage bi) {
      setBufferedImage(bi);
      init(bi);
    }
    
    /**
     * Grabs the raster's backing byte array once so each transfer can write pixels without going
     * through the raster API.
     */
    private void init(BufferedImage bi) {
      WritableRaster raster = bi.getRaster();
      DataBufferByte db = (DataBufferByte) raster.getDataBuffer();
      pixels = db.getData();
    }
    
    
    /**
     * A gray image ignores the overlay entirely: the masked path draws exactly as the basic one
     * does.
     */
    public final void maskPixelTransfer(XpPixels pix, int[] colormap, XpImageRenderAttributes attr) {
      basicPixelTransfer(pix, colormap, attr);
    }
    
    
    /**
     * Each source value is used as a colormap index, and only the low 8 bits of the colormap entry
     * become the gray byte; no bits-per-pixel mask is applied here.
     */
    public final void basicPixelTransfer(XpPixels pix, int[] colormap, XpImageRenderAttributes attr) {
      
      // xform xpixels to jpixels...
      int len = pix.getLength();
      // Source values are read from offset up to offset + len, while the target is always filled
      // from index 0.
      int offset = pix.getOffset();
      int endPos = offset + len;  // exclusive
      int trgt_len = pixels.length;
      int pixel_index = 0;
      
      byte[] byte_buf = pix.getByteData();
      short[] short_buf = pix.getShortData();
      
      // Nothing is drawn unless the source covers the whole image, e.g. a 256x256 target needs a
      // length of exactly 65536.
      if (len != trgt_len) {
        return;
      }
      
      try {
        int pos = 0;
        // Byte data is used whenever present; short data is used only when there is no byte data.
        if (byte_buf != null) {
          for (int m=offset; m < endPos; m++, pos++) {
            // Masking with 0xFF reads the byte as unsigned, so a stored -1 becomes index 255 and
            // the colormap needs 256 entries.
            pixel_index = (byte_buf[m] & 0xFF);
            int color = colormap[pixel_index] & 0xFF;
            pixels[pos] = (byte) color;
          }
        } else {
          for (int m=offset; m < endPos; m++, pos++) {
            // Masking with 0xFFFF reads the short as unsigned, so a stored -1 becomes index 65535
            // and a full-range source needs a 65536-entry colormap.
            pixel_index = (short_buf[m] & 0xFFFF);
            int color = colormap[pixel_index] & 0xFF;
            pixels[pos] = (byte) color;
          }
        }
        
      } catch (ArrayIndexOutOfBoundsException ex) {
        // An out-of-range index stops the loop; pixels already written stay in the image and the
        // rest keep their previous values.
        XpLog.logger().severe("Invalid Array Index: "
            + pixel_index + "  length=" + colormap.length);
      }
    }
    
  } // end class LuminanceByte
  
  
  /**
   * Packed-RGB drawable: one int per pixel holding 0xRRGGBB, taken from the raster's backing
   * array.
   */
  public static class IntRGB extends XpImageDrawable {
    
    private int[] pixels = null;
    
    /**
     * Creates a new TYPE_INT_RGB image of the given size and binds its data array.
     */
    public IntRGB(int width, int height) {
      BufferedImage newbi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      setBufferedImage(newbi);
      init(newbi);
    }
    
    /**
     * Wraps an existing image; its raster must use a DataBufferInt, or the cast in init throws
     * ClassCastException.
     */
    public IntRGB(BufferedImage bi) {
      setBufferedImage(bi);
      init(bi);
    }
    
    /**
     * Keeps the raster's int array so transfers write packed colors straight into the image.
     */
    private void init(BufferedImage bi) {
      WritableRaster raster = bi.getRaster();
      DataBufferInt db = (DataBufferInt) raster.getDataBuffer();
      pixels = db.getData();
    }
    
    
    /**
     * Relies on attr carrying a non-null overlay, which pixelTransfer checks before calling it;
     * called directly with no overlay, the first overlay getter fails.
     */
    public final void maskPixelTransfer(XpPixels pix, int[] colormap, XpImageRenderAttributes attr) {
      XpColorOverlay co = attr.getColorOverlay();
      int[] overlay_colormap = co.getColorMap();
      Object overlay_buf = co.getOverlay();
      int overlay_offset = co.getOffset();
      int overlay_len = co.getLength();
      XpOverlayFilter filter = co.getOverlayFilter();
      
      int len = pix.getLength();
      int offset = pix.getOffset();
      int bpp = pix.getBPP();
      // Keeps only the low bpp bits of each short before lookup, e.g. bpp 12 gives 0xFFF so the
      // value 0x1234 looks up entry 0x234; the byte-source branches do not apply this mask.
      int bitmask = (1 << bpp) - 1;
      int endPos = offset + len;
      int trgt_len = pixels.length;
      int pixel_index = 0;
      int loop_pos = 0;
      int pos = 0;
      
      // Four branches follow: short or byte source, each with a byte or short overlay; the loops
      // differ only in how source and mask values are read.
      short[] short_buf = pix.getShortData();
      byte[] byte_buf = pix.getByteData();
      
      // Nothing is drawn unless the source length equals the target array length, i.e. width times
      // height.
      if (len != trgt_len) {
        return;
      }
      
      try {
        if (short_buf != null) {
          // short_buf
          if (overlay_buf instanceof byte[]) {
            // -- Byte Mask --
            byte[] my_overlay_buf = (byte[]) overlay_buf;
            
            // With a filter, the overlay is first filtered into the shared scratch buffer and then
            // read from index 0, so the filter output is taken to start at the first pixel.
            if (filter != null) {
              // The byte scratch buffer is reallocated when absent or when its length differs from
              // the overlay length, and the short scratch buffer is dropped.
              if (overlay_bytebuff == null || overlay_bytebuff.length != overlay_len) {
                overlay_bytebuff = new byte[my_overlay_buf.length];
                overlay_shortbuff = null;
              }
              filter.filter(my_overlay_buf, overlay_offset, overlay_bytebuff, 0, getWidth(), getHeight());
              my_overlay_buf = overlay_bytebuff;
              overlay_offset = 0;
            }
            
            pos = 0;
            // Three cursors advance together: m through the source from its offset, k through the
            // overlay from its offset, and pos through the target from 0.
            for (int m=offset, k=overlay_offset; m < endPos; m++, k++, pos++) {
              loop_pos = m;
              // The bpp mask is applied first and then 0xFFFF, so the index is never negative.
              pixel_index = (short_buf[m] & bitmask) & 0xFFFF;
              int color = colormap[pixel_index];
              // Blend overlay
              int mask_pix = my_overlay_buf[k] & 0xFF;
              // A mask value of 0xFF means no overlay here and the pixel keeps its plain colormap
              // color; any other value indexes the overlay colormap.
              if (mask_pix != 0xFF) {
                int mask_color = overlay_colormap[mask_pix];
                int cr = (color & 0x00FF0000) >> 16;
                int cg = (color & 0x0000FF00) >> 8;
                int cb = (color & 0x000000FF);
                // The arithmetic right shift sign-extends, so an alpha of 128 or more comes out
                // negative, e.g. 0xC0 gives -64, which the next line turns back into 192.
                int ma = (mask_color & 0xFF000000) >> 24;
                int mr = (mask_color & 0x00FF0000) >> 16;
                int mg = (mask_color & 0x0000FF00) >> 8;
                int mb = (mask_color & 0x000000FF);
                // translate the signed alpha to [0,256], to avoid divide...
                if (ma < 0) { ma += ALPHA_MAX; }
                // Worked example: alpha 192, overlay red 255, base red 0 gives 192*255 + 64*0 =
                // 48960, and 48960 >> 8 = 191; at alpha 255 over 255 the sum is 65280, which still
                // shifts to 255.
                int an = ma, _an = ALPHA_MAX - ma;
                int v;
                v = an * mg + _an * cg;
                int euro_g = (v >> 8) & 0xff;
                v = an * mr + _an * cr;
                int euro_r = (v >> 8) & 0xff;
                v = an * mb + _an * cb;
                int euro_b = (v >> 8) & 0xff;
                int euro = 0x00;
                // The top byte is set to 0xFF whatever the overlay alpha was; the blend alpha only
                // affects the color channels.
                euro |= 0xFF000000;  // alpha...
                euro |= (euro_r << 16);
                euro |= (euro_g << 8);
                euro |= (euro_b);
                color = euro;
              }
              // Every pixel is written, blended or not, so the whole target is overwritten on each
              // call that passes the length check.
              pixels[pos] = color;
            }
            
          } else {
            // -- Short Mask --
            short[] my_overlay_buf = (short[]) overlay_buf;
            
            if (filter != null) {
              // Here the short scratch buffer is reused only while its length matches the overlay
              // array length, not the overlay length field.
              if (overlay_shortbuff == null || overlay_shortbuff.length != my_overlay_buf.length) {
                overlay_shortbuff = new short[my_overlay_buf.length];
                overlay_bytebuff = null;
              }
              filter.filter(my_overlay_buf, overlay_offset, overlay_shortbuff, 0, getWidth(), getHeight());
              my_overlay_buf = overlay_shortbuff;
              overlay_offset = 0;
            }
            
            pos = 0;
            for (int m=offset, k=overlay_offset; m < endPos; m++, k++, pos++) {
              loop_pos = m;
              pixel_index = (short_buf[m] & bitmask) & 0xFFFF;
              int color = colormap[pixel_index];
              // Blend overlay
              int mask_pix = my_overlay_buf[k] & 0xFFFF;
              // For short masks the no-overlay value is 0xFFFF; every other value up to 65534
              // indexes the overlay colormap.
              if (mask_pix != 0xFFFF) {
                int mask_color = overlay_colormap[mask_pix];
                int cr = (color & 0x00FF0000) >> 16;
                int cg = (color & 0x0000FF00) >> 8;
                int cb = (color & 0x000000FF);
                int ma = (mask_color & 0xFF000000) >> 24;
                int mr = (mask_color & 0x00FF0000) >> 16;
                int mg = (mask_color & 0x0000FF00) >> 8;
                int mb = (mask_color & 0x000000FF);
                // translate the signed alpha to [0,256], to avoid divide...
                if (ma < 0) { ma += ALPHA_MAX; }
                int an = ma, _an = ALPHA_MAX - ma;
                int v;
                v = an * mg + _an * cg;
                int euro_g = (v >> 8) & 0xff;
                v = an * mr + _an * cr;
                int euro_r = (v >> 8) & 0xff;
                v = an * mb + _an * cb;
                int euro_b = (v >> 8) & 0xff;
                int euro = 0x00;
                euro |= 0xFF000000;  // alpha...
                euro |= (euro_r << 16);
                euro |= (euro_g << 8);
                euro |= (euro_b);
                color = euro;
              }
              pixels[pos] = color;
            }
          } // end if
          
        } else {
          // byte_buf
          if (overlay_buf instanceof byte[]) {
            // -- Byte Mask --
            byte[] my_overlay_buf = (byte[]) overlay_buf;
            
            if (filter != null) {
              if (overlay_bytebuff == null || overlay_bytebuff.length != my_overlay_buf.length) {
                overlay_bytebuff = new byte[my_overlay_buf.length];
                overlay_shortbuff = null;
              }
              filter.filter(my_overlay_buf, overlay_offset, overlay_bytebuff, 0, getWidth(), getHeight());
              my_overlay_buf = overlay_bytebuff;
              overlay_offset = 0;
            }
            
            pos = 0;
            for (int m=offset, k=overlay_offset; m < endPos; m++, k++, pos++) {
              loop_pos = m;
              // Byte sources are read unsigned with no bpp mask, so they always index entries
              // 0..255.
              pixel_index = byte_buf[m] & 0xFF;
              int color = colormap[pixel_index];
              // Blend overlay
              int mask_pix = my_overlay_buf[k];
              // The mask byte is read signed here, so only values 0..127 blend; stored values
              // 0x80..0xFF are negative and leave the pixel unblended.
              if (mask_pix >= 0) {
                int mask_color = overlay_colormap[mask_pix];
                int cr = (color & 0x00FF0000) >> 16;
                int cg = (color & 0x0000FF00) >> 8;
                int cb = (color & 0x000000FF);
                int ma = (mask_color & 0xFF000000) >> 24;
                int mr = (mask_color & 0x00FF0000) >> 16;
                int mg = (mask_color & 0x0000FF00) >> 8;
                int mb = (mask_color & 0x000000FF);
                // translate the signed alpha to [0,256], to avoid divide...
                if (ma < 0) { ma += ALPHA_MAX; }
                int an = ma, _an = ALPHA_MAX - ma;
                int v;
                v = an * mg + _an * cg;
                int euro_g = (v >> 8) & 0xff;
                v = an * mr + _an * cr;
                int euro_r = (v >> 8) & 0xff;
                v = an * mb + _an * cb;
                int euro_b = (v >> 8) & 0xff;
                int euro = 0x00;
                euro |= 0xFF000000;  // alpha...
                euro |= (euro_r << 16);
                euro |= (euro_g << 8);
                euro |= (euro_b);
                color = euro;
              }
              pixels[pos] = color;
            }
            
          } else {
            // -- Short Mask --
            short[] my_overlay_buf = (short[]) overlay_buf;
            
            if (filter != null) {
              if (overlay_shortbuff == null || overlay_shortbuff.length != my_overlay_buf.length) {
                overlay_shortbuff = new short[my_overlay_buf.length];
                overlay_bytebuff = null;
              }
              filter.filter(my_overlay_buf, overlay_offset, overlay_shortbuff, 0, getWidth(), getHeight());
              my_overlay_buf = overlay_shortbuff;
              overlay_offset = 0;
            }
            
            pos = 0;
            for (int m=offset, k=overlay_offset; m < endPos; m++, k++, pos++) {
              loop_pos = m;
              pixel_index = byte_buf[m] & 0xFF;
              int color = colormap[pixel_index];
              // Blend overlay
              int mask_pix = my_overlay_buf[k];
              // The mask short is read signed, so only values 0..32767 blend and 0x8000..0xFFFF
              // leave the pixel unblended.
              if (mask_pix >= 0) {
                int mask_color = overlay_colormap[mask_pix];
                int cr = (color & 0x00FF0000) >> 16;
                int cg = (color & 0x0000FF00) >> 8;
                int cb = (color & 0x000000FF);
                int ma = (mask_color & 0xFF000000) >> 24;
                int mr = (mask_color & 0x00FF0000) >> 16;
                int mg = (mask_color & 0x0000FF00) >> 8;
                int mb = (mask_color & 0x000000FF);
                // translate the signed alpha to [0,256], to avoid divide...
                if (ma < 0) { ma += ALPHA_MAX; }
                int an = ma, _an = ALPHA_MAX - ma;
                int v;
                v = an * mg + _an * cg;
                int euro_g = (v >> 8) & 0xff;
                v = an * mr + _an * cr;
                int euro_r = (v >> 8) & 0xff;
                v = an * mb + _an * cb;
                int euro_b = (v >> 8) & 0xff;
                int euro = 0x00;
                euro |= 0xFF000000;  // alpha...
                euro |= (euro_r << 16);
                euro |= (euro_g << 8);
                euro |= (euro_b);
                color = euro;
              }
              pixels[pos] = color;
            }
          } // end if
          
        } // end if
        
      } catch (ArrayIndexOutOfBoundsException ex) {
        // The log reports the source array length, the last colormap index, the last source
        // position, the colormap length, the requested length and the target length; pixels
        // written before the failure stay.
        int pix_index = 0;
        if (short_buf != null) {
          pix_index = short_buf.length;
        } else {
          pix_index = byte_buf.length;
        }
        
        XpLog.logger().severe("Invalid Array Index= ["
            + pix_index + "," + pixel_index + "," + loop_pos + "] Length= ["
            + colormap.length + "," + len + "," + trgt_len + "]");
        ex.printStackTrace();
      }
    }
    
    
    /**
     * Plain colormap lookup with no blending: each source value, masked to bpp bits when it is a
     * short, selects the packed color written for that pixel.
     */
    public final void basicPixelTransfer(XpPixels pix, int[] colormap, XpImageRenderAttributes attr) {
      
      int len = pix.getLength();
      int offset = pix.getOffset();
      int bpp = pix.getBPP();
      int bitmask = (1 << bpp) - 1;
      int endPos = offset + len;
      int trgt_len = pixels.length;
      int pixel_index = 0;
      int loop_pos = 0;
      
      short[] short_buf = pix.getShortData();
      byte[] byte_buf = pix.getByteData();
      
      int type = pix.getDataType();
      
      if (len != trgt_len) {
        return;
      }
      
      try {
        int pos = 0;
        
        // Shorts are masked to bpp bits before lookup, and bytes are read unsigned, exactly as in
        // the masked path.
        if (short_buf != null) {
          pos = 0;
          for (int m=offset; m < endPos; m++, pos++) {
            loop_pos = m;
            pixel_index = (short_buf[m] & bitmask) & 0xFFFF;
            int color = colormap[pixel_index];
            pixels[pos] = color;
          }
        } else {
          // byte_buf
          pos = 0;
          for (int m=offset; m < endPos; m++, pos++) {
            loop_pos = m;
            pixel_index = byte_buf[m] & 0xFF;
            int color = colormap[pixel_index];
            pixels[pos] = color;
          }
          
        }
        
      } catch (ArrayIndexOutOfBoundsException ex) {
        // Same diagnostics as the masked path, without the stack trace.
        int pix_index = 0;
        if (short_buf != null) {
          pix_index = short_buf.length;
        } else {
          pix_index = byte_buf.length;
        }
        
        XpLog.logger().severe("Invalid Array Index= ["
            + pix_index + "," + pixel_index + "," + loop_pos + "] Length= ["
            + colormap.length + "," + len + "," + trgt_len + "]");
      }
    }
    
    
  } // class IntRGB
  
  
  /**
   * Three-byte drawable: the raster array holds blue, green and red bytes for each pixel, in that
   * order.
   */
  public static class ByteBGR extends XpImageDrawable {
    
    /**
     * Its length is three times the pixel count, so it cannot be compared directly with the source
     * length.
     */
    private byte[] pixels = null;
    /**
     * Pixel count used for the length checks, e.g. 100x50 gives 5000 while the byte array holds
     * 15000.
     */
    private int nPixels = 0;
    
    public ByteBGR(int width, int height) {
      BufferedImage newbi = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);  // "byte bgr"
      setBufferedImage(newbi);
      init(newbi);
      nPixels = width * height;
    }
    
    /**
     * Wraps an existing image; its raster must use a DataBufferByte, and the writes assume three
     * bytes per pixel as TYPE_3BYTE_BGR lays them out.
     */
    public ByteBGR(BufferedImage bi) {
      setBufferedImage(bi);
      init(bi);
      nPixels = bi.getWidth() * bi.getHeight();
    }
    
    /**
     * Keeps the raster's byte array so transfers write the three color bytes straight into the
     * image.
     */
    private void init(BufferedImage bi) {
      WritableRaster raster = bi.getRaster();
      DataBufferByte db = (DataBufferByte) raster.getDataBuffer();
      pixels = db.getData();
    }
    
    
    /**
     * Same four-branch overlay blend as the packed-RGB drawable, but each result is split into
     * three bytes instead of stored as one int.
     */
    public final void maskPixelTransfer(XpPixels pix, int[] colormap, XpImageRenderAttributes attr) {
      XpColorOverlay co = attr.getColorOverlay();
      int[] overlay_colormap = co.getColorMap();
      Object overlay_buf = co.getOverlay();
      int overlay_offset = co.getOffset();
      int overlay_len = co.getLength();
      XpOverlayFilter filter = co.getOverlayFilter();
      
      int len = pix.getLength();
      int offset = pix.getOffset();
      int bpp = pix.getBPP();
      int bitmask = (1 << bpp) - 1;
      int endPos = offset + len;
      // Compared with the pixel count rather than the byte array length, since each pixel takes
      // three bytes.
      int trgt_len = nPixels;
      int pixel_index = 0;
      int pos = 0;
      
      short[] short_buf = pix.getShortData();
      byte[] byte_buf = pix.getByteData();
      
      if (len != trgt_len) {
        return;
      }
      
      try {
        if (short_buf != null) {
          // short_buf
          if (overlay_buf instanceof byte[]) {
            // -- Byte Mask --
            byte[] my_overlay_buf = (byte[]) overlay_buf;
            
            if (filter != null) {
              // In this branch the byte scratch buffer is sized to the overlay length itself.
              if (overlay_bytebuff == null || overlay_bytebuff.length != overlay_len) {
                overlay_bytebuff = new byte[overlay_len];
                overlay_shortbuff = null;
              }
              filter.filter(my_overlay_buf, overlay_offset, overlay_bytebuff, 0, getWidth(), getHeight());
              my_overlay_buf = overlay_bytebuff;
              overlay_offset = 0;
            }
            
            pos = 0;
            // pos is a byte cursor and moves three bytes per pixel, while m and k move one value
            // each.
            for (int m=offset, k=overlay_offset; m < endPos; m++, k++) {
              pixel_index = (short_buf[m] & bitmask) & 0xFFFF;
              int color = colormap[pixel_index];
              // Blend overlay
              byte red, green, blue;
              int mask_pix = my_overlay_buf[k] & 0xFF;
              // 0xFF marks no overlay, as in the packed-RGB drawable.
              if (mask_pix != 0xFF) {
                int mask_color = overlay_colormap[mask_pix];
                int cr = (color & 0x00FF0000) >> 16;
                int cg = (color & 0x0000FF00) >> 8;
                int cb = (color & 0x000000FF);
                int ma = (mask_color & 0xFF000000) >> 24;
                int mr = (mask_color & 0x00FF0000) >> 16;
                int mg = (mask_color & 0x0000FF00) >> 8;
                int mb = (mask_color & 0x000000FF);
                // translate the signed alpha to [0,256], to avoid divide...
                if (ma < 0) { ma += ALPHA_MAX; }
                int an = ma, _an = ALPHA_MAX - ma;
                int v;
                // Same alpha-weighted blend; the results are kept as separate channel bytes with
                // no alpha written.
                v = an * mr + _an * cr;
                int euro_r = (v >> 8) & 0xff;
                v = an * mg + _an * cg;
                int euro_g = (v >> 8) & 0xff;
                v = an * mb + _an * cb;
                int euro_b = (v >> 8) & 0xff;
                red = (byte) euro_r;
                green = (byte) euro_g;
                blue = (byte) euro_b;
                
              } else {
                // no mask overlay, so default output...
                red = (byte) ((color >> 16) & 0xFF);
                // Unblended pixels split the colormap entry into its red, green and blue bytes.
                green = (byte) ((color >> 8) & 0xFF);
                blue = (byte) (color & 0xFF);
              }
              
              // BGR byte order
              pixels[pos] = blue;
              pixels[pos+1] = green;
              pixels[pos+2] = red;
              
              pos += 3;
            }
            
          } else {
            // -- Short Mask --
            short[] my_overlay_buf = (short[]) overlay_buf;
            
            // The short scratch buffer follows the overlay array length, as in the packed-RGB
            // drawable.
            if (filter != null) {
              if (overlay_shortbuff == null || overlay_shortbuff.length != my_overlay_buf.length) {
                overlay_shortbuff = new short[my_overlay_buf.length];
                overlay_bytebuff = null;
              }
              filter.filter(my_overlay_buf, overlay_offset, overlay_shortbuff, 0, getWidth(), getHeight());
              my_overlay_buf = overlay_shortbuff;
              overlay_offset = 0;
            }
            
            pos = 0;
            for (int m=offset, k=overlay_offset; m < endPos; m++, k++) {
              pixel_index = (short_buf[m] & bitmask) & 0xFFFF;
              int color = colormap[pixel_index];
              // Blend overlay
              byte red, green, blue;
              int mask_pix = my_overlay_buf[k] & 0xFFFF;
              if (mask_pix != 0xFFFF) {
                int mask_color = overlay_colormap[mask_pix];
                int cr = (color & 0x00FF0000) >> 16;
                int cg = (color & 0x0000FF00) >> 8;
                int cb = (color & 0x000000FF);
                int ma = (mask_color & 0xFF000000) >> 24;
                int mr = (mask_color & 0x00FF0000) >> 16;
                int mg = (mask_color & 0x0000FF00) >> 8;
                int mb = (mask_color & 0x000000FF);
                // translate the signed alpha to [0,256], to avoid divide...
                if (ma < 0) { ma += ALPHA_MAX; }
                int an = ma, _an = ALPHA_MAX - ma;
                int v;
                v = an * mr + _an * cr;
                int euro_r = (v >> 8) & 0xff;
                v = an * mg + _an * cg;
                int euro_g = (v >> 8) & 0xff;
                v = an * mb + _an * cb;
                int euro_b = (v >> 8) & 0xff;
                red = (byte) euro_r;
                green = (byte) euro_g;
                blue = (byte) euro_b;
                
              } else {
                // no mask overlay, so default output...
                red = (byte) ((color >> 16) & 0xFF);
                green = (byte) ((color >> 8) & 0xFF);
                blue = (byte) (color & 0xFF);
              }
              
              // BGR byte order
              pixels[pos] = blue;
              pixels[pos+1] = green;
              pixels[pos+2] = red;
              
              pos += 3;
            }
          } // end if
          
        } else {
          // byte_buf
          if (overlay_buf instanceof byte[]) {
            // -- Byte Mask --
            byte[] my_overlay_buf = (byte[]) overlay_buf;
            
            if (filter != null) {
              if (overlay_bytebuff == null || overlay_bytebuff.length != my_overlay_buf.length) {
                overlay_bytebuff = new byte[my_overlay_buf.length];
                overlay_shortbuff = null;
              }
              filter.filter(my_overlay_buf, overlay_offset, overlay_bytebuff, 0, getWidth(), getHeight());
              my_overlay_buf = overlay_bytebuff;
              overlay_offset = 0;
            }
            
            pos = 0;
            for (int m=offset, k=overlay_offset; m < endPos; m++, k++) {
              pixel_index = byte_buf[m] & 0xFF;
              int color = colormap[pixel_index];
              // Blend overlay
              byte red, green, blue;
              // The mask byte stays signed, so only values 0..127 blend; it widens to a
              // non-negative int when used as an index.
              byte mask_pix = my_overlay_buf[k];
              if (mask_pix >= 0) {
                int mask_color = overlay_colormap[mask_pix];
                int cr = (color & 0x00FF0000) >> 16;
                int cg = (color & 0x0000FF00) >> 8;
                int cb = (color & 0x000000FF);
                int ma = (mask_color & 0xFF000000) >> 24;
                int mr = (mask_color & 0x00FF0000) >> 16;
                int mg = (mask_color & 0x0000FF00) >> 8;
                int mb = (mask_color & 0x000000FF);
                // translate the signed alpha to [0,256], to avoid divide...
                if (ma < 0) { ma += ALPHA_MAX; }
                int an = ma, _an = ALPHA_MAX - ma;
                int v;
                v = an * mr + _an * cr;
                int euro_r = (v >> 8) & 0xff;
                v = an * mg + _an * cg;
                int euro_g = (v >> 8) & 0xff;
                v = an * mb + _an * cb;
                int euro_b = (v >> 8) & 0xff;
                red = (byte) euro_r;
                green = (byte) euro_g;
                blue = (byte) euro_b;
                
              } else {
                // no mask overlay, so default output...
                red = (byte) ((color >> 16) & 0xFF);
                green = (byte) ((color >> 8) & 0xFF);
                blue = (byte) (color & 0xFF);
              }
              
              // BGR byte order
              pixels[pos] = blue;
              pixels[pos+1] = green;
              pixels[pos+2] = red;
              
              pos += 3;
            }
            
          } else {
            // -- Short Mask --
            short[] my_overlay_buf = (short[]) overlay_buf;
            
            if (filter != null) {
              if (overlay_shortbuff == null || overlay_shortbuff.length != my_overlay_buf.length) {
                overlay_shortbuff = new short[my_overlay_buf.length];
                overlay_bytebuff = null;
              }
              filter.filter(my_overlay_buf, overlay_offset, overlay_shortbuff, 0, getWidth(), getHeight());
              my_overlay_buf = overlay_shortbuff;
              overlay_offset = 0;
            }
            
            pos = 0;
            for (int m=offset, k=overlay_offset; m < endPos; m++, k++) {
              pixel_index = byte_buf[m] & 0xFF;
              int color = colormap[pixel_index];
              // Blend overlay
              byte red, green, blue;
              // The mask short stays signed, so only 0..32767 blend and larger stored values keep
              // the plain color.
              short mask_pix = my_overlay_buf[k];
              if (mask_pix >= 0) {
                int mask_color = overlay_colormap[mask_pix];
                int cr = (color & 0x00FF0000) >> 16;
                int cg = (color & 0x0000FF00) >> 8;
                int cb = (color & 0x000000FF);
                int ma = (mask_color & 0xFF000000) >> 24;
                int mr = (mask_color & 0x00FF0000) >> 16;
                int mg = (mask_color & 0x0000FF00) >> 8;
                int mb = (mask_color & 0x000000FF);
                // translate the signed alpha to [0,256], to avoid divide...
                if (ma < 0) { ma += ALPHA_MAX; }
                int an = ma, _an = ALPHA_MAX - ma;
                int v;
                v = an * mr + _an * cr;
                int euro_r = (v >> 8) & 0xff;
                v = an * mg + _an * cg;
                int euro_g = (v >> 8) & 0xff;
                v = an * mb + _an * cb;
                int euro_b = (v >> 8) & 0xff;
                red = (byte) euro_r;
                green = (byte) euro_g;
                blue = (byte) euro_b;
                
              } else {
                // no mask overlay, so default output...
                red = (byte) ((color >> 16) & 0xFF);
                green = (byte) ((color >> 8) & 0xFF);
                blue = (byte) (color & 0xFF);
              }
              
              // BGR byte order
              pixels[pos] = blue;
              pixels[pos+1] = green;
              pixels[pos+2] = red;
              
              pos += 3;
            }
          } // end if
          
        } // end if
        
      } catch (ArrayIndexOutOfBoundsException ex) {
        // Only the last colormap index and the colormap length are logged; pixels written before
        // the failure stay.
        XpLog.logger().severe("Invalid Array Index: "
            + pixel_index + "  length=" + colormap.length);
      }
    }
    
    
    /**
     * Plain lookup into three-byte pixels with no blending; shorts are masked to bpp bits and
     * bytes are read unsigned.
     */
    public final void basicPixelTransfer(XpPixels pix, int[] colormap, XpImageRenderAttributes attr) {
      
      int len = pix.getLength();
      int offset = pix.getOffset();
      int bpp = pix.getBPP();
      int bitmask = (1 << bpp) - 1;
      int endPos = offset + len;
      
      int pixel_index = 0;
      
      short[] short_buf = pix.getShortData();
      byte[] byte_buf = pix.getByteData();
      
      // Checked against the pixel count because the byte array is three times longer.
      if (len != nPixels) {
        return;
      }
      
      try {
        int pos = 0;
        
        if (short_buf != null) {
          pos = 0;
          for (int m=offset; m < endPos; m++) {
            pixel_index = (short_buf[m] & bitmask) & 0xFFFF;
            // A colormap entry 0x00112233 is stored as 0x33, 0x22, 0x11 at pos, pos+1 and pos+2,
            // so blue comes first.
            int color = colormap[pixel_index];
            // BGR byte order
            pixels[pos] = (byte) (color & 0xFF);
            pixels[pos+1] = (byte) ((color >> 8) & 0xFF);
            pixels[pos+2] = (byte) ((color >> 16) & 0xFF);
            pos += 3;
          }
          
        } else {
          // byte_buf
          pos = 0;
          for (int m=offset; m < endPos; m++) {
            pixel_index = byte_buf[m] & 0xFF;
            int color = colormap[pixel_index];
            // BGR byte order
            pixels[pos] = (byte) (color & 0xFF);
            pixels[pos+1] = (byte) ((color >> 8) & 0xFF);
            pixels[pos+2] = (byte) ((color >> 16) & 0xFF);
            pos += 3;
          }
          
        }
        
      } catch (ArrayIndexOutOfBoundsException ex) {
        // The loop stops at the first bad index and leaves the pixels written so far in place.
        XpLog.logger().severe("Invalid Array Index: "
            + pixel_index + "  length=" + colormap.length);
      }
    }

  } // end class ByteBGR
  
  
} // end class
