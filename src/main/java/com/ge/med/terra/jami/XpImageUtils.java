/*
 * Static helpers for raster images: nearest-neighbour downsampling, per-component differences
 * between two RGB images, ImageIO reading and writing, Swing frames that show images and histogram
 * plots, and pixel statistics and histograms over whole images, bit-masked regions or voxel
 * volumes. The statistics methods read the backing DataBuffer array directly as short, byte or int
 * samples. They collect min, max, sum and sum of squares on raw values, then map the results
 * through slope*raw+intercept. The histogram methods need those statistics first, because bucket
 * width comes from the min-max range. calcShapeLength and gehcAzimuth reuse static scratch
 * objects, so those objects keep state from one call to the next.
 */
package com.ge.med.terra.jami;

import com.ge.med.idc.XjImage;
import com.ge.med.jnu.statistics.JnHistogram;
import com.ge.med.terra.jami.image.XjMedicalImage;
import com.ge.med.terra.jami.j3d.J3DVolumeModel;
import com.ge.med.terra.jami.plot.XpPlotModel;
import com.ge.med.terra.jami.plot.XpPlotter;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Holds only static members; the private constructor further down stops anyone creating instances.
 */
public final class XpImageUtils {
  /**
   * Pixel Difference Struct. Stores absolute difference and RMS difference on
   * per bank basis.
   **/
  public static final class PixelDiff {
    /**
     * Per-bank sum of absolute component differences; diff() puts the values it names B, G and R
     * into indexes 0, 1 and 2.
     */
    public long[] diff = null;

    /**
     * diff() first adds squared differences here, then replaces each sum with the square root of
     * its mean over the pixel count.
     */
    public double[] rms = null;

    /**
     * Length of both arrays; toString walks exactly this many entries, so it must not exceed
     * either array.
     */
    public int nbanks = 0;

    /**
     * Both arrays start zeroed at length nbanks; a negative nbanks throws
     * NegativeArraySizeException.
     */
    public PixelDiff(int nbanks) {
      this.nbanks = nbanks;
      diff = new long[this.nbanks];
      rms = new double[this.nbanks];
    }

    @Override
    public String toString() {
      // Puts commas only between entries, e.g. nbanks 2 with diff {4,7} and rms {1.0,2.5} gives
      // "absdiff=[4,7]  rms=[1.0,2.5]".
      String text = "absdiff=[";

      for (int i = 0; i < this.nbanks; i++) {
        text += this.diff[i];

        if (i < (this.nbanks - 1)) {
          text += ",";
        }
      }

      text += "]" + "  rms=[";

      for (int i = 0; i < this.nbanks; i++) {
        text += this.rms[i];

        if (i < (this.nbanks - 1)) {
          text += ",";
        }
      }

      text += "]";

      return text;
    }
  }

  /**
   * Downsample image to a target width/height. This is a primitive downsample
   * algoritm.
   * 
   * @param image image to downSample
   * @param nwidth target width
   * @param nheight target height
   * @return RenderedImage downsampled image.
   **/
  public static RenderedImage downSample(BufferedImage image, int nwidth, int nheight) {
    // If the type matches none of the three branches below, the input image itself is returned as
    // is.
    BufferedImage ds_img = image;
    int itype = image.getType();
    int width = image.getWidth();
    int height = image.getHeight();
    DataBuffer t_db = image.getRaster().getDataBuffer();
    // Every source index adds this offset, so a buffer whose data starts past element 0 is still
    // read at the right place.
    int offset = t_db.getOffset();

    int inc_x = 0;
    int inc_y = 0;

    // Step in source pixels per target pixel, truncated: width 1000 and nwidth 300 give 3, so
    // target column l reads source column 3*l. A target larger than the source gives step 0 and
    // copies source pixel (0,0) everywhere. A target size of 0 makes the BufferedImage constructor
    // below throw IllegalArgumentException.
    inc_x = (int) ((double) width / nwidth);
    inc_y = (int) ((double) height / nheight);

    // This branch expects a DataBufferByte with three interleaved bytes per pixel and rows packed
    // at width*3 with no padding; any other custom layout gives a ClassCastException or wrong
    // indexes.
    if (itype == BufferedImage.TYPE_CUSTOM) {
      byte[] ba1 = ((DataBufferByte) t_db).getData();
      ds_img = new BufferedImage(nwidth, nheight, BufferedImage.TYPE_3BYTE_BGR);

      byte[] nba1 = ((DataBufferByte) ds_img.getRaster().getDataBuffer()).getData();

      for (int j = 0; j < nheight; j++) {
        for (int l = 0; l < nwidth; l++) {
          int tmp = 0;
          int sidx1 = 0;

          tmp = inc_y * j;
          sidx1 = inc_x * l;

          // Target pixel l of row j starts at byte j*nwidth*3 + l*3; e.g. nwidth 4, j 1, l 2 gives
          // byte 18. The source uses the same form with tmp and sidx1.
          if ((tmp >= 0) && (tmp < height) && (sidx1 >= 0) && (sidx1 < width)) {
            // Reverse the component order of each pixel
            nba1[(j * (nwidth * 3)) + (l * 3)] = ba1[offset + (tmp * (width * 3)) + (sidx1 * 3) + 2];
            nba1[(j * (nwidth * 3)) + (l * 3) + 1] = ba1[offset + (tmp * (width * 3)) + (sidx1 * 3) + 1];
            nba1[(j * (nwidth * 3)) + (l * 3) + 2] = ba1[offset + (tmp * (width * 3)) + (sidx1 * 3)];
          }
        }
      }
    } else if (itype == BufferedImage.TYPE_3BYTE_BGR) {
      // Source and target share the BGR byte layout, so the bytes are copied in the same order.
      byte[] ba1 = ((DataBufferByte) t_db).getData();

      ds_img = new BufferedImage(nwidth, nheight, BufferedImage.TYPE_3BYTE_BGR);
      byte[] nba = ((DataBufferByte) ds_img.getRaster().getDataBuffer()).getData();

      for (int j = 0; j < nheight; j++) {
        for (int l = 0; l < nwidth; l++) {
          int tmp = 0;
          int sidx1 = 0;

          tmp = inc_y * j;
          sidx1 = inc_x * l;

          if ((tmp >= 0) && (tmp < height) && (sidx1 >= 0) && (sidx1 < width)) {
            nba[(j * (nwidth * 3)) + (l * 3)] = ba1[offset + (tmp * (width * 3)) + (sidx1 * 3)];
            nba[(j * (nwidth * 3)) + (l * 3) + 1] = ba1[offset + (tmp * (width * 3)) + (sidx1 * 3) + 1];
            nba[(j * (nwidth * 3)) + (l * 3) + 2] = ba1[offset + (tmp * (width * 3)) + (sidx1 * 3) + 2];
          }
        }
      }
    } else if (itype == BufferedImage.TYPE_INT_RGB) {
      // One packed int per pixel, so indexes are row*width+column without the factor 3.
      int[] ba1 = ((DataBufferInt) t_db).getData();

      ds_img = new BufferedImage(nwidth, nheight, BufferedImage.TYPE_INT_RGB);
      int[] nba = ((DataBufferInt) ds_img.getRaster().getDataBuffer()).getData();

      for (int j = 0; j < nheight; j++) {
        for (int l = 0; l < nwidth; l++) {
          int tmp = 0;
          int sidx1 = 0;

          tmp = inc_y * j;
          sidx1 = inc_x * l;

          if ((tmp >= 0) && (tmp < height) && (sidx1 >= 0) && (sidx1 < width)) {
            nba[(j * (nwidth)) + (l)] = ba1[offset + (tmp * (width)) + (sidx1)];
          }
        }
      }
    }

    return ds_img;
  }

