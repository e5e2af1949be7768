package com.ge.med.terra.jami;

import com.ge.med.idc.Capable;
import com.ge.med.idc.PanZoomCapable;
import com.ge.med.idc.WindowLevelCapable;
import com.ge.med.terra.jami.capable.SliceListener;
import com.ge.med.terra.jami.capable.SliceSourceCapable;
import com.ge.med.terra.jami.remote.RmRenderSession;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;

import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * <P><B>Title:</B> XpFrameVisualizer </P>
 * <P><B>Description:</B> This class encapsulates
 * a visualization port onto a frame element. It has
 * a scene associated with it. 
 */
public class XpFrameVisualizer extends XpSingularPort
                               implements WindowLevelCapable,
                                          PanZoomCapable,
                                          PropertyChangeListener,
                                          SliceSourceCapable
                                
{
  // Scene holds applicable state content for rendering this port.
  private XpImageScene fscene = null;
  
  private int selectionState = 0;
  
  /**
   * Reused by getImages, so every call returns the same array instance and a held reference sees
   * later frames.
   */
  private XpMedicalImage[] soleImage = new XpMedicalImage[1];
  
  private boolean drawBorder = true;
  
  private Border primaryBorder = null;
  
  private Border secondaryBorder = null;
  
  private List sliceListeners = new ArrayList();
  
  /**
   * CONSTRUCTOR
   */
  public XpFrameVisualizer()
  {
    
  }

  /**
   *  Get the medical image objects being displayed.
   */
  public final XpMedicalImage[] getImages()
  {
    XpImage sceneImage = (fscene != null) ? fscene.getFrame() : null;
    // Returns null when the scene's frame is not an XpMedicalImage.
    if (sceneImage instanceof XpMedicalImage)
    {
    	// The array and its object are reused; 
    	// multiple medical images are not supported. 
      soleImage[0] = (XpMedicalImage)sceneImage;
      return soleImage;
    }
    else
    {
      return null;
    }
  }

  /**
   *  Get the medical image frame being displayed by index. 
   */
  public final XpImage getImageAt(int index )
  {
    // The index is ignored; the scene's single frame is always returned.
    return fscene.getFrame();
  }
  
  public Object clone()
  {
    // The clone keeps this port's renderer type when one is set.
    String str = getRendererType();  
    XpFrameVisualizer fv = null;
	
    if (str != null){
      fv = new XpFrameVisualizer(str);
	} else {
	  fv = new XpFrameVisualizer();
	}
	  
	fv.setSize(getSize());
	fv.setPreferredSize(getPreferredSize());
    if (fscene != null)
    {
      // The clone gets the result of fscene.clone() and this port's DICOM source.
      fv.setFrameScene((XpImageScene)fscene.clone(),getMedicalImageVc().getDicomSource());
    }
	
    copyObject(fv);
	
    return fv;
  }
  
  /**
   * @param producerId
   */
  public XpFrameVisualizer(String producerId)
  {
    super(producerId);
  }

  /**
   * @param rmRenderSession
   * @param producerId
   */
  public XpFrameVisualizer(RmRenderSession rmRenderSession, String producerId)
  {
    super(rmRenderSession, producerId);
  }

  public final void initializeImageViewport()
  {
    setAutoRepaint(false);
  }

  /**
   *  Get the scene whose rendering is represented by this port.
   */
  public final XpImageScene getScene()
  {
    return fscene;
  }

  /**
   * Get the medical image frame being displayed or null.
   */
  public final XpImage getFrame()
  {
    if (fscene != null)
    {
      return fscene.getFrame();
    }
    else
    {
      return null;
    }
  }

  /**
   * Get the medical image frame index being displayed or -1 if not applicable.
   */
  public final int getFrameIndex()
  {
    if (fscene != null)
    {
      // soleImage always has length 1, so any scene reports frame index 0.
      return soleImage.length - 1;
    }
    else
    {
      return -1;
    }
  }

  /**
   *  Set the scene to be rendered frame. This is the basis for a medical image scene.
   */
  public final void setFrameScene(XpImageScene frameScene,
                                 XpDicomObject dcmSource)
  {
  	// The old scene's listener is removed first so a replaced scene's IRA_PROP changes no longer
  	// reach this port.
  	if (fscene != null){
  		fscene.removePropertyChangeListener("IRA_PROP",this);
  	}
    
    boolean isSceneChanged = false;
    
    // Compared by reference; setting the same scene again refreshes the view but does not notify
    // slice listeners.
    if (fscene != frameScene){
      isSceneChanged = true;
    }
  	
    fscene = frameScene;
    
    // Force image ref to null when no scene is given.
    XpImage f = null;
    if (frameScene != null)
    {
      f = frameScene.getFrame();
    }
    
    XpMedicalImage2DVc miv = getMedicalImageVc();
    miv.setMedicalImage(f,dcmSource);
    
    if (frameScene != null){
      miv.setVisible(true);
      miv.setImageLayers(frameScene.getImageLayers());
      miv.setImageRenderAttributes(frameScene.getImageRenderAttributes());
  	  
      refreshSelection();
      syncScene();
      // Because the earlier registration was removed above, setting the same scene again still
      // leaves one registration.
      frameScene.addPropertyChangeListener("IRA_PROP",this);
    } else {
      miv.setVisible(false);
      syncScene();
    }
    
   if ( isSceneChanged ) {
     notifySliceListeners();
   }
  }

  /**
   * Set whether to draw a border.
   * @param drawBorder true if enabling border
   */
  public final void setDrawBorder(boolean drawBorder)
  {
    this.drawBorder = drawBorder;
  }

  /**
   * Return whether border drawn
   */
  public final boolean isDrawBorder()
  {
    return drawBorder;
  }

  /**
   * Get the border to apply when image has primary selection 
   */
  public final Border getPrimaryBorder()
  {
    return primaryBorder;
  }

  /**
   * Set the border to apply when image has primary selection 
   * 
   */
  public final void setPrimaryBorder(Border primaryBorder)
  {
    this.primaryBorder = primaryBorder;
  }

  /**
   * Get the border to apply when image has secondary selection 
   * 
   */
  public final Border getSecondaryBorder()
  {
    return secondaryBorder;
  }

  /**
   * Set the border to apply when image has secondary selection
   */
  public final void setSecondaryBorder(Border secondaryBorder)
  {
    this.secondaryBorder = secondaryBorder;
  }

  /**
   * Selection state has changed. Draw border accordingly.
   */
  public final void refreshSelection()
  {
    Border requiredBorder = null;
    
    if (fscene != null)
    {
      int sstate = fscene.getSelectedState();

      if (drawBorder)
      {
        // State 1 selects the primary border and state 2 the secondary; any other state, or
        // drawBorder false, means no border.
        if (sstate == 1)
        {
          requiredBorder = getPrimaryBorder();
        }
        else if (sstate == 2)
        {
          requiredBorder = getSecondaryBorder();
        }
      }

      Border curBorder = getMedicalImageVc().getImageVc().getBorder();

      // The border is set only when the state or the required border object changed; borders are
      // compared by reference.
      if (selectionState != sstate || curBorder != requiredBorder)
      {
        getMedicalImageVc().getImageVc().setBorder(requiredBorder);
      }

      selectionState = sstate;
    }
    else
    {
      // Without a scene the border is always cleared and selectionState keeps its old value.
      getMedicalImageVc().getImageVc().setBorder(null);
    }
  }
  
  /**
   *  Introduce a new ROI into the scene following rendering.
   * @param roi the roi to add.
   */
  public final void add(RoiActor roi)
  {
    if (fscene != null)
    {
      fscene.add(roi);
      // Each change is followed by syncScene; without a scene nothing is added and nothing is
      // synced.
      syncScene();
    }
  }

  /**
   * Get the list of ROIs following rendering.
   * 
   */
  public final List getRois()
  {
    if (fscene != null)
    {
      return fscene.getRois();
    }
    else
    {
      return null;
    }
  }

  /**
   * Remove an ROI from the list following rendering.
   */
  public final boolean remove(RoiActor roi)
  {
    boolean isRemoved = false;

    if (fscene != null)
    {
      // Returns false when there is no scene.
      isRemoved = fscene.remove(roi);
      syncScene();
    }

    return isRemoved;
  }

  /**
   * Get current ROI following rendering.
   * If there is no scene this method
   * returns null, otherwise it returns
   * the scene's current ROI. 
   */
  public final RoiActor getRoi()
  {
    if (fscene != null)
    {   
      return fscene.getRoi();
    }
    else
    {
      return null;
    }
  }
  
  /**
   * Introduce new user annotation following rendering.
   */
  public final void add(XpUserAnnotationModel anno)
  {
    if (fscene != null)
    {
      fscene.add(anno);
      syncScene();
    }
  }

  /**
   * Remove an annotation following rendering.
   * @return true for success
   */
  public final boolean remove(XpUserAnnotationModel anno)
  {
    boolean isRemoved = false;

    if (fscene != null)
    {
      isRemoved = fscene.remove(anno);
      syncScene();
    }

    return isRemoved;
  }

  
  /**
   * Get the current list of user annotations following rendering.
   */
  public final List getUserAnnos()
  {
    if (fscene != null)
    {
      return fscene.getUserAnnos();
    }
    else
    {
      return null;
    }
  }
  
  /* (non-Javadoc)
   * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
   */
  public final void propertyChange(PropertyChangeEvent event)
  {
  	String pName = event.getPropertyName();
  	
  	// Only IRA_PROP is handled; its new value must be an XpImageRenderAttributes or the cast
  	// throws.
  	if (pName.equals("IRA_PROP")){
  		
  		setImageRenderAttributes((XpImageRenderAttributes)event.getNewValue());
  		
  	}
  	
  }

/**
 * Sends the current slice, or null when no frame is shown, to each listener in registration order.
 */
protected void notifySliceListeners(){
  int nl = sliceListeners.size();
  if (nl > 0){
    XpImage medImage = getMedicalImageVc().getFrame();
    XpSlice slice = null;
    if (medImage != null){
      slice = medImage.getSlice();
    }
    for (int i=0; i<nl; i++){
      ((SliceListener)sliceListeners.get(i)).setActiveSlice(this,slice);
    }
  }
}
  
public final void addSliceListener(SliceListener l)
{
  // Duplicates, judged by equals, are ignored so a listener is notified once per change.
  if (sliceListeners.contains(l)){
    return;
  }
  sliceListeners.add(l);
}


public final void removeSliceListener(SliceListener l)
{
  sliceListeners.remove(l);
}

/**
 * A capability this port lacks is handed out by the composite port that holds it (for example
 * FramePositioningCapable, for paging from a mouse controller whose target is this port).
 */
public Capable getCapable(String capableName)
{
  Capable c = super.getCapable(capableName);
  if (c == null) {
    XpCompositePort owner = (XpCompositePort) SwingUtilities.getAncestorOfClass(XpCompositePort.class, this);
    if (owner != null) {
      c = owner.getCapable(capableName);
    }
  }
  return c;
}

public void setColorMap(int[] colorMap){
  
  IndexColorModel cm = null;
  
  if (colorMap != null){
    // Each int is a packed RGB entry with alpha ignored and no transparent index; a null map
    // clears the color map, and IndexColorModel rejects an empty array.
    cm = new IndexColorModel(16,colorMap.length,colorMap,0,false,-1,DataBuffer.TYPE_USHORT);
  }
  
  XpMedicalImage2DVc iv = getMedicalImageVc();
  // The attributes are changed in place and then set back so the view applies the new color map.
  XpImageRenderAttributes ira = iv.getImageRenderAttributes();
  ira.setColormap(cm);  
  iv.setImageRenderAttributes(ira);
}

}
