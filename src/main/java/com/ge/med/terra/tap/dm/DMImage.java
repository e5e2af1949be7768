/*
 * Wraps a peer image and its session, handing most calls straight to the peer so one object serves
 * as both a Swing Icon and an XjImage. Attribute reads go to the peer except the reserved
 * frame-number tag, and sequence values come back wrapped in DMSequence. Calls that need
 * file-level data, such as getValues, getFilePath and getPixelOffset, go through the peer's
 * composite, and getComposite builds a new DMComposite wrapper on every call.
 */
package com.ge.med.terra.tap.dm;

import com.ge.med.idc.XjImage;
import com.ge.med.idc.XjTagValue;
import com.ge.med.terra.tap.dm.peer.DMiImage;
import com.ge.med.terra.tap.dm.peer.DMiSequence;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;

import javax.swing.Icon;

/**
 * Represents a single image. The image contains a collection of image attributes.
 */
public class DMImage implements Icon, XjImage
{
	private DMiImage peer;
	private DMSession session;

	public DMImage (DMiImage peer, DMSession session)
	{
		this.peer = peer;
		this.session = session;
	}

	public BufferedImage getPixelData ()
	{
		return peer.getPixelData ();
	}

	public Object getProperty (Object obj)
	{
		return peer.getProperty (obj);
	}

	public void paintIcon (Component c, Graphics g, int x, int y)
	{
		peer.paintIcon (c, g, x, y);
	}

	public int getIconWidth ()
	{
		return peer.getIconWidth ();
	}

	public int getWidth ()
	{
		return peer.getIconWidth ();
	}

	public int getIconHeight ()
	{
		return peer.getIconHeight ();
	}

	public int getHeight ()
	{
		return peer.getIconHeight ();
	}


	public void preLoad ()
	{
		peer.preLoad ();
	}

	public void preUnload ()
	{
		peer.preUnload ();
	}

	public void refresh ()
	{
		peer.refresh ();
	}

	public Object getValue (DMTag tag)
	{
		// Tag (0000,0001) yields the frame number.
		if (tag.getGroup () == 0x0000 && tag.getElement () == 0x0001)
			return new Integer (peer.getFrameNumber ());

		Object value = peer.getValue (tag);
		if (value instanceof DMiSequence)
			return new DMSequence ((DMiSequence)value);
		return value;
	}

	public Object getValue (int group, int element)
	{
		return getValue (new DMTag (group, element));
	}

	public DMiImage getPeer ()
	{
		return peer;
	}

	public DMComposite getComposite ()
	{
	  return new DMComposite (peer.getComposite(), session);
	}

	public RenderedImage getImageData ()
	{
		return peer.getPixelData ();
	}

	/**
	 * The XjTagValue array is converted to DMElements, filled by the peer composite directly, so
	 * sequences are not wrapped, then copied back into the same array; the result counts entries
	 * with a positive offset.
	 */
	public int getValues (XjTagValue[] values)
	{
		// build DMElement pairs
		DMElement[] elements = DMElement.genDMelements (values);
		peer.getComposite ().getValues (elements);
		// return proper XjTagValue pair
		return DMElement.getXjTagValue (elements, values);
	} // getValues


	public String getFilePath ()
	{
		return getComposite ().getFilePath ();
	}

	public long getPixelOffset ()
	{
		// Element (7FE0,0010) with fill turned off asks the composite only for where the pixel
		// data sits, which is read back from the element's offset.
		DMElement pixelData = new DMElement (0x7FE0, 0x0010);
		pixelData.setFillValue (false);	// we don't need the actual data
		DMElement[] values = {pixelData};
		getComposite ().getValues (values);
		return pixelData.getOffset ();
	} // getPixelOffset


	public int getFrameNumber ()
	{
		return peer.getFrameNumber ();
	}
}