  /**
   * * Calculate the difference between two images of same dimensions,
   * populating output image with the signed per-component differences. Returns
   * PixelDiff struct containing absolute and RMS difference for each color
   * component.
   */
  public static PixelDiff diff(BufferedImage inimg1, BufferedImage inimg2, BufferedImage outimg) {
    // get image types
    int itype1 = inimg1.getType();
    int itype2 = inimg2.getType();
    // Every branch below casts the output buffer to DataBufferByte and writes three bytes per
    // input pixel, so outimg must be byte-backed and at least that large.
    int otype = outimg.getType();

    // get raster data
    DataBuffer t_db1 = inimg1.getRaster().getDataBuffer();
    DataBuffer t_db2 = inimg2.getRaster().getDataBuffer();
    DataBuffer t_dbout = outimg.getRaster().getDataBuffer();

    // Always three banks. If the pair of types matches no branch, the result stays all zero and
    // outimg is left alone.
    PixelDiff diff = new PixelDiff(3);

    // This pairing matches in either argument order; one image is read as packed ints and the
    // other as three interleaved bytes per pixel.
    if (
    // inlinear vs interleaved
    ((itype1 == BufferedImage.TYPE_INT_RGB) && (itype2 == BufferedImage.TYPE_CUSTOM)) ||

        ((itype2 == BufferedImage.TYPE_INT_RGB) && (itype1 == BufferedImage.TYPE_CUSTOM))) {
      int[] inlin = null;
      byte[] ininter = null;
      byte[] outbytes = ((DataBufferByte) t_dbout).getData();

      if (itype1 == BufferedImage.TYPE_INT_RGB) {
        inlin = ((DataBufferInt) t_db1).getData();
        ininter = ((DataBufferByte) t_db2).getData();
      } else {
        // itype2 is inlin
        inlin = ((DataBufferInt) t_db2).getData();
        ininter = ((DataBufferByte) t_db1).getData();
      }

      // The loop runs once per packed int, so the interleaved array must hold at least three times
      // as many bytes.
      for (int idx = 0; idx < inlin.length; idx++) {
        // Interleaved bytes: BLUE first, then GREEN, then RED
        byte B1 = ininter[(3 * idx) + 0];
        byte G1 = ininter[(3 * idx) + 1];
        byte R1 = ininter[(3 * idx) + 2];

        int x_array = (int) inlin[idx];

        // Takes bits 16-23, 8-15 and 0-7 of the packed int as three separate byte components.
        byte B2 = (byte) ((x_array >> 16) & 0xFF);
        byte G2 = (byte) ((x_array >> 8) & 0xFF);
        byte R2 = (byte) ((x_array >> 0) & 0xFF);

        // Differences here are always packed image minus interleaved image, whichever of inimg1
        // and inimg2 holds which type.
        int Rdiff = (R2 - R1);
        int Gdiff = (G2 - G1);
        int Bdiff = (B2 - B1);

        // Squared differences build up in rms as sums until the square root and division after the
        // loop.
        int Rrms = Rdiff * Rdiff;
        int Grms = Gdiff * Gdiff;
        int Brms = Bdiff * Bdiff;

        diff.diff[0] += Math.abs(Bdiff);
        diff.diff[1] += Math.abs(Gdiff);
        diff.diff[2] += Math.abs(Rdiff);

        diff.rms[0] += Brms;
        diff.rms[1] += Grms;
        diff.rms[2] += Rrms;

        // The (byte) cast keeps only the low 8 bits, so a difference outside -128..127 wraps; e.g.
        // 200 is stored as -56.
        outbytes[(3 * idx) + 0] = (byte) Rdiff;
        outbytes[(3 * idx) + 1] = (byte) Gdiff;
        outbytes[(3 * idx) + 2] = (byte) Bdiff;
      }

      // Square root of the mean squared difference per bank; an empty image divides 0 by 0 and
      // gives NaN.
      diff.rms[0] = Math.sqrt((diff.rms[0] / inlin.length));
      diff.rms[1] = Math.sqrt((diff.rms[1] / inlin.length));
      diff.rms[2] = Math.sqrt((diff.rms[2] / inlin.length));
    } else if ((itype1 == BufferedImage.TYPE_CUSTOM) && (itype2 == BufferedImage.TYPE_CUSTOM)) {
      byte[] inb1 = null;
      byte[] inb2 = null;
      byte[] outbytes = ((DataBufferByte) t_dbout).getData();
      inb1 = ((DataBufferByte) t_db1).getData();
      inb2 = ((DataBufferByte) t_db2).getData();

      for (int i = 0; i < inb1.length; i += 3) {
        byte Ba = inb1[i + 0];
        byte Ga = inb1[i + 1];
        byte Ra = inb1[i + 2];
        byte Bb = inb2[i + 0];
        byte Gb = inb2[i + 1];
        byte Rb = inb2[i + 2];

        // In this branch the differences are second image minus first image.
        int Rdiff = (Rb - Ra);
        int Gdiff = (Gb - Ga);
        int Bdiff = (Bb - Ba);

        int Rrms = Rdiff * Rdiff;
        int Grms = Gdiff * Gdiff;
        int Brms = Bdiff * Bdiff;

        diff.diff[0] += Math.abs(Bdiff);
        diff.diff[1] += Math.abs(Gdiff);
        diff.diff[2] += Math.abs(Rdiff);

        diff.rms[0] += Brms;
        diff.rms[1] += Grms;
        diff.rms[2] += Rrms;

        outbytes[i + 0] = (byte) Rdiff;
        outbytes[i + 1] = (byte) Gdiff;
        outbytes[i + 2] = (byte) Bdiff;
      }

      // Pixel count is bytes / 3; e.g. 30000 bytes give 10000 pixels.
      int denom = inb1.length / 3;
      diff.rms[0] = Math.sqrt(diff.rms[0] / denom);
      diff.rms[1] = Math.sqrt(diff.rms[1] / denom);
      diff.rms[2] = Math.sqrt(diff.rms[2] / denom);
    }

    // This is a separate if, not else-if, but its type pair cannot match either earlier condition,
    // so at most one branch runs.
    if ((itype1 == BufferedImage.TYPE_INT_RGB) && (itype2 == BufferedImage.TYPE_INT_RGB)) {
      byte[] outbytes = ((DataBufferByte) t_dbout).getData();
      int[] ina = ((DataBufferInt) t_db1).getData();
      int[] inb = ((DataBufferInt) t_db2).getData();

      // The loop length comes from inb, so ina must be at least as long; differences are second
      // minus first.
      for (int i = 0; i < inb.length; i++) {
        int t_ina = ina[i];

        byte B1 = (byte) ((t_ina >> 16) & 0xFF);
        byte G1 = (byte) ((t_ina >> 8) & 0xFF);
        byte R1 = (byte) ((t_ina >> 0) & 0xFF);

        int t_inb = inb[i];

        byte B2 = (byte) ((t_inb >> 16) & 0xFF);
        byte G2 = (byte) ((t_inb >> 8) & 0xFF);
        byte R2 = (byte) ((t_inb >> 0) & 0xFF);

        int Rdiff = (R2 - R1);
        int Gdiff = (G2 - G1);
        int Bdiff = (B2 - B1);

        int Rrms = Rdiff * Rdiff;
        int Grms = Gdiff * Gdiff;
        int Brms = Bdiff * Bdiff;

        diff.diff[0] += Math.abs(Bdiff);
        diff.diff[1] += Math.abs(Gdiff);
        diff.diff[2] += Math.abs(Rdiff);

        diff.rms[0] += Brms;
        diff.rms[1] += Grms;
        diff.rms[2] += Rrms;

        outbytes[(3 * i) + 0] = (byte) Rdiff;
        outbytes[(3 * i) + 1] = (byte) Gdiff;
        outbytes[(3 * i) + 2] = (byte) Bdiff;
      }

      // Mean over the pixel count; empty arrays give NaN.
      diff.rms[0] = Math.sqrt((diff.rms[0] / inb.length));
      diff.rms[1] = Math.sqrt((diff.rms[1] / inb.length));
      diff.rms[2] = Math.sqrt((diff.rms[2] / inb.length));
    }

    return diff;
  }

