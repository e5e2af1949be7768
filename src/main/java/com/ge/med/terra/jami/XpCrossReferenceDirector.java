/*
 * Links two viewports so that the images of vp1 show as slice lines on the 2D views of vp2.
 * postCrossReference puts an XpSliceCollection on each XpImage2DVc of vp2, with one XpSlice per
 * image of vp1. Each collection listens to vp1, and the director listens to each collection,
 * moving vp1 to the frame index the collection reports. connectViewport fills vp1 first, then vp2.
 * The line style and colours stored here reach the collections only through paintallSlices.
 */
package com.ge.med.terra.jami;

import com.ge.med.idc.FramePositioningCapable;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A XpViewportDirector for linking the plane of one medical image 
 * that is loaded into an XpViewport object with the slices of the image 
 * of another XpViewport object.
 * 
 * This class uses an XpSliceCollection object to keep track of the plane
 * coordinates.
 */

public class XpCrossReferenceDirector implements XpViewportDirector, PropertyChangeListener, Serializable
{
  private XpViewport                    vp1                = null;

  private XpViewport                    vp2                = null;

  private Color                         selectedlineColor      = Color.red;

  private Color						   unSelectedlineColor			= Color.cyan;

  private String                        lineStyle          = "DOTTED";

  /**
   * Holds the last frame index received through propertyChange.
   */
  private Integer                       newIndex           = new Integer(0);

  private int                           index              = 0;                 //last visited

  private List                          rlList             = new ArrayList();
  /**
   * Last XpImage2DVc visited by postCrossReference.
   */
  private XpVisualComponent iVC_Target;
  private boolean                       isFirst            = true;

  static int                            whichXpSceneVc               = 0;

  /**
   * Name given to every slice collection this director creates.
   */
  static final String                   REF_KEY            = "Cross Reference Slices";

  public XpCrossReferenceDirector()
  {}

  public XpCrossReferenceDirector(XpViewport vp1, XpViewport vp2)
  {
    // On a new director connectViewport already sets vp1 and then vp2 in this order, so the
    // assignments below give the same result.
    this();
    connectViewport(vp1);
    connectViewport(vp2);
    this.vp1 = vp1;
    this.vp2 = vp2;
  }

  public void propertyChange(PropertyChangeEvent arg0)
  {
    // The new value must be a non-null Integer frame index, or the cast or intValue throws.
    newIndex = (Integer)arg0.getNewValue();
    index = newIndex.intValue();
    if(vp1 instanceof FramePositioningCapable)
    {
      ((FramePositioningCapable)vp1).setFrameIndex(index);
    }

    // vp1 is repainted even when it cannot take a frame index.
    vp1.repaint();
  }

  /**
   * The setters only store values, so call this after them to apply them and repaint each
   * collection.
   */
  public final void paintallSlices()
  {
    for(int i = 0; i < rlList.size(); i++)
    {
      XpSliceCollection rl = (XpSliceCollection)rlList.get(i);
      rl.setSelectedlineColor(selectedlineColor);
      rl.setlineStyle(lineStyle);
      rl.setUnSelectedlineColor(unSelectedlineColor);
      rl.repaint();
    }
  }

  public void connectViewport(XpViewport vp)
  {
    // Once both slots are filled, further viewports are ignored.
    if(this.vp1 == null)
      this.vp1 = vp;
    else if(vp2 == null)
      vp2 = vp;
  }

  public void disconnectViewport(XpViewport vp)
  {
    // Only disconnecting vp1 tears down the collections; disconnecting vp2 leaves them on its
    // views.
    if(vp == vp1)
    {
      releaseSlices(vp1);
      vp1 = null;
    }
    if(vp == vp2)
      vp2 = null;
  }

  /**
   * Slices are cleared, and the collections are dropped from rlList and their views and
   * unregistered from vp1.
   */
  public void disconnectAllViewports()
  {
    removeAllSlices();
    disconnectViewport(vp1);
    disconnectViewport(vp2);
    
  }

  /**
   * Each collection stops listening to from, is emptied and is taken out of its view, and then the
   * list is dropped. A null from skips only the listener removal.
   */
  private void releaseSlices(XpViewport from)
  {
    for(int i = 0; i < rlList.size(); i++)
    {
      XpSliceCollection sl = (XpSliceCollection)rlList.get(i);
      if(from != null)
        from.removePropertyChangeListener(sl);
      sl.removeAllSlices();
      if(sl.getParent() != null)
        sl.getParent().remove(sl);
    }
    rlList.clear();
  }

  /**
   * The collections stay in rlList, on their views and registered with vp1; only their slices are
   * cleared.
   */
  public void removeAllSlices()
  {
    for(int i = 0; i < rlList.size(); i++)
    {
      XpSliceCollection sl = (XpSliceCollection)rlList.get(i);
      sl.removeAllSlices();
    }
  }

  public boolean postCrossReference()
  {

	int nadded = 0;
	// Earlier collections are released first, so repeated calls do not stack them on the views.
	releaseSlices(vp1);
	
    Iterator i = vp2.getVcIterator(XpImage2DVc.class);
	while (i.hasNext())
    {
      iVC_Target = (XpImage2DVc) i.next();

      if(iVC_Target != null)
      {
        XpSliceCollection rl = new XpSliceCollection();
        rl.addPropertyChangeListener(this);
        
        rl.setName(REF_KEY);
        rlList.add(rl);
        // The collection listens to vp1 and is kept in rlList even when it ends up with no slices
        // and is never added to a view.
        vp1.addPropertyChangeListener(rl);

        XpMedicalImage images[] = vp1.getImages();
        
        for(int j = 0; j < images.length; j++)
        {
          XpSlice slice = new XpSlice(images[j]);
          rl.addSlice(slice);
        }
        if (rl.getNumberOfSlices() > 0)
        {
        	iVC_Target.add(rl);
        	// The view is laid out again so that the new child gets its bounds.
        	iVC_Target.invalidate();
        	iVC_Target.validate();   
        	nadded++;
        }
      }
    }
    
    // Example: vp2 has two 2D views and vp1 has 5 images, so each view gets a 5-slice collection
    // and the method returns true. If vp1 has no images, nothing is added and it returns false.
    return nadded > 0;
  }

  public void setlineStyle(String linestyle)
  {
    lineStyle = linestyle;
  }

  public void setSelectedlineColor(Color color)
  {
    selectedlineColor = color;
  }

  public void setUnSelectedlineColor(Color color)
  {
    unSelectedlineColor = color;
  }
}
