package com.ge.med.terra.jami;

import com.ge.med.terra.jami.render.XpImagePixelAttributes;
import com.ge.med.terra.jami.render.XpOffscreenRenderer;

import java.awt.image.IndexColorModel;
import java.util.ArrayList;
import java.util.List;

/**
 * Most MONO image frame data type represents a layer, layer is an image associated with it's lut type 
 * and image pixel presentation attributes. 
 * Frame encapsulates the image layer. Layer caches the lut 
 * data, generates offscreen rendering for fast interaction
 * 
 * A layer maintains the lut and image attributes and lut table
 */
public class XpImageLayer {


	 // Upper bound of offscreen renderers kept alive across all layers;
	 // the least recently used one is dropped when exceeded.
	 private static final int MAX_IMAGE_LAYER_RENDERERS =
	   Integer.parseInt (XpPropertiesManager.getProperty (
	     "jami.maximagelayer.renderers", "128"));
 	
	/* reference to original frame, no setter only constructor to assign */
	public XpImage frame = null;

	/* reference to the image current image pixel attributes */
	private XpImagePixelAttributes ipa = null;

	/* when this layer needs a lut,  cmapTable holds it */
	private int[] cmapTable = null;
	
	private XpOffscreenRenderer offscreen = null;
	
	/**
	 * Starts at the maximum so a layer that has never been used counts as most recent.
	 */
	private long timeStamp = Long.MAX_VALUE;
	
	/**
	 * Shared by all layers, and holds every layer that currently owns an offscreen renderer.
	 */
	private static List<XpImageLayer> items = new ArrayList<XpImageLayer>();
	
	public XpImageLayer (XpImage frame, XpImagePixelAttributes ipa) {
		this.frame = frame;
		this.ipa = ipa;		
	}
	
	public XpImageLayer (XpImage frame) {
		this.frame = frame;
		this.ipa = new XpImagePixelAttributes ();		
	}

	private void update () {
		timeStamp = System.currentTimeMillis ();
	}
 
	/**
	 * Returns -1 only for an empty list; on equal timestamps the earliest entry wins.
	 */
	private static int getLeastRecentlyUsed () {
		int index = -1;
 		long lru = Long.MAX_VALUE;
		for (int n = 0; n < items.size (); n ++) {
			XpImageLayer item = (XpImageLayer) items.get (n);
			if (index == -1 || lru > item.timeStamp) {
				index = n;
				lru = item.timeStamp;
			}
		}
		return (index);
	}
	
	/**
	 * Only a call that finds a live renderer marks the layer as used. After eviction this returns
	 * null until resizeOffscreenRenderer runs again.
	 */
	public XpOffscreenRenderer getOffscreenRenderer () {
		if (offscreen != null) {
			update ();
		}
		return (offscreen);
	}

	/**
	 * A renderer is only replaced when the size changes. The limit is checked before adding, so
	 * the list can reach MAX+1 entries: 129 for the default of 128.
	 */
	public void resizeOffscreenRenderer (final int width, final int height) {
		if (offscreen == null || offscreen.getWidth () != width ||
		    offscreen.getHeight () != height) {
		    // A new renderer receives no pixel attributes here; loadImagePixelAttributes supplies
		    // them.
		    offscreen = new XpOffscreenRenderer.ARGBAffineWWWL (width, height);
			items.remove (this);
			if (items.size () > MAX_IMAGE_LAYER_RENDERERS) {
				int lru = getLeastRecentlyUsed ();
				if (lru >= 0) {
					((XpImageLayer) items.get (lru)).offscreen = null;
					items.remove (lru);
				}
			}
			items.add (this);
			update ();
		}
	}

	/**
	 *
	 * get image pixel attributes associated with this layer
	 */
	 	public final XpImagePixelAttributes getImagePixelAttributes () {
       return ipa;
   }

	/**
	 *  returns the window level
	 */
  public double getWindowLevel () {
      return ipa.getWindowLevel ();
  }

  /**
   *  returns the window width
   */
  public double getWindowWidth () {
    return ipa.getWindowWidth ();
  }

  /**
	 * returns true if the video is inverted
	 */
  public boolean isVideoInverted () {
      return ipa.isVideoInverted ();
  }

  public double getWindowMin () {
      return ipa.getWindowMin ();
  }

  public double getWindowMax () {
      return ipa.getWindowMax ();
  }

  /**
	 * returns the Colormap of this layer, returns null if
	 * layer is MONO and no colormap in the pixel attributes
	 */
  public IndexColorModel getColorMap () {
		return (ipa.getColormap ());
	}
	
  public int [] getColorMapTable () {
		return (cmapTable);
	}

  /**
	 * reset windowing to the frame defaults and clear video inversion.
	 *
	 */
  	public void resetWindowing () {
		if (frame != null) {
			setWindowing (frame.getDefaultWindowWidth (), frame.getDefaultWindowLevel ());
			setVideoInverted (false);
		}
  	}

  /**
    *  setWindowing
    *  Change the window level and width for display
    */
  	public void setWindowing (double ww, double wl) {
		// Each setter pushes the updated attributes so an existing renderer stays in sync.
		ipa.setWindowing (ww, wl);
		if (offscreen != null) {
			offscreen.setImagePixelAttributes (ipa);
		}
  	}

	
	public void setVideoInverted (boolean vi) {
		ipa.setVideoInverted (vi);
		if (offscreen != null) {
			offscreen.setImagePixelAttributes (ipa);
		}
	}

  /**
    * Change the window minimum / maximum intensity values for display
    * @param wmin  Lower window value of the gray value.
    * @param wmax Higher window value of the gray value.
    */
  public void setWindowMinMax (final double wmin, final double wmax) {
		ipa.setWindowMinMax (wmin, wmax);
		if (offscreen != null) {
			offscreen.setImagePixelAttributes (ipa);
		}
	}

  /**
	  * Change the IndexColorModel object that is used to convert
	  * pixel data to RGB color
	  *
	  * @param  cmapArray color map entries, or null to clear the colormap
	  */

  	public void setColorMap (final int [] cmapArray) {
        IndexColorModel icm = null;
        if (cmapArray != null) {
        	// 16-bit map with no alpha, so entries are read as RGB. -1 means no transparent index,
        	// and transfer type 1 is DataBuffer.TYPE_USHORT.
        	icm = new IndexColorModel (16, cmapArray.length, cmapArray, 0, false, -1, 1);
        }
		// The caller's array is kept without copying, so later edits to it show through
		// getColorMapTable.
		this.cmapTable = cmapArray;
		ipa.setColormap (icm);
		if (offscreen != null) {
			offscreen.setImagePixelAttributes (ipa);
		}
    }

	/**
	 * Passes the current image pixel attributes to the offscreen renderer, if any
	 */
	public void loadImagePixelAttributes () {
		if (offscreen != null) {
			offscreen.setImagePixelAttributes (ipa);
		}
	}

} // XpImageLayer
