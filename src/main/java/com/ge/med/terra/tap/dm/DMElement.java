/*
 * Bridges the XjTagValue attribute record and the tagValue base class, copying group, element, VR,
 * byte order, fill flag, offset and value between them in both directions. The static helpers
 * convert whole arrays, and DMImage.getValues uses them to answer an XjTagValue query through a
 * composite. Externalization writes group, element, VR, length and value; byte order, fill flag
 * and offset are not part of the stream.
 */
package com.ge.med.terra.tap.dm;

import com.ge.med.idc.XjTagValue;
import com.ge.med.terra.tap.util.dicom.tagValue;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class DMElement extends tagValue implements Externalizable
{
	public DMElement ()
	{
	}

	public DMElement (XjTagValue pair)
	{
		super (pair.group, pair.element);
		vrep = pair.vr;
		setLittleEndian (pair.littleEndian);
		// The fill flag is the inverse of noValue: true means the value itself is wanted.
		setFillValue (!pair.noValue);
		setOffset (pair.offset);
		value = pair.value;
	}

	public DMElement (int group, int element)
	{
		super (group, element);
	}

	/******************** java.io.Externalizable interface ********************/
        
	public void writeExternal (ObjectOutput out) throws IOException
	{
		out.writeObject (new Integer (group));
		out.writeObject (new Integer (element));
		out.writeObject (new Integer (vrep));
		out.writeObject (new Integer (len));
		out.writeObject (value);
	}


	/**
	 * Fields must be read in exactly the order writeExternal writes them; the ints arrive as boxed
	 * Integer objects.
	 */
	public void readExternal (ObjectInput in)  throws IOException, ClassNotFoundException
	{
		group   = ((Integer)in.readObject ()).intValue ();
		element = ((Integer)in.readObject ()).intValue ();
		vrep    = ((Integer)in.readObject ()).intValue ();
		len     = ((Integer)in.readObject ()).intValue ();
		value   = in.readObject ();
	}   


	public static DMElement[] genDMelements (XjTagValue[] pairs)
	{
		DMElement[] ourPairs = new DMElement[pairs.length];
		for (int i = 0; i < pairs.length; i++)
		{
			ourPairs[i] = new DMElement (pairs[i]);
		}
		return (ourPairs);
	}


	public static XjTagValue[] genXjTagValue (DMElement[] pairs)
	{
		XjTagValue[] ourPairs = new XjTagValue[pairs.length];
		for (int i = 0; i < pairs.length; i++)
		{
			ourPairs[i] = (XjTagValue)pairs[i].getXjTagValue (null);
		}
		return (ourPairs);
	}


	/**
	 * Fills tagValues in place, reusing any non-null entry, so it must be at least as long as
	 * elements; for offsets 0, 132 and 0 it returns 1.
	 */
	public static int getXjTagValue (DMElement[] elements, XjTagValue[] tagValues)
	{
		// counts the elements that carry a positive offset
		int numComps = 0;
		for (int i = 0 ; i < elements.length ; i++)
		{
			if (elements[i].getOffset () > 0)
				numComps++;
			tagValues[i] = elements[i].getXjTagValue (tagValues[i]);
		}
		return numComps;
	} // getXjTagValue


	/**
	 * A null pair gets a new instance; otherwise the given one is overwritten and returned.
	 */
	public XjTagValue getXjTagValue (XjTagValue pair)
	{
		if (pair == null)
			pair = new XjTagValue ();
		pair.vr = vrep;
		pair.element = element;
		pair.group = group;
		pair.littleEndian = isLittleEndian ();
		pair.noValue = !isFillValue ();
		pair.value = value;
		pair.offset = getOffset ();
		return (pair);
	} // getXjTagValue
} // DMElement
