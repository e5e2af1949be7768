/*
 * Builds in-memory voxel volumes from an XjVolumeInfo source. The JVolume constructor reads the
 * rescale, pixel representation and modality tags, then loadImages works out dimensions, RAS
 * geometry, spacing, the initial window, per-slice PET slopes and one XpSlice per slice, all
 * before any subclass constructor body runs. Subclasses then size their own buffers from dx, dy
 * and dz and copy slice data into them, mostly through the static fillVolumeSlice readers, which
 * memory-map each slice file at its offset. The layouts are a padded linear array, eight
 * overlapping blocks, 32-voxel micro-cubes, per-slice arrays or an offset int array. When the
 * source is an XjDynamicVolume, its IMAGE_ADDED events reach propertyChange, which calls the
 * subclass newSlice and then fires IMAGE_LOADED; clone pairs a subclass dupVolume with copy.
 */
package com.ge.med.terra.jami;

import com.ge.med.idc.TaskMonitor;
import com.ge.med.idc.XjDynamicVolume;
import com.ge.med.idc.XjMemVolume;
import com.ge.med.idc.XjMultiChannelVolume;
import com.ge.med.idc.XjVolume;
import com.ge.med.idc.XjVolumeInfo;
import com.ge.med.jnu.JnVector3d;
import com.ge.med.jnu.geom.VolumeUtils;
import com.ge.med.terra.jami.j3d.DownSampledVolume;
import com.ge.med.terra.jami.j3d.XjVolumeUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Base class for every layout below; it holds the geometry and rescale state that subclasses read
 * while filling their buffers, and it listens to the source volume for newly arrived slices.
 */
public abstract class JVolume implements PropertyChangeListener {
  /**
   * VOLUME_LOAD is the task name passed to TaskMonitors during loads; IMAGE_LOADED is the property
   * fired to this volume's own listeners after newSlice has copied a slice.
   */
  public final static String VOLUME_LOAD = "VolumeLoad";
  public final static String IMAGE_LOADED = "IMAGE_LOADED";

  /**
   * Read only by loadImages, which runs inside the constructor while this is still true, so the
   * geometry log is always written for a newly constructed volume.
   */
  private boolean verbose = true;

  // slice origin point and plane direction vectors
  public JnVector3d origin    = new JnVector3d();
  /**
   * Set from the source's per-voxel RAS step vectors; their lengths become the voxel spacing, and
   * scaled by dims minus one they place the far corner in bbox[1].
   */
  public JnVector3d dir_x     = new JnVector3d();
  public JnVector3d dir_y     = new JnVector3d();
  public JnVector3d dir_z     = new JnVector3d();

  // volume dimensions
  public int dx;
  /**
   * Voxel counts per axis from getVolumeDimensions; the subclasses use them to size buffers and
   * the slice loops, with dz as the slice count.
   */
  public int dy;
  public int dz;

  // volume extent [world units]
  public double ras_dx;
  /**
   * Extent is spacing times voxel count, so it is one voxel wider than the span between the first
   * and last voxel centres held in bbox.
   */
  public double ras_dy;
  public double ras_dz;

  // voxel spacing [world units]
  public double ras_spx;
  /**
   * Spacing per axis, taken as the length of the matching direction vector.
   */
  public double ras_spy;
  public double ras_spz;

  // bounding box, center and corners
  public JnVector3d center   = new JnVector3d();
  /**
   * bbox[0] is the origin voxel and bbox[1] the opposite voxel, in the direction vectors' order;
   * min and max are the same two points sorted per axis.
   */
  public JnVector3d[] bbox   = new JnVector3d[2];
  public JnVector3d min      = new JnVector3d();
  public JnVector3d max      = new JnVector3d();

  // pixel scale factor and volume ratio ( spz/(0.5*(spx+spy)) )
  public double rescaleIntercept = 1024;
  /**
   * Example: spacing 0.5, 0.5 and 2.5 gives 2.5 / ((0.5 + 0.5) * 0.5) = 5.
   */
  public double ratio        = 1.0d;
  public double tilt         = 0d;
  public double initWW       = 0d;
  public double initWL       = 0d;
  /**
   * Volume-wide slope from the constructor; for PT loadImages replaces it with the largest
   * per-slice slope, which fillVolumeSlice then treats as the master slope.
   */
  public double rescaleSlope = 1.0d;
  /**
   * Set only in loadImages for PT volumes whose per-slice slopes differ; it makes the loaders
   * rescale slices with smaller slopes onto the master slope.
   */
  public boolean normalize   = false;

  /**
   * True when the middle slice carries window centre or width; LinearByte and LinearShort compute
   * a mean-based window only when it is false.
   */
  protected boolean defined_wwwl = false;

  // parent
  public XjVolumeInfo vol = null;

  /**
   * The constructor replaces this with the uppercased string form of tag (8, 0x60); when the tag
   * is absent, "" + null yields "NULL".
   */
  public String modality = "CT";
  /**
   * One slope per slice: the slice's own slope for PT, 1 for every slice otherwise.
   */
  public double[] slopes = null;

  /**
   * Slice z-addresses, so we can allow for non-uniform z-spacing
   */
  public double[] zpos = null;

  /**
   * Per-slice objects for lock-free slice access.
   */
  public XpSlice[] slices = null;

  /**
   * Kept at 1 unless tag (0x28, 0x103) is present and parses as an integer.
   */
  public int pixelRepresentation = 1; // 0=>>>unsigned 1=>>signed

  /**
   * Raw list walked by index in the notify methods; duplicates are allowed and each entry is
   * notified once per registration.
   */
  private List taskMonitors      = new ArrayList();

  /**
   * Carries IMAGE_LOADED events to listeners added through addPropertyChangeListener.
   */
  private PropertyChangeSupport pcs = new PropertyChangeSupport(this);

  // ----------------------------------------------------------------------------------------------
  //
  // CTOR
  //
  // ----------------------------------------------------------------------------------------------
  public JVolume(XjVolumeInfo vol) {
    // The metadata reads below run before loadImages, so the PT slope pass there can override the
    // slope read here.
    this.vol = vol;

    // get rescale intercept
    Object rsi = vol.getValue(
        0x0028,
        0x1052);

    if (rsi instanceof String) {
      // Multi-valued strings are split on backslash and only the first value is used, so
      // "-1024\-1024" gives -1024.
      StringTokenizer st = new StringTokenizer((String)rsi, "\\");
      rescaleIntercept =  Double.parseDouble(st.nextToken());
    } else if (rsi instanceof Number) {
      rescaleIntercept = ((Number)rsi).doubleValue();
    } else if (rsi == null) {
      // A missing tag gives 0; the field initializer of 1024 survives only when the value is
      // neither a String, a Number nor null.
      rescaleIntercept = 0d;
    }

    // get rescale slope
    Object s = vol.getValue(
        0x0028,
        0x1053);

    // No null branch here, so a missing slope leaves the default of 1.0.
    if (s instanceof String) {
      StringTokenizer st = new StringTokenizer((String)s, "\\");
      rescaleSlope =  Double.parseDouble(st.nextToken());
    } else if (s instanceof Number) {
      rescaleSlope = ((Number)s).doubleValue();
    }

    // default to signed pixel representation
    try {
      // An unparseable value is swallowed by the catch and leaves the default of 1.
      Object pRep = vol.getValue(0x0028, 0x0103);
      if (pRep != null) {
        pixelRepresentation = Integer.parseInt(pRep.toString());
      }
    } catch (NumberFormatException e) {
    }

    // grab modality
    modality =("" + vol.getValue(8, 0x0060)).toUpperCase();

    // MR images get no rescale intercept
    if (modality.toUpperCase().equals("MR") && rescaleIntercept != 0) {
      // For MR any nonzero intercept is reported on stderr and forced to 0.
      System.err.println( "JVolume: Is this right?? MR images rescale intercept=" + rescaleIntercept);
      rescaleIntercept = 0d;
    }

    // Fill out the bbox vector
    bbox[0] = new JnVector3d();
    // Both corners must exist before loadImages runs, because it writes into them with set rather
    // than allocating them.
    bbox[1] = new JnVector3d();

    // Load the volume into memory ...
    loadImages(vol);

    // loadImages has already run at this point, but subclass fields and buffers are not yet built;
    // registering here routes the source's later IMAGE_ADDED events to propertyChange.
    if( vol instanceof XjDynamicVolume) {
      XjDynamicVolume dynVol = (XjDynamicVolume) vol;
      dynVol.addPropertyChangeListener("IMAGE_ADDED", JVolume.this);
    }
  }

  /**
   * Used only by the subclass dupVolume methods; the new object stays unset until copy fills it.
   */
  protected JVolume() {
  }

