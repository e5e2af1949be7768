package com.ge.med.terra.jami.image;

import com.ge.med.idc.XjImage;
import com.ge.med.idc.XjTagValue;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpImageUtils;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.XpSlice;
import com.ge.med.terra.jami.image.patterns.CheckerBW;
import com.ge.med.terra.jami.image.patterns.ConeSlice;
import com.ge.med.terra.jami.image.patterns.FingerPrints;
import com.ge.med.terra.jami.image.patterns.GVTK;
import com.ge.med.terra.jami.image.patterns.Hazed3DCone;
import com.ge.med.terra.jami.image.patterns.Mandelbrot;
import com.ge.med.terra.jami.image.patterns.MultiColorChecker;
import com.ge.med.terra.jami.image.patterns.Sphere;
import com.ge.med.terra.jami.image.patterns.Vertical3Color;
import com.ge.med.terra.jami.image.patterns.VerticalBW;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.RenderedImage;
import java.util.Map;
import java.util.TreeMap;

import test.com.ge.med.terra.jami.data.loadDicomData;

/**
 * A simple Medical Image interface testing version that serves up
 * synthetic pattern images.
 */
public abstract class XpPatternImage implements XpMedicalImage {

  /**
   *  This interface defines a set of methods that must be supported to
   *  dynamically create XpPatternImage classes.
   */
  protected interface XpPatternCreator {
    /**
     * number is the zero-based position of the image in the sequence being built.
     */
    public XpMedicalImage createPatternImage(int width, int height,
                                             XpSlice slice, int pixelFormat, int number);
  }
  // This is a Constants values for the default storage type
  // that should be used in creating an XpPatternImage class.
  public static final int L8u  = 0;
  /**
   * These values are compared in switch statements throughout, so each must stay distinct.
   */
  public static final int L10u = 1;
  public static final int L12u = 2;
  public static final int L16 = 3;
  public static final int L16u = 4;
  public static final int RGB24u = 5;
  public static final int RGB32u = 6;

  /**
   * The side of one checker block in pixels. Block values and label positions are both derived
   * from it.
   */
  public static final int CHECKER_BLOCK_DIM = 64;

  // Constants to use in creating different (instances) of pattern images.
  public static final String I_MANDELBROT  = "mandelbrot";
  public static final String I_GVTK  = "gvtk";
  public static final String I_VERT_BW  = "verticalbw";
  public static final String I_VERT_3_COLOR  = "vertical3color";
  public static final String I_CHECKER_BW  = "checkerbw";
  public static final String I_CHECKER_COLOR  = "multicolorchecker";
  public static final String I_FINGER_PRINTS  = "fingerprints";
  public static final String I_SPHERE  = "sphere";
  public static final String I_HAZED_3D_CONE  = "hazed3DCone";
  public static final String I_CONE_SLICE  = "coneslice";

  // This Map contains all the known pattern image types.
  protected static Map patternFactoryMap = null;

  // Some default values to use in creating some, but not all,
  // pattern images.
  private static int IMAGE_FLAGS = 1;
  
  /**
   * The slice used for this image.
   */
  protected XpSlice slice = null;
  /**
   * The pixel data's BufferedImage.
   */
  protected BufferedImage bi = null;
  /**
   * The pixel supplied data storage format to use.  This format
   * specifies the type of the delivered pixel data.  Note that this
   * format does not necessarily match the type passed to the image
   * viewing facility (i.e. java2d) but is used to represent the
   * type of the originating pixel data.
   */
  protected int pixelFormat = L12u;

  protected int width = 256;
  protected int height = 256;
  protected boolean loadedDefWW = false; 
  protected boolean loadedDefWL = false; 
  /**
   * Used until the first call to a window getter replaces them with values computed from the
   * pixels.
   */
  protected double defwidth = 1200; 
  protected double deflevel = 600; 
  protected int imageNumber = 0;
  /**
   * Filled by XpImageUtils.getMinMax with minimum then maximum.
   */
  protected double[] minmax = new double[2];

  // This holds the number of images that there are in the sequence.
  protected static int nImages = 0;
  
