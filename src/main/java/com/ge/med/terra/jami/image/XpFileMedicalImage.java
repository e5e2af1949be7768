/*
 * Loads an image from a file path through the AWT toolkit, converts it with
 * XpImageData.createBufferedImage and exposes it as an XpMedicalImage. Element lookups answer only
 * a fixed set of group 0x28 entries. Rescale and azimuth are fixed at identity and zero. Window
 * width and level are computed once from the pixel range.
 */
package com.ge.med.terra.jami.image;

import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpImageUtils;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.XpSlice;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.RenderedImage;

/* 
   This is a utility class to create an Medical Image directly from a file
   path.
*/ 

public class XpFileMedicalImage
  implements XpMedicalImage { 
  
  private Image img=null;
  private RenderedImage rImg=null;
  private XpSlice slice=null;
  /**
   * One flag covers both window values; the initial 256 and 128 are replaced on the first getter
   * call.
   */
  private boolean loadedDefWWWL=false;
  private double defwidth=256.0,deflevel=128.0;
  private double[] minmax = new double[2];


  public XpFileMedicalImage(String path) {
    img=Toolkit.getDefaultToolkit().createImage(path);
    // The conversion can return null, in which case getValue skips the two bit-size elements.
    rImg=XpImageData.createBufferedImage(img);
    slice= new XpSlice(this);
  }

  // Returns 0 when every element was found, 1 otherwise
  public int getValues(XpDicomElement[] a) {
    boolean ok=true;
    for (int i=0;i<a.length;i++) {
      if (getValue(a[i])==1) ok=false;
    }
    if (!ok) return 1;
    return 0;
  }
  public int getValue(XpDicomElement d) {
    // Starting at 1 means any unlisted element reports not found and leaves d.value unchanged.
    int rval=1;
    if (d.group==0x28 && d.element==0x100 && rImg!=null) {
      ColorModel cm=rImg.getColorModel();
      int[] csize=cm.getComponentSize();
      d.value=""+csize[0];
      rval=0;
    } else if (d.group==0x28 && d.element==0x101 && rImg!=null) { 
	ColorModel cm=rImg.getColorModel();
	int[] csize=cm.getComponentSize();
	d.value=""+csize[0];
	rval=0;
    } else if (d.group==0x28 && d.element==0x103) { // pixel rep
      // Pixels are reported as unsigned whatever the loaded image holds.
      d.value="0"; // unsigned pixels
      rval=0;
    } else if (d.group==0x28 && d.element==0x120) {
      d.value="65500";
      rval=0;
    }
    return rval;
  }
  public RenderedImage getPixelData() { return rImg; }
  public double getPixelDimensionX() { return slice.pixelSizeX; }
  public double getPixelDimensionY() { return slice.pixelSizeY; }
  public XpSlice getSlice() { return slice; }

  public double getDefaultWindowWidth() {
    if (!loadedDefWWWL) {
      XpImageUtils.getMinMax(this,17,minmax);
      double min=minmax[0];
      double max=minmax[1];
      // The int casts truncate, so min 0 and max 255 give width 255 and level 127 rather than
      // 127.5.
      int defWW=(int)(max-min);
      int defWL=(int)((max+min)/2.0);
      defwidth=defWW;deflevel=defWL;
      loadedDefWWWL=true;
    }
    return defwidth;
  }
  
  public double getDefaultWindowLevel() {
    if (!loadedDefWWWL) { 
      // Both getters use mode 17, so the result does not depend on which one runs first.
      XpImageUtils.getMinMax(this,17,minmax);
      double min=minmax[0];
      double max=minmax[1];
      int defWW=(int)(max-min);
      int defWL=(int)((max+min)/2.0);
      defwidth=defWW;deflevel=defWL;
      loadedDefWWWL=true;
    }

    return deflevel;
  }

  public final double getRescaleIntercept() { return 0.0; }

  public final double getRescaleSlope() { return 1.0; }

  public final double getAzimuth() { return 0.0; }

}
