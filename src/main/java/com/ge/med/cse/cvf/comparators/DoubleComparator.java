/*
 * Compares two DMImage or two DMObject items by the value at the group and element fixed at
 * construction, converting each value to a double and ordering ascending. Strings are parsed and
 * Number types are widened. Any other value, and any unparseable string, counts as 0.0.
 */
package com.ge.med.cse.cvf.comparators;

import com.ge.med.terra.tap.dm.DMImage;
import com.ge.med.terra.tap.dm.DMObject;

import java.util.Comparator;

public class DoubleComparator implements Comparator<Object>
{
	int	group = -1;
	int	element = -1;
	
	public DoubleComparator(int g, int e)
	{
		this.group = g;
		this.element = e;
	}
	
	@Override
	public int compare(Object o1, Object o2)
	{
		// Starting from "" means a pair of unsupported types keeps both values empty. Both then
		// fail parsing to 0.0, and the result is 0.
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
		}
		catch (Exception ex)
		{
			return 0;
		}
		double n1 = 0;
		double n2 = 0;
		// Example: the String "2.5" and an Integer 3 become 2.5 and 3.0, so compare returns -1.
		if (v1 instanceof String)
		{
			try
			{
				n1 = Double.parseDouble((String) v1);
			}
			catch (NumberFormatException ex)
			{
				n1 = 0.0;
			}
		}
		else if (v1 instanceof Double)
		{
			n1 = (Double) v1;
		}
		else if (v1 instanceof Float)
		{
			n1 = (Float) v1;
		}
		else if (v1 instanceof Number)
		{
			n1 = ((Number) v1).doubleValue();
		}
		// The second value goes through the same conversion, so a String and a Number can still be
		// compared.
		if (v2 instanceof String)
		{
			try
			{
				n2 = Double.parseDouble((String) v2);
			}
			catch (NumberFormatException ex)
			{
				n2 = 0.0;
			}
		}
		else if (v2 instanceof Double)
		{
			n2 = (Double) v2;
		}
		else if (v2 instanceof Float)
		{
			n2 = (Float) v2;
		}
		else if (v2 instanceof Number)
		{
			n2 = ((Number) v2).doubleValue();
		}
		if (n1 > n2)
			return 1;
		if (n1 < n2)
			return -1;
		return 0;
	}
	
}
