package com.ge.med.terra.jami.platform.dm;

import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpImageUtils;
import com.ge.med.terra.jami.XpLog;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.XpSlice;
import com.ge.med.terra.tap.dm.DMImage;

import java.awt.image.RenderedImage;
import java.util.StringTokenizer;

/** 
 * A wrapper around a Dicom Medical Image that allows
 * one to retrieve tags, etc.
 * @see com.ge.med.terra.jami.XpMedicalImage
 */
public class XpMedicalDmImage implements XpMedicalImage {
    /** The DMImage that we use for retrieving pixels and data */
    private DMImage    dmi       = null;
    /** XpSlice representation of the DMImage */
    private XpSlice    slice     = null;
    /** 
     * The default window level for the image
     * This is set to the value in the file if it is defined,
     * or set to the midpoint between the min and max of the image
     * if not defined.
     */
    private double     deflevel  = 0;
    /**
     * The default window width for the image
     * This is set to the value in the file if it is defined,
     * or set to the max - min of the image
     * if not defined.
     */
    private double     defwidth  = 0;
    /** 
     * The Intercept, in HU.  Correponds to tag (0028,1052) in a file 
     */
    private double     rescaleIntercept = 0;
    /** 
     * The slope for HU->user value conversion.  
     * Correponds to tag (0028,1053) in a file 
     */
    private double     rescaleSlope = 1;
    /** The azimuth of the slice */
    private double     azimuth      = 0;

    /** Boolean to check to see if the
     * default window level is loaded from the file or computed.
     */
    private boolean loadedDefWL       = false;
    /** Boolean to check to see if the
     * default window width is loaded from the file or computed.
     */
    private boolean loadedDefWW       = false;
    /** Temp array to compute min and max.  #0 is min and #1 is max */
    private double[] minmax    = new double[2];
    /** Initialization done? */
    private boolean init       = false;
    /** Rescale slope loaded? */
    private boolean loadedSlope       = false;
    /** Rescale intercept loaded? */
    private boolean loadedIntercept       = false;


    /** 
     * MedicalDmImage constructor requires DMImage
     * @param dmi The image to wrap
     */
    public XpMedicalDmImage(DMImage dmi) {
        // The wrapper reads no tags here. Tag values are read on the first call to a getter that
        // runs initImage(), so the protected setters can still override them before that.
        this.dmi = dmi;
    }
    
    /**
     * Sets the value for the default WL.  Also sets the flag
     * indicating that it has been set.  Used by initImage()
     * @param deflevel The new default WL.
     */
    protected void setDefaultWindowLevel(double deflevel) {
        this.deflevel = deflevel;
        loadedDefWL=true;
    }
    
    /**
     * Sets the value for the default WW.  Also sets the flag
     * indicating that it has been set.  Used by initImage()
     * @param defwidth The new default WW.
     */
    protected void setDefaultWindowWidth(double defwidth) {
        this.defwidth = defwidth;
        loadedDefWW=true;
    }

    /** 
     * Sets the slope.  Also sets the flag
     * indicating that it has been set.  Used by initImage()
     * @param rescaleSlope The new slope.
     */
    protected void setRescaleSlope(double rescaleSlope) {
        this.rescaleSlope=rescaleSlope;
        loadedSlope=true;
    }
    
    /** 
     * Sets the intercept.  Also sets the flag
     * indicating that it has been set.  Used by initImage()
     * @param rescaleIntercept The new intercept.
     */
    protected void setRescaleIntercept(double rescaleIntercept) {
        this.rescaleIntercept=rescaleIntercept;
        loadedIntercept=true;
    }
    