  /**
   * Leaves pixelFormat at its default of L12u.
   */
  public XpPatternImage(int width_, int height_, XpSlice slice_, int num) {
    slice = slice_;
    width = width_;
    height = height_;
    imageNumber = num;
  }
  public XpPatternImage(int width_, int height_, XpSlice slice_,
      int formatHint, int num) {
    this(width_, height_, slice_, num);
    pixelFormat = formatHint;
  }
  /**
   * Keeps every field default: a 256x256 L12u image with a null slice and image number 0.
   */
  public XpPatternImage() {
  }
  //
  //////////////////////////////////////////////////////////////////
  //  Methods required to meet the XpMedicalImage interface.
  //////////////////////////////////////////////////////////////////
  //
  /**
   * See interface comments.
   * <p>
   * Note that this implementation <b>does not return accurate
   * DICOM values</b>.  Nor can any of the values retrieved correspond
   * to actual values for this synthetic image, except for width and height.
   * <p>
   * @see com.ge.med.terra.jami.XpMedicalImage#getValue(com.ge.med.terra.jami.XpDicomElement)
   */
  public final int getValue(XpDicomElement element) {
    int errorStatus = 0;
    
    // Any group or element not listed keeps this placeholder. errorStatus is never changed, so
    // this method always returns 0.
    element.value = "XXXXXXX";
    
    switch (element.group) {
      case 0x0008:
        switch(element.element) {
          case 0x0020:
            element.value = "2/14/2003"; // TODO
            break;
          case 0x0022:
            element.value = "2/14/2003"; // TODO
            break;
          case 0x0030:
            element.value = "9:01:24"; // TODO
            break;
          case 0x0032:
            element.value = "9:05:47"; // TODO
            break;
          case 0x0060:
            element.value = "CS"; // TODO
            break;
          case 0x0070:
            element.value = "Acme Power Tools"; // TODO
            break;
          case 0x0080:
            element.value = "Jami Hospital"; // TODO
            break;
          case 0x1010:
            element.value = "Grinder 5"; // TODO
            break;
          case 0x1030:
            element.value = "Sawing Job"; // TODO
            break;
          case 0x1090:
            element.value = "Chainsaw 2000"; // TODO
            break;
        }
        break;
      case 0x0010:
        switch(element.element) {
          case 0x0010:
            element.value = "Joe Test"; // TODO
            break;
          case 0x0020:
            element.value = "12345"; // TODO
            break;
          case 0x0030:
            element.value = "5/25/1969"; // TODO
            break;
          case 0x0040:
            element.value = "M"; // TODO
            break;
          case 0x1010:
            element.value = "32"; // TODO
            break;
          case 0x1030:
            element.value = "190"; // TODO
            break;
        }
        break;
      case 0x0020:
        switch(element.element) {
          case 0x0010:
            element.value = "88"; // TODO
            break;
          case 0x0011:
            element.value = "1"; // TODO
            break;
          case 0x0013:
            element.value = "" + imageNumber;
            break;
        }
        break;
      case 0x0028:
        switch(element.element) {
          // Rows and columns report the requested height and width, which are the only values tied
          // to the generated image.
          case 0x0010:
            element.value = "" + height;
            break;
          case 0x0011:
            element.value = "" + width;
            break;
          // Window centre and width come from the getters, so subclass overrides and the lazy
          // min/max pass both apply here.
          case 0x1050:
            element.value = "" + getDefaultWindowLevel();
            break;
          case 0x1051:
            element.value = "" + getDefaultWindowWidth();
            break;
          case 0x1052:
            element.value = "0";
            break;
          case 0x1053:
            element.value = "1";
            break;
          case 0x0103:
            int sign = 1;
            switch (pixelFormat) {
              case L8u:
              case L10u:
              case L12u:
              case L16u:
                sign = 0;
            }
            // Pixel representation holds an Integer rather than a String. It is 0 for the unsigned
            // grey formats and 1 for L16 and the RGB formats.
            element.value = new Integer(sign);
            break;
        }
        break;
        
    }
    
    return errorStatus;
  }

  /**
   * Get values suppported by this implementation.
   * Returns 0 when every value was retrieved, 1 otherwise.
   */
  public final int getValues(XpDicomElement[] elements) {
    boolean doneOK = true;

    for (int i = 0; i < elements.length; i++) {
      int errStatus = getValue(elements[i]);
      // With the getValue shown, the status is always 0, so this method returns 0 for any array,
      // including an empty one.
      if (errStatus == 1)
        doneOK = false;
    }
    if (doneOK)
      return 0;

    return 1;    
    
  }
  
  /**
   * Returns 1.0.
   */
  public final double getPixelDimensionX() {
    return 1.0;
  }
  
  /**
   * Returns 1.0.
   */
  public final double getPixelDimensionY() {
    return 1.0;
  }
  
  /* (non-Javadoc)
   * @see com.ge.med.terra.jami.XpMedicalImage#getSlice()
   */
  public final XpSlice getSlice() {
    return slice;
  }
  /* (non-Javadoc)
   * @see com.ge.med.terra.jami.XpMedicalImage#getRescaleIntercept()
   */
  public final double getRescaleIntercept() {
    return 0;
  }
  /* (non-Javadoc)
   * @see com.ge.med.terra.jami.XpMedicalImage#getRescaleSlope()
   */
  public final double getRescaleSlope() {
    return 1.0;
  }
  /* (non-Javadoc)
   * @see com.ge.med.terra.jami.XpMedicalImage#getAzimuth()
   */
  public final double getAzimuth() {
      return 0.0;
  }
  // Computes the default window width and level from the pixel range.
  private void  loadWWWL() {
	  XpImageUtils.getMinMax(this, 7, minmax);
	  // Both ends pass through a short, so only values from -32768 to 32767 come back unchanged.
	  // L16u skips the measured range and always uses the full 0..65535.
	  short imin = (short)minmax[0];
	  int imax = (short)minmax[1];
	  switch (pixelFormat) {
	    case L16u:
		  imin = 0;
		  imax = 65535;
		  break;
	  }
	  // Width is the span and level the midpoint, both truncated. For example, min 0 and max 4095
	  // give width 4095 and level 2047 (from 2047.5).
	  double diff = imax - imin;
	  double avg = (imax + imin) / 2.0;
	  defwidth = (int)diff;
	  deflevel = (int)avg;     
	  // Both flags are set together, so one pass serves both getters until the object is
	  // discarded.
	  loadedDefWL = true;
	  loadedDefWW = true;
  }
  /**
   * Overridable; the first call runs loadWWWL, which needs the pixel data.
   */
  public double getDefaultWindowWidth() {
	  if (!loadedDefWW)
		  loadWWWL();
      return defwidth;
  }
  public double getDefaultWindowLevel() {
	  if (!loadedDefWL)
		  loadWWWL();
      return deflevel;      
  }
  
