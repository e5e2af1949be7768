/*
 * Orders DMObject items by the integer value of DICOM element (0020,0010), read through an
 * XpDicomElement, ascending by default or descending when the public ascending flag is false.
 * compare accepts raw Objects and passes two DMObjects to compareObject. Any other pair, or any
 * exception during the read, yields 0, so the pair sorts as equal.
 */
package com.ge.med.cse.cvf.comparators;

import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.tap.dm.DMObject;

import java.util.Comparator;

/**
 * The Class CVDefaultExamComparator
 */
public class CVDefaultExamComparator implements Comparator
{
    /** The name_. */
    public String name_ = null;
    
    /** The ascending. */
    public boolean ascending = true;
   
    /**
     * Instantiates a new cV default exam comparator.
     */
    public CVDefaultExamComparator()
    {
        name_ = "exam_number";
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
    public int compare(Object o1,Object o2)
    {
        try
        {
            // Mixed pairs and pairs that are not DMObjects fall through to the final return 0.
            if(o1 instanceof DMObject && o2 instanceof DMObject)
            {
                DMObject obj1 = (DMObject)o1;
                DMObject obj2 = (DMObject)o2;
                return compareObject(obj1,obj2);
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
        
        // Only obj1's type is checked against "study", ignoring case. When it differs, the pair
        // counts as equal and no values are read.
        if(!obj1.getType().equalsIgnoreCase("study"))
        {
            return 0;
        }
        else
        {
            XpDicomElement dicomElem = new XpDicomElement(0x0020,0x0010);
            // One element object serves both reads: its value is replaced by each object's raw
            // value before getIntValue converts it, so sn1 must be taken before the second
            // assignment.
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
            // The descending branch mirrors the ascending one. For example, 3 against 7 gives 1
            // here and -1 when ascending.
            if(sn1 > sn2)
                return -1;
            else if(sn1 < sn2)
                return 1;
            else
                return 0;
        }
    }
}