  /** * Write <CODE>image</code> to file <CODE>fileName</code> with * format
   * <CODE>fmt</code>.**/
  public static void imageSave(RenderedImage image, String fmt, String fileName) {
    // An IOException is only printed to stderr, and ImageIO.write returning false for a format
    // with no writer is not checked, so the caller gets no sign of failure.
    try {
      File f = new File(fileName);
      ImageIO.write(image, fmt, f);
    } catch (IOException e) {
      System.err.println("ERROR: Writing to " + fileName);
    }
  }

  /**
   * Paints the component into a new ARGB image of the component's size.
   **/
  public static BufferedImage genImage(JComponent comp) {
    // Uses the component's current size; a component with zero width or height (e.g. before
    // layout) makes the constructor throw IllegalArgumentException.
    BufferedImage bImage = new BufferedImage(comp.getWidth(), comp.getHeight(), BufferedImage.TYPE_INT_ARGB);
    comp.paint(bImage.getGraphics());

    return bImage;
  }

  /**
   * Use the ImageIO reader plugins to read <CODE>Image</CODE> from
   * <CODE>fileName</CODE>. Returns null if it fails to read.
   **/
  public static BufferedImage imageRead(String fileName) {
    BufferedImage bImage = null;

    try {
      File f = new File(fileName);
      // ImageIO.read also returns null when no registered reader recognises the file, so null
      // covers both that case and an IOException.
      bImage = ImageIO.read(f);
    } catch (IOException e) {
      System.err.println("ERROR: Reading from " + fileName);
    }

    return bImage;
  }

  /**
   * Shows the panel from getHistogram in a new packed, visible frame titled "Histogram" and
   * returns the panel rather than the frame.
   */
  public static JComponent displayHistogram(RenderedImage image, int bucketSize, String seriesName) {
    JFrame jf = new JFrame("Histogram");

    JPanel graphPanel = getHistogram(image, bucketSize, seriesName);
    jf.setContentPane(graphPanel);
    jf.pack();
    jf.setVisible(true);

    return graphPanel;
  }

  /**
   * Plots the histogram of every pixel with shorts read as signed. bucketSize only spaces the x
   * values of the points; it does not set bucket width or the number of buckets.
   */
  public static JPanel getHistogram(RenderedImage image, int bucketSize, String seriesName) {
    XpComponentSave cs = new XpComponentSave();
    // Identity rescale (slope 1, intercept 0), signed samples and step 1; only min and max are
    // used, as the x origin of the plot.
    XpPixelStatistics stats = calcStats(image, 1.0, 0.0, 1, 1, null);

    Point2D.Double p2d = new Point2D.Double();

    // The length of this histogram's array sets how many points are plotted.
    JnHistogram jhist = new JnHistogram(80);

    calcHistogram(image, 1, 1, jhist);

    int[] h_array = jhist.histogram;
    double[] minmax = new double[2];

    minmax[0] = stats.getMin();
    minmax[1] = stats.getMax();

    int bucket = h_array.length;

    XpPlotModel gpm = new XpPlotModel();
    XpPlotter xpgp = new XpPlotter(gpm);
    gpm.clearWaveforms();

    // The series opens with (0,0) and (min,0) so the line starts at the baseline, then adds one
    // point per bucket at x = bucketSize*i + min; e.g. min 10 and bucketSize 4 give x values 10,
    // 14, 18 and so on.
    java.util.ArrayList obsList = new java.util.ArrayList();

    obsList.add(new Point2D.Double(0, 0));
    obsList.add(new Point2D.Double(minmax[0], 0));

    for (int i = 0; i < bucket; i++) {
      obsList.add(new Point2D.Double(bucketSize * i + minmax[0], h_array[i]));
    }

    gpm.addWaveform(obsList, seriesName);

    // The plotter is returned as the JPanel, so its type must be a JPanel.
    return xpgp;
  }

  /**
   * Vendor specific method for calculating the azimuth of a scout image.
   * Returns 270.0 for a localizer with scout type 2, otherwise 0.0.
   **/
  public static double gehcAzimuth(XpMedicalImage image) {
    // The value goes into the shared static imgtype element, which every call reuses; the return
    // code of this read is ignored.
    image.getValue(imgtype);

    double azimuth = 0;

    // Concatenating with "" turns a null value into "null", so a missing value cannot throw here
    // and simply fails the substring test.
    if (("" + imgtype.value).indexOf("LOCALIZER") >= 0) {
      // Look for longitudanal scoutType
      if (image.getValue(scouttype) == 0) {
        // need more checks here to verify scouttype is good
        if ((scouttype.value instanceof Integer) && (((Integer) scouttype.value).intValue() == 2)) {
          azimuth = 270.0;
        } else {
          azimuth = 0;
        }
      }
    }

    return azimuth;
  }

  private static final double EPSILON = .00001;

  /**
   * Scratch buffer of six doubles, the size PathIterator.currentSegment needs for its largest
   * segment; it is static, so every calcShapeLength call shares it.
   */
  private static double[] _reg = new double[6];

