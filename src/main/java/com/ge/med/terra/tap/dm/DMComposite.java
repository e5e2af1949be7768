package com.ge.med.terra.tap.dm;

import com.ge.med.terra.tap.dm.peer.DMiComposite;
import com.ge.med.terra.tap.dm.peer.DMiImage;
import com.ge.med.terra.tap.dm.peer.DMiSequence;
import com.ge.med.terra.tap.dm.peerutils.Util;
import com.ge.med.terra.tap.dm.sessionFile.fileComposite;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * DMComposite is the data model of a "data container". Can be either a DICOM or a XML element containing
 * a set of attributes or related "child" images.
 */
public class DMComposite implements DMTagValueInterface
{
	/**
	 * Values of type DMiSequence coming from the peer are wrapped in DMSequence before callers see
	 * them.
	 */
	DMiComposite peer;
	DMSession session;

	public DMComposite (DMiComposite peer, DMSession session)
	{
		this.peer = peer;
		this.session = session;
	}

	public String getType ()
	{
		return peer.getType ();
	}

	public Object getValue (DMTag tag)
	{
		Object value = peer.getValue (tag);
		if (value instanceof DMiSequence)
			return new DMSequence ((DMiSequence)value);
		return value;
	}


	/**
	 * The elements are filled in place by the peer. Sequence values are then replaced by
	 * DMSequence wrappers in the same array.
	 */
	public void getValues (DMElement[] elements)
	{
		 peer.getValues (elements);

		 for (int i = 0; i < elements.length; i++)
		 {
		     if (elements[i].value instanceof DMiSequence)
			 {
		         elements[i].value = new DMSequence ((DMiSequence)elements[i].value);
			 } // if
		 } // for

		 return;
	}


	/** Get the value of a Tag.
	 */
	public Object getValue (int group, int element, String priv)
	{
		return getValue (new DMTag (priv, group, element));
	} // getValue


	/** Get the value of a public Tag.
	 */
	public Object getValue (int group, int element)
	{
		return getValue (new DMTag (group, element));
	} // getValue


	/** Get the value of a public Tag using a symbolic name.
	 */
	public Object getValue (String sname)
	{
		return Util.getValue (this, sname);
	} // getValue

	public DMiComposite getPeer ()
	{
		return peer;
	}

	public BufferedImage[] getPixelData ()
	{
		return peer.getPixelData (null);
	}

	public BufferedImage[] getPixelData (DMTag[] tags)
	{
		return peer.getPixelData (tags);
	}

	public void delete ()
	{
		peer.delete ();
	}

	public void setValues (DMElement[] values)
	{
		peer.setValues (values);
	}

	public String getID ()
	{
		return peer.getID ();
	}

	/**
	 * Equality depends only on the ID, so two wrappers around different peers with the same ID are
	 * equal.
	 */
	public boolean equals (Object obj)
	{
		if (obj instanceof DMComposite)
		{
			DMComposite com = (DMComposite)obj;
			return getID ().equals (com.getID ());
		}
		else
		{
			return false;
		}
	}

	public int hashCode ()
	{
		return getID ().hashCode ();
	}

	/**
	* Gets the input stream for a DICOM file loaded in memory
	* @return InputStream
	*/
	public InputStream getInputStream ()
	{
		return peer.getInputStream ();
	} // getInputStream

	public DMImage[] getImages (DMTag[] tags)
	{
		DMiImage[] images = peer.getImages (tags);
		if (images == null)
		{
			// A null result from the peer becomes an empty array.
			return (new DMImage[0]);
		} // if
		DMImage[] dmImages = new DMImage[images.length];
		for (int i = 0 ; i < images.length ; i++)
		{
			dmImages[i] = new DMImage (images[i], session);
		}
		return dmImages;
	}

	/**
	* Gets reference to the tap SESSION associated with this image
	* @param none
	* @return DMSession
	* @exception none
	*/
	public DMSession getSession ()
	{
		return session;
	}

	/**
	 * Fallback order, used when the peer throws UnsupportedOperationException: the "getPESI"
	 * reply, then the "GetFilePath" reply, then the fileComposite name, then a temporary copy. A
	 * reply counts only if its first entry is non-empty and names an existing file. Any exception
	 * yields null.
	 */
	public String getFilePath ()
	{
		try
		{
			try
			{
				return peer.getFilePath ();
			}
			catch (UnsupportedOperationException exc)
			{
				System.out.println (""+peer.getClass ().getName ()+" does not implement getFilePath!");
				String[] fileList;
				fileList = session.send ("getPESI"+getID ());
				if (fileList != null && fileList.length > 0 && fileList[0] != null && fileList[0].length () > 0 && (new File (fileList[0])).exists ())
				{
					return fileList[0];
				}
				fileList = session.send ("GetFilePath"+getID ());
				if (fileList != null && fileList.length > 0 && fileList[0] != null && fileList[0].length () > 0 && (new File (fileList[0])).exists ())
				{
					return fileList[0];
				}
				if (peer instanceof fileComposite)
				{
					return ((fileComposite)peer).getFileName ();
				}
				// copy the composite's stream into a temporary file
				File tempFile = File.createTempFile ("tap", "cmp");
				tempFile.deleteOnExit ();
				FileOutputStream out = new FileOutputStream (tempFile);
				try
				{
					InputStream in = getInputStream ();
					try
					{
						byte[] buffer = new byte[256];
						// The stream is copied in 256-byte chunks until read returns -1.
						int len = in.read (buffer);
						while (len != -1)
						{
							out.write (buffer, 0, len);
							len = in.read (buffer);
						} // while
					}
					finally
					{
						in.close ();
					}
				}
				finally
				{
					out.close ();
				}
				return tempFile.getAbsolutePath ();
			} // try
		} 
		catch (Exception exc)
		{
			exc.printStackTrace ();
			return null;
		} // try
	}

}
