/*
 * Holds one dictionary entry, with toString giving "(group,element) name,vr,vm".
 */
package com.ge.med.terra.tap.util.dicom;

public class jdbDictElement
{
	tag dTag;
	String tagName;
	int vr;
	String vm;
	@Override
	public String toString()
	{
		String s="";
		s+="(" + dTag.group + "," + dTag.element+ ") ";
		s+= tagName + "," + vr ;
		s+="," +vm;

		return s;
	}	
}