  /**
   * Calculate the length of a shape, flattened to a tolerance of 0.5 and scaled
   * by xsf and ysf.
   **/
  public static double calcShapeLength(Shape shape, double xsf, double ysf) {
    double len = 0;
    double old_x = 0;
    double old_y = 0;
    boolean firstpoint = false;
    int inum = 0;

    int rule;

    // A flattening iterator with flatness 0.5 approximates curves with straight LINETO segments;
    // SEG_CLOSE matches no case below and adds no length.
    PathIterator p = shape.getPathIterator(null, 0.5);

    while (p.isDone() == false) {
      rule = p.currentSegment(_reg);

      double x_pt = _reg[0];
      double y_pt = _reg[1];

      // Worked case: MOVETO (0,0) then LINETO (3,4) with xsf 2 and ysf 1 gives dx 6 and dy 4, so
      // length is sqrt(52), about 7.21.
      switch (rule) {
        case PathIterator.SEG_MOVETO:
          old_x = x_pt;
          old_y = y_pt;
          firstpoint = true;

          break;

        case PathIterator.SEG_LINETO:
          // A LINETO that comes before any MOVETO only sets the start point and adds no length.
          if (firstpoint == false) {
            old_x = x_pt;
            old_y = y_pt;
            firstpoint = true;
          } else {
            // Calculate scaled length
            double sw = xsf;
            double sh = ysf;
            double dx = (x_pt - old_x) * sw;
            double dy = (y_pt - old_y) * sh;

            len += Math.sqrt((dx * dx) + (dy * dy));

            old_x = x_pt;
            old_y = y_pt;
          }

          break;
      }

      inum++;
      p.next(); // Move Ahead

      if (p.isDone() == true) {
        break;
      }
    }

    return len;
  }

  /** * Displays the given image to a JFrame and returns a JFrame reference.**/
  public static JFrame displayImage(RenderedImage image) {
    // Delegates with the default title "Image".
    return displayImage(image, "Image");
  }

  /**
   * Displays the given image in a JFrame with the given title and returns a
   * JFrame reference.
   **/
  public static JFrame displayImage(RenderedImage image, String title) {
    int width = image.getWidth();
    int height = image.getHeight();

    // The panel's preferred size is the image size, so pack() sizes the frame to fit the image.
    JComponent comp = new ImagePanel(image);

    JFrame jf = new JFrame(title);
    jf.setContentPane(comp);
    jf.pack();
    jf.setVisible(true);

    return jf;
  }

  /**
   * Display the given image in a JFrame sized to the slice and returns a JFrame
   * reference.
   **/
  public static JFrame displayImage(XpMedicalImage image, String title) {
    // Slice columns give the width and slice rows give the height.
    int width = image.getSlice().getSliceColumns();
    int height = image.getSlice().getSliceRows();

    // The preferred size is set before pack() so the frame fits the slice.
    XpImageViewport comp = new XpImageViewport(); // Image of certain size
    comp.setPreferredSize(new Dimension(width, height));

    comp.addImage(image);

    JFrame jf = new JFrame(title);
    jf.setContentPane(comp);
    jf.pack();
    jf.setVisible(true);

    return jf;
  }

  /**
   * Display the given image in a JFrame sized to the slice and returns a JFrame
   * reference.
   **/
  public static JFrame displayImage(XjImage image, String title) {
    // Wraps the XjImage and uses the XpMedicalImage overload, which needs XjMedicalImage to be an
    // XpMedicalImage.
    JFrame jf = displayImage(new XjMedicalImage(image), title);

    return jf;
  }

  /**
   * Prints the four 8-bit channels of a packed ARGB int, e.g. 0x80FF0010 prints ALPHA=128 RED=255
   * GREEN=0 BLUE=16; & 0xff after each shift strips sign extension, so alpha 0x80 prints 128, not
   * -128.
   */
  public static void printARGB(int pixel) {
    long alpha = (pixel >> 24) & 0xff;
    long red = (pixel >> 16) & 0xff;
    long green = (pixel >> 8) & 0xff;
    long blue = (pixel) & 0xff;

    System.out.println("ALPHA=" + alpha + " RED=" + red + " GREEN=" + green + " BLUE=" + blue);
  }

  /**
   * Utility class to display an image in a panel.
   **/
  public static class ImagePanel extends JPanel {
    private RenderedImage image = null;

    /**
     * The image must not be null, because its width and height are read at once for the preferred
     * size.
     */
    public ImagePanel(RenderedImage i) {
      super();
      image = i;
      setPreferredSize(new Dimension(image.getWidth(), image.getHeight()));
    }

    @Override
    public void paintComponent(Graphics g) {
      Graphics2D g2d = (Graphics2D) g;
      // Draws the image at the panel origin on every repaint, using the reference kept from
      // construction.
      g2d.drawRenderedImage(image, null);
    }
  }

  /**
   * Utility method to display image histogram values to a JFrame.
   */
  public static JComponent displayHistogram(int[] hist, int min, int max, String seriesName) {
    int h_array[] = hist;

    XpPlotModel gpm = new XpPlotModel();
    XpPlotter xpgp = new XpPlotter(gpm);
    gpm.clearWaveforms();

    java.util.ArrayList obsList = new java.util.ArrayList();

    // Spreads the inclusive range max-min+1 over the bins; e.g. min 0, max 255 and 64 bins give
    // 4.0, so points fall at x 0, 4, 8 and so on. An empty array gives Infinity here, but the loop
    // then adds no points.
    double binSize = (double) (max - min + 1) / h_array.length;

    // Same baseline points as getHistogram, so both plots start at the axis.
    obsList.add(new Point2D.Double(0, 0));
    obsList.add(new Point2D.Double(min, 0));

    double tmin = min;

    for (int i = 0; i < h_array.length; i++) {
      obsList.add(new Point2D.Double(tmin, h_array[i]));
      tmin += binSize;
    }

    gpm.addWaveform(obsList, seriesName);

    // The frame is shown here, but the plotter is what is returned.
    JFrame jf = new JFrame("Histogram");
    jf.setContentPane(xpgp);
    jf.pack();
    jf.setVisible(true);

    return xpgp;
  }

  /**
   * A BufferedImage hands over its live raster; any other RenderedImage goes through getData,
   * which builds a copy of the whole image. A null image gives null, and callers that dereference
   * the result then throw NullPointerException.
   */
  private static Raster getRaster(RenderedImage image) {
    Raster r = null;

    if (image != null) {
      if (image instanceof BufferedImage) {
        r = ((BufferedImage) image).getRaster();
      } else {
        r = image.getData();
      }
    }

    return r;
  }

  private XpImageUtils() {}

  private static double square(double x) {
    return x * x;
  }

  /**
   * Takes pixel data, rescale slope and intercept, and pixel representation from the image, then
   * uses the main calcStats.
   */
  public static XpPixelStatistics calcStats(XpImage image, int step, XpPixelStatistics stats) {
    return calcStats(image.getPixelData(), image.getRescaleSlope(), image.getRescaleIntercept(),
        getPixelRepresentation(image), step, stats);
  }

  /**
   * Returns false only for a null image. If computing stats throws, minmax is set to 0 and 1200
   * and true is still returned. bucketSize is passed on as the sampling step, and minmax needs at
   * least two slots.
   */
  public static boolean getMinMax(XpImage image, int bucketSize, double[] minmax) {
    boolean success = false;
    if (image == null) {
      return success;
    }
    try {
      XpPixelStatistics stats;
      stats = calcStats(image, bucketSize, null);
      minmax[0] = stats.getMin();
      minmax[1] = stats.getMax();
    } catch (Exception e) {
      minmax[0] = 0.0;
      minmax[1] = 1200.0;
    }

    success = true;

    return success;
  }

  /* Thread safe pixel statistics calculation */
  public static XpPixelStatistics calcStats(RenderedImage image, double slope, double intercept, int step,
      XpPixelStatistics stats) {
    // Fixes the pixel representation at 1, so short samples are read as signed.
    return calcStats(image, slope, intercept, 1, step, stats);
  }

