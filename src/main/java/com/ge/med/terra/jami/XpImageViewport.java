package com.ge.med.terra.jami;

import com.ge.med.idc.CineCapable;
import com.ge.med.idc.ColorMapCapable;
import com.ge.med.idc.DynamicLoadCapable;
import com.ge.med.idc.FramePositioningCapable;
import com.ge.med.idc.FusionCapable;
import com.ge.med.idc.GSPSCapable;
import com.ge.med.idc.PanZoomCapable;
import com.ge.med.idc.WindowLevelCapable;
import com.ge.med.idc.XjImage;
import com.ge.med.idc.XjVolume;
import com.ge.med.idc.XjVolumeModel;
import com.ge.med.terra.jami.capable.CPICapable;
import com.ge.med.terra.jami.capable.FrameCapable;
import com.ge.med.terra.jami.capable.ImageOpCapable;
import com.ge.med.terra.jami.capable.MultiImageOpCapable;
import com.ge.med.terra.jami.capable.RenderSettingsCapable;
import com.ge.med.terra.jami.capable.SliceControlledCapable;
import com.ge.med.terra.jami.capable.SliceListener;
import com.ge.med.terra.jami.filter.XpImageOp;
import com.ge.med.terra.jami.filter.XpMultiImageOp;
import com.ge.med.terra.jami.image.JVolumeImage;
import com.ge.med.terra.jami.image.XjMedicalImage;
import com.ge.med.terra.jami.image.XpPatternImage;
import com.ge.med.terra.jami.j3d.J3DVolumeModel;
import com.ge.med.terra.jami.platform.dm.XpDMgsps;
import com.ge.med.terra.jami.remote.RmRenderSession;
import com.ge.med.terra.jami.render.XpColorOverlay;
import com.ge.med.terra.jami.render.XpImagePixelAttributes;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;
import com.ge.med.terra.jami.render.XpImageRenderSettings;

import java.awt.Dimension;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;
import java.awt.image.IndexColorModel;
import java.beans.Beans;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
  * A viewer for one or more images, implementing a viewport 
  * and filmstrip for 2D images.
  * <p>
  * The XpImageViewport allows you to define the basic rendering properties of its 2D images
  * such as zoom, pan, video inversion, window/level and color maps.
  * <p>
  * The rendering properties can also be unique for each image, shared among all images.
  * <p>
  * The viewport functions as a film-strip, containing a sequence of images.
  * A stack of raster images can be loaded into the viewport and played in either CINE mode via the 
  *  setCine() method or on demand via the setOffset() method.  You can also set the cine rate.
  * <p>
  * The viewport supports the following capabilities: 
  * <ul>
  * <li> CineCapable -controls the playing and frame rate of the movie.
  * <li> FrameCapable - positions the viewport over a range of frames or limits it over a set of frames.
  * <li> SliceControlledCapable - views a volume slice by slice, where each image represents a volume slice.
  * <li> PanZoomCapable - allows you to pan and zoom a viewport
  * <li> WindowLevelCapable - defines the basic windowing attributes of the viewport.
  * <li> MultiImageOpCapable - specifies a resulting image from a collection of source 
  * images that are computational operations on the source images.
  * <li> ColorMapCapable - specifies a color map to use determine the pixel colors.
  * </ul>
  * </p>
  */
