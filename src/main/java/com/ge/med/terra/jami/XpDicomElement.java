package com.ge.med.terra.jami;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * 
 *  DICOM Element container. The Element does not hold a copy of 
 * the value being brought out of the DICOM Object. You should create a new Element for
 * each value you want to get out of the Object. Alternatively, you may consider using
 * an XpDicomPeer object to prefetch and serve one or more elements with a single 
 * interaction with the DICOM Object. 
 * <P>
 * @see XpDicomObject
 * @see XpDicomPeer
 */                
public class XpDicomElement
{
  public int    group;
  public int    element;
  public Object value;

  public XpDicomElement(int group, int element)
  {
    this.group = group;
    this.element = element;
    this.value = null;
  }

  public XpDicomElement(int group, int element, Object value)
  {
    this(group, element);

    this.value = value;
  }

  public XpDicomElement()

  {
    this(0, 0);
  }

  /**
   *  Get the integer representation of element value if possible.
   */
  public int getIntValue()
  {
    // Returns 0 when the value is null, of another type, or a string that is not an integer, so a
    // real 0 cannot be told from a failed conversion.
    int ret = 0;

    if (value instanceof Integer)
    {
      Integer tmpInt = (Integer)value;

      ret = tmpInt.intValue();
    }
    else if (value instanceof String)
    {
      try
      {
        // Integer.parseInt rejects surrounding blanks, so " 12" gives 0 here.
        ret = Integer.parseInt((String) value);
      }
      catch (NumberFormatException nfe)
      {
        //ignore
      }
    }

    return ret;
  }

  /**
   * Get floating point representation of value if possible.
   */
  public double getDoubleValue()
  {
    // Only Double, Float and String are converted; an Integer value yields 0.0.
    double ret = 0.;

    if (value instanceof Double)
    {
      ret = ((Double)value).doubleValue();
    }
    else if (value instanceof Float)
    {
      ret = ((Float)value).doubleValue();
    }
    else if (value instanceof String)
    {
      try
      {
        ret = Double.parseDouble((String) value);
      }
      catch (NumberFormatException nfe)
      {
        //ignore
      }
    }

    return ret;
  }

  /**
   * Get a String representation of value. This gets native Object value
   * and invokes its toString method.
   */
  public String getStringValue()
  {
    if (this.value != null)
    {
      return this.value.toString();
    }
    else {
            return null;
    }
  }
  
  /**
   * Get a double[] representation of value (e.g. array type element). The values
   * are assumed to be separated by white space, commas or backslashes in the string
   * representation of the value.
   */
  public double[] getDoubleArrayValue()
  {
    String v = getStringValue();
    
    if (v != null) {
      
      
      ArrayList v_array = new ArrayList();
      // Splits on space, comma, backslash, tab and newline, and skips empty tokens: "1.5\2,,3"
      // gives {1.5, 2.0, 3.0}.
      StringTokenizer st = new StringTokenizer(v," ,\\\t\n");
      while (st.hasMoreTokens()) {
        v_array.add(st.nextToken());
      }
      
      // A value with no tokens yields an empty array, not null.
      double[] d_array = new double[v_array.size()];
      
      for (int i=0;i<v_array.size();i++) {
        
          try {
            d_array[i] = Double.parseDouble((String)v_array.get(i));
          } catch (NumberFormatException nfe) {
            // One bad token makes the whole result null rather than a partial array.
            return null;
          } 
      }
          
      return d_array;
      
      
    } 
    
    return null;
    
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer();

    // Prints lowercase hex without padding, e.g. (0x28,0x10)=512.
    sb.append("(0x").append(Integer.toHexString(group)).append(",0x").append(
      Integer.toHexString(element)).append(")=").append(this.value);

    return sb.toString();
  }
}