  /**
   * Samples every step-th pixel in x and y, gathers raw min, max, sum and sum of squares, then
   * rescales them and derives mean and sample variance.
   */
  public static XpPixelStatistics calcStats(
      RenderedImage image,
      double slope,
      double intercept,
      int pixelRepresentation,
      int step,
      XpPixelStatistics stats) {
    // A non-null stats object is reset and filled in place, so the same instance comes back to the
    // caller.
    if (stats == null) {
      stats = new XpPixelStatistics();
    }

    // make sure its resets
    stats.resetStatistics();

    final double m = slope;
    final double b = intercept;

    // Indexes are offset + y*width + x, with the image width as row stride, so one sample per
    // pixel and no row padding are assumed.
    int width = image.getWidth();
    int height = image.getHeight();

    Raster t_raster = getRaster(image);

    int minX = t_raster.getMinX();
    int minY = t_raster.getMinY();

    int maxX = minX + width;
    int maxY = minY + height;

    stats.bounds.setBounds(minX, minY, width, height);

    DataBuffer t_db = t_raster.getDataBuffer();
    int offset = t_db.getOffset();

    short[] short_raster = null;
    byte[] byte_raster = null;
    int[] int_raster = null;

    // If the buffer is none of these types (e.g. float), every loop is skipped, npixels stays 0,
    // and min, max and mean all end up equal to the intercept.
    if (t_db instanceof DataBufferUShort) {
      short_raster = ((DataBufferUShort) t_db).getData();
    } else if (t_db instanceof DataBufferShort) {
      short_raster = ((DataBufferShort) t_db).getData();
    } else if (t_db instanceof DataBufferByte) {
      byte_raster = ((DataBufferByte) t_db).getData();
    } else if (t_db instanceof DataBufferInt) {
      int_raster = ((DataBufferInt) t_db).getData();
    }

    int cpixel = 0;

    // Sentinel values let the first sample set both min and max; they are replaced with 0 further
    // down if no sample was read.
    stats.min = Double.MAX_VALUE;
    stats.max = -Double.MAX_VALUE;

    if (short_raster != null) {
      // step must be at least 1: step 0 never moves the loop forward, while step 2 reads one pixel
      // in four.
      for (int orgY = minY; orgY < maxY; orgY += step) {
        for (int orgX = minX; orgX < maxX; orgX += step) {
          // Representation 0 reads shorts as unsigned through & 0xFFFF, so a stored -1 becomes
          // 65535; any other value reads them as signed.
          cpixel =
              (pixelRepresentation == 0)
                  ? (short_raster[offset + (orgY * width) + orgX] & 0xFFFF) : short_raster[offset + (orgY * width) + orgX];

          if (cpixel < stats.min) {
            stats.min = cpixel;
          }

          if (cpixel > stats.max) {
            stats.max = cpixel;
          }

          // Casting to double before squaring matters, because an unsigned square can reach
          // 65535², which is past the int range.
          stats.sumSq += ((double) cpixel * cpixel);
          stats.sum += cpixel;
          stats.npixels++;
        }
      }
    } else if (byte_raster != null) {
      for (int orgY = minY; orgY < maxY; orgY += step) {
        for (int orgX = minX; orgX < maxX; orgX += step) {
          cpixel = byte_raster[offset + (orgY * width) + orgX] & 0xFF;

          if (cpixel < stats.min) {
            stats.min = cpixel;
          }

          if (cpixel > stats.max) {
            stats.max = cpixel;
          }

          // A byte squared is at most 65025, so int arithmetic is enough here.
          stats.sumSq += (cpixel * cpixel);
          stats.sum += cpixel;
          stats.npixels++;
        }
      }
    } else if (int_raster != null) {
      for (int orgY = minY; orgY < maxY; orgY += step) {
        for (int orgX = minX; orgX < maxX; orgX += step) {
          cpixel = int_raster[offset + (orgY * width) + orgX];

          if (cpixel < stats.min) {
            stats.min = cpixel;
          }

          if (cpixel > stats.max) {
            stats.max = cpixel;
          }

          stats.sumSq += ((double) cpixel * cpixel);
          stats.sum += cpixel;
          stats.npixels++;
        }
      }
    }

    stats.min = stats.min == Double.MAX_VALUE ? 0 : stats.min;
    stats.max = stats.max == -Double.MAX_VALUE ? 0 : stats.max;

    // Mean of the raw values; 0 when no pixel was sampled.
    stats.mean = stats.npixels != 0 ? stats.sum / stats.npixels : 0;

    // Apply TRANSFORMATION to Calculated Statisitcs
    stats.mean = (m * stats.mean) + b;
    // With a negative slope this mapping makes stats.min larger than stats.max.
    stats.max = (m * stats.max) + b;
    stats.min = (m * stats.min) + b;
    // Σ(m·v+b)² expands to m²Σv² + 2mbΣv + nb², which needs the raw sum, so sum is rescaled only
    // after this line. E.g. values 1 and 3 with m 2 and b 10: 4·10 + 40·4 + 2·100 = 400, which
    // equals 12² + 16².
    stats.sumSq = (square(m) * stats.sumSq)
        + ((2 * m * b) * stats.sum)
        + (stats.npixels * square(b));
    stats.sum = (m * stats.sum) + (stats.npixels * b);

    // Derive
    stats.diffsumSq = (stats.npixels * stats.mean * stats.mean) - (2 * stats.mean * stats.sum) + stats.sumSq;
    // diffsumSq = n·mean² − 2·mean·Σv + Σv² = Σ(v−mean)², divided by n−1 for the sample variance;
    // for 12 and 16, mean 14 gives 392 − 784 + 400 = 8 and variance 8.
    stats.variance = (stats.npixels > 1) ? (stats.diffsumSq / (stats.npixels - 1)) : 0.0;

    return stats;
  }

  public static int getPixelRepresentation(XpImage image) {
    // Images that are not DICOM objects, or that have no value for the element, keep 1.
    int pixelRepresentation = 1; // default set to signed short

    try {
      if (image instanceof XpDicomObject) {
        // The element's string value is parsed; non-numeric text logs a warning and keeps the
        // default 1.
        XpDicomElement elem = new XpDicomElement(0x28, 0x103);

        if (((XpDicomObject) image).getValue(elem) == 0) {
          if (elem.value != null) {
            pixelRepresentation = Integer.parseInt(elem.value.toString());
          }
        }
      }
    } // if the tag is not a valid number
    catch (NumberFormatException e) {
      XpLog.warning("Pixel representation tag (0x0028,0x0103 ) is not valid number");
    }

    return pixelRepresentation;
  }

  /**
   * Calculates the pixel histogram of the image's pixel data.
   */
  public static void calcHistogram(XpImage image, int bucketSize, JnHistogram xhistogram) {
    // Takes pixel data and pixel representation from the image, then uses the main calcHistogram.
    calcHistogram(image.getPixelData(), getPixelRepresentation(image), bucketSize, xhistogram);
  }

  /**
   * Fixes the pixel representation at 1, so short samples are read as signed.
   */
  public static void calcHistogram(RenderedImage image, int bucketSize, JnHistogram xhistogram) {
    calcHistogram(image, 1, bucketSize, xhistogram);
  }

