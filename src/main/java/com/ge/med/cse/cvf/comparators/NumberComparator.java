/*
 * Orders DMImage, DMObject or XpMedicalImage items, or one of them against an Integer, by an
 * integer read at the group and element given to the constructor. Values are parsed from Strings
 * with Integer.parseInt, and the result is always ascending. Unmatched pairs keep both values as
 * "" and compare as equal, as does any exception while reading.
 */
package com.ge.med.cse.cvf.comparators;

import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.tap.dm.DMImage;
import com.ge.med.terra.tap.dm.DMObject;

import java.util.Comparator;

public class NumberComparator implements Comparator<Object>
{
	int					group	= -1;
	int					element	= -1;
	/**
	 * Built once per comparator and reused by every XpMedicalImage read, so each read overwrites
	 * the value left by the one before.
	 */
	XpDicomElement	de		= null;
	
	public NumberComparator(int g, int e)
	{
		this.group = g;
		this.element = e;
		this.de = new XpDicomElement(this.group, this.element);
	}
	
	@Override
	public int compare(Object o1, Object o2)
	{
		Object v1 = "";
		Object v2 = "";
		try
		{
			if (o1 instanceof DMImage && o2 instanceof DMImage)
			{
				DMImage dmi1 = (DMImage) o1;
				DMImage dmi2 = (DMImage) o2;
				v1 = dmi1.getValue(this.group, this.element);
				v2 = dmi2.getValue(this.group, this.element);
			}
			else if (o1 instanceof DMObject && o2 instanceof DMObject)
			{
				DMObject dmo1 = (DMObject) o1;
				DMObject dmo2 = (DMObject) o2;
				v1 = dmo1.getValue(this.group, this.element);
				v2 = dmo2.getValue(this.group, this.element);
			}
			else if (o1 instanceof XpMedicalImage && o2 instanceof XpMedicalImage)
			{
				XpMedicalImage dmo1 = (XpMedicalImage) o1;
				XpMedicalImage dmo2 = (XpMedicalImage) o2;
				dmo1.getValue(this.de);
				// v1 is copied out as a String before dmo2's read refills the same element.
				v1 = this.de.getStringValue();
				dmo2.getValue(this.de);
				v2 = this.de.getStringValue();
			}
			else if (o1 instanceof DMObject && o2 instanceof Integer)
			{
				DMObject dmo1 = (DMObject) o1;
				v1 = dmo1.getValue(this.group, this.element);
				// The Integer is turned into a String so it goes through the same parse as the
				// looked-up value.
				v2 = ((Integer) o2).toString();
			}
			else if (o1 instanceof XpMedicalImage && o2 instanceof Integer)
			{
				XpMedicalImage dmo1 = (XpMedicalImage) o1;
				dmo1.getValue(this.de);
				v1 = this.de.getStringValue();
				v2 = ((Integer) o2).toString();
			}
		}
		catch (Exception ex)
		{
			return 0;
		}
		int n1 = 0;
		int n2 = 0;
		// Example: "12" and "7" give 12 and 7, so the result is 1. "1.5" fails parseInt and counts
		// as 0, and a value that is not a String also stays 0.
		if (v1 instanceof String)
		{
			try
			{
				n1 = Integer.parseInt((String) v1);
			}
			catch (NumberFormatException ex)
			{
				n1 = 0;
			}
		}
		if (v2 instanceof String)
		{
			try
			{
				n2 = Integer.parseInt((String) v2);
			}
			catch (NumberFormatException ex)
			{
				n2 = 0;
			}
		}
		if (n1 > n2)
			return 1;
		if (n1 < n2)
			return -1;
		return 0;
	}
	
}
