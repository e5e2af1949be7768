/*
 * Holds a group/element number pair with an optional VR, name and private id, and prints and
 * parses the pair as parenthesised hex. Equality compares only group and element.
 */
package com.ge.med.terra.tap.dm;

import java.io.Serializable;

public class DMTag implements Serializable
{
  private int    group;
  private int    element;
  String         vr;
  String         name;
  String         privateId;

  public DMTag(int x_group, int x_element)
  {
    group=x_group;
    element=x_element;
    vr=null;
  }

  public DMTag(String x_id, int x_group, int x_element)
  {
    group = x_group;
    element = x_element;
    privateId = x_id;
    vr=null;
  }

  public DMTag(int x_group, int x_element, String x_vr)
  {
    group=x_group;
    element=x_element;
    vr=x_vr;
  }

  public DMTag(int x_group, int x_element, String x_vr, String x_name)
  {
    group=x_group;
    element=x_element;
    vr=x_vr;
    name = x_name;
  }

  public String getName(){ return(name); }

  public String getPrivateCId()
  {
    return(privateId);
  }

  public String getVR()
  {
    return(vr);
  }

  public int getGroup()
  {
    return(group);
  }

  public int getElement()
  {
    return(element);
  }

  public int hashCode()
  {
    return(group<<16 + element);
  }
  
  protected void set(int x_group,int x_element)
  {
    group=x_group;
    element=x_element;
  }

  public boolean equals(Object dmtag)
  {
    if (dmtag instanceof DMTag)
    {
      DMTag dmt=(DMTag)dmtag;
      // VR, name and private id are ignored, so tags with equal numbers compare equal even when
      // their other fields differ.
      return(group==dmt.group && element==dmt.element);
    }
    return(false);
  }

  public String toString()
  {
    // No zero padding is added: group 0x10 and element 0x20 print as "(10,20)", which
    // parseTagString reads back to the same pair.
    return("(" + Integer.toHexString(group) + "," + Integer.toHexString(element) + ")");
  }
  
  public static DMTag parseTagString(String tagStr)
  {
  	// Example: "(0010,0020)" becomes "0010,0020"; the part before the comma gives the group, 16,
  	// and the part after it gives the element, 32.
  	String s = tagStr.replace('(',' ').replace(')',' ').trim();
	// Numbers are read as hex, with or without a "0x" prefix, so "0x10" and "10" both give 16.
	int g = parseHexPart(s.substring(s.indexOf(",") + 1));
	int e = parseHexPart(s.substring(0, s.indexOf(",")));
	return(new DMTag(e, g));
	} 

  private static int parseHexPart(String t)
  {
    t = t.trim();
    // A "#" prefix is also stripped, and any remaining non-hex text throws NumberFormatException.
    if (t.startsWith("0x") || t.startsWith("0X"))
      t = t.substring(2);
    else if (t.startsWith("#"))
      t = t.substring(1);
    return(Integer.parseInt(t, 16));
  }
}