  public static void calcHistogram(
      RenderedImage image,
      int pixelRepresentation,
      int bucketSize,
      JnHistogram xhistogram) {
    // A null image fails the instanceof test and then throws NullPointerException at getData.
    Raster t_raster = null;

    if (image instanceof BufferedImage) {
      t_raster = ((BufferedImage) image).getRaster();
    } else {
      t_raster = image.getData();
    }

    int width = image.getWidth();
    int height = image.getHeight();

    int minx = t_raster.getMinX();
    int miny = t_raster.getMinY();

    int maxx = minx + width;
    int maxy = miny + height;

    DataBuffer t_db = t_raster.getDataBuffer();
    int offset = t_db.getOffset();

    short[] short_raster = null;
    byte[] byte_raster = null;
    int[] int_raster = null;

    if (t_db instanceof DataBufferUShort) {
      short_raster = ((DataBufferUShort) t_db).getData();
    } else if (t_db instanceof DataBufferShort) {
      short_raster = ((DataBufferShort) t_db).getData();
    } else if (t_db instanceof DataBufferByte) {
      byte_raster = ((DataBufferByte) t_db).getData();
    } else if (t_db instanceof DataBufferInt) {
      int_raster = ((DataBufferInt) t_db).getData();
    }

    // bucketSize is used as the sampling step both here and in the loops, so min and max come from
    // the same pixels that are counted. The identity rescale keeps bucket limits in raw units.
    XpPixelStatistics stats = calcStats(image, 1.0, 0.0, pixelRepresentation, bucketSize, null);

    int[] histogram = xhistogram.histogram;

    // Init Histogram
    Arrays.fill(histogram, 0);

    // Bucket size from min to max colors
    double bs = (stats.max - stats.min) / histogram.length;

    int bidx = 0;

    int p_max = 0;
    int bval = 0;

    for (int y = miny; y < maxy; y += bucketSize) {
      for (int x = minx; x < maxx; x += bucketSize) {
        int pval = 0;

        if (short_raster != null) {
          pval =
              (pixelRepresentation == 0)
                  ? (short_raster[offset + (y * width) + x] & 0xFFFF) : short_raster[offset + (y * width) + x];
        } else if (byte_raster != null) {
          pval = (byte_raster[offset + (y * width) + x] & 0xFF);
        } else if (int_raster != null) {
          pval = (int_raster[offset + (y * width) + x]);
        }

        bidx = (int) ((pval - stats.min) / bs);

        if (bidx < 0) { // Too low?
          bidx = 0;
        } else if (bidx >= histogram.length) { // Too hi?
          bidx = histogram.length - 1;
        }

        histogram[bidx]++;

        // Find MAX bar
        if (histogram[bidx] > bval) {
          bval = histogram[bidx];
          p_max = bidx;
        }
      }
    }

    // bucketSize, startX and endX are all in raw units here.
    xhistogram.bucketSize = bs;
    xhistogram.startX = stats.min;
    xhistogram.endX = stats.max;
    xhistogram.maximumPt.setLocation(p_max, bval);
  }

  /**
   * Calculates the histogram of the pixels set in the bit mask within
   * stats.bounds.
   **/
  public static void calcHistogram(
      RenderedImage image,
      XpPixelStatistics stats,
      BufferedImage mask,
      double slope,
      double intercept,
      JnHistogram xhistogram) {
    // Fixes the pixel representation at 1, so short samples are read as signed.
    calcHistogram(image, stats, mask, slope, intercept, 1, xhistogram);
  }

  /**
   * Counts pixels whose bit is set in a one-bit-per-pixel packed mask, inside stats.bounds
   * including its right and bottom edges. stats must already hold rescaled min and max, such as
   * those from the masked calcStats; they are mapped back to raw units here.
   */
  public static void calcHistogram(
      RenderedImage image,
      XpPixelStatistics stats,
      BufferedImage mask,
      double slope,
      double intercept,
      int pixelRepresentation,
      JnHistogram xhistogram) {
    int width;
    int wbytes;
    int height;

    width = image.getWidth();
    // Mask bytes per row, rounded up: width 10 gives 2.
    wbytes = width / 8;

    if ((width % 8) != 0) {
      wbytes++;
    }

    height = image.getHeight();

    int histogram[] = xhistogram.histogram;

    // Init Histogram
    Arrays.fill(histogram, 0);

    // Bucket size from min to max colors
    double bs = (stats.max - intercept) / slope;
    double mn = (stats.min - intercept) / slope;

    bs = (bs - mn) / histogram.length;

    short[] short_raster = null;
    byte[] byte_raster = null;
    int[] int_raster = null;
    DataBuffer t_db = getRaster(image).getDataBuffer();

    if (t_db instanceof DataBufferUShort) {
      short_raster = ((DataBufferUShort) t_db).getData();
    } else if (t_db instanceof DataBufferShort) {
      short_raster = ((DataBufferShort) t_db).getData();
    } else if (t_db instanceof DataBufferByte) {
      byte_raster = ((DataBufferByte) t_db).getData();
    } else if (t_db instanceof DataBufferInt) {
      int_raster = ((DataBufferInt) t_db).getData();
    }

    int region_y;
    int region_x;

    int t_val = 0;

    int p_max = 0;
    int bval = 0;

    int bidx;

    // The mask must be byte-backed with rows of wbytes bytes, based on the image width.
    byte[] mask_data = ((DataBufferByte) mask.getRaster().getDataBuffer()).getData();
    // If mask smaller than image, the loop will index outside data[]

    int left, top, right, bottom;
    left = stats.bounds.x;
    top = stats.bounds.y;
    right = stats.bounds.x + stats.bounds.width;
    bottom = stats.bounds.y + stats.bounds.height;

    // Both loops use <=, so right and bottom are included; this matches the masked calcStats,
    // whose bounds width is ax_max − ax_min.
    for (region_y = top; region_y <= bottom; region_y++) { // for each row
      // get ready to access the mask data
      int acc = region_y * wbytes;

      for (region_x = left; region_x <= right; region_x++) { // for each column
        // Access mask ( mask_data[access_value] )
        int myindex = acc + (region_x / 8);

        // If (bitmasks[ x % 8 ] & mask[ (region_y * wbytes) + (x/8) ]
        // ) != ZERO
        // then pixel is set to true
        if ((XpPixelStatistics.bitmasks[region_x & 7] & mask_data[myindex]) != 0) {
          // get the current image pixel value
          t_val = 0;

          // Pixel indexes are region_y*width + region_x with no buffer offset added.
          if (short_raster != null) {
            t_val =
                (pixelRepresentation == 0)
                    ? (short_raster[(region_y * width) + region_x] & 0xFFFF) : short_raster[(region_y * width) + region_x];
          } else if (byte_raster != null) {
            t_val = (byte_raster[(region_y * width) + region_x] & 0xFF);
          } else if (int_raster != null) {
            t_val = (int_raster[(region_y * width) + region_x]);
          }

          // Only the upper end is clamped; a value below mn gives a negative index, and the catch
          // below logs it and skips that pixel.
          bidx = (int) ((t_val - mn) / bs);

          if (bidx >= histogram.length) {
            bidx = histogram.length - 1;
          }

          try {
            histogram[bidx]++;

            // Find MAX bar
            if (histogram[bidx] > bval) {
              bval = histogram[bidx];
              p_max = bidx;
            }
          } catch (Exception e) {
            XpLog.logger()
                .warning(
                    "Histogram Array Indexing problem: bucket="
                        + bidx
                        + " | min="
                        + stats.min
                        + " | pval="
                        + t_val
                        + " | BucketSize="
                        + bs);
          }
        }
      } // for x
    } // for y

    // bucketSize is in raw units, while startX and endX copy the rescaled stats values.
    xhistogram.bucketSize = bs;
    xhistogram.startX = stats.min;
    xhistogram.endX = stats.max;
    xhistogram.maximumPt.setLocation(p_max, bval);
  }