  /**
   * Copies metadata from this volume into v, which dupVolume has already created with its own
   * empty voxel buffer; pixelRepresentation, defined_wwwl and the voxel data are not copied here.
   */
  protected void copy(JVolume v) {
    v.verbose          = verbose;
    v.origin.set(origin);

    v.dir_x.set(dir_x);
    v.dir_y.set(dir_y);
    v.dir_z.set(dir_z);

    v.dx               = dx;
    v.dy               = dy;
    v.dz               = dz;

    v.ras_dx           = ras_dx;
    v.ras_dy           = ras_dy;
    v.ras_dz           = ras_dz;

    v.ras_spx          = ras_spx;
    v.ras_spy          = ras_spy;
    v.ras_spz          = ras_spz;

    v.center.set(center);

    v.min.set(min);
    v.max.set(max);

    v.ratio            = ratio;
    v.initWL           = initWL;
    v.initWW           = initWW;
    v.tilt             = tilt;

    v.rescaleIntercept = rescaleIntercept;
    v.rescaleSlope     = rescaleSlope;
    v.normalize        = normalize;
    v.modality         = modality;

    // The source volume is shared by reference, not duplicated.
    v.vol              = vol;

    for(int i=0; i<bbox.length; i++) {
      v.bbox[i] = new JnVector3d();
      v.bbox[i].set(bbox[i]);
    }

    // slopes, zpos and slices must be non-null; loadImages always allocates them, so any volume
    // built through the public constructor meets this.
    v.slopes = new double[slopes.length];
    System.arraycopy(slopes, 0, v.slopes, 0, slopes.length);

    v.zpos = new double[zpos.length];
    System.arraycopy(zpos, 0, v.zpos, 0, zpos.length);

    // Only the array is new; both volumes hold the same XpSlice objects.
    v.slices = new XpSlice[slices.length];
    System.arraycopy(slices, 0, v.slices, 0, slices.length);
  }

  /**
   *
   * @return Object
   */
  public Object clone() {
    // The result has the same geometry and an allocated, unfilled voxel buffer of the same size;
    // voxel values are not copied.
    JVolume v = dupVolume();
    copy(v);

    return v;
  }

  /**
   * In order to be used for rendering the concrete object must be able to mirror the parent
   * volume data.
   *
   * @return JVolume - a volume with identical dimensions, with buffers allocated correctly
   */
  protected abstract JVolume dupVolume();

  /**
   *
   * @return String
   */
  public final String getModality() { return modality; }