  //
  //////////////////////////////////////////////////////////////////
  //
  /**
   * Register the factories that know how to create the named instances of
   * pattern images.  This is done lazily, on first use.
   */
  private static void registerPatternTypes() {
    // Filled once, on the first call that finds the map null. "checker" is registered by literal
    // only and is reached through getCheckeredImages. A name that is not registered here makes
    // getPatternImages return null.
    patternFactoryMap = new TreeMap();
    patternFactoryMap.put(I_GVTK, new GvtkPatternCreator());
    patternFactoryMap.put("checker", new CheckerPatternCreator());
    patternFactoryMap.put(I_MANDELBROT, new MandelbrotPatternCreator());
    patternFactoryMap.put(I_VERT_BW, new VerticalBWPatternCreator());
    patternFactoryMap.put(I_VERT_3_COLOR, new Vertical3ColorPatternCreator());
    patternFactoryMap.put(I_CHECKER_BW, new CheckerBWPatternCreator());
    patternFactoryMap.put(I_CHECKER_COLOR, new MultiColorCheckerPatternCreator());
    patternFactoryMap.put(I_FINGER_PRINTS, new FingerPrintsPatternCreator());
    patternFactoryMap.put(I_SPHERE, new SphereCreator());
    patternFactoryMap.put(I_HAZED_3D_CONE, new Hazed3DConeCreator());
    patternFactoryMap.put(I_CONE_SLICE, new ConeSliceCreator());
  }
  /**
   * Creates a sequence of checkered block images.
   * 
   * @param n   the number of images to generate.
   * @param width the width of the images
   * @param height the height of the images.
   * @param format of the data..
   * @return XpMedicalImage[] of size n
   */
  public static XpMedicalImage[] getCheckeredImages(int n, int width, int height,
      int pixelFormat) {
    return getPatternImages("checker", n, width, height, pixelFormat);
  }
  /**
   * Creates a sequence of GVTK test pattern images.
   * 
   * @param n   the number of images to generate.
   * @param width the width of the images
   * @param height the height of the images.
   * @param format of the data..
   * @return XpMedicalImage[] of size n
   */
  public static XpMedicalImage[] getPatternImages(int n, int width, int height,
      int pixelFormat) {
    return getPatternImages(I_GVTK, n, width, height, pixelFormat);
  }
  /**
   * Creates a sequence of pattern images of the named type, using
   * 1 as the pattern argument.
   * 
   * @param imageType the type of image to create.
   * @param n   the number of images to generate.
   * @param width the width of the images
   * @param height the height of the images.
   * @param format of the data..
   * @return XpMedicalImage[] of size n, or null for an unknown type
   */
  public static XpMedicalImage[] getPatternImages(String imageType, int n, int width, int height,
      int pixelFormat) {
    return getPatternImages(imageType, n, width, height, pixelFormat, 1);
  }
  /**
   * Creates a sequence of pattern images of the named type.
   * 
   * @param imageType the type of image to create.
   * @param n   the number of images to generate.
   * @param width the width of the images
   * @param height the height of the images.
   * @param format of the data..
   * @param argument the pattern argument (e.g. the Mandelbrot palette number).
   * @return XpMedicalImage[] of size n, or null for an unknown type
   */
  public static XpMedicalImage[] getPatternImages(String imageType, int n, int width, int height,
      int pixelFormat, int argument) {
    
    // Both statics are read later, when an image renders its pixels, not when it is created. A
    // later call with a different argument or count changes how images already returned but not
    // yet rendered will look. Both are set even when the type turns out to be unknown and null is
    // returned.
    IMAGE_FLAGS = argument;
    // Make sure that the other methods can determine how many
    // images were expected in the sequence, even though they
    // are being called one slice at a time as it were.
    nImages = n;

    // ensure that the pattern type map has been filled...
    if (patternFactoryMap == null)
      registerPatternTypes();

    // Get the XpPatternCreator...
    XpPatternCreator c = (XpPatternCreator)patternFactoryMap.get(imageType);

    // No pattern to create...
    if (c == null)
      return null;

    // n of 0 gives an empty array; a negative n throws NegativeArraySizeException.
    XpMedicalImage[] medImages = new XpMedicalImage[n];
    CPoint origin = new CPoint(0, 0, 0, (byte)2);
    CPoint cPoint = new CPoint(width, 0, 0, (byte)2);
    CPoint dPoint = new CPoint(width, height, 0, (byte)2);
    // After each image is created, its corners are moved by one unit in z. Image i is built from
    // points at z = i, all sharing the same x/y footprint.
    CPoint delta = new CPoint(0, 0, 1, (byte)2);
    for (int i = 0; i < n; i++) {
      // Create the image...
      medImages[i] = c.createPatternImage(width, height,
            new XpSlice(origin, cPoint, dPoint, width, height),
            pixelFormat, i);  
      // Move the slice...
      origin.add(delta);
      cPoint.add(delta);
      dPoint.add(delta);
    }
    
    return medImages;
  }
  