  public static void calcStats(
      RenderedImage image,
      BufferedImage mask,
      double slope,
      double intercept,
      int left,
      int top,
      int right,
      int bottom,
      XpPixelStatistics stats) {
    // Fixes the pixel representation at 1, so short samples are read as signed.
    calcStats(image, mask, slope, intercept, 1, left, top, right, bottom, stats);
  }

  /**
   * Gathers statistics over the pixels whose mask bit is set inside the clamped rectangle, edges
   * included. It also records the bounding box of the pixels it counts and writes that box to
   * stats.bounds.
   */
  public static void calcStats(
      RenderedImage image,
      BufferedImage mask,
      double slope,
      double intercept,
      int pixelRepresentation,
      int left,
      int top,
      int right,
      int bottom,
      XpPixelStatistics stats) {
    int width;
    int wbytes;

    // The rectangle is clamped to the smaller of image and mask, but the mask row stride wbytes
    // comes from this width, while pixel rows step by imageWidth; e.g. a 512-wide image with a
    // 256-wide mask gives wbytes 32.
    width = Math.min(image.getWidth(), mask.getWidth());
    wbytes = width / 8;

    int height = Math.min(image.getHeight(), mask.getHeight());
    int imageWidth = image.getWidth();

    // Clamping: negative left or top becomes 0, and right or bottom past the end becomes the last
    // column or row; e.g. right 600 with width 512 becomes 511.
    if (left < 0) {
      left = 0;
    }

    if (top < 0) {
      top = 0;
    }

    if (right >= width) {
      right = width - 1;
    }

    if (bottom >= height) {
      bottom = height - 1;
    }

    if ((width % 8) != 0) {
      wbytes++;
    }

    // The caller's object is filled in place; nothing is returned.
    stats.resetStatistics();

    double m = slope;
    double b = intercept;
    // Bounding-box trackers start at opposite extremes so the first counted pixel sets all four.
    int ax_min = Integer.MAX_VALUE;
    int ay_min = Integer.MAX_VALUE;

    int ax_max = Integer.MIN_VALUE;

    int ay_max = Integer.MIN_VALUE;

    short[] short_raster = null;
    byte[] byte_raster = null;
    int[] int_raster = null;

    DataBuffer t_db = getRaster(image).getDataBuffer();
    int offset = t_db.getOffset();

    if (t_db instanceof DataBufferUShort) {
      short_raster = ((DataBufferUShort) t_db).getData();
    } else if (t_db instanceof DataBufferShort) {
      short_raster = ((DataBufferShort) t_db).getData();
    } else if (t_db instanceof DataBufferByte) {
      byte_raster = ((DataBufferByte) t_db).getData();
    } else if (t_db instanceof DataBufferInt) {
      int_raster = ((DataBufferInt) t_db).getData();
    }

    int t_val;

    int region_y;
    int region_x;

    stats.min = Double.MAX_VALUE;
    stats.max = -Double.MAX_VALUE;

    byte[] mask_data = ((DataBufferByte) mask.getRaster().getDataBuffer()).getData();

    if (short_raster != null) {
      for (region_y = top; region_y <= bottom; region_y++) {
        // get ready to access the mask data
        int acc = region_y * wbytes;

        for (region_x = left; region_x <= right; region_x++) {
          // (bitmasks[ x % 8 ] & mask[ (region_y * wbytes) + (x/8) ])
          // != ZERO
          // then pixel is set to true
          int myindex = acc + (region_x / 8);

          if (((XpPixelStatistics.bitmasks[region_x & 7] & mask_data[myindex]) & 0xff) != 0) {
            // get the current image pixel value
            t_val =
                (pixelRepresentation == 0)
                    ? (short_raster[offset + (region_y * imageWidth) + region_x] & 0xFFFF) : short_raster[offset + (region_y * imageWidth) + region_x];

            if (t_val < stats.min) {
              stats.min = t_val;
            }

            if (t_val > stats.max) {
              stats.max = t_val;
            }

            if (region_x < ax_min) {
              ax_min = region_x;
            }

            if (region_y < ay_min) {
              ay_min = region_y;
            }

            if (region_x > ax_max) {
              ax_max = region_x;
            }

            if (region_y > ay_max) {
              ay_max = region_y;
            }

            stats.sum += t_val;

            stats.sumSq += ((double) t_val * t_val);
            stats.npixels++;
          }
        } // for x
      } // for y       
    } else if (byte_raster != null) {
      for (region_y = top; region_y <= bottom; region_y++) {
        // get ready to access the mask data
        int acc = region_y * wbytes;

        for (region_x = left; region_x <= right; region_x++) {
          // (bitmasks[ x % 8 ] & mask[ (region_y * wbytes) + (x/8) ])
          // != ZERO
          // then pixel is set to true
          int myindex = acc + (region_x / 8);

          if (((XpPixelStatistics.bitmasks[region_x & 7] & mask_data[myindex]) & 0xff) != 0) {
            // get the current image pixel value
            t_val = byte_raster[offset + (region_y * imageWidth) + region_x] & 0xFF;

            if (t_val < stats.min) {
              stats.min = t_val;
            }

            if (t_val > stats.max) {
              stats.max = t_val;
            }

            if (region_x < ax_min) {
              ax_min = region_x;
            }

            if (region_y < ay_min) {
              ay_min = region_y;
            }

            if (region_x > ax_max) {
              ax_max = region_x;
            }

            if (region_y > ay_max) {
              ay_max = region_y;
            }

            stats.sum += t_val;

            // A byte squared fits in int, so no cast is needed here.
            stats.sumSq += (t_val * t_val);
            stats.npixels++;
          }
        } // for x
      } // for y       
    } else if (int_raster != null) {
      for (region_y = top; region_y <= bottom; region_y++) {
        // get ready to access the mask data
        int acc = region_y * wbytes;

        for (region_x = left; region_x <= right; region_x++) {
          // (bitmasks[ x % 8 ] & mask[ (region_y * wbytes) + (x/8) ])
          // != ZERO
          // then pixel is set to true
          int myindex = acc + (region_x / 8);

          if (((XpPixelStatistics.bitmasks[region_x & 7] & mask_data[myindex]) & 0xff) != 0) {
            // get the current image pixel value
            t_val = int_raster[offset + (region_y * imageWidth) + region_x];

            if (t_val < stats.min) {
              stats.min = t_val;
            }

            if (t_val > stats.max) {
              stats.max = t_val;
            }

            if (region_x < ax_min) {
              ax_min = region_x;
            }

            if (region_y < ay_min) {
              ay_min = region_y;
            }

            if (region_x > ax_max) {
              ax_max = region_x;
            }

            if (region_y > ay_max) {
              ay_max = region_y;
            }

            stats.sum += t_val;

            stats.sumSq += ((double) t_val * t_val);
            stats.npixels++;
          }
        } // for x
      } // for y       
    }

    // Width and height are max − min, so a single counted pixel gives a 0×0 rectangle at that
    // pixel; inclusive loops in the masked calcHistogram still reach it.
    stats.bounds.setBounds(ax_min, ay_min, ax_max - ax_min, ay_max - ay_min);
    stats.min = stats.min == Double.MAX_VALUE ? 0 : stats.min;
    stats.max = stats.max == -Double.MAX_VALUE ? 0 : stats.max;

    stats.mean = stats.npixels != 0 ? stats.sum / stats.npixels : 0;

    // Apply TRANSFORMATION to Calculated Statisitcs
    stats.mean = (m * stats.mean) + b;
    stats.max = (m * stats.max) + b;
    stats.min = (m * stats.min) + b;
    // Same rescaling of sums as in the image version: m²Σv² + 2mbΣv + nb², worked out before sum
    // itself is rescaled.
    stats.sumSq = (square(m) * stats.sumSq)
        + ((2 * m * b) * stats.sum)
        + (stats.npixels * square(b));
    stats.sum = (m * stats.sum) + (stats.npixels * b);

    // Derive

    stats.diffsumSq = (stats.npixels * stats.mean * stats.mean) - (2 * stats.mean * stats.sum) + stats.sumSq;
    // Sample variance over the counted pixels; 0 when fewer than two were counted.
    stats.variance = (stats.npixels > 1) ? (stats.diffsumSq / (stats.npixels - 1)) : 0.0;
  }

