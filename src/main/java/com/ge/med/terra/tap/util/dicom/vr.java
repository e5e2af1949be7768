/*
 * Maps DICOM value representation codes between their two-letter names and int constants, where
 * each int holds the first letter's character code in the high byte and the second letter's in the
 * low byte. Two parallel arrays list the codes and names in the same order, and a static
 * initializer loads them into lookup maps for both directions. Lookups on unknown input return a
 * sentinel instead of throwing. A main method prints round-trip checks for every entry.
 */
package com.ge.med.terra.tap.util.dicom;

import java.util.HashMap;

public class vr 
{
    // The static int definitions
    public final static int ae = (int)'A' << 8 | (int)'E'; // 16709
    public final static int as = (int)'A' << 8 | (int)'S'; // 16723
    public final static int at = (int)'A' << 8 | (int)'T'; // 16724
    public final static int cs = (int)'C' << 8 | (int)'S'; // 17235
    public final static int da = (int)'D' << 8 | (int)'A'; // 17473
    public final static int ds = (int)'D' << 8 | (int)'S'; // 17491
    public final static int dt = (int)'D' << 8 | (int)'T'; // 17492
    public final static int fl = (int)'F' << 8 | (int)'L'; // 17996
    public final static int fd = (int)'F' << 8 | (int)'D'; // 17988
    public final static int is = (int)'I' << 8 | (int)'S'; // 18771
    public final static int lo = (int)'L' << 8 | (int)'O'; // 19535
    public final static int lt = (int)'L' << 8 | (int)'T'; // 19540
    public final static int ob = (int)'O' << 8 | (int)'B'; // 20290
    public final static int of = (int)'O' << 8 | (int)'F'; // 20294
    public final static int ow = (int)'O' << 8 | (int)'W'; // 20311
    public final static int pn = (int)'P' << 8 | (int)'N'; // 20558
    public final static int sh = (int)'S' << 8 | (int)'H'; // 21320
    public final static int sl = (int)'S' << 8 | (int)'L'; // 21324
    public final static int sq = (int)'S' << 8 | (int)'Q'; // 21329
    public final static int ss = (int)'S' << 8 | (int)'S'; // 21331
    public final static int st = (int)'S' << 8 | (int)'T'; // 21332
    public final static int tm = (int)'T' << 8 | (int)'M'; // 21581
    public final static int ui = (int)'U' << 8 | (int)'I'; // 21833
    public final static int ul = (int)'U' << 8 | (int)'L'; // 21836
    public final static int un = (int)'U' << 8 | (int)'N'; // 21838
    public final static int us = (int)'U' << 8 | (int)'S'; // 21843
    public final static int ut = (int)'U' << 8 | (int)'T'; // 21844
                
    /**
     * vrInt and vrStrings must stay aligned by index; the static block pairs them by position, so
     * a shorter vrStrings would throw ArrayIndexOutOfBoundsException.
     */
    public static int[] vrInt = new int[] 
                { ae, as, at, cs, da, ds, dt, fl, fd, is, lo, lt,
                    ob, of, ow, pn, sh, sl, sq, ss, st, tm, ui, ul,
                    un, us, ut }; 
    public static String[] vrStrings = new String[]
                { "AE", "AS", "AT", "CS", "DA", "DS", "DT", "FL", "FD", "IS", "LO", "LT", 
                    "OB", "OF", "OW", "PN", "SH", "SL", "SQ", "SS", "ST", "TM", "UI", "UL", 
                    "UN", "US", "UT" };
            
    /**
     * Raw maps keyed by name and by boxed int; the int codes are autoboxed on put and get.
     */
    private static HashMap vrStringsHash = new HashMap(vrInt.length);
    private static HashMap vrIntHash = new HashMap(vrInt.length);
      
    static
    {
        for(int i = 0; i < vrInt.length; i++)
        {
            vrStringsHash.put(vrStrings[i], vrInt[i]);
            vrIntHash.put(vrInt[i], vrStrings[i]);
        }
    }
    
    /**
     * VR code held by an instance; toString renders it through the static table.
     */
    private int value;

    public vr(int value) 
    {
        this.value = value;
    }
    
    public static final boolean isValid(String str)
    {
        // An unknown name finds no entry and so is invalid; a null argument also finds no entry.
        if (null == (Integer)vrStringsHash.get(str)) {
            return false;
        }
        return true;
    }
    
    public static final boolean isValid(int val)
    {
        if (null == (String)vrIntHash.get(val)) {
            return false;
        }
        return true;
    }
    
    /**
     * Returns 0 for an unknown name, which matches no constant: "PN" gives 20558 and "XX" gives 0.
     */
    public static int StringVRint(String s)
    {
        Integer value = (Integer)vrStringsHash.get(s);
        if (null == value) {
            return 0;
        }
        return value.intValue();
    }
    
    /**
     * Unknown codes are shown between dashes, so 7 gives "-7-", and tagValue.toString still prints
     * something for an unlisted VR.
     */
    public static String toString(int v)
    {
        String String_vr = (String)vrIntHash.get(v);
        if (null == String_vr)
            return "-"+v+"-";
        else
            return String_vr;
    }
    
    public String toString()
    {
        return toString(value);
    }
    
    /**
     * Prints a known and an unknown VR and validity checks for ints and names; then, for each
     * table entry, it rebuilds the expected name from the int's two bytes, compares it with the
     * table name, and converts the name back to an int.
     */
    public static void main(String[] args)
    {
        // Instantiate a VR and output it to the screen
        vr test = new vr(vr.pn);
        System.out.println("Good VR = " + test);
        test = new vr(6178);
        System.out.println("Bad VR = " + test);
        
        // Test values to make sure they are valid VRs
        int[] values = new int[] { (int)'P' << 8 | (int)'N', 6178 };
        for(int i = 0; i < values.length; i++)
            System.out.println("VR Value (" + values[i] + ") is " + 
                                (isValid(values[i])? "valid" : "not valid"));
        
        // Test strings to make sure they are valid VRs
        String[] str = new String[] { "PN", "mytype" };
        for(int i = 0; i < str.length; i++)
            System.out.println("VR Name (" + str[i] + ") is " + 
                                (isValid(str[i])? "valid" : "not valid"));
        
        // Test all the VRs and make sure it they convert to and fro correctly
        System.out.println(" Value | Expected | Actual | Result\n------------------------------------");
        for(int i = 0; i < vrInt.length; i++)
        {
            int val = vrInt[i];
            // Unpacks the high and low bytes back into characters: 20558 gives 'P' (80*256) and
            // 'N' (78).
            String expected = "" + (char)((val >> 8) & 0xFF) + (char)(val & 0xFF);
            String actual = toString(val);
            String result = (expected.equalsIgnoreCase(actual))? "Passed" : "Failed";
            int value = StringVRint(actual);
            System.out.println(" " + value + " |    " + expected + "    |   " + actual 
                    + "   | " + result);
        }
    }
}
