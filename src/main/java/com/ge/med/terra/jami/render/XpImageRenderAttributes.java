package com.ge.med.terra.jami.render;

import com.ge.med.terra.jami.XpImageOrientation;
import com.ge.med.terra.jami.filter.XpImageOp;

import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.image.IndexColorModel;
import java.util.ArrayList;
import java.util.List;

/**
 * Bundles the pixel attributes with geometry (zoom and an orientation that holds pan and angle),
 * the size mode, image operations, a color overlay and two clip shapes.
 */
public class XpImageRenderAttributes implements Cloneable
{
   ////////////////////////////////
   //
   // Constant settings
   //
   ////////////////////////////////
   public static final int SCALE_TO_FIT = 100;   
   /**
    * setPresentationSizeMode does not check its argument against these values.
    */
   public static final int TRUE_SIZE    = 101;   
   public static final int MAGNIFY      = 102;   

   ////////////////////////////////
   //
   // Field
   //
   ////////////////////////////////
   
   // pan x,y
   private Point2D cpan = new Point2D.Double(); // Pan point
   
   // ImagePixel attributes
   private XpImagePixelAttributes ipa = new XpImagePixelAttributes();
   
   // Image scale 
   private double                 zoom  = 1D;

   // Image presentation size mode
   private int presentationSizeMode = SCALE_TO_FIT;
   
   // ImageOp list
   private List imageOpList = new ArrayList();
   
   // image orientation
   private XpImageOrientation ior = new XpImageOrientation();

   // color overlay
   private XpColorOverlay cOverlay = null;
   
   // clip shape
   private Shape clipShape = null; // panel clip
   private Shape imageClipShape = null; // image clip

   ////////////////////////////////
   //
   // Method
   //
   ////////////////////////////////
   
   public final XpImagePixelAttributes getImagePixelAttributes()
   {
      // Returns the live instance, so any change to it changes these attributes too.
      return ipa;
   }
   
   // Set and Get ImageRenderAttributes. Images attributes supported :
   // - window width
   // - window level
   // - pan
   // - zoom
   // - angle
   // - Color map 
   // - Invert video
   // - Image operations 
   
   // Get window width
   public final double getWindowWidth()
   {
      return ipa.getWindowWidth();
   }
   // Get window level
   public final double getWindowLevel()
   {
      return ipa.getWindowLevel();
   }
   // Set window min max
   public final void setWindowMinMax( double wmin, double wmax )
   {
      ipa.setWindowMinMax( wmin, wmax );
   }
   // Get window min and window max
   public final double getWindowMin()
   {
      return ipa.getWindowMin();
   }
   // Return window max
   public final double getWindowMax()
   {
      return ipa.getWindowMax();
   }

   // Set window width 
   public final void setWindowWidth( double ww )
   {
      ipa.setWindowWidth( ww );
   }
   // Set window level
   public final void setWindowLevel( double wl )
   {
      ipa.setWindowLevel( wl );
   }
   // Set window width and level
   public final void setWindowing( double ww, double wl )
   {
      ipa.setWindowing( ww, wl );
   }
   // get pan x and pan y
   public final Point2D getPan()
   {
      // The same Point2D is reused and refreshed on each call. A caller that keeps it sees the
      // value change, and writing to it does not move the pan.
      cpan.setLocation( ior.getPanX(), ior.getPanY() );
      return cpan;
   }
   // get panX
   public final double getPanX()
   {
      return ior.getPanX();
   }
   // get panY
   public final double getPanY()
   {
      return ior.getPanY();
   }
   
   // Set pan point
   public final void setPan( Point2D ptPan )
   {
      ior.setPan(ptPan);
   }
   // Set pan x and y directly
   public final void setPan( double x, double y )
   {
      ior.setPan(x,y);
   }
   // Get zoom
   public final double getZoom()
   {
      return zoom;
   }
   // Set zoom
   public final void setZoom( double zoom )
   {
      this.zoom = zoom;
   }
   // Get presentation size mode
   public final int getPresentationSizeMode()
   {
      return this.presentationSizeMode;   
   }
   // Set presentation size mode
   public final void setPresentationSizeMode( int ssm )
   {
      this.presentationSizeMode = ssm;   
   }
   
   // Get angle
   public final double getAngle()
   {
      return this.ior.getAngle();
   }
   // Set angle
   public void setAngle( double angle )
   {
      this.ior.setAngle(angle);
   }
   // get ColorMap
   public final IndexColorModel getColormap()
   {
      return this.ipa.getColormap();
   }
   // Set ColorMap 
   public void setColormap( IndexColorModel cm )
   {
      this.ipa.setColormap(cm);
   }
   // Invert/Normalize video
   public final void setVideoInverted( boolean invert )
   {
      ipa.setVideoInverted( invert );
   }
   // Is video inverted ?
   public final boolean isVideoInverted()
   {
      return ipa.isVideoInverted();
   }
   
   public final void addImageOperation( XpImageOp ctx )
   {
      this.imageOpList.add( ctx );   
   }
   
   public final void setImageOperationList( List l )
   {
      // Without this guard, passing our own list would clear it before copying and leave it empty.
      if (l != this.imageOpList)
      {
         // Elements are copied by reference into our own list. A null list throws.
         this.imageOpList.clear();
         int size = l.size();
         for (int ii=0; ii<size; ii++)
         {
            Object o = l.get(ii);
            this.imageOpList.add( o );
         }
      }
   }
   
