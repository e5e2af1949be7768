/*
 * Holds how an image's pixel values map to display: a window width and center level, an
 * inverse-video flag and an optional index color model. The window is stored as width and level;
 * setWindowMinMax converts a min/max pair into that form, and getWindowMin and getWindowMax
 * convert it back. set copies all four fields and backs both the copy constructor and clone, and
 * the equalsPixelTransfer methods compare those same fields.
 */
package com.ge.med.terra.jami.render;

import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;

public class XpImagePixelAttributes
{
   ////////////////////////////////
   //
   // Field
   //
   ////////////////////////////////

   // window width and level
   
   private double      ww                = 600D;
   /**
    * With these defaults the window spans 900 to 1500.
    */
   private double      wl                = 1200D;
   // inverse video 
   
   private boolean   iv                = false;
   
   // Color mapping 
   
   private IndexColorModel colormap = null;
   
   ////////////////////////////////
   //
   // Method
   //
   ////////////////////////////////
   
   // constructor
   public XpImagePixelAttributes()
   {
   }
   // utility constructor
   public XpImagePixelAttributes( XpImagePixelAttributes ipa )
   {
      this.set( ipa );
   }
   // set
   public final void set( XpImagePixelAttributes ipa )
   {
      this.ww       = ipa.ww;
      this.wl       = ipa.wl;
      // Only the reference is copied, so both instances share one color model object.
      this.colormap = ipa.colormap;
      this.iv       = ipa.iv;
   }
   // clone
   public Object clone()
   {
      return new XpImagePixelAttributes( this );
   }
   // equals
   public final boolean equals( XpImagePixelAttributes ipa )
   {
      // The parameter type makes this an overload, so a call with an Object-typed argument goes to
      // Object.equals instead.
      return this.equalsPixelTransfer( ipa );
   }

   // Get window width
   public final double getWindowWidth()
   {
      return this.ww;
   }
   // Get window level
   public final double getWindowLevel()
   {
      return this.wl;
   }
   // Set window min max
   public final void setWindowMinMax( double wmin, double wmax )
   {
      // Example: wmin 900 and wmax 1500 give width 600 and level 1200. The bounds are not checked,
      // so a reversed pair stores a negative width.
      this.ww = wmax - wmin;
      this.wl = (wmax + wmin) / 2D;
   }
   // Get window min and window max
   public final double getWindowMin()
   {
      double ww = getWindowWidth();
      double wl = getWindowLevel();
      // This reduces to wl + ww/2, and wmin to wl - ww/2; for level 1200 and width 600 that gives
      // 1500 and 900.
      double wmax = (2D*wl + ww) / 2D;
      double wmin = 2D*wl - wmax;
      return wmin;
   }
   // Return window max
   public final double getWindowMax()
   {
      double ww = getWindowWidth();
      double wl = getWindowLevel();
      double wmax = (2D*wl + ww) / 2D;
      return wmax;
   }
   // Set window width 
   public final void setWindowWidth( double ww )
   {
      // A negative width is ignored and the previous width kept, while zero is accepted.
      if (ww >= 0D)
      {
         this.ww = ww;
      }
   }
   // Set window level
   public final void setWindowLevel( double wl )
   {
      this.wl = wl;
   }
   // Set window width and level
   public final void setWindowing( double ww, double wl )
   {
      // The width guard matches setWindowWidth, but the level is always stored.
      if (ww >= 0D)
      {
         this.ww = ww;
      }
      this.wl = wl;
   }
   // Invert/Normalize video
   public final void setVideoInverted( boolean invert )
   {
      this.iv = invert;
   }
   // Is video inverted ?
   public final boolean isVideoInverted()
   {
      return this.iv;
   }
   // get ColorMap
   public final IndexColorModel getColormap()
   {
      return this.colormap;
   }
   // Set ColorMap 
   public void setColormap( IndexColorModel cm )
   {
      this.colormap = cm;
   }
   // Set ColorMap 
   public void setColormap( int[] sparsemap )
   {
      // Builds a 16-bit, unsigned-short index model with one entry per int in sparsemap, read as
      // packed RGB with alpha ignored and no transparent index. A null array fails on its length.
      IndexColorModel cm = 
         new IndexColorModel
         (  16
         ,  sparsemap.length
         ,  sparsemap
         ,  0
         ,  false
         ,  -1
         ,  DataBuffer.TYPE_USHORT
         );
      this.setColormap( cm );
   }
   // Clear ColorMap 
   public final void clearColorMap( )
   {
      this.colormap = null;
   }
   
   // Are the pixel transfer attributes equal ?
   public final boolean equalsPixelTransfer( XpImagePixelAttributes ipa )
   {
      if (this == ipa)           return true;
      if (this.ww != ipa.ww)     return false;
      if (this.wl != ipa.wl)     return false;
      // Color models are compared by identity, so two distinct models with equal contents count as
      // different.
      if (this.colormap != ipa.colormap) return false;
      if (this.iv != ipa.iv)     return false;
      return true;
   }

   // Are the pixel transfer attributes equal ?
   public final boolean equalsPixelTransfer( double ww, double wl, boolean iv, IndexColorModel cmp )
   {
      // Unlike the instance overload, there is no identity shortcut, and a NaN width or level
      // never matches.
      if (ww != this.ww)               return false;
      if (wl != this.wl)               return false;
      if (cmp != this.colormap)        return false;
      if (iv != this.iv)               return false;
      return true;
   }
   // Reset parameters
   public final void reset()
   {
      // Window width and level are left unchanged.
      iv = false;
      colormap = null;
   }
   // Reset parameters
   public final void resetPixel( double ww, double wl )
   {
      // No non-negative check is made here, unlike setWindowWidth.
      this.wl = wl;
      this.ww = ww;
      iv = false;
      colormap = null;
   }
   // to string
   public String toString()
   {
      return this.getClass().getName()
          + ": {" + ww + "W " + wl + "L " + colormap + "=colormap" + " [" + iv + "]=inverseVideo" ;
   }
}