    /**
     * Called internally from all getX() methods that
     * require initialization of the image.
     */
    protected void initImage() {
        // initImage() does its work once per wrapper. Values set through the setters before this
        // call win over the file, because each block below runs only while its loaded flag is
        // still false.
        if(init) return;  // Already inited
        // The slice is created before any tag is read. The window getters read slice.width and
        // slice.height right after calling initImage().
        slice = new XpSlice(this);
        
        Object    val1  = null;
        if (!loadedDefWL) {
            // Group 40 is 0x0028, as in the warning text. A multi-valued string such as "40\\400"
            // keeps only its first token, so the level here is 40.
            val1     = dmi.getValue(40, 0x1050);
            if (val1 instanceof String) {
                StringTokenizer stoke = new StringTokenizer((String)val1,"\\");
                try { 
                    setDefaultWindowLevel(Float.parseFloat(stoke.hasMoreTokens() ? stoke.nextToken() : ""));
                }
                catch (NumberFormatException e) {
                    // On a parse failure the flag stays false, so the level is later computed from
                    // the pixel range.
                    XpLog.warning("Invalid tag in image (0x0028,0x1050)"); 
                }
            }
            else if (val1 instanceof Integer) {
                // Only Integer is taken here. Any other non-String type leaves the level unset.
                setDefaultWindowLevel(((Integer)val1).intValue());
            }
        }
        
        
        if (!loadedDefWW) {
            val1     = dmi.getValue(40, 0x1051);
            if (val1 instanceof String) {
                StringTokenizer stoke = new StringTokenizer((String)val1,"\\");
                try { 
                    setDefaultWindowWidth(Float.parseFloat(stoke.hasMoreTokens() ? stoke.nextToken() : ""));
                }
                catch (NumberFormatException e) {
                    XpLog.warning("Invalid tag in image (0x0028,0x1051)"); 
                }
            }
            else if (val1 instanceof Integer) {
                setDefaultWindowWidth(((Integer)val1).intValue());
            }
        }
    
        // A level and width that are both zero count as absent. Clearing both flags makes the
        // getters compute them from the pixel range instead. If only one of them is zero, both
        // values are kept.
        if (defwidth == 0.0D && deflevel == 0.0D) {
            loadedDefWW=false;
            loadedDefWL=false;
        }
        
        if (!loadedIntercept) {
            val1     = dmi.getValue(40, 0x1052);
            if (val1 instanceof String) {
                String val = (String)val1;
                // An empty intercept string becomes "0", so an empty tag still sets the intercept
                // to 0 and marks it loaded.
                if (val.length() <= 0) val="0";
                StringTokenizer stoke = new StringTokenizer(val,"\\");
                try {
                    setRescaleIntercept(Double.parseDouble(stoke.nextToken()));
                }
                catch (NumberFormatException e) {
                    XpLog.warning("Invalid tag in image (0x0028,0x1052)"); 
                }
            }
            else if (val1 instanceof Number) {
                // Unlike the window tags, any Number type is accepted for the intercept and slope.
                setRescaleIntercept(((Number)val1).doubleValue());
            }
        }
        
        if (!loadedSlope) {
            val1     = dmi.getValue(40, 0x1053);
            if (val1 instanceof String) {
                String val = (String)val1;
                // An empty slope string becomes "1", the identity slope.
                if (val.length() <= 0) val="1";
                StringTokenizer stoke = new StringTokenizer(val,"\\");
                try {
                    setRescaleSlope(Double.parseDouble(stoke.nextToken()));
                }
                catch (NumberFormatException e) {
                    XpLog.warning("Invalid tag in image (0x0028,0x1053)"); 
                }
            }
            else if (val1 instanceof Number) {
                setRescaleSlope(((Number)val1).doubleValue());
            }
        }
        // A slope of 0 would map every pixel to the intercept, so it is replaced with 1.
        if (rescaleSlope == 0) rescaleSlope = 1; //blank may actually return 1, but just in case...
        // From here on the intercept and slope count as loaded even if the tags were missing or
        // malformed, so the defaults of 0 and 1 stand.
        loadedIntercept=true;
        loadedSlope=true;
        // The azimuth is computed once here and cached for getAzimuth().
        azimuth = XpImageUtils.gehcAzimuth(this);
        
        // This is set only after every field above is filled, so later getters skip all the tag
        // reading.
        init = true;
    }
    
    /** Returns the pixel data of the image 
     * @return The image */
    public RenderedImage getPixelData() {
        return dmi.getPixelData();
    }

    /** Returns the spatial information for the image
     * @return The appropriate XpSlice for this image
     */
    public XpSlice getSlice() {
        initImage();
        return slice;
    }

