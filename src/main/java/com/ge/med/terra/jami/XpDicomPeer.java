/*
 * Wraps a DICOM object and answers element lookups from a local override array before falling back
 * to the wrapped object. getValue first blanks four group-8 elements and returns 0 without
 * consulting anything else. Next, searchOverride copies a matching override value into the
 * caller's element. The wrapped object is asked only when neither of those applies. getValues
 * repeats getValue over an array, and the second constructor builds five integer overrides from
 * its arguments.
 */
package com.ge.med.terra.jami;

public class XpDicomPeer implements XpDicomObject
{

  private XpDicomObject dobj = null;
  private XpDicomElement[] delem = null;

  public XpDicomPeer(XpDicomObject dobj, XpDicomElement[] delem)
  {
    this.dobj = dobj;
    this.delem = delem;
  }

  public XpDicomPeer(XpDicomObject dobj, int rto, int rco, int ylc, int rbya, int rbxa)
  {
    this.dobj = dobj;
    delem = new XpDicomElement[5];
    delem[0] = new XpDicomElement(0x0020, 0x0010, new Integer(rto));
    delem[1] = new XpDicomElement(0x0020, 0x0011, new Integer(rco));
    delem[2] = new XpDicomElement(0x0020, 0x0013, new Integer(ylc));
    delem[3] = new XpDicomElement(0x0028, 0x0010, new Integer(rbya));
    delem[4] = new XpDicomElement(0x0028, 0x0011, new Integer(rbxa));
  }

  /**
   * Every element is looked up even after a failure, and the result is 1 if any lookup returned
   * nonzero, else 0, so callers learn only that something failed, not which element.
   */
  public final int getValues(XpDicomElement[] elem)
  {
    int error = 0;
    int v = 0;

    for (int i = 0; i < elem.length; i++)
    {
      v = getValue(elem[i]);

      if (v != 0)
      {
        error = 1;
      }
    }

    return error;
  }

  /**
   * Searches for any override that may exist for this DICOM element 
   * and copies its value into the element.
   * @param elem the element to look up
   * @return true if an override was found
   */
  private boolean searchOverride(XpDicomElement elem)
  {
    boolean ret = false;

    if (delem != null)
    {
      // First match wins, so a later entry with the same group and element is never used.
      for (int i = 0; i < delem.length; i++)
      {
        if (elem.group == delem[i].group)
        {
          if (elem.element == delem[i].element)
          {
            elem.value = delem[i].value;

            ret = true;

            break;
          }
        }
      }
    }

    return ret;
  }

  public int getValue(XpDicomElement elem)
  {
    if (elem.group == 8)
    {
      switch (elem.element)
      {
        //==========================================
        // Override values to remove PHI 
        //==========================================
        case 0x20 :
        case 0x22 :
        case 0x30 :
        case 0x32 :
          elem.value = "";
          return 0;
        default :
          break;
      }
    }

    if (searchOverride(elem))
    {
      return 0;
    }
    else {
      return dobj.getValue(elem);
    }
  }

  

}