  /**
   * Loads the "mr" or "ct" DICOM test images; falls back to
   * 10 GVTK pattern images when they can not be loaded.
   * 
   * @param countOrPath "mr" or "ct"
   * @return the loaded or generated images
   */
  static public XpMedicalImage [] getPatternImages(String countOrPath) {
    XpMedicalImage [] images = null;
    boolean success = false;
    
    try {
      // A null argument throws inside the try and is caught. Like any other string besides "mr" or
      // "ct", it falls back to the generated images.
      if (countOrPath.toLowerCase().equals("mr")) {
        images = loadDicomData.loadMR();
        if (images != null)
          success = true;
      } else if (countOrPath.toLowerCase().equals("ct")) {
        images = loadDicomData.loadCT();
        if (images != null)
          success = true;
      }
    }
    catch (Exception eAny) {
      eAny.printStackTrace();
    }
    
    // Also taken when a loader returns null or throws. The fallback is 10 GVTK images of 256x256
    // in L12u.
    if (!success) {
      images = getPatternImages(10, 256, 256, L12u);
    }
    
    return images;
  }
  //
  //////////////////////////////////////////////////////////////////
  //
  // *******************>>> class XpPatternImage <<<******************
  //
  /**
   * Returns the generated pixel data; derived classes create the
   * underlying BufferedImage.
   */
  public abstract RenderedImage getPixelData();
  public XjImage getXjImage() {
    return new XjPatternImage(this);
  }  
  /**
   * This class is not static, so each instance holds the enclosing image; it reads everything
   * through medImage.
   */
  private class XjPatternImage implements XjImage {
    private XpMedicalImage medImage = null;
    
    public XjPatternImage(XpMedicalImage img) {
      this.medImage = img;
    }

    public Object getValue(int i, int j) {
      XpDicomElement entry = new XpDicomElement(i,j);
      // Null comes back only when the image reports a nonzero status for that tag.
      if (medImage.getValue(entry) == 0)
        return entry.value;
      return null;
    }

    public RenderedImage getImageData() {
      return medImage.getPixelData();
    }

    public int getWidth() {
      // Width and height come from the rendered data, so this call generates the pixels. For
      // formats a pattern does not support, it throws.
      return medImage.getPixelData().getWidth();
    }

    public int getHeight() {
      return medImage.getPixelData().getHeight();
    }

    public int getValues(XjTagValue[] tags) {
      for (int i = 0; i < tags.length; i++) {
        tags[i].value = getValue(tags[i].group, tags[i].element);
      }
      // Returns the number of tags processed, not how many got a non-null value.
      return tags.length;
    }
    
    public String getFilePath() {
      return "";
    }
    
    public long getPixelOffset() {
      return 0;
    }
  }
  /**
   * A simple Cone slice medical image that 
   * uses image processing to generate multiple images.
   */
  private static class ConeSliceImage extends XpPatternImage {
    private int imgNum = 0;
    
    public ConeSliceImage(int width, int height, XpSlice slice,
        int pxf, int n) {
      super(width, height, slice, pxf, n);
      imgNum = n;
    }
    public RenderedImage getPixelData() {
      if (bi == null) {
        // Pixels are generated on the first call and cached in bi. Unsupported formats fail here,
        // not when the image is created.
        switch (pixelFormat) {
          case RGB24u:
          case RGB32u:
            throw new RuntimeException("Unsupported pixel type for this "
               + "pattern image type");
          default:
            // Every non-RGB format shares one unsigned 16-bit raster; pixelFormat is passed on to
            // ConeSlice.
            bi = new BufferedImage(width, height,
              BufferedImage.TYPE_USHORT_GRAY);
            DataBuffer db2 = bi.getRaster().getDataBuffer();
            short[] data2 = ((DataBufferUShort) db2).getData();
            ConeSlice cs = new ConeSlice();
            // The cone offset grows with the image's place in the sequence and is spread over
            // nImages, read at render time. For example, width 256, nImages 10, imgNum 5 gives 512
            // / 5.0 = 102.4, then / 10 * 5 = 51.2, so the offset is 51 and the first position is
            // (int)(0.66 * 51) = 33.
            int offset = (int)(((2 * width) / 5.0) / 
                XpPatternImage.nImages * imgNum);
            cs.create(data2, width, height, (int)(0.66 * offset), offset, 40.0,
                false, pixelFormat);
            break;
        }
      }
      return bi;
    }
  }
  /**
   * A creator class used to generate XpMedicalImage instances for 
   * the test images.
   */
  private static class ConeSliceCreator implements XpPatternCreator {
    public XpMedicalImage createPatternImage(int width, int height,
                                             XpSlice slice, int pixelFormat,
                                             int number) {
      return new ConeSliceImage(width, height, slice, pixelFormat, number);
    }
  }
  /**
   * A simple Hazed3DCone medical image that uses image processing 
   * to generate a test image.
   */
  private static class Hazed3DConeImage extends XpPatternImage {
    private int imgNum = 0;
    