  /**
   * Extract the descriptor from a given volume and save it to the
   * specified filename.
   */
  public static void saveVolumeDescriptor(XjVolume vi, String dFile) {
    // Writes a text file whose first line holds the three dims and three spacings, followed by one
    // "offset path" line per slice in slice order.
    try {
      int dims[] = vi.getVolumeDimensions(null);
      double[] colDir = vi.getXDirectionRAS(null);
      double[] rowDir = vi.getYDirectionRAS(null);
      double[] frmDir = vi.getZDirectionRAS(null);

      // The spacing is the length of each RAS direction vector, as in loadImages.
      double dx = JnVector3d.length(colDir);
      double dy = JnVector3d.length(rowDir);
      double dz = JnVector3d.length(frmDir);

      FileOutputStream fos = new FileOutputStream(dFile);
      PrintStream      fps = new PrintStream(fos);

      fps.println(dims[0] + " " + dims[1] + " " + dims[2] +
           " " + dx + " " + dy + " " + dz);

      // One line per slice index 0 to dims[2]-1, so the file has dims[2] + 1 lines.
      for (int i = 0; i < dims[2]; i++) {
          String ipath = vi.getVSlicePath(i);
          long offset = vi.getVSliceOffset(i);
          fps.println(offset + " " + ipath);
      }

      fps.close();
      fos.close();
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   *
   * @param sliceIdx int
   * @return double
   */
  protected double getSliceRescaleSlope(int sliceIdx) {
    // Per-slice rescale slope, read through the slice's own tag rather than the volume-level
    // value.
    Object s = vol.getVSliceValue(sliceIdx,
                                  0x0028,
                                  0x1053);

    double v = 1.0;
    // Defaults to 1.0 when absent; unlike the constructor, a String is parsed whole without
    // splitting on backslash, and any other type is cast to Number.
    if (s != null) {
      if (s instanceof String) {
        v = Double.parseDouble((String)s);
      } else {
        v = ((Number)s).doubleValue();
      }
    }

    return v;
  }

  /**
   *
   * @param sliceIdx int
   * @return double
   */
  protected double getSliceRescaleIntercept(int sliceIdx) {
    // Same lookup for the per-slice intercept, defaulting to 0.0 when the tag is absent.
    Object s = vol.getVSliceValue(sliceIdx,
                                  0x0028,
                                  0x1052);
    double v = 0.0;

    if (s != null) {
      if (s instanceof String) {
        v = Double.parseDouble((String)s);
      } else {
        v = ((Number)s).doubleValue();
      }
    }

    return v;
  }

  private void loadImages(XjVolumeInfo vi) {
    // Called once from the constructor; it fills every geometry field, the window, the slopes,
    // zpos and slices.
    int dims[] = vi.getVolumeDimensions(null);

    dx = dims[0];
    dy = dims[1];
    dz = dims[2];

    Object s = null;

    defined_wwwl = false;
    /////////////////////////////////////////////////////////////////////////////
    // Try to get WINDOW CENTER... some ultrasounds lack these slice properties
    ////////////////////////////////////////////////////////////////////////////
    s = vi.getVSliceValue(dz >> 1, 0x0028, 0x1050);
    // Window tags are read from the middle slice, dz >> 1, e.g. slice 50 of 101; a present but
    // unparseable centre falls back to 600 and still counts as defined.
    if(s != null) {
      String sval = "" + s;
      try {
        initWL = Double.parseDouble(sval);
      }catch(NumberFormatException nfe) {
        initWL = 600d;
      }
      defined_wwwl = true;
    }

    /////////////////////////////////////////////////////////////////////////////
    // Try to get WINDOW WIDTH... some ultrasounds lack these slice properties
    ////////////////////////////////////////////////////////////////////////////
    s = vi.getVSliceValue(dz >> 1, 0x0028, 0x1051);
    if(s != null) {
      String sval = "" + s;
      try {
        initWW = Double.parseDouble(sval);
      }catch(NumberFormatException nfe) {
        // Same pattern for the width, with a fallback of 1200.
        initWW = 1200d;
      }
      defined_wwwl = true;
    }

    // New objects replace min and max, and their starting values are overwritten by the bbox
    // corners just below.
    min     = new JnVector3d(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
    max     = new JnVector3d(-999999d,-999999d,-999999d);

    origin.set(vi.getRASOfOrigin(null));

    // Get direction vectors.
    dir_x.set(vi.getXDirectionRAS(null));
    dir_y.set(vi.getYDirectionRAS(null));
    dir_z.set(vi.getZDirectionRAS(null));

    bbox[0].set(origin);
    bbox[1].set(origin);

    // Far corner = origin + (dx-1)·dir_x + (dy-1)·dir_y + (dz-1)·dir_z; e.g. dx = 512 with dir_x =
    // (0.7, 0, 0) adds 357.7 in x.
    bbox[1].scaleAdd(dx - 1, dir_x);
    bbox[1].scaleAdd(dy - 1, dir_y);
    bbox[1].scaleAdd(dz - 1, dir_z);

    min.set(bbox[0]);
    max.set(bbox[1]);

    // The swaps sort each axis separately, so min <= max holds even when a direction vector points
    // along a negative axis.
    if (min.x > max.x) {
       double temp = max.x;
       max.x = min.x;
       min.x = temp;
    }

    if (min.y > max.y) {
       double temp = max.y;
       max.y = min.y;
       min.y = temp;
    }

    if (min.z > max.z) {
       double temp = max.z;
       max.z = min.z;
       min.z = temp;
    }

     double[] volumeCenter = new double[3];

     // The centre comes from the shared VolumeUtils helper using the same origin, direction
     // vectors and dims.
     VolumeUtils.getVolumeCenterRAS(
         origin.generateArray(),
         dir_x.generateArray(),
         dir_y.generateArray(),
         dir_z.generateArray(),
         dims,
         volumeCenter);

    center.set(volumeCenter);

    // Voxel spacing from the direction vector lengths
    ras_spx = dir_x.length();
    ras_spy = dir_y.length();
    ras_spz = dir_z.length();

    // Extent uses the full voxel count; e.g. 512 voxels at 0.7 gives 358.4.
    ras_dx = ras_spx * dx;
    ras_dy = ras_spy * dy;
    ras_dz = ras_spz * dz;

    double view_height = ras_dy;

    // Volume Ratio ...
    ratio = ras_spz/((ras_spx+ras_spy)*0.5);
    tilt  = XjVolumeUtils.calculateTilt(vi);

    // Normalize slices
    slopes = new double[dz];

    // PT only: slope tracks the running maximum, and normalize turns on when any slice differs
    // from it; slopes 0.5, 0.8, 0.5 end at 0.8 with normalize true.
    if(modality.equals("PT")) {
      for(int i=0; i<dz; i++) {
         double tmp = getSliceRescaleSlope(i);
         slopes[i] = tmp;

         if(i == 0) {
           rescaleSlope = tmp;
         } else   {
           if(rescaleSlope != tmp) normalize = true;
           if(rescaleSlope < tmp) rescaleSlope = tmp;
         }
       }
       XpLog.logger().config( "-- PET RESCALE SLOPE=" + rescaleSlope);
     } else {
       // Other modalities get a slope of 1 per slice and keep normalize false.
       Arrays.fill(slopes, 1d);
     }

     // Set up for lock-free slice access...
     slices = new XpSlice[dz];
     zpos   = new double[dz];

     // Each XpSlice wraps a SliceObject that reads its tags from slice i of the source.
     for(int i=0; i<dz; i++) {
       slices[i] = new XpSlice(
           new SliceObject(i)
       );

       // Slice z-position is the midpoint of the z values of the XpSlice's ul and br corners,
       // which lets spacing along z vary.
       zpos[i]   = (slices[i].ul.z+slices[i].br.z)*0.5d;
     }

     // The same summary goes to the logger at config level and to stderr.
     if(verbose) {
       XpLog.logger().config(
           "WORLD BOUNDS : min=" + bbox[0] + "  max=" + bbox[1]);
       XpLog.logger().config( "VIEW HEIGHT  : " + view_height);
       XpLog.logger().config( "VOLUME DIMS  : " + dx + " : " + dy + " : " + dz);
       XpLog.logger().config( "VOLUME PARAMS: [SLOPE=" + rescaleSlope + " INTERCEPT=" + rescaleIntercept  + "]");
       XpLog.logger().config( "VOLUME WW/WL : [WW=" +initWW+" WL=" + initWL + "]");
       XpLog.logger().config( "VOXEL SPACING: " + ras_spx+ " : " + ras_spy+ " : " + ras_spz);
       XpLog.logger().config( "VOXEL DIMS   : " + ras_dx + " : " + ras_dy + " : " + ras_dz);
       XpLog.logger().config( "VOLUME TILT  : " + tilt);
       XpLog.logger().config( "Origin       : " + origin);
       XpLog.logger().config( "xdir         : " + dir_x);
       XpLog.logger().config( "ydir         : " + dir_y);
       XpLog.logger().config( "zdir         : " + dir_z);
       XpLog.logger().config( "------------------------------------------------------------------------------------");

       System.err.println( "WORLD BOUNDS : min=" + bbox[0] + "  max=" + bbox[1]);
       System.err.println( "VIEW HEIGHT  : " + view_height);
       System.err.println( "VOLUME DIMS  : " + dx + " : " + dy + " : " + dz);
       System.err.println( "VOLUME PARAMS: [SLOPE=" + rescaleSlope + " INTERCEPT=" + rescaleIntercept  + "]");
       System.err.println( "VOLUME WW/WL : [WW=" +initWW+" WL=" + initWL + "]");
       System.err.println( "VOXEL SPACING: " + ras_spx+ " : " + ras_spy+ " : " + ras_spz);
       System.err.println( "VOXEL DIMS   : " + ras_dx + " : " + ras_dy + " : " + ras_dz);
       System.err.println( "VOLUME TILT  : " + tilt);
       System.err.println( "Origin       : " + origin);
       System.err.println( "xdir         : " + dir_x);
       System.err.println( "ydir         : " + dir_y);
       System.err.println( "zdir         : " + dir_z);
       System.err.println( "------------------------------------------------------------------------------------");
     }
  }

  /**
   * Return the world space bounds
   *
   * @param corner JnVector3d[]
   */
  public final void getBounds(JnVector3d[] corner) {
    // corner needs at least eight preallocated elements; 0–3 go around the min.z face and 4–7
    // repeat the same x/y order on the max.z face.
    corner[0].set(min);
    corner[1].set(max.x, min.y, min.z);
    corner[2].set(max.x, max.y, min.z);
    corner[3].set(min.x, max.y, min.z);
    corner[4].set(min.x, min.y, max.z);
    corner[5].set(max.x, min.y, max.z);
    corner[6].set(max);
    corner[7].set(min.x, max.y, max.z);
  }

  /**
   *
   * @param bool boolean
   */
  public final void setVerbose(boolean bool) {
    verbose = bool;
  }

// ----------------------------------------------------------------------------------------------
// STATIC HELPERS
// ----------------------------------------------------------------------------------------------

  public static void fillVolumeSlice(XjVolume vol,
                                     short[] vdata, int size,
                                     int pad, int idx,
                                     double masterSlope,
                                     double thisSlope,
                                     boolean normalize) {
    // Reads size 16-bit voxels of slice idx into vdata starting at pad, using the volume's byte
    // order; a null slice path leaves vdata untouched.
    short[] volume = vdata;
    String ipath = vol.getVSlicePath(idx);
    FileInputStream fis = null;

    if(ipath != null) {
      try {
        fis = new FileInputStream(new File(ipath));
        long offset = vol.getVSliceOffset(idx);
        FileChannel fc = fis.getChannel();

        // The mapping starts at the slice's byte offset in its file and spans size*2 bytes, two
        // per voxel.
        MappedByteBuffer mbb =
          fc.map(FileChannel.MapMode.READ_ONLY,offset,size*2);
         mbb.order(vol.isVolumeLittleEndian() ?
                   ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);

         ShortBuffer sb      = mbb.asShortBuffer();
         sb.get(volume, pad, size);

         fc.close();
         fis.close();

         // With normalize, voxels are scaled by thisSlope/masterSlope only when that ratio is
         // below 1; since the master is the largest slope, pixel × masterSlope then matches the
         // original pixel × thisSlope.
         if(normalize) {
           // Example: master 0.8, this slice 0.4 gives r = 0.5, so a stored 1000 becomes 500, and
           // 500 × 0.8 = 1000 × 0.4.
           double r = thisSlope/masterSlope;

           if(r < 1) {
             int n = pad+size;
             for(int i=pad; i<n; i++) {
               volume[i] = (short)(volume[i]*r);
             }
           }
         }
      }
      catch(Exception e) {
         // Any failure is logged with the path, size, pad and index and is not rethrown, so the
         // caller continues with whatever vdata held.
         if(fis != null)  {
           try { fis.close(); } catch(IOException iex) { iex.printStackTrace();}
         }
         XpLog.logger().severe(
                  "Error reading volume slice: " + ipath + " [" + size + "," + pad + "," + idx + "]");
         e.printStackTrace();
      }
     }
  }

  /**
  *
  * @param vol XjMultiChannelVolume
  * @param vdata short[][]
  * @param channels int[]
  * @param size int
  * @param pad int
  * @param idx int
  */
 public static void fillVolumeSlice(XjMultiChannelVolume vol,
                                    short[][] vdata,
                                    int[] channels,
                                    int size, int pad, int idx,
                                    double[] masterSlope,
                                    double[] thisSlope,
                                    boolean[] normalize) {
   // Fills vdata[i] from channel channels[i] of slice idx, for each i, so vdata is indexed by
   // position in channels rather than by channel number.
   int nch = channels.length;
   int sz  = size;
   FileInputStream fis = null;
   FileChannel fc = null;

   String ipath = null;
   try {
     String lastIPath = "";
     for(int i=0; i<nch; i++) {
       ipath = vol.getVSlicePath(channels[i], idx);

       if(ipath != null) {
         // The file is reopened only when a channel's path differs from the previous channel's, so
         // channels stored together share one open channel.
         if(ipath.equals(lastIPath) == false) {
           if(fc != null) fc.close();
           if(fis != null) fis.close();

           fis = new FileInputStream(new File(ipath));
           fc = fis.getChannel();
         }

         lastIPath = ipath;

         long offset = vol.getVSliceOffset(channels[i], idx);
         // A channel with a null path is skipped and its vdata row is left as it was.
         if(fc != null) {
           MappedByteBuffer mbb =
             fc.map(FileChannel.MapMode.READ_ONLY,offset,size*2);
            mbb.order(vol.isVolumeLittleEndian() ?
                      ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);

            ShortBuffer sb = mbb.asShortBuffer();
            sb.get(vdata[i], pad, sz);

            // Scale by the ratio of this slope to the master slope
            if(normalize[i]) {
              // Same per-channel slope normalisation as the single-channel reader, applied only
              // when the ratio is below 1.
              double r = thisSlope[i]/masterSlope[i];
              if(r < 1) {
                int n = pad+sz;
                for(int k=pad; k<n; k++) {
                  double xval = vdata[i][k];
                  vdata[i][k] = (short)(xval*r);
                }
              }
            }
         }
       }
     }
   }
   catch(Exception e) {
     XpLog.logger().severe("Error reading volume slice: " + ipath + " [" + size + "," + pad + "," + idx + "]");
     e.printStackTrace();
   } finally {
     // The last opened file is closed here on both success and failure.
     try {
       if(fc != null) fc.close();
       if(fis != null) fis.close();
     } catch(IOException iex) {
       iex.printStackTrace();
     }
   }
 }

  /**
   * <p>Reads a the slice represented by idx from the source image. Data returned in vdata.
   * @param size int
   * @param pad int
   * @param idx int
   */
  public static void fillVolumeSlice(XjVolume vol,
                                     byte[] vdata,
                                     int size, int pad, int idx) {
    // 8-bit variant: maps size bytes at the slice offset and copies them into vdata at pad, with
    // no rescaling.
    String ipath = vol.getVSlicePath(idx);
    FileInputStream fis = null;
    FileChannel fc = null;

    if(ipath != null) {
      try {
        fis = new FileInputStream(new File(ipath));
        long offset = vol.getVSliceOffset(idx);
        fc = fis.getChannel();

        MappedByteBuffer mbb =
          fc.map(FileChannel.MapMode.READ_ONLY,offset,size);
         mbb.order(vol.isVolumeLittleEndian() ?
                   ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);

         mbb.get(vdata, pad, size);
      }
      catch(Exception e) {
         XpLog.logger().severe(
           "Error reading volume slice: " + ipath + " [" + size + "," + pad + "," + idx + "]");
         e.printStackTrace();
      } finally {
        if(fc != null) {
          try {
             fc.close();
           } catch(IOException iex) {
             iex.printStackTrace();
           }
        }

        if(fis != null) {
          try {
             fis.close();
           } catch(IOException iex) {
             iex.printStackTrace();
           }
        }
      }
     } else {
       // A null slice path is logged and vdata is left unchanged.
       XpLog.logger().severe(
           "Error reading slice: " + ipath + " [" + size + "," + pad + "," + idx + "]");
     }
  }

  /**
   * Smallest power-of-two exponent i (below 24) with x <= 2^i, or 0.
   *
   * @param x int
   * @return int
   */
  private static int LN_2(int x) {
    // Used as a shift amount; e.g. 4 gives 2, 3 also gives 2 (so it divides by 4), and 1 gives 0.
    for(int i=0; i<24; i++) {
      if(x <= (1<<i)) {
        return i;
      }
    }

    // Inputs above 2^23 fall through to 0.
    return 0;
  }

  /**
  * Reads the full resolution slices of a down-sampled volume and averages them into vdata.
  *
  * @param vdata short[]
  */
  public void downsampleLinear(XjVolume vi, short[] vdata) {
      // vi must be a DownSampledVolume; each full-resolution slice is summed into dslice and
      // written out as a mean once per z interval.
      DownSampledVolume ovi = (DownSampledVolume)vi;

      int odim[] = ovi.getOriginalDimensions(null);
      int dsXY   = ovi.getDownSampleXY();
      int dsZ    = ovi.getDownSampleZ();

      int ox     = odim[0];
      int oy     = odim[1];
      int oz     = odim[2];

      int osize  = ox*oy;
      int dsize  = dx*dy;

      // accumulator
      int[] dslice      = new int[dsize];

      // current slice data
      short[] data      = new short[osize];

      // The shifts map source coordinates to downsampled ones and divide the sums; they are exact
      // averages only when the factors are powers of two.
      int lnDsXY        = LN_2(dsXY);
      int lnDsZ         = LN_2(dsZ);

      // index into downsampled data
      int dsi           = (this instanceof LinearVolume) ? ((LinearVolume)this).PAD : 0;

      // Example: dsXY = 2, dsZ = 2 gives lgr = 1 + 1 + 1 = 3, so eight source voxels are summed
      // and shifted right by 3.
      int lgr = lnDsXY+lnDsXY+lnDsZ;

      // initialize accumulation
      Arrays.fill(dslice, 0);

      // loop over rows and columns
      //
      // Here we down-sample using mean. The slice and row index values are
      // dsXY/dsZ times smaller than the source data. The downsampled data starts after
      // the linear volume's PAD and advances one slice for each completed z interval.
      for(int zi=0; zi<oz; zi++) {
        // A slice with a null path or a read error adds nothing, but it still counts toward the
        // current z interval.
        String ipath = vi.getVSlicePath(zi);
        if(ipath != null) {
          FileInputStream fis = null;
          try {
            fis = new FileInputStream(new File(ipath));
            long offset = vi.getVSliceOffset(zi);
            FileChannel fc = fis.getChannel();

            MappedByteBuffer mbb =
              fc.map(FileChannel.MapMode.READ_ONLY,offset,osize * 2);
              mbb.order(vi.isVolumeLittleEndian() ?
                      ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);

            ShortBuffer sb      = mbb.asShortBuffer();
            sb.get(data, 0, osize);

            fc.close();
            fis.close();

            if(normalize) {
              // Uses this volume's master slope and the slope of source slice zi, scaling down
              // only slices whose ratio is below 1.
              double r = getSliceRescaleSlope(zi)/rescaleSlope;

              if(r < 1) {
                for(int i=0; i<osize; i++) {
                  data[i] = (short)(data[i]*r);
                }
              }
            }

            for(int yi=0; yi<oy; yi++) {
              int yoffset = yi*ox;
              // Source row yi lands in downsampled row yi >> lnDsXY; e.g. with dsXY = 2, rows 6
              // and 7 both feed row 3.
              int idsy = (yi>>lnDsXY)*dx;
              for(int xi=0; xi<ox; xi++) {
                int woffset = yoffset+xi;

                // short value
                int wval = data[woffset];

                // down-sampled index
                int ixs = idsy+(xi>>lnDsXY);

                // accumulate...
                dslice[ixs]+= wval;
               }
            }

            // Now down-average only when the zi is at the end of a SUBSAMPLING interval.
            if((zi % dsZ) == dsZ - 1) {

              // Runs after source slices dsZ-1, 2·dsZ-1 and so on; with oz = 5 and dsZ = 2, slices
              // 0–1 and 2–3 are written and slice 4 is accumulated but never written.
              for(int ix=0; ix<dsize; ix++) {
                // Arithmetic shift of the int sum gives the mean, rounding toward negative
                // infinity for negative sums.
                vdata[dsi+ix] = (short)(dslice[ix]>>lgr);
              }

              // At this point, we know it's safe to clear accumulation from previous slices
              Arrays.fill(dslice, 0);

              // Index into down-sampled volume data
              dsi += dsize;
            }
          }
          catch(Exception e) {
             // The file is closed and the error logged; the loop goes on with the next source
             // slice.
             if(fis != null) {
               try { fis.close(); } catch(IOException iex) { iex.printStackTrace(); }
             }
             XpLog.logger().severe(
                 "Error reading volume slice: " + ipath + " [" + osize + "," + zi + "]");

             e.printStackTrace();
          }
        }
     }
  }

  // -------------------------------------------------------------------------------------------
  //
  // EVENT HANDLING
  //
  // -------------------------------------------------------------------------------------------
  public void propertyChange(PropertyChangeEvent evt) {
      // The new value must be an Integer slice index; newSlice copies the slice before listeners
      // hear of it.
      if(evt.getPropertyName().equals("IMAGE_ADDED")) {
      int slice = ((Integer)evt.getNewValue()).intValue();
      newSlice(slice);
      // An old value of -1 differs from any slice index of 0 or more, so PropertyChangeSupport
      // does not suppress the event.
      pcs.firePropertyChange(JVolume.IMAGE_LOADED, -1, slice);
    }
  }

  /**
   * If extending classes support getting additional slices, this method must
   * be implemented. The base class implementation is a NOP.
   *
   * @param zslice int
   */
  protected void newSlice(int zslice) {
  }

  /**
   *
   * @param mon TaskMonitor
   */
  public void addTaskMonitor(TaskMonitor mon) {
    // Monitors receive taskBegin, taskProgress and taskDone from the loaders in registration
    // order.
    taskMonitors.add(mon);
  }

  /**
   *
   * @param mon TaskMonitor
   */
  public void removeTaskMonitor(TaskMonitor mon) {
    taskMonitors.remove(mon);
  }

  /**
   *
   * @param task String
   * @param totalSize int
   */
  protected void notifyTaskBegin(String task, int totalSize) {
    // The size is read once before the loop, and each monitor is called by index.
    int n = taskMonitors.size();
    for(int i=0; i<n; i++) {
      TaskMonitor mon = ((TaskMonitor)taskMonitors.get(i));
      mon.taskBegin(task, totalSize);
    }
  }

  /**
   *
   * @param task String
   */
  protected void notifyTaskDone(String task) {
    int n = taskMonitors.size();
    for(int i=0; i<n; i++) {
      TaskMonitor mon = ((TaskMonitor)taskMonitors.get(i));
      mon.taskDone(task);
    }
  }

  /**
   *
   * @param task String
   * @param state int
   */
  protected void notifyTaskProgress(String task, int state) {
    int n = taskMonitors.size();
    for(int i=0; i<n; i++) {
      TaskMonitor mon = ((TaskMonitor)taskMonitors.get(i));
      mon.taskProgress(task, state);
    }
  }

  /**
   *
   * @param listener PropertyChangeListener
   */
  public void removePropertyChangeListener(PropertyChangeListener listener) {
    pcs.removePropertyChangeListener(listener);
  }

  /**
   *
   * @param propertyName String
   * @param listener PropertyChangeListener
   */
  public void addPropertyChangeListener(
    String propertyName,
    PropertyChangeListener listener){
    // Listeners are registered for a named property only; IMAGE_LOADED is the one this class
    // fires.
    pcs.addPropertyChangeListener(propertyName, listener);
  }

  // -------------------------------------------------------------------------------------------
  //
  // VOLUME TYPES:
  //
  // -------------------------------------------------------------------------------------------
  abstract public static class LinearVolume extends JVolume {
    /**
     * Number of array elements before slice 0; the subclasses allocate size + 2·PAD, so the same
     * amount of empty space follows the last slice.
     */
    public int PAD = 0; // padding

    public LinearVolume(XjVolumeInfo vol) {
      super(vol);
    }

    protected LinearVolume() {
    }

    /**
     * Returns the backing array itself, including its padding.
     */
    public abstract Object getVolumeData();
  }

  /**
   * Single array of 8-bit voxels, laid out as PAD + z·dx·dy + y·dx + x, with a colour lookup
   * table.
   */
  public static final class LinearByte extends LinearVolume {
    public byte[] volume;
    public int[] cmap;

    public LinearByte(XjVolumeInfo vol) {
      super(vol);

      // Two slices of padding; e.g. 512 × 512 gives 524288.
      PAD = 2*dx*dy;

      // When tag (1, 0x53) is present, its bytes are read in groups of three as red, green and
      // blue entries.
      byte[] cm = (byte[])vol.getValue(1, 0x53/*83*/);
      if(cm != null) {
        cmap = new int[cm.length/3];

        for(int s=0,d=0; s < cm.length; s+=3, ++d) {
          int r = cm[s]&0xff;
          int g = cm[s+1]&0xff;
          int b = cm[s+2]&0xff;

          // Each entry is packed as opaque ARGB; bytes 10, 20, 30 give 0xFF0A141E.
          cmap[d] = 0xff000000|r<<16|g<<8|b;
        }
      }else                   {
        // Without the tag, a 256-entry grey ramp is built, mapping i to 0xFFiiiiii.
        cmap = new int[256];

        for(int i=0; i<cmap.length; i++) {
          cmap[i] = 0xff000000|(i&0xff)<<16|(i&0xff)<<8|(i&0xff);
        }
      }

      long time1 = System.currentTimeMillis();
      // Files go through loadPixelData and in-memory sources through setupVolume; any other source
      // type is rejected.
      if(vol instanceof XjVolume) {
        loadPixelData((XjVolume)vol);
      } else if (vol instanceof XjMemVolume) {
        XjMemVolume mvol = (XjMemVolume)vol;
        setupVolume(mvol);
      } else {
        throw new RuntimeException("Unsupported XjVolumeInfo implementation");
      }

      long time2 = System.currentTimeMillis();

      /////////////////////////////////////////////////////////////////////////////////////////////
      // SETUP WW and WL if not defined.
      //
      // WL = mean voxel value
      // WW = 150
      /////////////////////////////////////////////////////////////////////////////////////////////
      if(!defined_wwwl) {
        defined_wwwl = true;
        long sum = 0;
        int number = 0;

        // Bytes are masked to 0–255 before summing; e.g. a sum of 1,280,000 over 10,000 voxels
        // gives WL 128, and WW is fixed at 150.
        for(int i = 0; i < dx * dy * dz; i++) {
          sum += (volume[PAD + i] & 0xff);
          number++;
        }

        initWL = ((double) sum / (double)number);
        initWW = 150d;
        System.err.println(
          "JVolume.LinearByte: Defined ww/wl as [" +
          initWW + "," + initWL + "]  min/max=[" + min + "," + max + "] [" + this.modality + "]");
      }

      long time3 = System.currentTimeMillis();

      System.err.println(
        "JVolume.LinearByte Load: " + (time2 - time1) + "  " + (time3 - time2));
    }

    private LinearByte() {
    }

    public Object getVolumeData() {
      return volume;
    }

    /**
     * Same buffer length and padding; copy supplies the rest and the voxel values stay zero.
     */
    protected final JVolume dupVolume() {
      LinearByte v = new LinearByte();
      v.volume = new byte[this.volume.length];
      v.PAD   = this.PAD;

      return v;
    }

    public void setupVolume(XjMemVolume means) {
      notifyTaskBegin(VOLUME_LOAD, dz);

      int type = means.getPixelType();
      // Only 8-bit data of pixel type 0, 1 or 3 is accepted; otherwise volume is left unassigned.
      boolean canCalc = (means.getBitsPerVoxel() == 8 &&
              (type == 0 ||
              type == 1 ||
              type == 3));

      // A contiguous source is used in place: this volume shares the source array and takes its
      // slice-0 offset as PAD, with no copy.
      if(means.isContiguous() && canCalc) {
        this.PAD = means.getSliceOffset(0);
        this.volume = (byte[])means.getSliceData(0);
      } else if (!means.isContiguous() && canCalc) {
        int size = dx * dy;
        // A non-contiguous source is copied slice by slice into a new padded array.
        this.volume = new byte[size * dz + 2 * PAD];

        for (int i = 0; i < dz; ++i) {
          byte[] slice = (byte[])means.getSliceData(i);
          System.arraycopy(slice, means.getSliceOffset(i), volume, i * size + this.PAD, size);
        }
      }

      notifyTaskDone(VOLUME_LOAD);
    }

    /**
    * This is where a volume containing slices is initialized.
    *
    * @param volume XjVolume
    */
   private void loadPixelData(XjVolume volume) {
     // The parameter shadows the field, so volume is the source and this.volume the destination.
     int size    = dx * dy * dz;
     int slsize  = dx * dy;

     notifyTaskBegin(VOLUME_LOAD, dz);
     this.volume = new byte[size + 2 * PAD];

     for (int zi = 0; zi < dz; ++zi) {
       // Progress is reported on slices 0, 4, 8 and so on.
       if(zi % 4 == 0) notifyTaskProgress(VOLUME_LOAD, zi);
       fillVolumeSlice(volume, this.volume, slsize, slsize * zi + PAD, zi);
     }

     notifyTaskDone(VOLUME_LOAD);
   }

    /**
    * Called when a particular slice of the source volume becomes valid; copies it into
    * this volume.
    *
    * @param zslice int - the slice which has just become valid
    */
    protected void newSlice(int zslice) {
      // Copies one newly valid slice to PAD + zslice·dx·dy.
      int size = dx * dy;
      if (vol instanceof XjVolume) {
        fillVolumeSlice((XjVolume)vol, volume, size, zslice * size + PAD, zslice);
      } else if (vol instanceof XjMemVolume) {
        XjMemVolume memv = (XjMemVolume)vol;
        int type = vol.getPixelType();

        // For in-memory sources, only non-contiguous data of at most 8 bits with pixel type 0 or 1
        // is copied; a contiguous source already shares its array.
        boolean canCalc = (vol.getBitsPerVoxel() <= 8 &&
        (type == 0 ||
         type == 1));

        if (!memv.isContiguous() && canCalc) {
          byte[] slice = (byte[])memv.getSliceData(zslice);
          System.arraycopy(slice, memv.getSliceOffset(zslice), volume, zslice * dx * dy + PAD, dx * dy);
        }
      }
    }
  }

  /**
   * Single padded array of 16-bit voxels, with the same addressing as LinearByte.
   */
  public static class LinearShort extends LinearVolume {
    public short[] volume;

    /**
     * Records whether the buffer came from downsampleLinear; dupVolume passes it on.
     */
    private boolean downsampled = false;

    public LinearShort(XjVolumeInfo vol) {
      super(vol);

      // Set here, after super() returns, so setupVolume can still replace it for contiguous
      // in-memory data.
      PAD = 2*dx*dy;

      long time1 = System.currentTimeMillis();
      if(vol instanceof XjVolume) {
        loadPixelData((XjVolume)vol);
      } else if (vol instanceof XjMemVolume) {
        XjMemVolume mvol = (XjMemVolume)vol;
        setupVolume(mvol);
      } else {
        throw new RuntimeException("Unsupported XjVolumeInfo implementation");
      }

      long time2 = System.currentTimeMillis();

      /////////////////////////////////////////////////////////////////////////////////////////////
      // SETUP WW and WL if not defined.
      //
      // WL = mean voxel value
      // WW = 150
      /////////////////////////////////////////////////////////////////////////////////////////////
      if(!defined_wwwl) {
        defined_wwwl = true;
        long sum   = 0;
        int number = 0;

        for(int i = 0; i < dx * dy * dz; i++) {
          // Signed values are summed without masking, so negative values lower the mean.
          sum    += (volume[PAD + i]);
          number++;
        }

        initWL = ((double) sum / (double)number);
        initWW = 150d;
        System.err.println(
          "JVolume.LinearShort: Defined ww/wl as [" +
          initWW + "," + initWL + "]  min/max=[" + min + "," + max + "] [" + this.modality + "]");
      }

      long time3 = System.currentTimeMillis();
      System.err.println(
          "JVolume.LinearShort Load: " + (time2 - time1) + "  " + (time3 - time2));
    }

    private LinearShort() {
    }

    public Object getVolumeData() {
      return volume;
    }

    protected final JVolume dupVolume() {
      LinearShort v = new LinearShort();
      v.volume = new short[this.volume.length];
      v.PAD   = this.PAD;
      v.downsampled = this.downsampled;

      return v;
    }

    public void setupVolume(XjMemVolume means) {
      notifyTaskBegin(VOLUME_LOAD, dz);

      int type = means.getPixelType();
      // Only 16-bit data of pixel type 0 or 1 is taken; otherwise volume is left unassigned.
      boolean canCalc = (means.getBitsPerVoxel() == 16 &&
              (type == 0 ||
              type == 1));

      if(means.isContiguous() && canCalc) {
        this.PAD = means.getSliceOffset(0);
        this.volume = (short[])means.getSliceData(0);
      } else if (!means.isContiguous() && canCalc) {
        int size = dx * dy;
        this.volume     = new short[size * dz + 2 * PAD];

        for (int i = 0; i < dz; ++i) {
          short[] slice = (short[])means.getSliceData(i);
          System.arraycopy(slice, means.getSliceOffset(i), volume, i * size + this.PAD, size);
        }
      }

      notifyTaskDone(VOLUME_LOAD);
    }

    /**
     * This is where a volume containing slices is initialized.
     *
     * @param volume XjVolume
     */
    private void loadPixelData(XjVolume volume) {
      // Sized from this volume's dims, which for a DownSampledVolume are the reduced ones that
      // downsampleLinear writes into.
      this.volume = new short[dx * dy * dz + 2 * PAD];
      int slsize = dx * dy;

      notifyTaskBegin(VOLUME_LOAD, dz);

      // Allow for copying...
      this.downsampled = (volume instanceof DownSampledVolume);

      // Check system property to see if we should load slices in directory order...
      boolean single = Boolean.getBoolean("natural.order");

      // Three paths: downsampling; directory order when the system property "natural.order" is
      // true; otherwise the multiframe or per-slice path.
      if(downsampled) {
        downsampleLinear(volume, this.volume);
      } else if (single) {
        // Maps each slice path to its index; duplicate paths keep only the last index.
        Map paincakeMap = new HashMap((dz * 4) / 3);

        for (int i = 0; i < dz; ++i) {
          paincakeMap.put(volume.getVSlicePath(i), new Integer(i));
        }

        // Files in slice 0's directory are read in listing order, so only slices whose path equals
        // the directory's absolute path plus separator plus name are loaded.
        File parent = new File(volume.getVSlicePath(0)).getParentFile();
        if (parent != null) {
          String[] names = parent.list();

          for (int i = 0; i < names.length; ++i) {
            String fname = parent.getAbsolutePath() + File.separator + names[i];
            if(paincakeMap.get(fname) != null) {
              // Progress here counts directory entries, not slices.
              if(i % 4 == 0) notifyTaskProgress(VOLUME_LOAD, i);
              int idx = ((Integer)paincakeMap.get(fname)).intValue();

              fillVolumeSlice(
                   volume,
                   this.volume,
                   slsize,
                   slsize*idx+PAD,
                   idx,
                   rescaleSlope,
                   getSliceRescaleSlope(idx),
                  normalize);
            }
          }
        }
      } else {

          // Optimization for multiframe images -- if all slice paths reference the
          // same file, we can map the file once and assume offsets are going forward.
          boolean multiframe = true;
          // Multiframe holds only when every slice path equals slice 0's path.
          String ivipath = volume.getVSlicePath(0);
          for (int i = 1; i < dz; i++) {
             multiframe &= volume.getVSlicePath(i).equals(ivipath);
          }

          if(multiframe) {
            // Fill the entire volume at once.
            System.err.println( "%%% Optimizing for multiframe.");
            // The whole volume is read as one run of dx·dy·dz shorts starting at slice 0's offset,
            // with slice 0's slope applied to every frame.
            fillVolumeSlice(
                   volume,
                   this.volume,
                   slsize*dz,
                   PAD,
                   0,
                   rescaleSlope,
                   getSliceRescaleSlope(0),
                   normalize);
          } else {
            // Per-slice path: each slice is read at its own offset into PAD + zi·dx·dy with its
            // own slope.
            for (int zi = 0; zi < dz; ++zi) {
              if(zi % 4 == 0) notifyTaskProgress(VOLUME_LOAD, zi);


              fillVolumeSlice(
                 volume,
                 this.volume,
                 slsize,
                 slsize*zi+PAD,
                 zi,
                 rescaleSlope,
                 getSliceRescaleSlope(zi),
                 normalize);
           }
        }
      }

      notifyTaskDone(VOLUME_LOAD);
    }

    /**
    * Called when a particular slice of the source volume becomes valid; copies it into
    * this volume.
    *
    * @param zslice int - the slice which has just become valid
    */
    protected void newSlice(int zslice) {
      // Re-reads one slice from file with normalisation, or copies it from a non-contiguous 16-bit
      // in-memory source.
      int size = dx * dy;
      if (vol instanceof XjVolume) {
        fillVolumeSlice(
            (XjVolume)vol,
            volume,
            size,
            zslice * size + PAD,
            zslice,
            rescaleSlope,
            getSliceRescaleSlope(zslice),
            normalize);
      } else if (vol instanceof XjMemVolume) {
        XjMemVolume memv = (XjMemVolume)vol;
        int type         = vol.getPixelType();

        boolean canCalc = (vol.getBitsPerVoxel()==16 &&
                         (type == 0 ||
                          type == 1));

        if (!memv.isContiguous() && canCalc) {
          short[] slice = (short[])memv.getSliceData(zslice);
          System.arraycopy(slice, memv.getSliceOffset(zslice), volume, zslice * dx * dy + PAD, dx * dy);
        }
      }
    }
  }

  /**
   * Volume of shorts split into eight sub-blocks.
   */
  public static final class OctalShort extends JVolume {
    /**
     * The volume is split in half on each axis (shift 1), giving eight blocks, each framed by two
     * extra voxels per side.
     */
    public final static int NBLOCKS  = 8;
    public final static int SHIFT_DX = 1;
    public final static int SHIFT_DY = 1;
    public final static int SHIFT_DZ = 1;
    public final static int OVERLAP  = 2;  // number of overlapped pixels

    public short[] volume = null;

    /**
     * Voxel coordinates of this block's first voxel in the full volume; createVols sets them.
     */
    public int[] blocks = new int[3];

    /**
     * Block size per axis; z rounds up, so dz = 101 gives 51.
     */
    public int o_dx = 0;
    public int o_dy = 0;
    public int o_dz = 0;

    // Optimization for unpacking x and y...
    public int ln_odx = 0;
    /**
     * Shift amounts for x and y, exact only when the block size is a power of two.
     */
    public int ln_ody = 0;

    // padded dims
    public int XDIM = 0;
    /**
     * Padded block dims: block size plus 2·OVERLAP, e.g. 256 + 4 = 260.
     */
    public int YDIM = 0;
    public int ZDIM = 0;

    /**
     * PHYSPAGE is one padded z-plane, 260 × 260 = 67600 in that example; ZPAD skips two such
     * planes ahead of local z = 0.
     */
    public int PHYSPAGE = 0;
    public int ZPAD     = 0;

    private OctalShort(XjVolumeInfo vol) {
      super(vol);

      // Every block of a set computes the same values here, because each one runs the full super
      // constructor on the same parent.
      o_dx = dx>>SHIFT_DX;
      o_dy = dy>>SHIFT_DY;
      o_dz = (dz+1)>>SHIFT_DZ;

      XDIM = o_dx+2*OVERLAP;
      YDIM = o_dy+2*OVERLAP;
      ZDIM = o_dz+2*OVERLAP;

      ln_odx = LN_2(o_dx);
      ln_ody = LN_2(o_dy);

      PHYSPAGE = XDIM*YDIM;
      ZPAD = PHYSPAGE*2;
    }

    /**
    * <p>Creates a set of sub-volumes from a given volume.
    *
    * <p>Cubic block size is always half the total volume dimensions.
    */
    public static OctalShort[] createVols(XjVolume parent) {
      OctalShort[] subs = new OctalShort[NBLOCKS];

      for(int i=0; i<subs.length; i++) {
        // Each block loads its own copy of the parent's metadata through the JVolume constructor.
        subs[i] = new OctalShort(parent);
      }

      int b=0;

      int dx = subs[0].dx;
      int dy = subs[0].dy;
      int dz = subs[0].dz;

      int o_dx = subs[0].o_dx;
      int o_dy = subs[0].o_dy;
      int o_dz = subs[0].o_dz;

      // For even dx and dy and dz of at least 2, this visits 2 × 2 × 2 origins with z outermost,
      // so the block index is 4·bz + 2·by + bx.
      for(int kz=0; kz<dz; kz+=o_dz) {
        for(int ky=0; ky<dy; ky+=o_dy) {
          for(int kx=0; kx<dx; kx+=o_dx) {
            subs[b].blocks[0] = kx;
            subs[b].blocks[1] = ky;
            subs[b].blocks[2] = kz;

            ++b;
          }
        }
      }

      // Voxel data is filled only after all eight blocks exist, because each slice is spread
      // across several blocks.
      loadPixelData(parent, subs);

      return subs;
    }

    private OctalShort() {
    }

    /**
     * Copies the block layout values; copy supplies the shared geometry.
     */
    protected final JVolume dupVolume() {
      OctalShort v = new OctalShort();
      v.volume = new short[this.volume.length];
      System.arraycopy(blocks, 0, v.blocks, 0, blocks.length);
      v.o_dx = o_dx;
      v.o_dy = o_dy;
      v.o_dz = o_dz;
      v.ln_odx = ln_odx;
      v.ln_ody = ln_ody;
      v.XDIM = XDIM;
      v.YDIM = YDIM;
      v.ZDIM = ZDIM;
      v.PHYSPAGE = PHYSPAGE;
      v.ZPAD = ZPAD;
      return v;
    }

    public short getValue(int x, int y, int z) {
      short rval = 0;

      int bz = z/o_dz;
      int by = y>>ln_ody;
      int bx = x>>ln_odx;

      // compute local address...
      int wz = (z % o_dz);
      int wy = (y % o_dy);
      int wx = (x % o_dx);

      // Local address in this block; e.g. with block sizes 256/256/51, x = 300, y = 10, z = 60
      // gives wx = 44, wy = 10, wz = 9 and 135200 + 608400 + 2600 + 2 + 44 = 746246.
      int idx = ZPAD+(wz*PHYSPAGE+wy*XDIM+2+wx);

      rval = volume[idx];

      return rval;
    }

    /**
     * Loads a single slice.
     *
     * @param parent XjVolume
     * @param subs OctalShort[]
     * @param vdata short[]
     * @param slice int
     */
    private static void loadOctalSlice(XjVolume parent, OctalShort[] subs, short[] vdata, int slice) {
      // Reads one full slice into the scratch vdata, then copies each row's left and right halves
      // into the matching pair of blocks.
      String ipath = parent.getVSlicePath(slice);

      // Here we go...
      int dx = subs[0].dx;
      int dy = subs[0].dy;

      int xdim = subs[0].XDIM;

      int zpad = subs[0].ZPAD;
      int physpage = subs[0].PHYSPAGE;

      int o_dx = subs[0].o_dx;
      int o_dy = subs[0].o_dy;
      int o_dz = subs[0].o_dz;

      int ln_ody = subs[0].ln_ody;
      int size   = dx*dy;

      if(ipath != null) {
        int si;
        FileInputStream fis = null;
        FileChannel fc = null;
        boolean ok = false;

        try {
          fis = new FileInputStream(new File(ipath));
          long offset = parent.getVSliceOffset(slice);
          fc = fis.getChannel();

          MappedByteBuffer mbb =
            fc.map(FileChannel.MapMode.READ_ONLY,offset,size * 2);
            mbb.order(parent.isVolumeLittleEndian() ?
                    ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);

          ShortBuffer sb      = mbb.asShortBuffer();
          sb.get(vdata, 0, size);

          fc.close();
          fis.close();
          ok = true;

          si = 0;

          // Write to the indicated slice of each subvolume.
          int blockNum = slice/o_dz;
          int wz       = slice%o_dz;

          for(int y=0; y<dy; y++) {
            int by = y/o_dy;
            int wy = y%o_dy;

            // Block index follows createVols' order; e.g. slice 60 and row 300 with block size
            // 256/256/51 give 4·1 + 2·1 = 6 for the left half and 7 for the right.
            int block = (blockNum<<2)+(by<<1);

            // Left half: dx >> 1 voxels from the row start, placed after the two-voxel x border.
            System.arraycopy(
                vdata,
                si,
                subs[block].volume,
                (zpad + (wz * physpage) + (wy * xdim) + 2),
                (dx>>1));

            // Right side
            System.arraycopy(
                vdata,
                si+o_dx,
                subs[block+1].volume,
                (zpad + (wz * physpage) + (wy * xdim) + 2),
                (dx>>1));

            // vdata holds one slice row after row, so each row advances the source index by dx.
            si+= dx; // advance source index
          }
        }
        catch(Exception e) {
          XpLog.logger().severe(
                  "Error reading volume slice: " + ipath + " [" + size + "," + slice + "]");
           e.printStackTrace();
        }

        // On failure the file handles are closed here; on success they were already closed inside
        // the try block.
        if(ok == false) {
          try {
            if(fc != null) fc.close();
          } catch (IOException iex) {
            iex.printStackTrace();
          }

          try {
            if(fis != null) fis.close();
          } catch (IOException iex) {
            iex.printStackTrace();
          }
        }
     }
  }

  /**
   * Loads pixel data from a volume into a set of sub-blocks. This cross-copies data, so
   * storage must be available in the subvolumes.
   *
   * @param parent XjVolume
   * @param subs OctalShort[]
   */
  private static void loadPixelData(XjVolume parent, OctalShort[] subs) {
    // Here we go...
    int size = subs[0].XDIM*subs[0].YDIM*subs[0].ZDIM;

    // Allocates every block at its full padded size, so the overlap border stays zero because no
    // code shown writes it.
    for(int nb=0; nb<NBLOCKS; nb++) {
       subs[nb].volume = new short[size];
    }

    // One scratch slice buffer is reused for every slice.
    short[] vdata = new short[subs[0].dx * subs[0].dy];

    for(int slice=0; slice<subs[0].dz; slice++) {
      loadOctalSlice(parent, subs, vdata, slice);
      }
    }
  }

  /**
  * Interleaved lookup: page z, page y, page x, mc z, mc y, mc x
  */
  public static final class MCByte extends JVolume {
     /**
      * Micro-cubes are 2^5 = 32 voxels per side, 32768 voxels each; mcMask extracts the position
      * within a cube.
      */
     public static final int mcBits = 5;
    public static final int mcMask = (1 << mcBits) - 1;
    public static final int mcDim = (1 << mcBits);
    public static final int mcSize = mcDim * mcDim * mcDim;

    /**
     * Cube counts per axis, rounded up so partial cubes at the far edges are still stored.
     */
    public int mcDimx;
    public int mcDimy;
    public int mcDimz;
    /**
     * Three slices of padding before the cube data, with the same again after it.
     */
    public int PAD;

    public byte[] volume;

    public MCByte(XjVolumeInfo vol) {
      super(vol);

      loadPixelData();
    }

    private MCByte() {
    }

    protected final JVolume dupVolume() {
      MCByte vol = new MCByte();
      vol.volume = new byte[this.volume.length];
      vol.mcDimx = this.mcDimx;
      vol.mcDimy = this.mcDimy;
      vol.mcDimz = this.mcDimz;
      vol.PAD    = this.PAD;

      return vol;
    }

    /**
     * Address = PAD + cube number × 32768 + ((z mod 32)·32 + y mod 32)·32 + x mod 32; cubes are
     * numbered x fastest, then y, then z.
     */
    public final int lookup(int x, int y, int z) {
      // Nearest page...
      int vz = z  >> mcBits;
      int vy = y >>  mcBits;
      int vx         = x  >> mcBits;
      // Example: x = 40, y = 5, z = 33 with 16 × 16 cubes per plane gives cube (1·16 + 0)·16 + 1 =
      // 257, i.e. 8421376.
      int volOffset  = mcSize * ((vz * mcDimy + vy) * mcDimx + vx);

      // offset within the micro-cube
      int w = (((z & mcMask) << mcBits) + (y & mcMask) << mcBits) + (x & mcMask);

      // The in-cube offset for that example is (1·32 + 5)·32 + 8 = 1192.
      return volOffset + w + PAD;
    }

    // for test purposes only!
    public final int lookup1(int x, int y, int z) {
      return PAD + (z * mcDimx + y) * mcDimx + x;
    }

    // Test
    public void test(int x, int y, int z) {
      // Prints each term that lookup combines, leaving out PAD.
      System.out.println( "zyx=" + z + "," + y + "," + x);

      int mcx = x & mcMask;
      System.out.println( "mcx=" + mcx);

      int mcy = y & mcMask;
      System.out.println( "mcy=" + mcy);

      int mcz = z & mcMask;
      System.out.println( "mcz=" + mcz);

      int vx = x >> mcBits;
      System.out.println( "vx=" + vx);

      int vy = y >> mcBits;
      System.out.println( "vy=" + vy);

      int vz = z >> mcBits;
      System.out.println( "vz=" + vz);

      int volOffset  = mcSize * ( (vz * mcDimy + vy) * mcDimx + vx);
      System.out.println( "volOffset" + volOffset);

      int mcOffset = ( ( (mcz << mcBits) + mcy) << mcBits) + mcx;
      System.out.println( "mcOffset=" + mcOffset);
    }

    private void loadPixelData() {
      // Ceiling division; e.g. dx = 500 gives 15 + 1 = 16 cubes.
      mcDimx = dx / mcDim + ( (0 == dx % mcDim) ? 0 : 1);
      mcDimy = dy / mcDim + ( (0 == dy % mcDim) ? 0 : 1);
      mcDimz = dz / mcDim + ( (0 == dz % mcDim) ? 0 : 1);

      PAD = 3*dx*dy;

      int mcDataLength = mcDimx * mcDimy * mcDimz * mcSize;

      System.out.println( "MICROCUBE: " + mcDimx + " " + mcDimy + " " + mcDimz);
      System.out.println( "-- " + dx + " : " +dy + " : " + dz);

      // Only sizes and allocates the array; this method copies no slice data.
      volume = new byte[mcDataLength + 2*PAD];

      for(int i=0; i<volume.length; i++) {
        volume[i] = 0;
      }
    }
 }

/**
 * 16-bit micro-cube layout, addressed the same way as MCByte and filled from slice files.
 */
public static final class MCShort extends JVolume {
    public static final int mcBits = 5;
    public static final int mcMask = (1<<mcBits)-1;
    public static final int mcDim = (1<<mcBits);
    public static final int mcSize = mcDim*mcDim*mcDim;

    public int mcDimx;
    public int mcDimy;
    public int mcDimz;
    public int PAD;

    public short[] volume;

    // latest slice from the source volume
    private short[] buffer = null;

    /**
     * Only file-backed sources are accepted, since slices are read with fillVolumeSlice.
     */
    public MCShort(XjVolumeInfo vol) {
      super(vol);

      if(vol instanceof XjVolume) {
        loadPixelData((XjVolume)vol);
      } else {
        throw new RuntimeException("Unsupported XjVolumeInfo implementation");
      }
    }

    private MCShort() {
    }

    protected final JVolume dupVolume() {
      MCShort vol = new MCShort();
      vol.volume = new short[this.volume.length];
      vol.mcDimx = this.mcDimx;
      vol.mcDimy = this.mcDimy;
      vol.mcDimz = this.mcDimz;
      vol.PAD    = this.PAD;

      return vol;
    }

    /**
     * Same addressing as MCByte.lookup.
     */
    public final int lookup(int x, int y, int z) {
      // Nearest page...
      int vz = z  >> mcBits;
      int vy = y >>  mcBits;
      int vx         = x  >> mcBits;
      int volOffset  = mcSize * ((vz * mcDimy + vy) * mcDimx + vx);

      // offset within the micro-cube
      int w = (((z & mcMask) << mcBits) + (y & mcMask) << mcBits) + (x & mcMask);

      return volOffset + w + PAD;
    }

    // for test purposes only!
    public final int lookup1(int x, int y, int z) {
      return PAD + (z * mcDimx + y) * mcDimx + x;
    }

    // Test
    public void test(int x, int y, int z) {
      System.out.println( "zyx=" + z + "," + y + "," + x);

      int mcx = x & mcMask;
      System.out.println( "mcx=" + mcx);

      int mcy = y & mcMask;
      System.out.println( "mcy=" + mcy);

      int mcz = z & mcMask;
      System.out.println( "mcz=" + mcz);

      int vx = x >> mcBits;
      System.out.println( "vx=" + vx);

      int vy = y >> mcBits;
      System.out.println( "vy=" + vy);

      int vz = z >> mcBits;
      System.out.println( "vz=" + vz);

      int volOffset  = mcSize * ( (vz * mcDimy + vy) * mcDimx + vx);
      System.out.println( "volOffset" + volOffset);

      int mcOffset = ( ( (mcz << mcBits) + mcy) << mcBits) + mcx;
      System.out.println( "mcOffset=" + mcOffset);
    }

    /**
    * <p>The parent is free to load in the background. As each slice becomes valid, we're notified
    * through this method and copy the slice into the micro-cube layout.
    *
    * @param zslice int - the slice which has just become valid.
    */
    protected void newSlice(int zslice) {
      // Reads the slice into a reused buffer, then scatters it voxel by voxel into the cubes.
      int size = dx * dy;

      // Allocate buffer data if needed.
      if(buffer == null || buffer.length != size) {
        // The buffer is reallocated only when the slice size changes.
        buffer = new short[size];
      }

      if (vol instanceof XjVolume) {
        fillVolumeSlice((XjVolume)vol,
              buffer,
              buffer.length,
              0,
              zslice,
              rescaleSlope,
              getSliceRescaleSlope(zslice),
              normalize);
      }

      int si = 0;

      // The buffer is in row order, so si matches y·dx + x.
      for(int y=0; y<dy; y++) {
        for(int x=0; x<dx; x++) {
          int index = lookup(x, y, zslice);
          volume[index] = buffer[si];
          si++;
        }
      }
    }

    /**
    * <p>Loads each slice of the volume into the micro-cube layout.
    */
    private void loadPixelData(XjVolume volume) {
      // Same cube sizing and padding as MCByte, followed by reading every slice.
      mcDimx = dx / mcDim + ( (0 == dx % mcDim) ? 0 : 1);
      mcDimy = dy / mcDim + ( (0 == dy % mcDim) ? 0 : 1);
      mcDimz = dz / mcDim + ( (0 == dz % mcDim) ? 0 : 1);

      PAD = 3*dx*dy;

      int mcDataLength = mcDimx * mcDimy * mcDimz * mcSize;

      System.out.println( "MICROCUBE: " + mcDimx + " " + mcDimy + " " + mcDimz);
      System.out.println( "-- " + dx + " : " +dy + " : " + dz);

      // The parameter shadows the field: volume is the source and this.volume the cube array.
      this.volume = new short[mcDataLength + 2*PAD];
      short[] vdata = new short[dx * dy];

      notifyTaskBegin(VOLUME_LOAD, dz);

      for(int zi=0; zi<dz; zi++) {
        if(zi % 4 == 0) notifyTaskProgress(VOLUME_LOAD, zi);

        // Each slice is read whole into vdata at offset 0 with its own slope, and only then
        // scattered into the cubes.
        fillVolumeSlice(
            volume,
            vdata,
            vdata.length,
            0,
            zi,
            rescaleSlope,
            getSliceRescaleSlope(zi),
            normalize);

        int si = 0;

        for(int y=0; y<dy; y++) {
          for(int x=0; x<dx; x++) {

            // index into MCshort
            int index = lookup(x, y, zi);
            this.volume[index] = vdata[si];
            si++;
          }
        }
      }

      notifyTaskDone(VOLUME_LOAD);
    }
   }

  /**
   * Non-linear shorts
   */
  public static final class Short extends JVolume {
    /**
     * One array per slice, indexed [z][y·dx + x], with no padding.
     */
    public short[][] volume;

    public Short(XjVolumeInfo vol) {
      super(vol);

      if(vol instanceof XjVolume) {
        loadPixelData((XjVolume)vol);
      } else {
        throw new RuntimeException("Unsupported XjVolumeInfo implementation");
      }
    }

    private Short() {
    }

    protected final JVolume dupVolume() {
      Short vol = new Short();
      // Allocates the same shape, using the first slice's length for every row.
      vol.volume = new short[this.volume.length][volume[0].length];

      return vol;
    }

    private void loadPixelData(XjVolume volume) {
      // Slice arrays are created in the loop just before each one is filled.
      this.volume = new short[dz][];

      int slsize = dx * dy;

      notifyTaskBegin(VOLUME_LOAD, dz);
      for (int zi = 0; zi < dz; ++zi) {
        this.volume[zi] = new short[slsize];

        if(zi % 4 == 0) notifyTaskProgress(VOLUME_LOAD, zi);
        fillVolumeSlice(
            volume,
            this.volume[zi],
            slsize,
            0,
            zi,
            rescaleSlope,
            getSliceRescaleSlope(zi),
            normalize);
      }

      notifyTaskDone(VOLUME_LOAD);
    }

   protected void newSlice(int slice) {
     // A new array is filled and then swapped in, so the previous slice array is replaced rather
     // than overwritten.
     short[] slvol = new short[dx*dy];

     if (vol instanceof XjVolume) {
       fillVolumeSlice(
           (XjVolume)vol,
           slvol,
           dx*dy,
           0,
           slice,
           rescaleSlope,
           getSliceRescaleSlope(slice),
           normalize);
     }

     volume[slice] = slvol;
    }
  }

  public static final class Int extends JVolume {
    /**
     * Added to every voxel; e.g. a stored -1024 is kept as 1024.
     */
    public static final int OFFSET = 2048;

    /**
     * Unpadded layout z·dx·dy + y·dx + x.
     */
    public int[] volume;

    // latest slice from the source volume
    private short[] buffer = null;

    public Int(XjVolumeInfo vol) {
      super(vol);

      if(vol instanceof XjVolume) {
        loadPixelData((XjVolume)vol);
      } else {
        throw new RuntimeException("Unsupported XjVolumeInfo implementation");
      }
    }

    private Int() {
    }

    /**
     * Besides the empty voxel array, any existing slice buffer is duplicated.
     */
    protected final JVolume dupVolume() {
      Int v = new Int();
      v.volume = new int[this.volume.length];
      if(this.buffer != null) {
        v.buffer = new short[this.buffer.length];

        System.arraycopy(buffer, 0, v.buffer, 0, buffer.length);
      }

      return v;
    }

 /**
  * <p>The parent is free to load in the background. As each slice becomes valid, we're notified
  * through this method and copy the slice, offset by OFFSET, into this volume.
  *
  * @param zslice int - the slice which has just become valid.
  */
   protected void newSlice(int zslice) {
     // The slice is read into the reusable buffer and copied with OFFSET into positions
     // zslice·dx·dy onward.
     int size = dx * dy;

     // Allocate buffer data if needed.
     if(buffer == null || buffer.length != size) {
       buffer = new short[size];
     }

     if (vol instanceof XjVolume) {
       fillVolumeSlice((XjVolume)vol,
            buffer,
            size,
            0,
            zslice,
            rescaleSlope,
            getSliceRescaleSlope(zslice),
            normalize);
     }

     for(int i=0, si=zslice*size; i<size; i++, si++) {
       volume[si] = buffer[i]+OFFSET;
      }
    }

    /**
    * <p>Loads each slice of the volume, offset by OFFSET.
    */
    private void loadPixelData(XjVolume volume) {
      // No padding here, so the array holds exactly dz·dx·dy values.
      int len = dz * dx * dy;
      int n   = 0;

      this.volume = new int[len];
      short[] vdata = new short[dx * dy];

      notifyTaskBegin(VOLUME_LOAD, dz);
      for (int zi = 0; zi < dz; ++zi) {
        if(zi % 4 == 0) notifyTaskProgress(VOLUME_LOAD, zi);

        fillVolumeSlice(
            volume,
            vdata,
            vdata.length,
            0,
            zi,
            rescaleSlope,
            getSliceRescaleSlope(zi),
            normalize);

        for(int si=0; si<vdata.length; si++, n++) {
          // n runs continuously across slices, so after the last slice it equals len.
          this.volume[n] = vdata[si]+OFFSET;
        }
      }

      notifyTaskDone(VOLUME_LOAD);

      System.out.println("Loaded: [" + this.volume.length + "," + n + "]");
    }
  }

  // -------------------------------------------------------------------------------------------
  //
  // Per-slice DICOM object
  //
  // -------------------------------------------------------------------------------------------
  private class SliceObject implements XpDicomObject {
    /**
     * Slice index passed to getVSliceValue for every tag lookup.
     */
    private int idx = 0;

    public SliceObject(int idx) {
      this.idx = idx;
    }

    /**
     * Queries every element without stopping early; returns 0 when all were found, 1 if any was
     * missing, and 0 for an empty array.
     */
    public final int getValues(XpDicomElement[] elements) {
      int flag = 1;
      for(int i=0; i<elements.length; i++) {
        if(getValue(elements[i]) == 1) {
           flag = 0;
        }
      }

      if(flag == 1) return 0;

      return 1;
    }

    /**
     * Stores the slice's tag value, or null, in elm.value and returns 0 if found, 1 if not.
     */
    public final int getValue(XpDicomElement elm) {
      elm.value =
          vol.getVSliceValue(idx, elm.group, elm.element);

      return (elm.value != null)?0:1;
    }
  }
}
