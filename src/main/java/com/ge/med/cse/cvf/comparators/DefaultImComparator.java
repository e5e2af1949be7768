/*
 * Orders images by the integer value of DICOM element (0020,0013) for four argument pairs: two
 * XpMedicalImage, two DMObject, two DMImage, or an XpMedicalImage against a plain Integer. compare
 * sends each pair to its own private helper, which reads both numbers and applies the shared
 * ascending flag to return -1, 0 or 1. Unmatched pairs and any exception during a read yield 0, so
 * such elements compare as equal.
 */
package com.ge.med.cse.cvf.comparators;

import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.tap.dm.DMImage;
import com.ge.med.terra.tap.dm.DMObject;

import java.util.Comparator;

/**
 * The Class DefaultImComparator.
 */
public class DefaultImComparator implements Comparator
{
    
    /** The name_. */
    public String name_ = null;
    
    /** The ascending. */
    public boolean ascending = true;
   
    /**
     * Instantiates a new default image comparator.
     */
    public DefaultImComparator()
    {
        name_ = "image_number";
    }
    
    /**
     * Compare.
     * 
     * @param o1
     *        the o1
     * @param o2
     *        the o2
     * 
     * @return int
     */
    @Override
    public int compare(Object o1,Object o2)
    {
        try
        {
            // The branches are tried in order and the first match wins. An Integer as o1 with an
            // image as o2 matches no branch and returns 0.
            if(o1 instanceof XpMedicalImage && o2 instanceof XpMedicalImage)
            {
                XpMedicalImage obj1 = (XpMedicalImage)o1;
                XpMedicalImage obj2 = (XpMedicalImage)o2;
                return compareImage(obj1,obj2);
            }
            else if(o1 instanceof DMObject && o2 instanceof DMObject)
            {
                DMObject obj1 = (DMObject)o1;
                DMObject obj2 = (DMObject)o2;
                return compareObject(obj1,obj2);
            }
            else if(o1 instanceof DMImage && o2 instanceof DMImage)
            {
                DMImage obj1 = (DMImage)o1;
                DMImage obj2 = (DMImage)o2;
                return compareImage(obj1,obj2);
            }
            else if(o1 instanceof XpMedicalImage && o2 instanceof Integer)
            {
                XpMedicalImage obj1 = (XpMedicalImage)o1;
                Integer obj2 = (Integer)o2;
                return compareImage(obj1,obj2);
            }
        }
        catch(Exception ex)
        {
            return 0;
        }
        return 0;
    }
    
    /**
     * Compare object.
     * 
     * @param obj1
     *        the obj1
     * @param obj2
     *        the obj2
     * 
     * @return int
     */
    private int compareObject(DMObject obj1,DMObject obj2)
    {
        int sn1 = 0;
        int sn2 = 0;
        
        // Only obj1's type is tested. A first object whose type is not "image" makes the pair
        // equal without reading any values.
        if(!obj1.getType().equalsIgnoreCase("image"))
        {
            return 0;
        }
        else
        {
            XpDicomElement dicomElem = new XpDicomElement(0x0020,0x0013);
            // One element instance carries both reads, so sn1 is taken before value is overwritten
            // with obj2's.
            dicomElem.value = obj1.getValue(dicomElem.group,dicomElem.element);
            sn1 = dicomElem.getIntValue();
            dicomElem.value = obj2.getValue(dicomElem.group,dicomElem.element);
            sn2 = dicomElem.getIntValue();
        }
        if(this.ascending)
        {
            if(sn1 < sn2)
                return -1;
            else if(sn1 > sn2)
                return 1;
            else
                return 0;
        }
        else
        {
            if(sn1 > sn2)
                return -1;
            else if(sn1 < sn2)
                return 1;
            else
                return 0;
        }
    }
    
    /**
     * Compare image.
     * 
     * @param obj1
     *        the obj1
     * @param obj2
     *        the obj2
     * 
     * @return int
     */
    private int compareImage(DMImage obj1,DMImage obj2)
    {
        int sn1 = 0;
        int sn2 = 0;
        // DMImage values are fetched by group and element and stored into the element's value
        // before conversion. The XpMedicalImage helper below differs: there the image fills the
        // element itself.
        XpDicomElement dicomElem = new XpDicomElement(0x0020,0x0013);
        dicomElem.value = obj1.getValue(dicomElem.group,dicomElem.element);
        sn1 = dicomElem.getIntValue();
        dicomElem.value = obj2.getValue(dicomElem.group,dicomElem.element);
        sn2 = dicomElem.getIntValue();
        if(this.ascending)
        {
            if(sn1 < sn2)
                return -1;
            else if(sn1 > sn2)
                return 1;
            else
                return 0;
        }
        else
        {
            if(sn1 > sn2)
                return -1;
            else if(sn1 < sn2)
                return 1;
            else
                return 0;
        }
    }
    
    /**
     * Compare image.
     * 
     * @param obj1
     *        the obj1
     * @param obj2
     *        the obj2
     * 
     * @return int
     */
    private int compareImage(XpMedicalImage obj1,XpMedicalImage obj2)
    {
        int sn1 = 0;
        int sn2 = 0;
        XpDicomElement dicomElem = new XpDicomElement(0x0020,0x0013);
        // getValue fills dicomElem in place, so sn1 must be extracted before obj2's read replaces
        // the contents.
        obj1.getValue(dicomElem);
        sn1 = dicomElem.getIntValue();
        obj2.getValue(dicomElem);
        sn2 = dicomElem.getIntValue();
        if(this.ascending)
        {
            if(sn1 < sn2)
                return -1;
            else if(sn1 > sn2)
                return 1;
            else
                return 0;
        }
        else
        {
            if(sn1 > sn2)
                return -1;
            else if(sn1 < sn2)
                return 1;
            else
                return 0;
        }
    }
    
    /**
     * Compares an image's number with a given int. For example, an image numbered 12 against
     * Integer 15 gives -1 when ascending and 1 when descending.
     */
    private int compareImage(XpMedicalImage obj1, Integer obj2) {
        int sn1 = 0;
        int sn2 = 0;
        XpDicomElement dicmElem = new XpDicomElement(0x0020,0x0013);
        obj1.getValue(dicmElem);
        sn1 = dicmElem.getIntValue();
        // obj2 is already numeric, so no DICOM lookup is needed for it.
        sn2 = obj2.intValue();
        if(this.ascending)
        {
            if(sn1 < sn2)
                return -1;
            else if(sn1 > sn2)
                return 1;
            else
                return 0;
        }
        else
        {
            // Descending only reverses the sign, so equal numbers still give 0.
            if(sn1 > sn2)
                return -1;
            else if(sn1 < sn2)
                return 1;
            else
                return 0;
        }
    }
    
}
