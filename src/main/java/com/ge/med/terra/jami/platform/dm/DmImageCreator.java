/*
 * Shared base for building DICOM objects from a seed. At construction it reads a tag list from a
 * dictionary resource, hands that array to the seed's getValues, and keeps the caller's override
 * tags. Subclasses copy those tags into a DicomComposite through setValues and setValue. They
 * stamp dates from a single creation time and derive series numbers offset by 200000.
 */
package com.ge.med.terra.jami.platform.dm;

import com.ge.med.idc.XjDicomObject;
import com.ge.med.idc.XjTagValue;
import com.ge.med.terra.tap.dm.DMException;
import com.ge.med.terra.tap.util.dicom.DicomComposite;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

/**
 * This class implements some of the functionality used by Dm objects to create 
 * DICOM images from a seed object
 */
public abstract class DmImageCreator 
{
    /**
     * Captured once when the creator is built, so every date and time tag a subclass writes from
     * it names the same moment.
     */
    final private Date creationDate = Calendar.getInstance().getTime();
    private XjTagValue[] tagsToFill = null;
    private XjTagValue[] userTags = null;
    private XjDicomObject seed = null;

    public DmImageCreator(XjDicomObject seed, XjTagValue[] userTags)
    {
        this.seed = seed;
        // The tag array must exist before getTags is called on the next line; the overrides are
        // stored only afterwards and are never passed to the seed.
        this.tagsToFill = buildTags();
        seed.getValues(getTags());

        this.userTags = userTags;
    }

    protected XjDicomObject getSeed()
    {
        return seed;
    }

    protected XjTagValue[] getTags()
    {
        return tagsToFill;
    }

    protected XjTagValue[] getOverrides()
    {
        return userTags;
    }

    protected Date getCreationDate()
    {
        return creationDate;
    }

    protected static boolean includeTag(int group, int element)
    {
        // pixel data is left out of the tag values
        if(group==0x7fe0) 
            return false;
        // these private tags are left out as well
        if(group==0x0053 &&
            (element==0x1095 ||
             element==0x1096 ||
             element==0x1097 ||
             element==0x109a))
            return false;

        // Every other tag is kept, including the other elements of group 0x0053.
        return true;
    }

    protected static XjTagValue[] buildTags()
    {
        XjTagValue[] tagsToFill = new XjTagValue[0];
        BufferedReader reader = null;
        try
        {
            // Reads dicomDict.txt, which is resolved relative to DicomComposite's package.
            reader = new BufferedReader(
                new InputStreamReader(
                    DicomComposite.class.getResourceAsStream("dicomDict.txt")));
            
            List tagList = new ArrayList();
            
            while(reader.ready())
            {
                String line = reader.readLine();
                
                StringTokenizer st = new StringTokenizer(line, ";");
                // Each line starts with a group field and an element field separated by ";", and
                // later fields are ignored. A "0x" prefix means hex, otherwise decimal, so
                // "0x0020;0x0011" gives group 0x20, element 0x11.
                String ghex = st.nextToken().toLowerCase().trim();
                String ehex = st.nextToken().toLowerCase().trim();

                boolean gIsHex = ghex.startsWith("0x");
                boolean eIsHex = ehex.startsWith("0x");
                
                int group = Integer.parseInt(
                    ghex.substring(gIsHex?2:0), gIsHex?16:10);
                int element = Integer.parseInt(
                    ehex.substring(eIsHex?2:0), eIsHex?16:10);
                
                if(includeTag(group, element))
                    tagList.add(new XjTagValue(group, element));
            }
            
            // The array is assigned only after every line parses, so a missing resource or a
            // malformed line prints the exception and the method returns an empty array.
            tagsToFill = (XjTagValue[])tagList.toArray(tagsToFill);
        }
        catch(Exception t) 
        {
            t.printStackTrace();
        }
        finally
        {
            if(reader != null)
            {
                try
                {
                    reader.close();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        return tagsToFill;
    }
    
    protected void setValues(DicomComposite composite, XjTagValue[] tagValues) 
    {
        // Tags are applied in array order, so a later entry for the same tag overwrites an earlier
        // one.
        for(XjTagValue tv : tagValues)
        {
            setValue(composite, tv);
        }
    }
    
    protected void setValue(DicomComposite composite, XjTagValue tv) 
    {
        // A null value removes the tag from the composite instead of writing an empty one.
        if(null == tv.value)
        {
            composite.removeTag(tv.group, tv.element);
            return;
        }
        
        Object setter = tv.value;
        
        // numeric values with vr="SS" and (0028,0120) are stored as Short
        boolean fixVr = (tv.vr == 0x5353 && tv.value instanceof Number) ||
            (tv.group == 0x0028 && tv.element == 0x0120);
        
        if (fixVr) {
            // The conversion goes through toString, so Integer 12 becomes Short 12; a value
            // outside the short range makes the Short constructor throw NumberFormatException.
            setter = new Short(tv.value.toString());
        }
        
        try {
            composite.setValue(tv.group, tv.element, setter);
        }
        catch (DMException e) {
            // A rejected value is printed, and the remaining tags are still set.
            e.printStackTrace();
        }
    }
    
    protected static int getSeriesNo(XjDicomObject seed)
    {
        // The series number (0020,0011) is cast to String, so a seed that holds another type there
        // throws ClassCastException.
        return getSeriesNo(
            (String)(seed.getValue(0x0020, 0x0011)));
    }

    protected static int getSeriesNo(String seriesString)
    {
        // Derived series numbers are offset by 200000, so "3" gives 200003. A null or empty
        // string counts as 0; a non-numeric one throws.
        String trimmed = (seriesString == null) ? "" : seriesString.trim();
        return 200000 + (trimmed.length() == 0 ? 0 : Integer.parseInt(trimmed));
    }
}
