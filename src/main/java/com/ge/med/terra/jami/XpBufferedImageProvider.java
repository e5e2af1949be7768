package com.ge.med.terra.jami;

import com.ge.med.terra.jami.image.XpBufferedImage;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

/**
 * This is a very simple implementation for a
 * XpMedicalImageProvider.
 * A medical image set is provided by means of
 * plugging it into the instance of this class.
 * The image set is not modifiable then. Derived
 * classes may implement functionality for dynamically
 * changing images and notifying their listeners on this
 * modification.
 */
public class XpBufferedImageProvider implements XpMedicalImageProvider
{

	/**
	 * Stays null when the constructor receives null; getImages then returns null.
	 */
	private XpMedicalImage[] _mImageSet = null;

    /**
     * A set, so the same listener registers only once. This class never notifies listeners.
     */
    private Set /* <XpMedicalImageListListener> */ _listeners = new HashSet();

    /**
     * Constructor.
     * 
     * @param bufImages
     * 	An array of BufferedImages. The array is converted to an array
     * 	of XpBufferedImage objects. The caller may reuse this data in
     * 	order to free memory.
     */
    public XpBufferedImageProvider(BufferedImage[] bufImages)
    {
        if(bufImages != null)
        {
            final int numimg = bufImages.length;
            _mImageSet = new XpMedicalImage[numimg];
            // One wrapper per input image, in the same order.
            for (int i=0; i<numimg; i++)
                _mImageSet[i] = new XpBufferedImage(bufImages[i]);
        }
    }

	public XpMedicalImage[] getImages()
	{
		// Returns the internal array itself.
		return _mImageSet;
	}

    public void addMedicalImageListListener( XpMedicalImageListListener newListener )
    {
        _listeners.add(newListener);
    }

    public void removeMedicalImageListListener( XpMedicalImageListListener toRemove )
    {
        _listeners.remove(toRemove);
    }
}