    public Hazed3DConeImage(int width, int height, XpSlice slice,
        int pxf, int n) {
      super(width, height, slice, pxf, n);
      imgNum = n;
    }
    public RenderedImage getPixelData() {
      if (bi == null) {
        // Only RGB24u is rendered. Every other format, RGB32u included, throws on the first call.
        switch (pixelFormat) {
          case RGB24u:
            // TODO Some day make RGB32u work...
            bi = new BufferedImage(width, height,
                BufferedImage.TYPE_3BYTE_BGR);
            DataBuffer db = bi.getRaster().getDataBuffer();
            byte[] data = ((DataBufferByte) db).getData();
            Hazed3DCone hc = new Hazed3DCone();
            hc.create(data, width, height,  20, 120, 50.5, 60, 180, false);
            break;
          case L16u:
          default:
            throw new RuntimeException("Unsupported pixel type for this "
               + "pattern image type");
        }
      }
      return bi;
    }
  }
  /**
   * A creator class used to generate XpMedicalImage instances for 
   * the test images.
   */
  private static class Hazed3DConeCreator implements XpPatternCreator {
    public XpMedicalImage createPatternImage(int width, int height,
                                             XpSlice slice, int pixelFormat,
                                             int number) {
      return new Hazed3DConeImage(width, height, slice, pixelFormat, number);
    }
  }
  /**
   * A simple Sphere medical image that uses 3D transformations 
   * to generate a test image.
   */
  private static class SphereImage extends XpPatternImage {
    public SphereImage(int width, int height, XpSlice slice,
        int pxf, int n) {
      super(width, height, slice, pxf, n);
    }
    public RenderedImage getPixelData() {
      if (bi == null) {
        // Only RGB24u is rendered; every other format throws on the first call.
        switch (pixelFormat) {
          case RGB24u:
            // TODO Some day make RGB32u work...
            bi = new BufferedImage(width, height,
                BufferedImage.TYPE_3BYTE_BGR);
            DataBuffer db = bi.getRaster().getDataBuffer();
            byte[] data = ((DataBufferByte) db).getData();
            Sphere chk = new Sphere();
            chk.create(data, width, height,  0, 160, 60.0, true);
            break;
          case L16u:
          default:
            throw new RuntimeException("Unsupported pixel type for this "
               + "pattern image type");
        }
      }
      return bi;
    }
  }
  /**
   * A creator class used to generate XpMedicalImage instances for 
   * the test images.
   */
  private static class SphereCreator implements XpPatternCreator {
    public XpMedicalImage createPatternImage(int width, int height,
                                             XpSlice slice, int pixelFormat,
                                             int number) {
      return new SphereImage(width, height, slice, pixelFormat, number);
    }
  }
  /**
   * A simple FingerPrints medical image that uses 2D graphics 
   * to generate a test image.
   */
  private static class FingerPrintsPatternImage extends XpPatternImage {
    public FingerPrintsPatternImage(int width, int height, XpSlice slice,
        int pxf, int n) {
      super(width, height, slice, pxf, n);
    }
    public RenderedImage getPixelData() {
      if (bi == null) {
        // Only RGB24u is rendered; every other format throws on the first call.
        switch (pixelFormat) {
          case RGB24u:
            // TODO Some day make RGB32u work...
            bi = new BufferedImage(width, height,
                BufferedImage.TYPE_3BYTE_BGR);
            DataBuffer db = bi.getRaster().getDataBuffer();
            byte[] data = ((DataBufferByte) db).getData();
            FingerPrints chk = new FingerPrints();
            chk.create(data, width, height);
            break;
          case L16u:
          default:
            throw new RuntimeException("Unsupported pixel type for this "
               + "pattern image type");
        }
      }
      return bi;
    }
  }
  /**
   * A creator class used to generate XpMedicalImage instances for 
   * the test images.
   */
  private static class FingerPrintsPatternCreator implements XpPatternCreator {
    public XpMedicalImage createPatternImage(int width, int height,
                                             XpSlice slice, int pixelFormat,
                                             int number) {
      return new FingerPrintsPatternImage(width, height, slice, pixelFormat, number);
    }
  }
  /**
   * A simple CheckerBW medical image that uses 2D graphics 
   * to generate a test image.
   */
  private static class CheckerBWPatternImage extends XpPatternImage {
    public CheckerBWPatternImage(int width, int height, XpSlice slice,
                               int pxf, int n) {
      super(width, height, slice, pxf, n);
    }
    public RenderedImage getPixelData() {
      if (bi == null) {
        // The raster is always unsigned 16-bit whatever the format; pixelFormat is only passed on
        // to CheckerBW.
        bi = new BufferedImage(width, height,
                                    BufferedImage.TYPE_USHORT_GRAY);
        DataBuffer db = bi.getRaster().getDataBuffer();
        short[] data = ((DataBufferUShort) db).getData();
        CheckerBW chk = new CheckerBW();
        chk.create(data, width, height, pixelFormat);
      }
      return bi;
    }
  }
  /**
   * A creator class used to generate XpMedicalImage instances for 
   * the test images.
   */
  private static class CheckerBWPatternCreator implements XpPatternCreator {
    public XpMedicalImage createPatternImage(int width, int height,
                                             XpSlice slice, int pixelFormat,
                                             int number) {
      return new CheckerBWPatternImage(width, height, slice, pixelFormat, number);
    }
  }
  /**
   * A simple MultiColorChecker medical image that uses 2D graphics 
   * to generate a test image.
   */
  private static class MultiColorCheckerPatternImage extends XpPatternImage {
    public MultiColorCheckerPatternImage(int width, int height, XpSlice slice,
        int pxf, int n) {
      super(width, height, slice, pxf, n);
    }
    public RenderedImage getPixelData() {
      if (bi == null) {
        // Only RGB24u is rendered; every other format throws on the first call.
        switch (pixelFormat) {
          case RGB24u:
            // TODO Some day make RGB32u work...
            bi = new BufferedImage(width, height,
                BufferedImage.TYPE_3BYTE_BGR);
            DataBuffer db = bi.getRaster().getDataBuffer();
            byte[] data = ((DataBufferByte) db).getData();
            MultiColorChecker chk = new MultiColorChecker();
            chk.create(data, width, height);
            break;
          case L16u:
          default:
            throw new RuntimeException("Unsupported pixel type for this "
               + "pattern image type");
        }
      }
      return bi;
    }
  }
  /**
   * A creator class used to generate XpMedicalImage instances for 
   * the test images.
   */
  private static class MultiColorCheckerPatternCreator implements XpPatternCreator {
    public XpMedicalImage createPatternImage(int width, int height,
                                             XpSlice slice, int pixelFormat,
                                             int number) {
      return new MultiColorCheckerPatternImage(width, height, slice, pixelFormat, number);
    }
  }
  /**
   * A simple Vertical3Color medical image that uses 2D graphics 
   * to generate a test image.
   */
  private static class Vertical3ColorPatternImage extends XpPatternImage {
    public Vertical3ColorPatternImage(int width, int height, XpSlice slice,
        int pxf, int n) {
      super(width, height, slice, pxf, n);
    }
    public RenderedImage getPixelData() {
      if (bi == null) {
        // Only RGB24u is rendered; every other format throws on the first call.
        switch (pixelFormat) {
          case RGB24u:
            // TODO Some day make RGB32u work...
            bi = new BufferedImage(width, height,
                BufferedImage.TYPE_3BYTE_BGR);
            DataBuffer db = bi.getRaster().getDataBuffer();
            byte[] data = ((DataBufferByte) db).getData();
            Vertical3Color chk = new Vertical3Color();
            chk.create(data, width, height);
            break;
          case L16u:
          default:
            throw new RuntimeException("Unsupported pixel type for this "
               + "pattern image type");
        }
      }
      return bi;
    }
  }
  /**
   * A creator class used to generate XpMedicalImage instances for 
   * the test images.
   */
  private static class Vertical3ColorPatternCreator implements XpPatternCreator {
    public XpMedicalImage createPatternImage(int width, int height,
                                             XpSlice slice, int pixelFormat,
                                             int number) {
      return new Vertical3ColorPatternImage(width, height, slice, pixelFormat, number);
    }
  }
  /**
   * A simple verticalbw medical image that uses 2D graphics 
   * to generate a test image.
   */
  private static class VerticalBWPatternImage extends XpPatternImage {
    public VerticalBWPatternImage(int width, int height, XpSlice slice,
        int pxf, int n) {
      super(width, height, slice, pxf, n);
    }
    public RenderedImage getPixelData() {
      if (bi == null) {
        // Supports RGB24u and L8u only; anything else throws on the first call.
        if (pixelFormat == RGB24u) {
          bi = new BufferedImage(width, height,
              BufferedImage.TYPE_3BYTE_BGR);
          DataBuffer db = bi.getRaster().getDataBuffer();
          byte[] data = ((DataBufferByte) db).getData();
          VerticalBW chk = new VerticalBW();
          chk.createRGB(data, width, height);
        }
        else if (pixelFormat == L8u) {
          bi = new BufferedImage(width, height,
              BufferedImage.TYPE_BYTE_GRAY);
          DataBuffer db = bi.getRaster().getDataBuffer();
          byte[] data = ((DataBufferByte) db).getData();
          VerticalBW chk = new VerticalBW();
          chk.create(data, width, height);
        }
        else
          throw new RuntimeException("Unsupported pixel type for this "
              + "pattern image type");
      }
      return bi;
    }
  }
  /**
   * A creator class used to generate XpMedicalImage instances for 
   * the test images.
   */
  private static class VerticalBWPatternCreator implements XpPatternCreator {
    public XpMedicalImage createPatternImage(int width, int height,
                                             XpSlice slice, int pixelFormat,
                                             int number) {
      return new VerticalBWPatternImage(width, height, slice, pixelFormat, number);
    }
  }
  /**
   * A simple Mandelbrot medical image that uses 2D graphics 
   * to generate a test image.
   */
  private static class MandelbrotPatternImage extends XpPatternImage {
    public MandelbrotPatternImage(int width, int height, XpSlice slice,
        int pxf, int n) {
      super(width, height, slice, pxf, n);
    }
    public RenderedImage getPixelData() {
      if (bi == null) {
        switch (pixelFormat) {
          case RGB24u:
            // TODO Some day make RGB32u work...
            bi = new BufferedImage(width, height,
                BufferedImage.TYPE_3BYTE_BGR);
            DataBuffer db = bi.getRaster().getDataBuffer();
            byte[] data = ((DataBufferByte) db).getData();
            // The palette name is built from IMAGE_FLAGS as it stands at render time. Argument 1
            // gives "palette01" and 12 gives "palette012".
            String palname = "palette0" + IMAGE_FLAGS;
            Mandelbrot mB = new Mandelbrot(data, height, width, palname);
            mB.create();
            break;
          case L16u:
          default:
            throw new RuntimeException("Unsupported pixel type for this "
               + "pattern image type");
        }
      }
      return bi;
    }
  }
  /**
   * A creator class used to generate XpMedicalImage instances for 
   * the test images.
   */
  private static class MandelbrotPatternCreator implements XpPatternCreator {
    public XpMedicalImage createPatternImage(int width, int height,
                                             XpSlice slice, int pixelFormat,
                                             int number) {
      return new MandelbrotPatternImage(width, height, slice, pixelFormat, number);
    }
  }
  /**
   * A checkered block image medical image.
   */
  private static class CheckerPatternImage extends XpPatternImage {
    public CheckerPatternImage(int width, int height, XpSlice slice,
                               int pxf, int n) {
      super(width, height, slice, pxf, n);
    }
    /**
     * Fixed per format rather than measured from the pixels, so these overrides never call
     * loadWWWL. Each width covers the full range of its format. L16 is centred on 0 because its
     * range is signed. Other formats get the same 1200/600 as the field defaults.
     */
    public double getDefaultWindowWidth() {
      switch (pixelFormat) {
        case L8u:
          return 256;
        case L10u:
          return 1024;
        case L12u:
          return 4096;
        case L16:
          return 65536;
        case L16u:
          return 65536;
      }
      return 1200;
    }
    public double getDefaultWindowLevel() {
      switch (pixelFormat) {
        case L8u:
          return 128;
        case L10u:
          return 512;
        case L12u:
          return 2048;
        case L16:
          return 0;
        case L16u:
          return 32768;
      }
      return 600;
    }
    
