package com.ge.med.terra.tap.dm;

import com.ge.med.terra.tap.Tap;
import com.ge.med.terra.tap.dm.peer.DMAuxObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;

import javax.imageio.ImageIO;

/**
 * The auxiliary object of an object whose peer has none of its own: its icon, the first image of
 * its pixel data. The stream and the output file carry the icon as PNG.
 */
public class IconAuxObject implements DMAuxObject
{
	private final DMObject object;
	private final String name;
	private final Properties details;
	private String fileName;

	public IconAuxObject (DMObject object, String name, Properties details)
	{
		this.object = object;
		this.name = name;
		this.details = (details == null ? new Properties () : details);
	}

	public String getType ()
	{
		return name;
	}

	/**
	 * @return the icon, or null when the object has no pixel data
	 */
	public Object getObject ()
	{
		BufferedImage[] images = object.getPixelData ();
		return (images == null || images.length == 0) ? null : images[0];
	}

	public InputStream getInputStream ()
	{
		BufferedImage icon = (BufferedImage)getObject ();
		if (icon == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream ();
		try
		{
			ImageIO.write (icon, "png", out);
		}
		catch (IOException exc)
		{
			Tap.log.log (Level.WARNING, "Unable to encode icon: ", exc);
			return null;
		}
		return new ByteArrayInputStream (out.toByteArray ());
	}

	public String getFileName ()
	{
		return fileName;
	}

	/**
	 * Writes the icon to the file as PNG.
	 */
	public void putFile (String filename)
	{
		BufferedImage icon = (BufferedImage)getObject ();
		try
		{
			if (icon != null && ImageIO.write (icon, "png", new File (filename)))
				fileName = filename;
		}
		catch (IOException exc)
		{
			Tap.log.log (Level.WARNING, "Unable to write icon to " + filename, exc);
		}
	}

	public Class getConverterClass ()
	{
		return BufferedImage.class;
	}

	public Properties getProperties ()
	{
		return details;
	}
}