public class XpImageViewport extends XpSingularPort implements
  SliceControlledCapable, ImageOpCapable, PanZoomCapable, WindowLevelCapable, ColorMapCapable,
  CineCapable, FramePositioningCapable, MultiImageOpCapable, FrameCapable, 
  XpMedicalImageListListener, CPICapable, GSPSCapable, RenderSettingsCapable, DynamicLoadCapable, FusionCapable
{
   private List  sceneList = new ArrayList();
   /**
    * Starts as the same list as sceneList. Without a multi-image op both fields always point to
    * one list. With an op, orgSceneList holds the source scenes and sceneList holds the derived
    * scenes built from the op's frames.
    */
   private List  orgSceneList = sceneList;
   private List sliceListeners = new ArrayList(20);
   
   private XpImageScene currentScene = null;
   private int frameIndex = -1;	  // current frame index, -1 if none
   
   private XpCineMotor projector  = new XpCineMotor(this,20); 
   private KeyboardWheelManager kbwManager = null;
     
   // Share settings for all images in port?
   private XpImageRenderAttributes portIRA = new XpImageRenderAttributes();
   /**
    * Pixel attributes are shared per layer index across scenes when render attributes are shared.
    * The layer index must stay below 16.
    */
   private XpImagePixelAttributes  layerIPA[] = new XpImagePixelAttributes[16];
   private boolean fixedportIRA = false;
   
   // cine parameters
   private int    cineSkip = 1;                                       // cine frame skip factor
   private Object cineQuality = RenderingHints.VALUE_INTERPOLATION_BILINEAR;
   
   private boolean _cineOn = false;
   private int     _cineRate = 20;				// motor speed
   private int     _cineStartOffset = 0;       // first index for cine
   private int     _cineEndOffset = 0;			// last index
   private int     _cineMode = 0;
   
   private RoiActor lastRoi = null;
   
   // page enablers
   private boolean keyboardPaging = true;
   private boolean mousewheelPaging = true;
   
   private XpViewport.IntValueDispatcher frameDispatcher = new XpViewport.IntValueDispatcher("FrameIndex");
   private XpMultiImageOp multiImageOp = null;
   private XpImage lastXpImage = null;  // used in updateXpVisualComponents to detect image change

 
   // Keep track of what text annotation items to display
   private AnnotationState annoState = new AnnotationState();
   
   /**
    * Sync events from the multi-image op rebuild the derived scenes through refresh().
    */
   private PropertyChangeListener miopSyncPCL = new PropertyChangeListener()
   {
      public void propertyChange(PropertyChangeEvent e)
      {
         refresh();
      }
   };

   //  This Property Change Listener allows the XpImageViewport to dispatch 
   //  public property change events for the Ports on its Scenes
   
   private PropertyChangeListener componentPCL = new PropertyChangeListener()
   {
      // Re-fires scene add and remove events as ROI_ or USERANNO_ events, with the scene as
      // source. Other component types and event names are ignored.
      public void propertyChange(PropertyChangeEvent e)
      {
        Object component = e.getNewValue();
        String type = e.getPropertyName();
        if(component instanceof RoiActor) {
          if(type.equals("COMPONENT_ADDED")) {
            firePropertyChange("ROI_ADDED", null, component, e.getSource());
          }
          else {
            if(type.equals("COMPONENT_REMOVED")) {
              firePropertyChange("ROI_REMOVED", null, component,e.getSource());
            }
          }
        }
        else {
          if(component instanceof XpUserAnnotationModel) {
            if(type.equals("COMPONENT_ADDED")) {
              firePropertyChange("USERANNO_ADDED", null, component, e.getSource());
            }
            else {
              if(type.equals("COMPONENT_REMOVED")) {
                firePropertyChange("USERANNO_REMOVED", null, component, e.getSource());
              }
            }
          }
        }
      }
    };
    
  private com.ge.med.terra.jami.j3d.J3DVolumeModel j3d_vm = null;
  private Object prevInterpolationHint = null;

   /**
    * Constructs an XpImageViewport using a RmRenderSession and a 
    * specific renderer
    * @param rs  Rendering session object
    * @param renderer  Renderer name to use
    */
   public XpImageViewport(RmRenderSession rs, String renderer)
   {
      super(rs, renderer);
   }

   /**
    * Constructs an XpImageViewport using a specific renderer
    * @param renderer   Renderer name to use
    */
   public XpImageViewport(String renderer)
   {
      super(renderer);
   }

   /**
    *
    * Constructs an XpImageViewport using the default renderer.
    *
    */
   public XpImageViewport()
   {    
   }

    
 /**
  * Initialize this viewport.
  */
  public final void initializeImageViewport()
  {
    // The manager registers itself for key and wheel events on the image vc.
    kbwManager = new KeyboardWheelManager(this,getMedicalImageVc().getImageVc());

    // If running in a GUI builder, create default pattern images
	  if(java.beans.Beans.isDesignTime()) {
	    // At design time, five 256x256 pattern images are loaded so the viewport shows content.
	    setImages(XpPatternImage.getPatternImages(5, 256, 256, 2));
    }
  
  } // initializeImageViewport()

    
  /**
   * Sets the XpImageRenderAttributes for the viewport port. Note if the
   * viewport has shared image render attributes across all its images via
   * the setSharedRenderAttributes(true) method then the XpImageRenderAttributes
   * are applied to all images.
   * 
   * @param ira XpImageRenderAttributes for the port
   */
  public final void setImageRenderAttributes(XpImageRenderAttributes ira)
  {
    // When attributes are not shared, the current scene also takes them, so they survive a frame
    // change.
    super.setImageRenderAttributes(ira);
    
    // Ditto for current scene
    if (!fixedportIRA && currentScene != null)
      currentScene.setImageRenderAttributes(ira);
  } // setImageRenderAttributes(XpImageRenderAttributes)
  
  /**
   * Get number of scenes (images)
   * @return number of scenes
   */
  public final int getNumScenes(){
     return sceneList.size();
  } // getNumScenes()
     
  /**
   * Get a scene at a index or null if not available
   * @return scene
   */
  public final XpImageScene getScene(int index){
	  int n = getNumScenes();
	 
      if(index >= 0 && index<n) {
	    return (XpImageScene)sceneList.get(index);
	  } else {
		return null;
      }
  } // getScene(int)

  /**
   * Gets the current images set for this viewport
   * @return the images set for this viewport. This method will
   * return an array of length 0 if no images are set for the 
   * this viewport.
   */
  public final XpMedicalImage[] getImages()
  {
    // Reads orgSceneList, so under a multi-image op this returns the source images, not the
    // derived frames that getImageAt and getFrame return.
    int n = orgSceneList.size();
	  XpMedicalImage[] images = new XpMedicalImage[n];
	  
	  for(int i=0;i<n;i++) {
      XpImageScene scene = (XpImageScene) orgSceneList.get(i);
	    images[i] = (XpMedicalImage)scene.getFrame();
	  }   
	  return images;
  } // getImages()
 
  /** 
   * Refresh current content
   */
  public final void refresh()
  {
    // Nothing is rebuilt when no images are loaded.
    if(orgSceneList.size() > 0)   {
      if(multiImageOp != null) {
        loadMultiImageOp();
      }   
      else {
        refreshContents();
      }  
    } 
  } //refresh()
  
  public final void loadImages(XpMedicalImage[] images) {
	// We should never change images under CINE
	if(getCine()) {
		return;
    }

    // Passing -1 leaves no current frame, unlike setImages, which selects frame 0. Annotation
    // state is also kept here.
    loadImages(images,-1);
  }

  /**
   * Order matters here. Scenes are rebuilt first, then the derived list if an op is set, then the
   * end offset, then the frame. setFrame must come last so that it reads the new scene list.
   */
  private void loadImages(XpMedicalImage[] images, int frameIndex) {
    // Clearing lastXpImage forces updateXpVisualComponents to reload the medical image even if the
    // same object is shown again.
    lastXpImage = null;
    getMedicalImageVc().getAnnotationGenerator().reset();
    orgSceneList = createScenes(images); 
    if(multiImageOp != null) {
      setupMultiImageOp(images);
    }
    else {
      sceneList = orgSceneList;
    }  
    // setEndOffset accepts only values between the start offset and n-1. With an empty image set,
    // -1 is rejected and the old end offset remains.
    setEndOffset(getNumFrames()-1);
    setFrame(frameIndex);
  }
  
  
  /**
   * Clones this XpImageViewport.
   * 
   * @return a clone of this viewport. Note the clone is shallow where the
   * XpMedicalImages duplicated are pointers to the original XpMedicalImages.
   * Also sets the same frame, along with all physical attributes. 
   */
  public Object clone()
  {
    String renderer = getRendererType();
    XpImageViewport v = null;
    if(renderer != null)   {
      v = new XpImageViewport(renderer);
    }  
    else   {
      v = new XpImageViewport();
    }

    v.setSize( getSize() );
    v.setPreferredSize( getPreferredSize() );
    
    XpMedicalImage[] im = getImages();
    int nf =getFrameIndex();
    
    // Sharing must be set before setImages so the cloned scenes are created with the same
    // attribute mode.
    v.setSharedRenderAttributes(isSharedRenderAttributes());
	  v.setImages(im);
    if(multiImageOp != null) {
      v.setMultiImageOp(multiImageOp);
    }	
    
    // Per-scene state is copied onto the scenes that setImages just built, including derived
    // scenes when an op is set.
    XpImageScene.copyScenes(orgSceneList, v.orgSceneList);
    
    if(multiImageOp != null) {
      XpImageScene.copyScenes(sceneList, v.sceneList);
    }
    else {
      // Restores the alias between the two lists when no op is set.
      v.sceneList = v.orgSceneList;
    }  
  
    copyObject(v);
  
    // The frame is selected last, after copyObject, so the clone shows the same frame with the
    // copied attributes.
    v.setFrameIndex(nf);

    return v;   
  }

  /** 
   * Set the images
   */
  
   public final void setImages(XpMedicalImage[] images)
   {
     // We should never change image under CINE
	   if(getCine()) {
		   return;
     }
		
     // Only setImages forgets remembered annotation visibility. loadImages keeps it.
     annoState.clear();   // Clear any image annotation if new image set
     loadImages(images,0);
     
   }

  /**
   * Set the images to display from jimage objects.
   *
   * @param xjImages jimage objects.
   */
    
  public final void setImages(XjImage[] xjImages)
  {
    XpMedicalImage[] xpImages = XjMedicalImage.createImages(xjImages);
    setImages( xpImages );
  }

  /**
   * Set image to display
   * @param xjVolume volume of jimage object.
   */
  public final void setVolume(XjVolume xjVolume)
  {
	// This local variable shadows the field. The field is assigned only in setVolumeModel.
	com.ge.med.terra.jami.j3d.J3DVolumeModel j3d_vm = null;
	if(xjVolume != null) {
		j3d_vm = new com.ge.med.terra.jami.j3d.J3DVolumeModel(xjVolume);
	}
    setVolumeModel(j3d_vm);
 }

 /**
  * Get the volume model.
  * @return volume model
  * @see com.ge.med.idc.XjVolumeModel
  */  
  public XjVolumeModel getVolumeModel() {
    return(j3d_vm);
  } //getVolumeModel()

  /**
   * Set the volume model
   * @param xjVolumeModel XjVolumeModel
   * @see com.ge.med.idc.XjVolumeModel
   */
  public void setVolumeModel(XjVolumeModel xjVolumeModel) {
    j3d_vm = (com.ge.med.terra.jami.j3d.J3DVolumeModel)xjVolumeModel;
    
    if(j3d_vm != null) {
      setImages( JVolumeImage.getImages(j3d_vm.j_vol) );

      // Byte volumes take their own color map, if present, and a 0 to 255 window.
      if(j3d_vm.j_vol instanceof JVolume.LinearByte) {
        int [] cmap = ((JVolume.LinearByte)j3d_vm.j_vol).cmap;
        if(cmap != null) {
          setColorMap(cmap);
        }
        setWinMinMax(0.,255.); // hack
      }
    }
    else {
      // A null model clears all images. The cast selects the XpMedicalImage[] overload.
      setImages( (XpMedicalImage [])null );
    }
  } //setVolumeModel()


  /** 
   * Add imagelayer into exisiting viewport
   * @param images to merge into layer viewport.
   * @return index of the added layer
   */
 
  public int addImageLayer(XjImage[] images) {
	XpMedicalImage[] xpImages = XjMedicalImage.createImages(images);
	return(addImageLayer( xpImages ));
  }
  
  /** 
   * Removes an image layer from this viewport, using the specified layer's
   * index.
   * @param imageLayer Image layer to remove
   * @return If the removal was successful, the layer index returned by the
   * scenes. If the removal was unsuccessful, then -1 will be returned. 
   */
  public int removeImageLayer(int imageLayer)
  {
    int success = -1;    
    int numScenes = getNumScenes();
    // Stops at the first scene that reports -1. Scenes before it keep the removal. With no scenes
    // the result is -1.
    for(int i = 0; i < numScenes; i++)
    {
      XpImageScene scene = getScene(i);
      if(scene != null)
        success = scene.removeImageLayer(imageLayer);
      if(success == -1)
        break; 
    }
    if(success != -1)
    {
      refreshContents();
      repaint();
    }
    return success;
  } //removeImageLayer()
  
  /** 
   * Add imagelayer into exisiting viewport
   * @param images to merge into layer viewport.
   * @return index of the added layer
   */
 
  public int addImageLayer(XpMedicalImage[] images)   
  {
      // Add overlay
	  int m = getNumScenes();
	  // Only the first min(scenes, images) scenes receive a layer. Extra images are ignored, and
	  // scenes beyond the array get no layer.
	  int n = Math.min(m, images.length);
	 
	  for(int i=0;i<n;i++) {
	  	 XpImageScene scene = getScene(i);
		 XpImageLayer layer = null;
		 
		 if(isSharedRenderAttributes()) {
         // With shared attributes, layer k of every scene gets the same pixel attributes object,
         // so adjusting one layer affects that layer in all images.
         int layerIndex = scene.getNumLayers();
		   if(layerIPA[layerIndex] == null) {
           layerIPA[layerIndex] = new XpImagePixelAttributes();
         }
		   layer = new XpImageLayer(images[i], layerIPA[layerIndex]);
		 }
		 else {
		   layer = new XpImageLayer(images[i]);
		 }
         scene.addImageLayer(layer);
		 // Set up windowing from the image defaults
		 if(images[i] != null) {
		   layer.setWindowing(images[i].getDefaultWindowWidth(), images[i].getDefaultWindowLevel());
		 }
	  }
	  // The returned index is the top layer of scene 0, so at least one scene must exist.
	  int layer = getScene(0).getNumLayers() - 1;
	  
	  // Refresh
	  updateXpVisualComponents();
	  return(layer);
	 	  
  } // addImageLayer
   
  /** 
   * Add image to port
   * @param xjImage to add to viewport
   * @return success or not added 
   */
  public int addImage(XjImage xjImage) 
  {
	XpMedicalImage xpImage = XjMedicalImage.createImage(xjImage);
	return(addImage(xpImage));
  }
  
  /**
   * Add image to viewport
   * @param image image to add to viewport.
   */
  public int addImage(XpMedicalImage image)
  {
    // Refused during cine or under a multi-image op, because sceneList then holds derived scenes.
    if(getCine() || multiImageOp != null) {
      return(-1);
    }
    XpImageScene scene = createScene(image);
    sceneList.add(scene);
      
    // The first image added to an empty viewport becomes the current frame.
    if(getFrameIndex() == -1) {
      setFrameIndex(0);
    }
      
	return(getNumFrames()-1);
  } //addImage() 
  
  /**
   * Add list of image to viewport
   * @param xj array of images to add to viewport.
   */
  public int addImages(XjImage[] xj) 
  {
	XpMedicalImage pi[] = XjMedicalImage.createImages(xj);
	return(addImages(pi));
  } // addImages()
  
  /**
   * Add list of images to viewport
   * @param images array of images to add to viewport.
   */
  public int addImages(XpMedicalImage[] images)
  {
    if(getCine() || multiImageOp != null) {
      return(-1);
    }
    // The count before appending is the index of the first new image, and that index is returned.
    int frameIndex = getNumFrames();

    for(int i=0;i<images.length;i++) 
    {
	    XpImageScene scene = createScene(images[i]);
	    sceneList.add(scene);
    }
    if(getFrameIndex() == -1) 
    {
	    setFrameIndex(0);
    }
    return(frameIndex);
  } //addImages() 

  /**
   * Add image to viewport as a specific frame location
   * @param xj image to add to viewport.
   */
  public int addImage(XjImage xj, int index)
  {
     XpMedicalImage image = XjMedicalImage.createImage(xj);
     return(addImage(image,index));
  } // addImage()

  /**
   * Add image to viewport as a specific frame location
   * @param image image to add to viewport.
   */
  public int addImage(XpMedicalImage image, int index)
  {
    if(getCine() || multiImageOp != null) {
      return(-1);
    }
    XpImageScene scene = createScene(image);
    sceneList.add(index, scene);
    // An insert at or before the current frame moves it up one, so the displayed image does not
    // change. List.add throws if index is outside 0..size.
    if(index <= frameIndex) {
       frameIndex++;
    }
    return(index);
  } //addImage() 

  /**
   * Add list of image to viewport in a specific 
   * frame location
   * @param xj image array to add to viewport.
   * @return index in viewport (index >= 0 ) or error (index == -1)
   */
  public int addImages(XjImage[] xj, int index)
  {
	XpMedicalImage pi[] = XjMedicalImage.createImages(xj);
	return(addImages(pi,index));
  } // addImages()
  
  /**
   * Add list of images to viewport in a specific 
   * frame location
   * @param images image array to add to viewport.
   * @return index in viewport (index >= 0 ) or error (index == -1)
   */
  public int addImages(XpMedicalImage[] images, int index)
  {
    if(getCine() || multiImageOp != null) {
      return(-1);
    }

    // Inserts from last to first at the same index, so the array keeps its order. For example,
    // [A,B] inserted at 2 is placed as B then A, giving A,B at 2 and 3.
    for(int i=images.length-1;i>=0;i--) {
       XpImageScene scene = createScene(images[i]);
       sceneList.add(index, scene);
    }
    
    // Shifts the current index so the same image stays current. For example, with current frame 3
    // and two images inserted at index 1, the current frame becomes 5.
    if(index <= frameIndex) {
       frameIndex += images.length;
    }
	
    if(getFrameIndex() == -1) {
        setFrameIndex(0);
    }
	
    return(index);
  } //addImages() 
   
  /**
   * Remove image from viewport
   * @param index  index of image to remove
   */
  public int removeImage(int index)
  {
    if(getCine() || multiImageOp != null) {
      return(-1);
    }

    sceneList.remove(index);  
		
    if(index < frameIndex) {
	     frameIndex--;
    }
	else if (index == frameIndex) {
	     // After the current image is removed, the image that slid into its slot is shown. If the
	     // last image was removed, the view wraps to frame 0. For example, with 5 frames and frame
	     // 4 removed, getNumFrames() is 4, so frame 0 is shown.
	     if(frameIndex == getNumFrames()) {
  	       setFrame(0);
	     }  			
  	     else {
	         setFrame(frameIndex);
	     }  
     }

	 // Clamps the cine end offset so it stays below the reduced frame count.
	 if(getEndOffset() >= getNumFrames()) {
	   setEndOffset( getNumFrames()-1 );
	 }

    return(index);
  } // removeImage()
  	  

  /**
   * Get the number of images loaded into the viewport
   * @return total number of loaded images
   */
    public final int getNumFrames()
    {
      return(getNumScenes());
    } // getNumFrames

  /* 
   * Set the active frame as frame index
   */
  public final void setFrameIndex(int frameIndex)
  {
    // Same as FrameIndex
    setFrame(frameIndex);
  } // setFrameIndex
  
    
  /* 
   * Set the active frame as frame index
   */
  public final void setFrame(int frameIndex)
  {
    int oldIndex = getFrameIndex();
    int n = getNumFrames();
		
    if(frameIndex >= 0 && frameIndex < n) {
      XpImageScene scene = getScene(frameIndex);
      // Before switching, the image vc's current attributes are written back into the outgoing
      // scene. This keeps per-image window, zoom and pan edits when paging away and back. It is
      // skipped when attributes are shared.
      if(currentScene != null && fixedportIRA == false) {
		    XpImageRenderAttributes ira = getMedicalImageVc().getImageRenderAttributes();
        currentScene.setImageRenderAttributes(ira);
      }
      this.frameIndex = frameIndex;
      setCurrentScene(scene);
      notifyFrameIndexListeners(oldIndex, frameIndex);

	  }
	  else {
      // An out-of-range index, including -1 or any index on an empty viewport, leaves no current
      // scene and hides the image vc. Frame-index listeners are not notified in this case, but
      // slice listeners still are.
      this.frameIndex = -1;
      setCurrentScene(null);
    }
		
    notifySliceListeners();
	
  } // setFrame()

  // Inherit javadoc from parent
  public void setOffset(int offset)
  {
    // Same as FrameIndex
    setFrame(offset);
  } //setOffset(int)
  
  /* 
   * Set the first image offset as image index
   */
  public final void setStartOffset(int startIndex)
  {
    getNumFrames();

	// A start offset outside 0..end offset is ignored without notice.
	if(startIndex <= _cineEndOffset && startIndex >= 0) {
      _cineStartOffset = startIndex;
    }
  } // setStartOffset
  
  /* 
   * Get the current start frame index
   */
  public final int getStartOffset()
  {
    return(_cineStartOffset);
  } // getStartOffset

  /* 
   * Set the last frame as a specific index
   */
  public final void setEndOffset(int endIndex)
  {
    int n = getNumFrames();

   
	// An end offset below the start offset or at or above the frame count is ignored.
	if((endIndex >=_cineStartOffset) && endIndex < n) {
      _cineEndOffset = endIndex;
	}
  } // setEndOffset
  
  /* 
   * Get the current end frame index
   */
  public final int getEndOffset()
  {
    return(_cineEndOffset);
  } // getEndOffset( 
  
  /* 
   * Get the marker offset set by setFrame()
   * @return index of the current frame
   * @see #setFrame
   */
  public final int getFrameIndex()
  {
    return(frameIndex);
  } // getFrameIndex()
  
  /**
   * get the current frame
   * @return image of the current frame
   * @see #setFrame 
   */  
  public final XpImage getFrame()
  {
    return(getFrame(getFrameIndex()));
  } // getFrame()

  // Inherit javadoc from parent
  public XpImage getImageAt(int index)  {
    if (index >= 0 && index < getNumScenes())
      return (XpImage)(((XpImageScene)(sceneList.get(index))).getFrame());
    else
      return null;
  } //getImageAt(int)

  /* 
   * @return image at frame
   */  
  public final XpImage getFrame(int frameIndex)
  {   
    return getImageAt(frameIndex);
  } // getFrame(int) 

    
  /**
   * Add a RoiActor on the current scene
   * @param roi RoiActor object to add to scene
   */
  public void add(RoiActor roi)  {
    if(getCine()) {
      return;
    }
    if (currentScene != null) {
      // lastRoi is recorded only when a current scene exists.
      lastRoi = roi;
      currentScene.add(roi);
      updateXpVisualComponents();
    }
  }
  
   /**
    * Remove Roi actor from viewport
    * @param m   RoiActor to remove
    */
   public boolean remove(RoiActor m)
   {
     // The search order is the current scene, then all scenes, then source scenes under an op.
     // Only a removal from the current scene refreshes the display.
     if (currentScene != null && currentScene.remove(m)) {
	    updateXpVisualComponents();
	    return true;
	  }   
      
     int n = getNumScenes();
     for(int i=0; i<n; i++) {
	    XpImageScene scene = getScene(i);
        if (scene != null && scene.remove(m)) {
          return true;
        }
      }  
      
   // Handle situation if called from multiimageop  
   if (multiImageOp != null) {
      n = orgSceneList.size();
      for(int i=0; i<n;i++) {
         XpImageScene scene = (XpImageScene)orgSceneList.get(i);
         if (scene != null && scene.remove(m)) {
            return(true);
         }  
      }
    }
  	
  	return(false);	
  } // remove(RoiActor)
   
  /**
   * Get a list of the current ROIs
   * @return list of rois
   */
   public List getRois()   {
     if (currentScene != null) {
       return currentScene.getRois();
     }
     else {
       return null;
     }
   } // getRois()
   
   /**
    * Get the ROI
    */
    public RoiActor getRoi()   {
       return(lastRoi);
    }
    
  /**
   * Add an XPUserAnnotationModel to the current scene
   * @param aModel XPUserAnnotationModel to add
   */
  public void add(XpUserAnnotationModel aModel)  {
    if (getCine()) {
      return;
    }
    if (currentScene != null) {
      currentScene.add(aModel);
    }
    updateXpVisualComponents();
  }

  /**
   *Remove user annotation model from viewport
   *@param m   XpUserAnnotationModel to remove
   */  
  public boolean remove(XpUserAnnotationModel m)  {
    if (currentScene != null && currentScene.remove(m)) {
      updateXpVisualComponents();
      return true;
	}
    int n = getNumScenes();
    for (int i=0; i<n; i++) {
      XpImageScene scene = getScene(i);
      if (scene != null && scene.remove(m)) {
        return true;
      }
    }
    // Handle situation if called from multiimageop
    if (multiImageOp != null) {
      n = orgSceneList.size();
      for(int i=0; i<n;i++) {
         XpImageScene scene = (XpImageScene)orgSceneList.get(i);
         if (scene != null && scene.remove(m)) {
            return(true);
         }
      }
    }
    return(false);
  }
   
   
  // Get the userannotaton model list for current scene
  public List getUserAnnos()
  {
    if (currentScene != null) {
      return currentScene.getUserAnnos();
    }
    else {
      return null;
    }
  } //getUserAnnos()
   
   
  private void setCurrentScene(XpImageScene scene) {
    currentScene = scene;
    updateXpVisualComponents();   
  }

  private void updateXpVisualComponents() {
    XpMedicalImage2DVc medicalImageVc = getMedicalImageVc();
    if (currentScene == null) {
      medicalImageVc.setVisible(false);
      return;
    }
    medicalImageVc.setVisible(true);
    
    int frameIndex = getFrameIndex();
    XpImage frame = getFrame();
    
    // The medical image is reloaded only when the frame object changes or is null. Remembered
    // annotation visibility is reapplied to each newly loaded frame.
    if (frame == null || frame != lastXpImage) {
      XpDicomObject dicom = null;
      if (multiImageOp != null) {
        // Under a multi-image op the DICOM data comes from the op's source for this frame index,
        // because derived frames are not used as DICOM objects here.
        dicom = multiImageOp.getDicomSource(frameIndex);
      } else if (frame instanceof XpMedicalImage) {
        dicom = (XpDicomObject)frame;
      }
      medicalImageVc.setMedicalImage(frame, dicom);
      lastXpImage = frame;
      if (frame != null) {
        annoState.applyMIVC(medicalImageVc);
      }
    }
    
    medicalImageVc.setImageLayers(currentScene.getImageLayers());
    // With shared attributes every frame renders with portIRA. Otherwise each scene uses its own
    // attributes.
    XpImageRenderAttributes ira = portIRA;
    if (fixedportIRA == false) {
      ira = currentScene.getImageRenderAttributes();
    }
    medicalImageVc.setImageRenderAttributes(ira);
    
    syncScene();
  } //updateXpVisualComponents()

  private XpImageScene createScene(XpImage image) {
    XpImageScene scene = null;
    if (isSharedRenderAttributes()) {
      scene = new XpImageScene(image, portIRA);
    } else {
      scene = new XpImageScene(image);
    }
    scene.addPropertyChangeListener("COMPONENT_ADDED", componentPCL);
    scene.addPropertyChangeListener("COMPONENT_REMOVED", componentPCL);
    return scene;
  } //createScene()
   
  private List createScenes(XpImage[] images) {
     int n = 0;
     if (images != null) {
       n = images.length;
    }
    List list = new ArrayList();
     
    for (int i=0; i<n; i++) {
      // With shared attributes, only the first image's default window width and level seed
      // portIRA. A null first image leaves portIRA unchanged.
      if (fixedportIRA && i == 0) {
        XpImage frame = images[i];
        if (frame != null) {
          double level = frame.getDefaultWindowLevel();
          double width = frame.getDefaultWindowWidth();
          portIRA.setWindowing(width, level);
        }
      }
      list.add(i, createScene(images[i]));
    }
    return list;
  } // createScenes()
 
  private void setupMultiImageOp(XpMedicalImage[] images) {
    multiImageOp.setFrames(images);
    // The derived scene count comes from multiImageOp.getNumFrames(), so it can differ from the
    // number of source images. Frame indices then refer to derived scenes.
    sceneList = createScenes(createMultiImageOpImages());
  }
  
  private XpImage[] createMultiImageOpImages() {
    int n = multiImageOp.getNumFrames();
    XpImage[] images = new XpImage[n];
    for (int i=0; i<n; i++) {
      images[i] = new XpViewport.MultiImageOpImage(multiImageOp, i);
    }
    return images;
  }
  
  // Inherit javadoc from parent
  public void setColorMap(int[] tbl) {
    super.setColorMap(tbl);
    XpImage2DVc vc = getMedicalImageVc().getImageVc();
    // Only a change on base layer 0 is copied into the current scene, or into the port when there
    // is no scene.
    if (vc.getImageLayer() == 0) {
      XpImageRenderAttributes ira = getImageRenderAttributes();
      IndexColorModel colorMap = ira.getColormap();
      if (currentScene != null) {
        ira = currentScene.getImageRenderAttributes();
        ira.setColormap(colorMap);
        currentScene.setImageRenderAttributes(ira);
      } else {
        ira.setColormap(colorMap);
        setImageRenderAttributes(ira);
      }
    }
  }
  
  // ------------
  // CINE methods 
  // ------------
  
   /* 
   * @return cine on or off
   */
  public final boolean getCine()
  {
    return(_cineOn);
  } // getCine
   
   /** 
   * @return cine rate
   */
  public final int getCineRate()
  {
    return(_cineRate);
  } // getCineRate
   
    /** 
   * @return currentFrameIndex marker
   */
  public final int getOffset()
  {
    return(getFrameIndex());
  } // getOffset


   /* 
   * Set to turn cine on or off
   */
  public final void setCine(boolean state)   
  {
    boolean oldState = getCine();
    _cineOn = state;

    // The interpolation hint is saved only on an off-to-on transition, so repeated setCine(true)
    // calls keep the first saved hint.
    if(!oldState && state) {
      // We need to save off old toolkit value
      prevInterpolationHint = getInterpolationHint();
      // Update to cine value
      setInterpolationHint(cineQuality);
      projector.setCineRate(getCineRate());
      projector.start();
    }
    // Turning cine off after it was on restores the saved hint.
    if(!state) {
      if(oldState) {
        setInterpolationHint(prevInterpolationHint);
      }
      projector.stopProjection();
    }

	repaint();
    firePropertyChange("Cine", oldState, state);

  } // setCine(boolean)
  
   /**
    * Set the cine rate
   */
  public final void setCineRate(int cineRate)
  {
    int oldRate = getCineRate();
    // No event is fired and the motor is not touched when the rate is unchanged.
    if ( cineRate == oldRate ) {
      return;
    }
    
    _cineRate = cineRate;
	  if(projector != null) {
      projector.setCineRate(cineRate);
    }  
	
	firePropertyChange("CineRate", oldRate, cineRate);
  } // setCineRate

  /**
   * Sets the cine mode to be used.
   * @param mode  The mode of repeating the cine.
   */
  public final void setCineMode(int mode) {
    _cineMode = mode;
  }
   
  /*
   * @return cine mode
   */
  public final int getCineMode() {
   return(_cineMode);
  }

  /*
   * @return max number of frames for viewport
   */
  public final int getMaxFrame() {
    return(getNumFrames());
  }
    

  /*
   * @return cine frame skip factor
   */
  public final int getCineSkip()
  {
    return(cineSkip);
  } // getCineSkip


   /** 
   * Cine frame skip factor
   */
  public final void setCineSkip(int skip)
  {
    cineSkip = skip;
  } // setCineSkip
  
   /* 
   * @return number of frames shown, always 1
   */
  public final int getNumberShown()
  {
    // A single-image viewport, so this is always 1.
    return(1);
  } // getNumberShown

   /* 
   * @return whether to update immediately or not
   */
  public final boolean getUpdateImmediate() {
    return(this.isAutoRepaint());
  } 


   /** 
   * Set to update image immediately
   */
  public final void setUpdateImmediate(boolean state)
  {
	// Set super classes autofresh
    setAutoRepaint(state);
  } // setUpdateImmediate
  

  /**
   * Sets an annotation group (corner) to be visible or invisible.
   *
   * @param group The annotation group to affect.
   * @param visible Whether this annotation group should be shown (true) or
   * hidden (false).
   */
  public void setAnnotationGroup(String group, boolean visible)
  {
    getMedicalImageVc().setAnnotationGroup(group, visible);
    annoState.setAnnotationGroup(group, visible);
  } //setAnnotationGroup(String, boolean)

  /**
   * Sets text annotations (i.e. string-valued stuff) to be visible or invisible.
   *
   * @param items Array of strings that identify which specific text
   *   annotations to affect (patient name, priv tag, etc).
   * @param visible Whether all of these annotations should be shown (true) or
   *   hidden (false).
   */
  public void setAnnotationItems(String[] items, boolean visible)
  {
    getMedicalImageVc().setAnnotationItems(items, visible);
    annoState.setAnnotationItems(items, visible);
  } //setAnnotationItems(String[], boolean)
  	   
  // -----------------
  // General image ops
  // -----------------
  
  /**
   * Adds an image operation to the viewport. Note if the viewport
   * has shared image render attributes across all its images via
   * the setSharedRenderAttributes(true) method then the XpImageRenderAttributes
   * are applied to all images, else its applies only for the active image. 
   */
  public final void addImageOp(XpImageOp op)
  {
    XpImageRenderAttributes ira = getImageRenderAttributes();
    ira.addImageOperation(op);
    setImageRenderAttributes(ira);  
    
    if (isAutoRepaint()) {
      repaint();
    }
    firePropertyChange("IMAGEOP_ADDED", null, op);
  } //addImageOp(XpImageOp)
   
  /** 
   * Returns the list of the image operations
   * attached to the viewport. 
   */
  public final List getImageOps()
  {   
    return getImageRenderAttributes().getImageOperations();  
  } //getImageOps()
  
  /**
   * Clears image operations to the viewport. Note if the viewport
   * has shared image render attributes across all its images via
   * the setSharedRenderAttributes(true) method then the XpImageRenderAttributes
   * are applied to all images, else its applies only for the active image. 
   */
  public final void clearImageOps()
  {
   
    XpImageRenderAttributes ira = getImageRenderAttributes();
    ira.clearImageOperations();
    setImageRenderAttributes(ira);  
    
    if (isAutoRepaint()) {
      repaint();
    }
    firePropertyChange("IMAGEOPS_CLEARED", null, this);
    
  } //clearImageOps()

  /**
   * Sets a multi image operation on the viewport. 
   * @param mimageOp   Multi Image operation.
   */
  public final void setMultiImageOp(XpMultiImageOp mimageOp)
  {
    if(getCine()) {
      return;
    }
    if (multiImageOp != null) {
      multiImageOp.removePropertyChangeListener("MULTI_IMAGE_OP_SYNC", miopSyncPCL);
    }
    multiImageOp = mimageOp;
    loadMultiImageOp();
    if (mimageOp != null) {
      // Ties the op's sync events to refresh(), so the derived scenes follow later changes in the
      // op.
      mimageOp.addPropertyChangeListener("MULTI_IMAGE_OP_SYNC", miopSyncPCL);
    }
  } // setMultiImageOp(XpMultiImageOp)

  private void loadMultiImageOp() {
    if(orgSceneList.size() > 0) {
      lastXpImage = null;
      getMedicalImageVc().getAnnotationGenerator().reset();
      if(multiImageOp != null) {
        setupMultiImageOp(getImages());
      }
      else {
        sceneList = orgSceneList;
      }   
      // Frame and end offset are reset for the rebuilt list. The end offset is written directly,
      // bypassing the start-offset check in setEndOffset.
      setFrame(0);
      _cineEndOffset = getNumFrames() - 1;
    }
    // Repaint is requested even when there are no source scenes.
    auto_repaint();
  }
  
  
  /** 
  * Gets the multi image operation of the viewport
  * @return   multiImageOp MultiImage operation.
  */
  public final XpMultiImageOp getMultiImageOp()
  {
	return(multiImageOp);
  } // getMultiImageOp()

   /**
    * Get the value of the shared render attributes property for the 
    * viewport, which determines if XpImageRenderAttributes 
    * for this viewport are shared among the other images. 
    * @return true if sharedRenderAttributes is true and false 
    * otherwise.
    * @see com.ge.med.idc.FusionCapable#setSharedRenderAttributes(boolean)
    */
   public final boolean isSharedRenderAttributes() {
    return(fixedportIRA);
   } //isSharedRenderAttributes()

   /**
    * Sets the value of shared render attributes property for the 
    * viewport, which determines if XpImageRenderAttributes 
    * for this viewport are shared among the other images. 
    * @param state specifies the state of sharedRenderAttributes property
    * @see com.ge.med.idc.FusionCapable#setSharedRenderAttributes(boolean)
    */

    public final void setSharedRenderAttributes( boolean state ) {
 
    fixedportIRA = state;

    // Hand off the actual viewport attributes to imagevc
    if(fixedportIRA) {
      // Turning sharing on hands portIRA to the image vc. Turning it off restores per-scene
      // attributes only on the next frame change.
      getMedicalImageVc().setImageRenderAttributes(portIRA);
    }  
   } //setSharedRenderAttributes(boolean)

  //
  // Notification methods for ViewportListeners
  //
  
  private void notifyFrameIndexListeners(int oldFrameIndex, int newFrameIndex)
  {
    frameDispatcher.setValues(this, newFrameIndex);
    // The dispatcher runs later on the Swing event thread, and the same dispatcher instance is
    // reused for every change.
    SwingUtilities.invokeLater(frameDispatcher);
  }
  
  /////////////////////////
	//SliceControlledCapable
	/////////////////////////

	protected void notifySliceListeners()
	{
	  int numSliceListeners = sliceListeners.size();

    if (numSliceListeners > 0)
    {
      // The slice is taken from the frame shown by the image vc. A null frame reports a null
      // slice.
      XpImage frame = getMedicalImageVc().getFrame();
      XpSlice slice = null;
      if (frame != null) {
        slice = frame.getSlice();
      }
        
      for (int i = 0; i < numSliceListeners; i++)
      {
        SliceListener listener = (SliceListener) sliceListeners.get(i);
        listener.setActiveSlice(this,slice);
      }
    }
	}


  // Inherit documentation from the parent interface.
  public void addSliceListener(SliceListener listener) {
    // Duplicate listeners are ignored.
    if ( sliceListeners.contains( listener ) ) return;
    sliceListeners.add(listener);
  } //addSliceListener(SliceListener)
	
  // Inherit documentation from the parent interface.
  public void removeSliceListener(SliceListener listener) {
     sliceListeners.remove(listener);
  } //removeSliceListener(SliceListener)

  // Inherit documentation from the parent interface.
  public void setActiveSlice(XpSlice slice) {

   // Naive algorithm to just look at ul point for now,
   // take the first closest one

   int index = 0;
   XpSlice linedSlice = null;
   double dist, mindist;

   mindist = Double.MAX_VALUE;

   // The slice must not be null. The frame whose slice lies closest to its ul point wins, and ties
   // keep the lower index. With no frames, frame 0 is requested, which clears the view.
   CPoint p = slice.ul;

   int n = getNumFrames();
   for(int i = 0; i < n; i++) {
	 XpImage img = getFrame(i);
	 XpSlice s = img.getSlice();
	 dist = s.getPointToSliceDistance(p);
	 if(dist < mindist) {
	   mindist = dist;
	   linedSlice = s;
	   index = i;
	 }
   }

   setFrame( index );
   repaint();

  } //setActiveSlice(XpSlice)


  // Inherit documentation from the parent interface.
   public void setActiveSliceIndex(int index) {
	  int n = getMaxFrame();	
      if(index >= 0 && index < n) {
		setFrame( index );
		repaint();
	  }  
	}

  // Inherit documentation from the parent interface.
	public int getActiveSliceIndex() {
      return getFrameIndex();
	}
			
  // Inherit documentation from the parent interface.
	public XpSlice[] getSlices() {
	  int    n = getNumSlices();
      XpSlice[]  slices = new XpSlice[n];
	  
      for(int i=0; i<n;i++) {
  	    XpImage img = getFrame(i);
		// Assumes every frame index below getNumSlices() has an image.
		slices[i] = img.getSlice();
      }
      return(slices);	  
	} // getSlices()

  // Inherit documentation from the parent interface.
	public XpSlice getSlice(int sliceIndex) {
      XpSlice slice = null;
	  
	  XpImage img = getFrame( sliceIndex );
	  if(img != null) {
        slice = img.getSlice();
      }	
	  
	  return(slice);	  
	} // getSlice

  // Inherit documentation from the parent interface.
	public int getNumSlices() {
      return(getNumFrames());
	}  

   /**
    *Get the cine quality
    */   
   public final Object getCineQuality()
   {
      return(cineQuality);
   } // getCineQuality
   
   /**
    * Set the cine quality for playback.
	*
    * Valid values are       VALUE_INTERPOLATION_NEAREST_NEIGHBOR
	* VALUE_INTERPOLATION_BILINEAR
	* VALUE_INTERPOLATION_BICUBIC
	* 
    */
   public final void setCineQuality(Object quality)
   {
	  // Compared by identity with the RenderingHints constants. Any other value is ignored.
	  if(quality == RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR ||
  	     quality == RenderingHints.VALUE_INTERPOLATION_BILINEAR ||
  	     quality == RenderingHints.VALUE_INTERPOLATION_BICUBIC) {
         
         cineQuality = quality;

	  }	
   } // setCineQuality
   
   
   /**
    * Get the state of whether keyboard paging is enabled
    * @see #setKeyboardPaging
    */
    public final boolean isKeyboardPaging() {
       return(keyboardPaging);
    } // isKeyboardPaging()
    
   /**
    * Set the state of whether keyboard paging is enabled, where the Home and End
	* keys page to the beginning and end of the film strip respectively and
	* the PageUp/PageDown scroll one image at a time.
	* 
    * @param state  true to enable false to disable keyboard paging
    */
    public final void setKeyboardPaging(boolean state)
    {
      keyboardPaging = state;
    } // setKeyboardPaging(boolean)

   /**
    * Get the state of whether mousewheel paging is enabled
    * @see #setMouseWheelPaging
    */
    public final boolean isMouseWheelPaging() {
       return(mousewheelPaging);
    } // isMouseWheelPaging()
    
   /**
    * Set the state of whether mousewheel paging is enabled
    * 
    * @param state  true to enable false to disable mousewheel paging
    */
    public final void setMouseWheelPaging(boolean state)
    {
      mousewheelPaging = state;
    } // setMouseWheelPaging(boolean)


   /**
    * Set the state of the XpImageViewport via a CPI object
    * @param cpi CPI object to apply to the viewport
    */
    public final void setCPI(XpCPI cpi)
    {
        // Store off pre-cpi state for events
        double oldZoom = getZoom();
        // Old zoom, window and pan are captured so change events are fired afterwards only for
        // values the CPI actually altered.
        double oldWinMin = getWinMin();
        double oldWinMax = getWinMax();
        double oldPanX = getPanX();
        double oldPanY = getPanY();
        Point2D.Double oldPan = new Point2D.Double(oldPanX, oldPanY);

		// Existing graphics are cleared and the attributes reset before the CPI is applied, so
		// nothing from the previous state carries over.
		clearGraphics();

        // Reset rendering state
        XpImageRenderAttributes ira = getImageRenderAttributes();
        ira.reset();
  		
  		// Apply CPI by modifying scene rendering attributes
        cpi.applyCPI(sceneList);
				
		// The bitmap display shutter is applied before the display shutters, so it lies under all
		// overlays.
		XpCPI.BitmapDisplayShutter bmds = cpi.getBitmapDisplayShutter();
        // Apply bitmap display shutter first (under all overlays)
  		if(bmds != null) {
           XpCPI.applyBitmapDisplayShutter(bmds, ira);
        }

		XpCPI.DisplayShutter roi = cpi.getDisplayShutter(1);
		XpCPI.DisplayShutter shml = cpi.getDisplayShutter(0); 
		 
		if(roi != null || shml != null) {
		   XpCPI.applyCPI(cpi, this);
	    }
		 
		XpImageScene scene = getScene(0);
		if(scene != null) {
		  scene.getImageRenderAttributes();
	    }
		
    	// Update all our visual components incl CPI rendering state
        updateXpVisualComponents();

        // Setup property change events with new zoom,window,pan
        double newZoom = getZoom();
        double newWinMin = getWinMin();
        double newWinMax = getWinMax();
        double newPanX = getPanX();
        double newPanY = getPanY();
        Point2D.Double newPan = new Point2D.Double(newPanX, newPanY);
        
        if (oldZoom != newZoom) {
          firePropertyChange("zoom", oldZoom, newZoom);
        }
        if (oldWinMin != newWinMin) {
          firePropertyChange("winMin", oldWinMin, newWinMin);
        }
        if (oldWinMax != newWinMax) {
          firePropertyChange("winMax", oldWinMax, newWinMax);
        }
        if (newPanX != oldPanX || newPanY != oldPanY) {
          firePropertyChange("pan", oldPan, newPan);
        }    
    } //setCPI(XpCPI)



   /**
    * Creates a CPI object from the current state of this viewport.
    * @return CPI describing the viewport's images and rendering state
    */
    public final XpCPI getCPI()
    {
	  XpCPI cpi = null;
      
      Dimension dim = getMedicalImageVc().getImageVc().getSize();
	  
	  boolean shared = isSharedRenderAttributes();
	  // update scene rendering attributes
	  if(shared) {
		// Copies the shared port attributes into every scene first, so the CPI built from
		// per-scene attributes reflects what is actually displayed.
		int ni = getNumScenes();
		
		for(int i=0;i<ni;i++) {
          XpImageScene scene = getScene(i);
		  if(scene != null) {
		    XpImageRenderAttributes sceneIRA = scene.getImageRenderAttributes();
		    sceneIRA.set(portIRA);
		  }
	    }
	  }
	  
      // Create cpi from image viewport
      cpi = XpCPI.createCPI(sceneList, dim, shared);

	  Shape clip = getClipShape();
	  Shape inclip = getImageClip();
		 	
	  if(clip != null) {
	    // Shutter ids match setCPI, which reads display shutter 1 for the clip shape and 0 for the
	    // image clip.
	    XpCPI.addDisplayShutter(clip, 1, 0, cpi); 
	  }
	  if(inclip != null) {
	    XpCPI.addDisplayShutter(inclip, 0, 0, cpi); 
	  }

      return(cpi);
    } // getCPI()



  // Inherit documentation from the parent interface.
  public void clearGraphics() {
    // Do for me and images
	  XpCPI.clearGraphics( sceneList );
	  // Under a multi-image op, graphics are cleared on both the derived scenes and the source
	  // scenes.
	  if(multiImageOp != null) {
      XpCPI.clearGraphics( orgSceneList );
    }  
    updateXpVisualComponents();
  } //clearGraphics()

/**
 * GSPSCapable interface
 */ 

   /**
    * Set the state of the XpImageViewport via a GSPS object
    * @param gsps stream representing a GSPS file
    *
    * See setCPI(CPI) for further details.
    */
    public final void setGSPS(InputStream gsps)
    {
	    // Get CPI from GSPS file
      XpCPI cpi = XpDMgsps.getCPI(gsps);
      // An unreadable GSPS stream that yields no CPI leaves the viewport unchanged.
      if(cpi != null) {
        setCPI(cpi);
        refreshContents();
      }
    } // setGSPS(InputStream)

   /**
    * Get a stream representing the GSPS state information from
    * the XpImageViewport
    * @return stream representing a GSPS file
    */
    public final InputStream getGSPS()
    {
      XpDMgsps gsps = new XpDMgsps(this);

      return( gsps.getGSPS() );
    } // getGSPS


    /**
     * Launch a Jframe to display this viewport given the input xj images
     */
    public static javax.swing.JFrame display(XjImage[] images)
    {
	  XpImageViewport vp = null;

	  JFrame frame = new JFrame("XpImageViewport");
	  
	  vp = new XpImageViewport();
	  vp.setImages(images);
	  frame.setContentPane(vp);
	  frame.setLocation(100,100);
	  frame.setSize(new Dimension(512,512));
	  frame.setVisible(true);
	  
	  return(frame);
    }  
 
    /**
     * Launch a Jframe to display this viewport given the input medical images
     */
    public static javax.swing.JFrame display(XpMedicalImage[] images)
    {
	  XpImageViewport vp = null;

	  JFrame frame = new JFrame("XpImageViewport");
	  
	  vp = new XpImageViewport();
	  vp.setImages(images);
	  frame.setContentPane(vp);
	  frame.setLocation(100,100);
	  frame.setSize(new Dimension(512,512));
	  frame.setVisible(true);
	  
	  return(frame);
    }  

  // Inherit documentation from the parent interface.  
  public final void setImageRenderSettings(XpImageRenderSettings settings) {
    // Every index is checked against the scene count at entry. A bad index throws after earlier
    // settings have already been applied. Settings are applied in this order: ROIs, user
    // annotations, window/level, pan, zoom, video inversion, then color overlay. Each value array
    // is read in parallel with its frames array.
    int sz = getNumScenes();
    
    int numRoi = settings.getNumRoiSettings();
    for (int i=0; i<numRoi; i++) {
      XpImageRenderSettings.RoiSetting setting = settings.getRoiSetting(i);
      int[] indexs = setting.frames;
      RoiActor[] rois = setting.rois;

      int n = indexs.length;

      for (int j=0; j<n; j++) {
        int index = indexs[j];
        if (index < 0 || index >= sz) {
           throw new IndexOutOfBoundsException("setImageRenderSettings (Roi): Invalid Scene/Image Index="+index);
        }
        XpImageScene scene = getScene(index);
        RoiActor roi = rois[j];
        if (scene != null) {
          scene.add(roi);
        }
      }
    }
    
    int numUserAnno = settings.getNumUserAnnoSettings();
    for (int i=0; i<numUserAnno; i++) {
      XpImageRenderSettings.UserAnnoSetting setting = settings.getUserAnnoSetting(i);
      int[] indexs = setting.frames;
      XpUserAnnotationModel[] uams = setting.uams;

      int n = indexs.length;

      for (int j=0; j<n; j++) {
        int index = indexs[j];
        if (index < 0 || index >= sz) {
           throw new IndexOutOfBoundsException("setImageRenderSettings (UserAnnotation): Invalid Scene/Image Index="+index);
        }
        XpImageScene scene = getScene(index);
        XpUserAnnotationModel uam = uams[j];
        if (scene != null) {
          scene.add(uam);
        }
      }
    }

    int numWWWL = settings.getNumWWWLSettings();
    for (int i=0; i<numWWWL; i++) {
      XpImageRenderSettings.WWWLSetting setting = settings.getWWWLSetting(i);
      int[] indexs = setting.frames;
      double[] ww = setting.ww;
      double[] wl = setting.wl;

      int n = indexs.length;

      for (int j=0; j<n; j++) {
        int index = indexs[j];
        if (index < 0 || index >= sz) {
           throw new IndexOutOfBoundsException("setImageRenderSettings (ww/wl): Invalid Scene/Image Index="+index);
        }
        XpImageScene scene = getScene(index);
        if (scene != null) {
          XpImageRenderAttributes ira = scene.getImageRenderAttributes();
          ira.setWindowing(ww[j], wl[j]);
          scene.setImageRenderAttributes(ira);
        }
      }
    }

    int numPan = settings.getNumPanSettings();
    for (int i=0; i<numPan; i++) {
      XpImageRenderSettings.PanSetting setting = settings.getPanSetting(i);
      int[] indexs = setting.frames;
      double[] panX = setting.panX;
      double[] panY = setting.panY;

      int n = indexs.length;

      for (int j=0; j<n; j++) {
        int index = indexs[j];
        if (index < 0 || index >= sz) {
           throw new IndexOutOfBoundsException("setImageRenderSettings (pan): Invalid Scene/Image Index="+index);
        }
        XpImageScene scene = getScene(index);
        if (scene != null) {
          XpImageRenderAttributes ira = scene.getImageRenderAttributes();
          ira.setPan(panX[j], panY[j]);
          scene.setImageRenderAttributes(ira);
        }
      }
    }

    int numZoom = settings.getNumZoomSettings();
    for (int i=0; i<numZoom; i++) {
      XpImageRenderSettings.ZoomSetting setting = settings.getZoomSetting(i);
      int[] indexs = setting.frames;
      double[] zoom = setting.zoom;

      int n = indexs.length;

      for (int j=0; j<n; j++) {
        int index = indexs[j];
        if (index < 0 || index >= sz) {
           throw new IndexOutOfBoundsException("setImageRenderSettings (zoom): Invalid Scene/Image Index="+index);
        }
        XpImageScene scene = getScene(index);
        if (scene != null) {
          XpImageRenderAttributes ira = scene.getImageRenderAttributes();
          ira.setZoom(zoom[j]);
          scene.setImageRenderAttributes(ira);
        }
      }
    }

    int numIV = settings.getNumIVSettings();
    for (int i=0; i<numIV; i++) {
      XpImageRenderSettings.IVSetting setting = settings.getIVSetting(i);
      int[] indexs = setting.frames;
      boolean[] iv = setting.iv;

      int n = indexs.length;

      for (int j=0; j<n; j++) {
        int index = indexs[j];
        if (index < 0 || index >= sz) {
           throw new IndexOutOfBoundsException("setImageRenderSettings (inverse video): Invalid Scene/Image Index="+index);
        }
        XpImageScene scene = getScene(index);
        if (scene != null) {
          XpImageRenderAttributes ira = scene.getImageRenderAttributes();
          ira.setVideoInverted(iv[j]);
          scene.setImageRenderAttributes(ira);
        }
      }
    }

    int numOverlay = settings.getNumOverlaySettings();
    for (int i=0; i<numOverlay; i++) {
      XpImageRenderSettings.COverlaySetting setting = settings.getCOverlaySetting(i);
      int[] indexs = setting.frames;
      XpColorOverlay[] overlay = setting.coverlay;

      int n = indexs.length;

      for (int j=0; j<n; j++) {
        int index = indexs[j];
        if (index < 0 || index >= sz) {
           throw new IndexOutOfBoundsException("setImageRenderSettings (color overlay): Invalid Scene/Image Index="+index);
        }
        XpImageScene scene = getScene(index);
        if (scene != null) {
          XpImageRenderAttributes ira = scene.getImageRenderAttributes();
          ira.setColorOverlay(overlay[j]);
          scene.setImageRenderAttributes(ira);
        }
      }
    }
    updateXpVisualComponents();
    repaint();
  } // setImageRenderSettings

  // Inherit documentation from the parent interface.
  public void replaceImage(XjImage xjImage, int index) {
    replaceImage(XjMedicalImage.createImage(xjImage), index);
  }

  // Inherit documentation from the parent interface.
  public void replaceImage(XpMedicalImage mi, int index) {
    XpImageScene scene = createScene(mi);
    // List.set throws if index is outside 0..size-1.
    sceneList.set(index, scene);
    if (index == frameIndex) {
      setCurrentScene(scene);
    }
    repaint();
  }

  //
  // Inner Classes
  //
  
  private static class KeyboardWheelManager extends KeyAdapter
                  implements MouseWheelListener
  {

      private XpImageViewport vp = null;
      private XpImage2DVc mi = null;

      public KeyboardWheelManager(XpImageViewport viewport, XpImage2DVc mivc)
      {
         vp = viewport;
         mi = mivc;
         mi.addKeyListener(this);
         mi.addMouseWheelListener(this);
      }

      public void mouseWheelMoved(MouseWheelEvent mwe) {
         if (vp.isMouseWheelPaging() == false) {
            return;
         }

         // With 0 or 1 frames there is nothing to page through, and this check also keeps the
         // modulo away from a zero divisor.
         if (vp.getNumFrames() <= 1) {
            return;
         }
         int notches = mwe.getUnitsToScroll();
         if (notches > 0) {
            forward(notches);
         }
         if (notches < 0) {
            back(-notches);
         }
      }

      private void forward(int pages) {
         int index = vp.getFrameIndex() + pages;
         // Paging forward wraps modulo the frame count. For example, with 10 frames at frame 8,
         // three notches give 11 % 10 = 1.
         index = index % vp.getMaxFrame();
         vp.setFrame(index);
         vp.repaint();
      }

      private void back(int pages) {
         int index = vp.getFrameIndex() - pages;
         int max = vp.getMaxFrame();
         if (index < 0) {
            // wrap around, also when paging back more than max frames
            index = (index % max + max) % max;
         }
         vp.setFrame(index);
         vp.repaint();
      }
      
      public void keyPressed(KeyEvent e)
      {
         
         int key = e.getKeyCode();
           
         if(vp.isKeyboardPaging() == false) {
            return;
         }   
         // Same guard for keyboard paging. It keeps getMaxFrame() above 1 for the modulo in
         // forward and back.
         if(vp.getNumFrames()<=1) {
            return;
         }  
         
         if( key == KeyEvent.VK_PAGE_DOWN ) {
           forward(1);
         }
         else if( key == KeyEvent.VK_PAGE_UP ) {
           back(1);
         }
         else if( key == KeyEvent.VK_HOME ) {
           vp.setFrame(0);
           vp.repaint();
         }
         else if( key == KeyEvent.VK_END ) {
           // End jumps to the last frame, which is getMaxFrame() - 1.
           int imax = vp.getMaxFrame();
           vp.setFrame(imax-1);
           vp.repaint();
         }
         
      }
  }// KeyboardWheelManager class  
  
  private static class AnnotationState {
    private String group = null;
    private Map items = new HashMap();
    /**
     * One reused array passes each item to setAnnotationItems one at a time.
     */
    private String[] singleItem = new String[1];
    
    /**
     * Hiding a group does not clear the remembered group. Only the most recently shown group is
     * replayed.
     */
    public final void setAnnotationGroup(String agroup, boolean visible) {
      if (visible) {
        group = agroup;
      }
    } //setAnnotationGroup(String, boolean)
    
    /**
     * A later call for the same item overrides its earlier visibility.
     */
    public final void setAnnotationItems(String[] newItems, boolean visible) {
      int n = newItems.length;
      for (int i=0; i<n; i++) {
        Boolean v = (visible) ? Boolean.TRUE : Boolean.FALSE;
        items.put(newItems[i], v);
      }
    } //setAnnotationItems(String[], boolean)
    
    public final void clear() {
      group = null;
      items.clear();
    }
    
    public final void applyMIVC(XpMedicalImage2DVc mivc) {
      if (group != null) {
        mivc.setAnnotationGroup(group, true);
      }
      Set entries = items.entrySet();
      Iterator itr = entries.iterator();
      while (itr.hasNext()) {
        Map.Entry entry = (Map.Entry)itr.next();
        singleItem[0] = (String)entry.getKey();
        Boolean visible = (Boolean)entry.getValue();
        mivc.setAnnotationItems(singleItem, visible.booleanValue());
      }
    } //applyMIVC(XpMedicalImage2DVc)
  }
  
}
