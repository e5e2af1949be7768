/*
 * Presents a grey image, given either directly or drawn on demand from an XpBufferedImageProducer
 * under a key, as an XpImage tied to an XpSlice. Both constructors write the image size into the
 * caller's slice. getPixelData builds the producer image once and then reuses it. Default window
 * width and level start at 1200 and 600, are recomputed from pixel statistics on first request and
 * are cached until resetWWWL.
 */
package com.ge.med.terra.jami.filter;

import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpImageUtils;
import com.ge.med.terra.jami.XpPixelStatistics;
import com.ge.med.terra.jami.XpSlice;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.RenderedImage;

public class XpOperatorImage implements XpImage {
  public static final int HIST_EQUALIZE = 0;
  public static final int POSITIVE_STRETCH = 1;

  // member data
  private XpBufferedImageProducer bip = null;
  private int bipKey = -1;
  private BufferedImage bi = null;
  private XpSlice slice = null;

  private boolean loadedDefWWWL = false;
  private double defwidth = 1200;
  private double deflevel = 600;

  private double azimuth = 0.0;
  private XpPixelStatistics pixStats = null;
  private int stretchPolicy = HIST_EQUALIZE;

  private double rescaleIntercept = 0.0;
  private double rescaleSlope = 1.0;
  private double[] minmax = new double[2];

  /**
   * The slice passed in is changed: its width and height are overwritten.
   */
  public XpOperatorImage(BufferedImage bi, XpSlice slice) {
    this.bi = bi;
    this.slice = slice;

    // the slice takes the image dimensions
    slice.width = bi.getWidth();
    slice.height = bi.getHeight();
  }

  public XpOperatorImage(XpBufferedImageProducer bip, int bipKey, XpSlice slice) {
    this.bipKey = bipKey;
    this.bip = bip;
    this.slice = slice;
    
    // the slice takes the producer dimensions
    slice.width = bip.getWidth();
    slice.height = bip.getHeight();
  }

	/**
	 * The producer path runs only when no image exists and bipKey is not negative, so the image is
	 * built once. A key of -1 leaves the result null.
	 */
	public final RenderedImage getPixelData() {
		// build the buffered image if we don't have an instance of it.
		if ((this.bi == null) && (this.bip != null) && (this.bipKey >= 0)) {
			int width = this.bip.getWidth();
			int height = this.bip.getHeight();
			int bufferedImageType = this.bip.getBufferedImageType();
			bi = new BufferedImage(width, height, bufferedImageType);
			this.bip.fillBufferedImage(this.bi, this.bipKey);
		}

		return bi;
    }

    public final DataBuffer getDataBuffer() {
		return ((BufferedImage)this.getPixelData()).getRaster().getDataBuffer();
    }


  public double getPixelDimensionX() {
      return this.slice.pixelSizeX;
  }

  public double getPixelDimensionY() {
      return this.slice.pixelSizeY;
  }

  public XpSlice getSlice() {
    return this.slice;
  }

  /**
   * This does not clear the cached window. Call resetWWWL so that the next default request uses
   * the new policy.
   */
  public void setStretchPolicy(int stretchPolicy) {
    this.stretchPolicy = stretchPolicy;
  }

    public final double getDefaultWindowWidth() {
        if (!loadedDefWWWL) {
            stretchWWWL();
            loadedDefWWWL = true;
        }
        return defwidth;
  }

    public final double getDefaultWindowLevel() {
        if (!loadedDefWWWL) {
            stretchWWWL();
            loadedDefWWWL = true;
        }
        return deflevel;
  }

  public final double getRescaleIntercept() {
    return this.rescaleIntercept;
  }

  public final double getRescaleSlope() {
    return this.rescaleSlope;
  }

  public final void resetWWWL() {
        loadedDefWWWL = false;
    }

  /**
   * Spans the full pixel range. For example, min −1000 and max 3000 give width 4000 and level
   * 1000. Under POSITIVE_STRETCH, a positive max moves min to 0, giving width 3000 and level 1500.
   * The int casts truncate toward zero, so a mid of 1500.5 becomes 1500. Rescale slope and
   * intercept are not applied here.
   */
  public final void stretchWWWL() {
      this.getPixelStatistics(16);

      double min = pixStats.getMin();
      double max = pixStats.getMax();

      double startMin = min;
      if ((this.stretchPolicy == POSITIVE_STRETCH) && (max > 0.0))
        min = 0.0;

      // figure out sizes
      double range = max - min;
      double mid = ((max + min)/2.0);

      this.defwidth = (int)range;
      this.deflevel = (int)mid;
    }

    /**
     * The first call keeps the object that calcStats returns. Later calls pass that object back to
     * calcStats and ignore any return value.
     */
    private XpPixelStatistics getPixelStatistics(int size) {
        if (pixStats == null) {
            this.pixStats = XpImageUtils.calcStats(this, size, null);
        } else {
            XpImageUtils.calcStats(this, size, this.pixStats);
        }
        return this.pixStats;
    }

  /**
   * Nothing in this class changes it from 0.0.
   */
  public final double getAzimuth() {
        return this.azimuth;
    }

  public final void setRescaleIntercept(double rescaleIntercept) {
      this.rescaleIntercept = rescaleIntercept;
    }

  public final void setRescaleSlope(double rescaleSlope) {
      this.rescaleSlope = rescaleSlope;
    }

}