    /** Creates the discreet checker board blocks with min/max bounds */
    private void fillCheckerBoard(int min, int max, Graphics graphics,
                                  short[] data, int width, int height) {
      // Counts only whole 64-pixel blocks, and numBlocks divides the value of every pixel. Width
      // and height are expected to be at least CHECKER_BLOCK_DIM. Pixels past the last whole block
      // get indices of numBlocks or more.
      int horizontalBlocks = width / CHECKER_BLOCK_DIM,
          verticalBlocks = height / CHECKER_BLOCK_DIM;
      int numBlocks = horizontalBlocks * verticalBlocks; 
      /* Produces a checkered pattern */
      int pixelValue;
      int value;
      for (int y = 0; y < height; ++y) {
        int pos = y * width;
        int rowIndex = y / CHECKER_BLOCK_DIM * horizontalBlocks;
        for (int x = 0; x < width; ++x) {
          value = rowIndex + (x / CHECKER_BLOCK_DIM);
          // Each block gets one value spread linearly over [min, max) by block index. For example,
          // 256x256 gives 4 x 4 = 16 blocks, and with L12u block 5 gets 0 + 4095 * 5 / 16 =
          // 1279.6875, truncated to 1279.
          pixelValue = (int)(min + (max - min) * 
                            ((double)value / (double)(numBlocks))); 
          // The cast keeps only the low 16 bits, which the unsigned raster reads back as unsigned.
          // L16u's 65535 is stored as (short)-1 and reads as 65535. L16's negative values read
          // back between 32768 and 65535.
          data[pos + x] = (short)pixelValue; 
        }
      }
      /* Create labels on top of the checkered blocks */
      for (int v = 0; v < verticalBlocks; v++) {
        int pos; 
        pos = CHECKER_BLOCK_DIM * v * width;
        for (int h = 0; h < horizontalBlocks; h++) {
          int j = CHECKER_BLOCK_DIM * h;
          Color c;
          double perc;
          /* Changes color for number contrast purposes */
          perc = ((double)((v * horizontalBlocks) + h)) /
              (double)numBlocks;
          c = Color.white;
          // Blocks in the brighter half get black text and the rest white, so the number stays
          // readable against its block.
          if (perc > 0.5) {
            c = Color.black;
          }
          value = (int)(min + (max - min) * perc);  
          graphics.setColor(c);
          graphics.drawString(""+value, (j + (CHECKER_BLOCK_DIM / 4)),
                                        (int)(v * CHECKER_BLOCK_DIM + 
                                              (.5f * CHECKER_BLOCK_DIM)));
        }
      }      
    }
    public RenderedImage getPixelData() {
      if (bi == null) {
        // All four grey formats deeper than 8 bits share one unsigned 16-bit raster; the switch
        // below picks each one's value range.
        if (pixelFormat == L12u ||
            pixelFormat == L10u ||
            pixelFormat == L16u ||
            pixelFormat == L16) {
          bi = new BufferedImage(width, height,
                                    BufferedImage.TYPE_USHORT_GRAY);
          Graphics graphics = bi.getGraphics();
          DataBuffer db = bi.getRaster().getDataBuffer();
          short[] data = ((DataBufferUShort) db).getData();
          int min = 0, max = 0x4000;
          switch (pixelFormat) {
            case L10u:
              min = 0;
              max = 1023;
              break;
            case L12u:
              min = 0;
              max = 4095;
              break;
            case L16:
              // -Short.MAX_VALUE - 1 is -32768, the smallest short, written this way because the
              // range is symmetric around the cast.
              min = -Short.MAX_VALUE - 1;
              max = Short.MAX_VALUE;
              break;
            case L16u:
              min = 0;
              max = 65535;
              break;
          }
          fillCheckerBoard(min, max, graphics, data, width, height);
        }
        else if (pixelFormat == L8u) {
          // L8u gets an 8-bit grey raster.
          bi = new BufferedImage(width, height,
              BufferedImage.TYPE_BYTE_GRAY);
          DataBuffer db = bi.getRaster().getDataBuffer();
          byte[] b = ((DataBufferByte) db).getData();
          // TODO: Utility class that abstracts filling array of bytes
          // to arbitrary pattern and just use it here, and in the
          // similar JAMIh classes.
        }
      }
      return bi;
    }
  }
  /**
   * The concrete class used to generate XpMedicalImage instances for 
   * the GVTK test images.
   */
  private static class GvtkPatternImage extends XpPatternImage {
    public GvtkPatternImage(int width, int height, XpSlice slice,
                            int pxf, int n) {
      super(width, height, slice, pxf, n);
    }
    public RenderedImage getPixelData() {
      if (bi == null) {
        GVTK tk = new GVTK();
        // All four deep grey formats share one unsigned 16-bit raster; pixelFormat is passed on to
        // GVTK, which decides the value range.
        if ((pixelFormat == L12u ||
             pixelFormat == L10u ||
             pixelFormat == L16u ||
             pixelFormat == L16) ) {
          bi = new BufferedImage(width, height,
                                    BufferedImage.TYPE_USHORT_GRAY);
          DataBuffer db = bi.getRaster().getDataBuffer();
          short[] n = ((DataBufferUShort) db).getData();
          tk.fillWithTestPattern(n, width, height, pixelFormat, imageNumber);
        }
        else if (pixelFormat == RGB24u) {
          bi = new BufferedImage(width, height,
              BufferedImage.TYPE_3BYTE_BGR);
          DataBuffer db = bi.getRaster().getDataBuffer();
          byte[] n = ((DataBufferByte) db).getData();
          tk.fillWithColorTestPattern(n, width, height, imageNumber);
        }
        else if (pixelFormat == L8u) {
          bi = new BufferedImage(width, height,
              BufferedImage.TYPE_BYTE_GRAY);
          DataBuffer db = bi.getRaster().getDataBuffer();
          byte[] b = ((DataBufferByte) db).getData();
          tk.fillWithTestPattern(b, width, height, imageNumber);
        }
        else {
          bi = new BufferedImage(width, height,
              BufferedImage.TYPE_INT_RGB);
          DataBuffer db = bi.getRaster().getDataBuffer();
          int[] b = ((DataBufferInt) db).getData();
          // Three bytes per pixel, so index 3 * i is the first byte of pixel i.
          byte[] n = new byte[3 * width * height];
          tk.fillWithColorTestPattern(n, width, height, imageNumber);
          for (int i = 0; i < b.length; i++)
        	// set alpha to 255 
            b[i] = (255 << 24) | ((n[3 * i] & 0xff) << 16) | ((n[3 * i + 1] & 0xff) << 8) 
            | (n[3 * i + 2] & 0xff);
        }
      }
      return bi;
    }
  }
  /**
   * A creator class used to generate XpMedicalImage instances for 
   * the GVTK test images.
   */
  private static class GvtkPatternCreator implements XpPatternCreator {
    public XpMedicalImage createPatternImage(int width, int height,
                                             XpSlice slice, int pixelFormat,
                                             int number) {
      return new GvtkPatternImage(width, height, slice, pixelFormat, number);
    }
  }
  /**
   * A creator class used to generate XpMedicalImage instances for 
   * the checkered block test images.
   */
  private static class CheckerPatternCreator implements XpPatternCreator {
    public XpMedicalImage createPatternImage(int width, int height,
                                             XpSlice slice, int pixelFormat,
                                             int number) {
      return new CheckerPatternImage(width, height, slice, pixelFormat, number);
    }
  }
}
