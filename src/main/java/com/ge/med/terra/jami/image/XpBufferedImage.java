/*
 * Wraps an AWT BufferedImage as an XpMedicalImage, taking display and rescale values from the
 * image's own properties or from a privately held map. Constructors store whatever values the
 * caller supplies, then initImage fills in only the ones still unset, with intercept 0 and slope 1
 * as fallbacks. Window width and level that no source supplies are computed lazily from the pixel
 * range through XpImageUtils.getMinMax on first request, and both are cached together. Element
 * lookups check the properties first and then fall back to getDefaultValue, which derives a few
 * group 0x28 entries from the raster.
 */
package com.ge.med.terra.jami.image;

import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpImageUtils;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.XpSlice;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.RenderedImage;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class XpBufferedImage 
implements XpMedicalImage {
  private static int IMG_NUM=0;
  /**
   * Each instance takes the current class-wide count and then advances it, so the first object
   * built gets 0.
   */
  private int imgNum=IMG_NUM++;
  private BufferedImage _bi;
  private XpSlice _slice; 
  private double deflevel,defwidth; 
  private Map ht=null;
  // Integer.MIN_VALUE marks "not yet set"; initImage then reads it from the properties
  private double rescaleIntercept=Integer.MIN_VALUE;
  private double rescaleSlope=Integer.MIN_VALUE;
  private double azimuth=0.0;
  /**
   * Once a flag is true, neither initImage nor the default getters replace the matching deflevel
   * or defwidth value.
   */
  private boolean loadedDefWL=false,loadedDefWW=false;
  /**
   * Scratch array reused by every getMinMax call, holding the minimum at index 0 and the maximum
   * at index 1.
   */
  private double[] minmax = new double[2]; 

  public XpBufferedImage(BufferedImage bi,Map ht)  {
    // Entries go into a new HashMap, so later changes to the caller's map do not reach this
    // image's lookups.
    this.ht=new HashMap(); this.ht.putAll(ht);
    this._bi=bi;
    // The slice must exist before initImage, which reads and fills its width and height.
    this._slice=new XpSlice(this);
    initImage();
  }

  public XpBufferedImage(BufferedImage bi,
			double rescaleIntercept,double rescaleSlope) {
    this._bi=bi;
    this.rescaleIntercept=rescaleIntercept;
    this.rescaleSlope=rescaleSlope;
    this._slice=new XpSlice(this);
    this.initImage();
  }

  public XpBufferedImage(BufferedImage bi,
			double rescaleIntercept,double rescaleSlope,
			double defwidth,double deflevel) {
    this._bi=bi;
    this.rescaleIntercept=rescaleIntercept;
    this.rescaleSlope=rescaleSlope;
    this.deflevel=deflevel;
    this.defwidth=defwidth;
    // Caller-given window values set both flags, so initImage and the getters keep them as they
    // are.
    loadedDefWL=true;
    loadedDefWW=true;
    this._slice=new XpSlice(this);
    this.initImage();
  }

  public XpBufferedImage(BufferedImage bi) {
    this._bi=bi;
    this._slice=new XpSlice(this);
    this.initImage();    
  }

  /**
   * Image properties win; the map is consulted only when the image reports UndefinedProperty, and
   * a key found in neither yields null.
   */
  private Object getValue(String key) {
    Object value=_bi.getProperty(key);
    if (value != java.awt.Image.UndefinedProperty) 
      return value;
    value = (ht != null ? ht.get(key) : null);
    return value;
  }


  protected void initImage() {
    if (!loadedDefWL) {
      Object os=getValue("40,4176");
      if (os instanceof String && ((String)os).length() > 0) {
	// Only the first backslash-separated value is used, so "40\80" gives a level of 40.
	float fl=Float.parseFloat(new StringTokenizer((String)os,"\\").nextToken());
	deflevel=fl;
	loadedDefWL=true;
      } else if (os instanceof Integer) {
	Integer i=(Integer)os;
	deflevel=i.intValue();
	loadedDefWL=true;
      }
    }
    if (!loadedDefWW) {
      Object os=getValue("40,4177");
      if (os instanceof String && ((String)os).length() > 0) {
	float fl=Float.parseFloat(new StringTokenizer((String)os,"\\").nextToken());
	defwidth=fl;
	loadedDefWW=true;
      } else if (os instanceof Integer) {
	Integer i=(Integer)os;
	defwidth=i.intValue();
	loadedDefWW=true;
      }
    }
    if (rescaleIntercept==Integer.MIN_VALUE) {
      Object ri=getValue("40,4178");
      if (ri instanceof String) { 
	String s=(String)ri;
	// An empty string counts as intercept 0, and a missing or non-numeric object also ends at 0.0
	// below.
	if (s.length() <= 0) s="0";
	rescaleIntercept=Double.parseDouble
	  (new StringTokenizer((String)s,"\\").nextToken());
      } else if (ri instanceof Number) {
	rescaleIntercept=((Number)ri).doubleValue();
      } else {
	rescaleIntercept=0.0;
      }
    } 
    if (rescaleSlope==Integer.MIN_VALUE) { 
      Object ri=getValue("40,4179");
      if (ri instanceof String) {
	String s=(String)ri;
	// An empty string counts as slope 1, matching the 1.0 used for missing or non-numeric objects.
	if (s.length() <= 0) s="1";
	rescaleSlope=Double.parseDouble(new StringTokenizer((String)s,"\\").nextToken());
      } else if (ri instanceof Number) {
	rescaleSlope=((Number)ri).doubleValue();
      }  else {
	rescaleSlope=1.0;
      }
    }
    // Fill in the slice dimensions from the image when they are unset
    azimuth=XpImageUtils.gehcAzimuth(this);
    // If either dimension is zero, both are replaced by the raster's size.
    if (_slice.width==0 || _slice.height==0) {
      _slice.width=_bi.getWidth();_slice.height=_bi.getHeight();
    }
  }

  /**
   * New keys override old ones, and initImage reruns; values already loaded stay, so only those
   * still unset are picked up from the merged table.
   */
  public final void setPropertyTable(Map ht) {
    if (this.ht==null) this.ht=new HashMap();
    this.ht.putAll(ht);
    initImage();
  }

  public RenderedImage getPixelData() {
    return _bi;  
  }

  public XpSlice getSlice() {
    return _slice;
  }

  public double getDefaultWindowWidth() {
    if (!loadedDefWW) {
      // Images no larger than 128 by 128 use mode 5 instead of 17; width is max minus min and
      // level the midpoint, so min 0 and max 1000 give width 1000 and level 500.
      int windowMode=17;
      if (_slice.width <= 128 && _slice.height <= 128) {
	windowMode=5;
      }
      XpImageUtils.getMinMax(this,windowMode,minmax);
      double min=minmax[0];
      double max=minmax[1];
      double defWW=max-min;
      double defWL=(max+min)/2.0;
      defwidth=defWW;deflevel=defWL;
      loadedDefWL=true;loadedDefWW=true;
    }
    return defwidth;
  }
  
  public double getDefaultWindowLevel() {
    if (!loadedDefWL) { 
      // Both values are stored together, so whichever getter runs first decides the mode used for
      // both.
      int windowMode=16;
      if (_slice.width <= 128 && _slice.height<=128) {
	windowMode=4;
      }
      XpImageUtils.getMinMax(this,windowMode,minmax);

      double min=minmax[0];
      double max=minmax[1];
      double defWW=max-min;
      double defWL=(max+min)/2.0;
      defwidth=defWW;deflevel=defWL;
      loadedDefWL=true;loadedDefWW=true;
    }

    return deflevel;
  }

  public double getPixelDimensionX() {
    return _slice.pixelSizeX;
  } 

  public double getPixelDimensionY() {
    return _slice.pixelSizeY;
  }

  /**
   * Sets d.value for a few group 0x28 elements from the image itself, returning 0 when a value was
   * set and 1 for any other group or element.
   */
  public int getDefaultValue(XpDicomElement d) {
    switch(d.group) {
    case 0x28:
      if (d.element==0x10) {
	d.value=""+_bi.getHeight();
      } else if (d.element==0x11) {
	d.value=""+_bi.getWidth();
      } else if (d.element==0x100) { // bpa
	 
	ColorModel cm=_bi.getColorModel();
	int[] csize=cm.getComponentSize();
	// Only the first component's bit size is reported, even when the color model's components
	// differ in size.
	d.value=""+csize[0];

      } else if (d.element==0x101) { // bps
	ColorModel cm=_bi.getColorModel();
	int[] csize=cm.getComponentSize();
	d.value=""+csize[0];

      } else if (d.element==0x103) { // pixel rep
	d.value="1"; // signed pixels
      } else if (d.element==0x120) {
	d.value="65500";
      }
    }
    return d.value==null ? 1 : 0;
  }

  /**
   * The key joins group and element in decimal, so group 0x28 element 0x10 becomes "40,16".
   */
  public int getValue(XpDicomElement d) {
    String key=""+d.group+","+d.element;
    // Handle MHD guys first... MHD format includes all dicom element
    // stuff as properties, so if group is 0 (0,x), then we
    // grab the attribute directly => ugly but...
    if (d.group==0x0) { // MHD attributeelement property -- read immediately
      // For group 0 only the image properties are read and the map is skipped.
      d.value=_bi.getProperty(key);
    } else {
      d.value=getValue(key);
    }

    // Handle defaults -- card 1-1 for these guys...
    int rval=0;
    if (d.value==null) { rval=getDefaultValue(d); } 
    return rval;
  }

  // Returns 0 when every element was found, 1 otherwise
  public int getValues(XpDicomElement[] a) {
    // Every element is looked up even after a failure, so each one found still gets its value.
    boolean ok=true;
    for (int i=0;i<a.length;i++) {
      if (getValue(a[i])==1) ok=false;
    }
    if (!ok) return 1;
    return 0;
  }

  public void setRescaleIntercept(double rescaleIntercept) {
    this.rescaleIntercept=rescaleIntercept;
  }

  public void setRescaleSlope(double rescaleSlope) {
    this.rescaleSlope=rescaleSlope;
  }

  public double getRescaleIntercept() {
    return rescaleIntercept;
  }
  
  public double getRescaleSlope() {
    return rescaleSlope;
  }

  public double getAzimuth() { return azimuth; }

  /**
   * Convenience method for converting a bunch of BufferedImages to medical images.
   */

  public static XpMedicalImage[] wrapBufferedImages(BufferedImage[] bi) {
    XpMedicalImage[] rval=new XpMedicalImage[bi.length];
    for (int i=0;i<bi.length;i++) rval[i]=new XpBufferedImage(bi[i]);

    return rval;
  }
  
  public static XpMedicalImage[] wrapBufferedImages(BufferedImage[] bi,Map[] maps) {
    // Arrays of different lengths yield null rather than a partial result.
    if (bi.length!=maps.length) return null;
    XpMedicalImage[] rval=new XpMedicalImage[bi.length];
    for (int i=0;i<bi.length;i++) rval[i]=new XpBufferedImage(bi[i],maps[i]);
    return rval;
  }
}
