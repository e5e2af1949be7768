package com.ge.med.terra.jami;

import com.ge.med.idc.ClipCapable;
import com.ge.med.idc.PaintStatCapable;
import com.ge.med.idc.XjFusionPixelCombiner;
import com.ge.med.terra.jami.capable.FrameOwner;
import com.ge.med.terra.jami.render.XpDrawableFactory;
import com.ge.med.terra.jami.render.XpImagePixelAttributes;
import com.ge.med.terra.jami.render.XpImageRenderAttributesOwner;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

/**
 * This component represents a view component for an image. This view component
 * should respond to the following events:
 *
 * <li/>Change of layer
 * <li/>Change of frame
 * <li/>Set Orientation of view
 * <li/>Set RenderedImage - setImage()
 * <li/>Set translation
 * <li/>Set zoom
 * 
 */
public abstract class XpImage2DVc extends XpVisualComponent 
  implements ImageObserver,
             XpImageRenderAttributesOwner,
             PaintStatCapable,
             ClipCapable,
             FrameOwner
{
  private boolean enabled = true;
  /**
   * Holds XpImageListener entries. Adding the same component twice appends it twice and it is
   * notified twice. remove drops only the first occurrence.
   */
  private List imgListener = new ArrayList();
  /**
   * Only increases. Removing an ROI does not decrement it, so numbers are never reused. Example:
   * add three ROIs and remove the second; the next ROI gets 4.
   */
  private int roiVcCnt = 0;

  /**
  * Needed to disable the enabling check
  * however maybe enabled is not a good name
  * for initiating / disabling the image rendering
  * for the purpose of changing its frame or something
  */
  public void setEnabled(boolean flag)
  {
  
    // Does not call super.setEnabled, so Swing's own enabled state is untouched. The flag only
    // drives contains.
    enabled = flag;
  
  }
  
  
  public boolean isEnabled()
  {
  
    return enabled;
  
  }



    /**
     * Disable rendering of the image layers. This is useful for
     * processing on large images when the imagebuffer is not available for
     * updating. This method can be called to disable imaging.
     * The image will appear blank.
     * @param bgcolor - The background color to be painted.
     */ 
  public void disableImageRendering(final Color bgcolor) 
  {
    // Replaces the UI delegate. Nothing here restores the previous one, so rendering stays blank
    // until setUI is called again.
    setUI( new ComponentUI()
           {
             public final void paint(Graphics g, JComponent c)
             {
               super.paint(g,c);
               Rectangle inner = c.getBounds();
               g.setColor(bgcolor);
               g.fillRect( 0,0,inner.width,inner.height);
             } 
           });
  }
  
  
  public boolean contains(int x,int y)
  {
    // The whole area counts as a hit while enabled, and nothing counts as a hit when disabled,
    // whatever the coordinates.
    return enabled;
  }
  
  
  /*
   * Notifies the image listeners of the new frame
   */
  public void setImage(XpImage frame)
  {
    // Only forwards the frame to listeners. The frame is not stored here.
    for(int i = 0; i < imgListener.size(); i++)
    {
      Object obj = imgListener.get(i);
      if(obj instanceof XpImageListener)
      { 
        XpImageListener l = (XpImageListener)obj;
        l.imageChanged(this, frame);
      }
    }
  }
  
  
  
  /**
   * A new image listener is told the current frame at once, so it need not wait for the next
   * change. Every added component, listener or not, is registered with the selection manager.
   */
  private void registerComponent(Component c)
  {
    if(c instanceof XpImageListener)
    {
      XpImageListener l = (XpImageListener)c;
      imgListener.add(l);
      // notify the new listener of the current frame
      XpImage frame = getFrame();
      if(frame != null)
        l.imageChanged(this,frame);
    }
    XpAppContext.instance().getSelectionManager().addComponent(c);
    if(c instanceof XpImageRoiVc)
    {
      XpImageRoiVc comp = (XpImageRoiVc)c;
      roiVcCnt++;
      comp.setRoiNumber(roiVcCnt);

    }
     
  }
  
  
  public java.awt.Component add(Component c)
  {
    // super.add runs first, so the component is already a child when listeners and the selection
    // manager see it.
    Component ret = super.add(c);
    registerComponent(c);
    return ret;
  }
  
  
  public java.awt.Component add(Component c, int index)
  {
    Component ret = super.add(c,index);
    registerComponent(c);
    return ret;
  }
  
  
  public void remove(Component c)
  {
    // Unregisters before super.remove. The ROI counter is left unchanged.
    if(c instanceof XpImageListener)
    {
      XpImageListener l = (XpImageListener)c;
      imgListener.remove(l);
    }
    XpAppContext.instance().getSelectionManager().removeComponent(c);
    super.remove(c);
  }
  
  
  
  public  abstract boolean isFusionCapable();


  public  abstract   int getImageLayer();
  
  
  public  abstract   void selectImageLayer(int index);


  public  abstract   int getNumImageLayers();
  
  
  public abstract XpImagePixelAttributes getImagePixelAttributes(int index); 

  
  /**
   * This method should be called when canvas is no more required
   */  
  public abstract void dispose();
  
   
  /**
   * This method is most useful for resetting
   * look up tables ,etc.
   * @return list of layers
   */  
  public abstract List getImageLayers();

  
  
  public abstract void setImageLayers(List l);
  

  public abstract void setImage(RenderedImage imgSrc);


  public abstract void refreshImage();


  public abstract XpImageOrientation getDisplayOrientation();

  
  public abstract XpImage getFrame();
  
  
  
  public abstract RenderedImage getImage();
  
  
  /**
  * sets clipping flag for rendering
  */
  public abstract void setClipGraphics(boolean flag);


  public abstract boolean isClipGraphics();

  /**
  * Interpolation hints for image scaling operation
  * example,  RenderingHints.KEY_INTERPOLATION,   RenderingHints.VALUE_INTERPOLATION_BILINEAR
  */
  public abstract Object getInterpolationHint();


  public abstract void setInterpolationHint(Object interpolationHint);


  /**
    If this flag is set to true,
        the user will not need to supply the pixel dimension
        to the XpImageContainer.createImage method
    If this flag is set to false,
    The XpImageContainer.createImage method will then calculate
    the pixel dimension.
   */
  public abstract void setFitToViewport(boolean flag);


  public abstract boolean getFitToViewport();


  public abstract void setDrawableFactory(XpDrawableFactory factory);

    /*
     * This will force XpImage2DVc to recalculate renderer attributes using
     * a potentially new affine transform.
     */
  public abstract void refreshImageRenderAttributes();


  public abstract void setPixelCombiner(XjFusionPixelCombiner combiner);


  public abstract XjFusionPixelCombiner getPixelCombiner();
  /**
  * Get the final affine transform in this view component
  * @return the affine transform
  */
  public abstract AffineTransform getAffineTransform();
  
  /*
   * returns a time stamp in ms which reflect the time stamp when the rendering
   * completed
   */
  public abstract long getRenderTimeStamp();

}