  /**
   * Calculate volumetric statistics (Min, Max, Mean, Variance std. deviation).
   * Returns the statistics object (stats, or a new one if stats is null). Use
   * this method to retrieve statistical figures from volume loaded with
   * JVolume.
   **/
  public static XpPixelStatistics calcStats(
      J3DVolumeModel vm,
      int step,
      XpPixelStatistics stats) {
    // Rescale slope and intercept come from the volume itself, not from the caller.
    double slope = vm.j_vol.rescaleSlope;
    double intercept = vm.j_vol.rescaleIntercept;

    if (stats == null) {
      stats = new XpPixelStatistics();
    }

    // make sure its resets
    stats.resetStatistics();

    final double m = slope;
    final double b = intercept;

    // The voxels sit in one flat array: index = PAD + z·dx·dy + y·dx + x. E.g. dx and dy 256 with
    // PAD 0 put voxel (1,2,3) at 3·65536 + 2·256 + 1 = 197121.
    int XpMedicalImage_Width = vm.j_vol.dx;
    int XpMedicalImage_Height = vm.j_vol.dy;
    int XpMedicalImage_Length = vm.j_vol.dz;
    int XpMedicalImage_Offset = vm.j_vol.PAD;

    short[] short_raster = null;
    byte[] byte_raster = null;

    // Only these two volume classes are read; any other leaves npixels at 0, so min, max and mean
    // all become the intercept.
    if (vm.j_vol instanceof JVolume.LinearShort) {
      short_raster = ((JVolume.LinearShort) vm.j_vol).volume;
    } else if (vm.j_vol instanceof JVolume.LinearByte) {
      byte_raster = ((JVolume.LinearByte) vm.j_vol).volume;
    }

    // Short voxels are always read as signed; there is no pixel representation here.
    short cpixel = 0;

    stats.min = Double.MAX_VALUE;
    stats.max = -Double.MAX_VALUE;

    if (short_raster != null) {
      int XpMedicalImage_MaxY =
          XpMedicalImage_Width
              * XpMedicalImage_Height; /* voxels per slice */

      for (int orgZ = 0; orgZ < XpMedicalImage_Length; orgZ += step) {
        for (int orgY = 0; orgY < XpMedicalImage_Height; orgY += step) {
          for (int orgX = 0; orgX < XpMedicalImage_Width; orgX += step) {
            int org_idx =
                XpMedicalImage_Offset + (orgZ * XpMedicalImage_MaxY) + (orgY * XpMedicalImage_Width) + orgX;

            cpixel = short_raster[org_idx];

            if (cpixel < stats.min) {
              stats.min = cpixel;
            }

            if (cpixel > stats.max) {
              stats.max = cpixel;
            }

            // cpixel is promoted to int, and a short squared is at most 2^30, so the product fits
            // in int.
            stats.sumSq += (cpixel * cpixel);
            stats.sum += cpixel;
            stats.npixels++;
          }
        }
      }
    } else if (byte_raster != null) {
      int cpix = 0;
      int XpMedicalImage_MaxY =
          XpMedicalImage_Width
              * XpMedicalImage_Height; /* voxels per slice */

      for (int orgZ = 0; orgZ < XpMedicalImage_Length; orgZ += step) {
        for (int orgY = 0; orgY < XpMedicalImage_Height; orgY += step) {
          for (int orgX = 0; orgX < XpMedicalImage_Width; orgX += step) {
            int org_idx =
                XpMedicalImage_Offset + (orgZ * XpMedicalImage_MaxY) + (orgY * XpMedicalImage_Width) + orgX;

            // Storing the byte in a short keeps its sign; & 0xFF then brings it into 0..255.
            cpixel = byte_raster[org_idx];
            cpix = cpixel & 0xFF;

            if (cpix < stats.min) {
              stats.min = cpix;
            }

            if (cpix > stats.max) {
              stats.max = cpix;
            }

            stats.sumSq += (cpix * cpix);
            stats.sum += cpix;
            stats.npixels++;
          }
        }
      }
    }

    stats.min = stats.min == Double.MAX_VALUE ? 0 : stats.min;
    stats.max = stats.max == -Double.MAX_VALUE ? 0 : stats.max;

    stats.mean = stats.npixels != 0 ? stats.sum / stats.npixels : 0;

    // Apply TRANSFORMATION to Calculated Statisitcs
    stats.mean = (m * stats.mean) + b;
    stats.max = (m * stats.max) + b;
    stats.min = (m * stats.min) + b;
    stats.sumSq = (square(m) * stats.sumSq)
        + ((2 * m * b) * stats.sum)
        + (stats.npixels * square(b));
    stats.sum = (m * stats.sum) + (stats.npixels * b);

    // Derive

    stats.diffsumSq = (stats.npixels * stats.mean * stats.mean) - (2 * stats.mean * stats.sum) + stats.sumSq;
    // Sample variance over the sampled voxels; step thins x, y and z alike.
    stats.variance = (stats.npixels > 1) ? (stats.diffsumSq / (stats.npixels - 1)) : 0.0;

    return stats;
  }

  // Scout type and image type DICOM elements
  private static XpDicomElement imgtype = new XpDicomElement(8, 8);

  /**
   * Shared by all gehcAzimuth calls, each of which fills its value again before reading it.
   */
  private static XpDicomElement scouttype = new XpDicomElement(0x27, 0x1010);
}