    /** 
     * Returns the default ww for the image 
     * @return The default ww.
     */
    public double getDefaultWindowWidth() {
        initImage();
            
        if (!loadedDefWW) {
            // sampling mode passed to getMinMax
            int sampleMode = 17;
            if (slice.width<=128 && slice.height<=128) {
                sampleMode=5;
            }
            XpImageUtils.getMinMax(this,sampleMode,minmax);
            double min = minmax[0];
            double max = minmax[1];
            // For example, min -1000 and max 3000 give a width of 4000 and a level of 1000.
            double ww = max-min;
            double wc = (max+min)/2;
            
            defwidth = ww;
            deflevel = wc;
            // Both flags are set, so getDefaultWindowLevel() reuses this result. Whichever getter
            // runs first decides the sampling mode.
            loadedDefWL=true;
            loadedDefWW=true;
        }
        return defwidth;
    }

    /** 
     * Returns the default wc for the image 
     * @return The default wc
     */
    public double getDefaultWindowLevel() {
        initImage();

        if (!loadedDefWL) {
            // sampling mode passed to getMinMax
            int sampleMode = 16;
            // This uses the same small-image rule as getDefaultWindowWidth(), with its own mode
            // values.
            if (slice.width<=128 && slice.height<=128) {
                sampleMode=4;
            }

            XpImageUtils.getMinMax(this,sampleMode,minmax);
            double min = minmax[0];
            double max = minmax[1];
            double ww = max-min;
            double wc = (max+min)/2;
    
            defwidth = ww;
            deflevel = wc;
            // Both flags are set, so getDefaultWindowWidth() does not recompute.
            loadedDefWL=true;
            loadedDefWW=true;
        }
        return deflevel;
    }

    /** Returns the pixel width in the X dimension (mm)
     * @return The pixel size in the X dimension */
    public double getPixelDimensionX() { return getSlice().pixelSizeX; }

    /** Returns the pixel width in the Y dimension (mm)
     * @return the pxel size in the Y dimension */
    public double getPixelDimensionY() { return getSlice().pixelSizeY; }

    /**
     * Passes the lookup to the underlying DMImage
     * 
     * @param element  The DicomElement containing the tag
     * @return 0 for success, 1 for failure
     */
    public int getValue(XpDicomElement element) {
        // Group 0 is looked up as a property keyed by decimal "group,element", so element 16
        // becomes "0,16". Every other group goes to getValue().
        if ( element.group == 0 )
            element.value = dmi.getProperty(""+element.group+","+element.element);
        else 
            element.value = dmi.getValue(element.group,element.element);
        // A null value counts as not found, even if the lookup itself succeeded.
        return (element.value!=null) ? 0 : 1;
    }

    /**
     * Passes the lookup to the underlying DMImage 
     * @param elements A XpDicomElement array containing the desired tags
     * @return the number of elements that could not be found
     */
    public int getValues(XpDicomElement[] elements) {
        int result = 0;
        for(int idx=0; idx < elements.length; idx++) {
            // Every element is looked up, even after a miss, and each element's value is
            // overwritten. The result counts only the misses.
            if(getValue(elements[idx]) == 1) result++;
        }
        return result;
    }

    /**Gets the internal reference to the DMImage of this 
     * wrapper.  This is to be used only if the client needs to access 
     * functionality specific to the DMImage API
     * @return The DMImage */
    public final DMImage getDMImage() {return dmi; }

    /** Returns the intercept that must be added to maps of type HOUNED */
    public double getRescaleIntercept() { initImage(); return rescaleIntercept; }
    
    /** Returns the slope that must be multiplied to maps of type HOUNED */
    public double getRescaleSlope() { initImage(); return rescaleSlope; }

    /**
     * The azimuth of the slice
     * @return The azimuth value
     */    
    public final double getAzimuth() {initImage(); return azimuth;}
    
    /** 
     * A sort of factory method that converts DMImages to MedicalImages 
     * @param dmis The array of DMImages to convert to MedicalImages
     * @return The array of MedicalImages.
     */
    public static XpMedicalImage[] wrapDMImages(DMImage[] dmis) {
        // Each input gets a new uninitialised wrapper in the same position. An empty array gives
        // an empty result.
        XpMedicalImage[] result = new XpMedicalImage[dmis.length];
        for(int idx=0; idx<dmis.length;idx++) {
            result[idx] = new XpMedicalDmImage(dmis[idx]);
        }
        return result;
        
    }

}