   public final List getImageOperations()
   {
      // Returns the live list, so changes made by the caller affect these attributes.
      return this.imageOpList;   
   }
   public final void clearImageOperations ()
   {
      this.imageOpList.clear();   
   }
   
   
   // Clear ColorMap 
   public final void clearColorMap( )
   {
      ipa.clearColorMap();
   }
   
   public final void setImageOrientation( XpImageOrientation ior )
   {
      // Keeps its own orientation instance and takes the state through set, not by storing the
      // argument.
      this.ior.set(ior);
   }
   public final XpImageOrientation getImageOrientation()
   {
      return this.ior;
   }
   
   // Set or remove color overlay
   public final void setColorOverlay( XpColorOverlay cOverlay )
   {
      this.cOverlay = cOverlay;
   }
   public final XpColorOverlay getColorOverlay()
   {
      return this.cOverlay;
   }
   
   ////////////////////////////////
   //
   // Constructors
   //
   ////////////////////////////////
   
   // constructor
   public XpImageRenderAttributes()
   {
   }
   // utility constructor
   public XpImageRenderAttributes( XpImageRenderAttributes ra )
   {
      this.set( ra );
   }
   // set
   public final void set( XpImageRenderAttributes ra )
   {
      // Size mode and color overlay are copied. Color overlay, clip shapes and image operations
      // are shared by reference.
      this.ipa.set( ra.ipa );
      this.zoom       = ra.zoom;
      this.presentationSizeMode = ra.presentationSizeMode;
      this.cOverlay   = ra.cOverlay;
      this.clipShape  = ra.clipShape;
      this.imageClipShape = ra.imageClipShape;
      this.ior.set( ra.ior );
      this.setImageOperationList( ra.getImageOperations() );
   }
   // clone
   public Object clone()
   {
      return new XpImageRenderAttributes( this );
   }
   // equals
   public final boolean equals( XpImageRenderAttributes ra )
   {
      // Overloads equals rather than overriding it. Clip shapes, size mode and image operations
      // are not compared.
      return this.equalsPixelTransfer( ra ) && this.equalsGeometry( ra ) ;
   }

   // Are the geometry attributes equal ?
   public final boolean equalsGeometry( XpImageRenderAttributes ra )
   {
      if (this == ra)           return true;
      if (this.zoom != ra.getZoom()) return false;
      if (this.ior.getPanX() != ra.ior.getPanX())  return false;
      if (this.ior.getPanY() != ra.ior.getPanY())  return false;
      if (!this.ior.equals(ra.ior))  return false;
      return true;
   }

   // Are the pixel transfer attributes equal ?
   public final boolean equalsPixelTransfer( XpImageRenderAttributes ra )
   {
      if (this == ra)           return true;
      if (!this.ipa.equalsPixelTransfer(ra.ipa))  return false;
      // Overlays are compared by identity.
      if (this.cOverlay != ra.cOverlay)  return false;
      return true;
   }

   // Are the pixel transfer attributes equal ?
   public final boolean equalsPixelTransfer( double ww, double wl, boolean iv, IndexColorModel cmp
                                     , XpColorOverlay cOverlay )
   {
      if (!ipa.equalsPixelTransfer( ww, wl, iv, cmp) )  return false;
      if (cOverlay != this.cOverlay)                  return false;
      return true;
   }


   // Reset parameters
   public final void reset()
   {
      // Clears geometry, clips, inverse video, colormap and overlay. Window width and level, image
      // operations and size mode stay as they are.
      this.resetAffine();
      clipShape = null;
      imageClipShape = null;
      ipa.reset();
      this.cOverlay = null;
   }
   
   // Reset viewing affine parameters
   public final void resetAffine()
   {
      ior.setPan( 0D, 0D ) ;
      zoom     = 1D;   // 100%
      ior.reset();
   }
   // Reset wl wl, iv
   public final void resetPixel( double ww, double wl  )
   {
      // Sets width and level directly, without the non-negative width check used by
      // setWindowWidth. Zoom, pan and angle are kept.
      ipa.resetPixel(ww, wl);
      this.cOverlay = null;

   }
   
   public final Shape getClipShape()
   {
      return clipShape;
   }
   public final void setClipShape( Shape s )
   {
      clipShape = s;
   }
   public final void setImageClip( Shape s )
   {
      this.imageClipShape = s;
   }
   public final Shape getImageClip()
   {
      return this.imageClipShape;
   }
   
   // to string
   public String toString()
   {
      
      double windowWidth = this.ipa.getWindowWidth();
      double windowLevel = this.ipa.getWindowLevel();
      IndexColorModel colormap = this.ipa.getColormap();

      // Inverse video, size mode, overlay and image operations are left out of this text.
      return this.getClass().getName()
          + ": {" + windowWidth 
              + "W " + windowLevel 
              + "L (" + ior.getPanX() + "," + ior.getPanY() + ")=pan" 
              + " " + this.zoom + "=zoom" 
              + " " + this.ior.getAngle() + "=angle" 
              + " " + colormap + "=colormap" 
              + " [" + clipShape + "]=clipShape"
              + " [" + imageClipShape + "]=imageClipShape"
              + "}" ;
   }
}
