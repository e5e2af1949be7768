/*
 * Builds an in-memory copy of a volume with closer slice spacing in z and serves it through the
 * XjMemVolume interface, passing header and in-plane geometry queries on to the source volume. One
 * constructor multiplies the slice count by an integer factor. The other resamples z to the
 * in-plane spacing when slices are farther apart than pixels, and otherwise keeps a linear copy of
 * the source. Both read geometry and slopes in init, set the new z geometry, install workers on a
 * shared static task manager and fill one padded buffer slice by slice. Each new slice value is
 * blended from four source slices using fixed-point table weights, with the work split across
 * threads by column.
 */
package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.XjMemVolume;
import com.ge.med.idc.XjTagValue;
import com.ge.med.idc.XjVolume;
import com.ge.med.idc.XjVolumeInfo;
import com.ge.med.jnu.JnVector3d;
import com.ge.med.terra.jami.JVolume;
import com.ge.med.terra.jami.ParallelTaskManager;
import com.ge.med.terra.jami.Worker;
import com.ge.med.terra.jami.XpLog;
import com.ge.med.terra.jami.render.Bicubic;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.dm.DMVolume;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.Arrays;
import java.util.StringTokenizer;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Resamples a volume in the Z dimension such that voxels are isotropic.
 */
public class ResampledVolume implements XjMemVolume
{
  /**
   * Largest difference between x and y spacing that init accepts before rejecting the volume.
   */
  private static final double SPACING_EPSILON = 0.001;
  private static final int  INIT_VAL = -99;  // must be outside of the normal range of slices: [0, origVol.dz-1]

  /**
   * Static, so every instance shares it; each resampling constructor installs its own worker type
   * on it before launching any slice.
   */
  private static ParallelTaskManager  ptm = new ParallelTaskManager();

  private XjVolumeInfo          vol = null;  // original volume
  private double                spacing_xy = 1.0;  // x/y spacing
  private VolumeGeom            origVol = new VolumeGeom();
  private VolumeGeom            newVol = new VolumeGeom();
  private double[]              zdir = new double[3];  // z-direction after resampling
  /**
   * Per-output-slice slopes built by initNewVol; stays null when the source data is kept as is.
   */
  private double[]              slopes = null;
  /**
   * Voxel offset of output slice 0 in voldata; init sets it to two slices' worth, and the buffer
   * has that many zero voxels at each end that are never written.
   */
  private int                   PAD = 0;
  /**
   * Either byte[] or short[] holding all output slices, chosen by the source's bits per voxel.
   */
  private Object                voldata = null;
  /**
   * Set when PT slices carry differing slopes; passed with rescaleSlope to every short slice fill.
   */
  private boolean               normalize = false;
  private double                rescaleSlope = 1.0;
  private String                modality = "";


  /**
   * Integer multiple resample constructor
   * @param vol_info : volume to resample
   * @param zMult : integer above 1 (1 will result in same volume)
   */
  public ResampledVolume(XjVolumeInfo vol_info, int zMult)
  {
    // init must run first because it sets origVol, the x/y geometry, zdir and PAD used below.
    // Example: 40 slices at 3.0 spacing with zMult 3 become 120 slices at 1.0.
    init(vol_info);
    newVol.dz = origVol.dz * zMult;
    newVol.spz = origVol.spz / zMult;
    // Rescales zdir to the new spacing and settles the slope flags before any slice is filled.
    initNewVol();
    System.err.println("ResampledMultVolume:: Resampling to new dimensions: dz=" + newVol.dz + "  z-spacing=" + newVol.spz + "  (old-dz=" + origVol.dz + ", old-spz=" + origVol.spz + ")");


    // performance instrumentation.
    long time = 0;
    time = System.currentTimeMillis();


    // One worker per CPU; each worker covers the columns selected by its tstart and tstep.
    BicubicMultWorker[]  wrks = new BicubicMultWorker[ParallelTaskManager.NCPUS];
    for (int i = 0; i < ParallelTaskManager.NCPUS; i++)
    {
      wrks[i] = new BicubicMultWorker(ptm, i);
    }
    ptm.setWorkers(wrks);
    if (vol_info.getBitsPerVoxel() == 8)
    {
      // Holds newVol.dz slices plus PAD zero voxels before and after; resampleMultByte reads these
      // pads in place of missing neighbour slices.
      voldata = new byte[2*PAD + (newVol.dx * newVol.dy * newVol.dz)];
      resampleMultByte((byte[])voldata, zMult);
    }
    else
    {
      voldata = new short[2*PAD + (newVol.dx * newVol.dy * newVol.dz)];
      resampleMultShort((short[])voldata, zMult);
    }


    // performance instrumentation.
    time = System.currentTimeMillis() - time;
    System.err.println("ResampledMultVolume:: Resampling time = " + time);
  }

  /**
   * Slices are resampled only when they lie farther apart than pixels; otherwise the source's own
   * data is kept.
   */
  public ResampledVolume(XjVolumeInfo vol_info)
  {
    init(vol_info);
    // No resampling is needed here. The linear copy's buffer and PAD replace init's, and
    // initNewVol is skipped, so zdir stays the source's own z vector and slopes stays null.
    if (origVol.spz <= origVol.spx)
    {
      if (vol_info.getBitsPerVoxel() == 8)
      {
        JVolume.LinearByte lb = new JVolume.LinearByte(vol_info);
        PAD = lb.PAD;
        voldata = lb.volume;
      }
      else
      {
        JVolume.LinearShort ls = new JVolume.LinearShort(vol_info);
        PAD = ls.PAD;
        voldata = ls.volume;
      }
      newVol.dz = origVol.dz; // same dz as orig
      newVol.spz = origVol.spz; // same zspacing as orig
      return;
    }
    newVol.spz = spacing_xy;
    // compute newVol dz
    double max_z = (origVol.dz - 1) * origVol.spz;  // last z with non-zero weight
    // Output slices cover the same z extent. Example: 50 slices at 2.5 with xy spacing 0.5 give
    // max_z 122.5, so 245+1 = 246 slices.
    newVol.dz = (int)(max_z / newVol.spz) + 1;

    initNewVol();
    System.err.println("ResampledVolume:: Resampling to new dimensions: dz=" + newVol.dz + "  z-spacing=" + newVol.spz + "  (old-dz=" + origVol.dz + ", old-spz=" + origVol.spz + ")");


    // performance instrumentation.
    long time = 0;
    time = System.currentTimeMillis();


    BicubicWorker[]  wrks = new BicubicWorker[ParallelTaskManager.NCPUS];
    for (int i = 0; i < ParallelTaskManager.NCPUS; i++)
    {
      wrks[i] = new BicubicWorker(ptm, i);
    }
    ptm.setWorkers(wrks);
    if (vol_info.getBitsPerVoxel() == 8)
    {
      voldata = new byte[2*PAD + (newVol.dx * newVol.dy * newVol.dz)];
      resampleByte((byte[])voldata);
    }
    else
    {
      voldata = new short[2*PAD + (newVol.dx * newVol.dy * newVol.dz)];
      resampleShort((short[])voldata);
    }


    // performance instrumentation.
    time = System.currentTimeMillis() - time;
    System.err.println("ResampledVolume:: Resampling time = " + time);
  }  // ResampledVolume

  /**
   * Reads the slope tag and modality, checks that x and y spacing agree and records both
   * geometries; the new x/y size and spacing always equal the original's.
   */
  private void init(XjVolumeInfo vol_info)
  {
    vol = vol_info;
    // A String value may hold several backslash-separated values, and only the first is parsed.
    // Any other type leaves rescaleSlope at 1.0.
    Object oval = vol.getValue(0x0028, 0x1053);
    if (oval instanceof String)
    {
      StringTokenizer st = new StringTokenizer((String)oval, "\\");
      rescaleSlope = Double.parseDouble(st.nextToken());
    }
    else if (oval instanceof Number)
    {
      rescaleSlope = ((Number)oval).doubleValue();
    }    
    // String concatenation turns a missing value into "NULL" after upper-casing, which simply
    // fails the later PT test.
    modality = ("" + vol.getValue(0x0008, 0x0060)).toUpperCase();

    // x and y spacing must match
    double[] rasX = vol.getXDirectionRAS(null);
    double[] rasY = vol.getYDirectionRAS(null);
    vol.getZDirectionRAS(zdir);
    double spz = JnVector3d.length(zdir);
    double spy = JnVector3d.length(rasY);
    double spx = JnVector3d.length(rasX);
    if (Math.abs(spx - spy) > SPACING_EPSILON)
    {
      throw new RuntimeException("Input volume not isotropic in X and Y dims : ["+spx+", "+spy+"]");
    }


    int[] dim = vol.getVolumeDimensions(null);
    origVol.dx = dim[0];  origVol.dy = dim[1];  origVol.dz = dim[2];
    origVol.spx = spx;  origVol.spy = spy;  origVol.spz = spz;
    newVol.dx = dim[0];  newVol.dy = dim[1];
    newVol.spx = spx;  newVol.spy = spy;
    spacing_xy = (spx + spy) * 0.5;
    // Two slices of padding on each side of the output buffer.
    PAD = 2 * (origVol.dx * origVol.dy);
  }  // init

  private void initNewVol()
  {
    // Makes zdir one output slice step long, so getZDirectionRAS reports the new spacing.
    JnVector3d.normalize(zdir);
    JnVector3d.scale(zdir, newVol.spz);

    slopes = new double[newVol.dz];
    // For PT, rescaleSlope becomes the largest slice slope, and normalize is set if any slice
    // differs from slice 0. Example: slopes 2.0, 3.0, 2.5 give rescaleSlope 3.0 with normalize
    // true.
    if (modality.equals("PT"))
    {
      for (int s=0; s<origVol.dz; s++)
      {
        double slp = getSliceRescaleSlope(s);
        slopes[s] = slp;
        if (s == 0)
        {
          rescaleSlope = slp;
        }
        else
        {
          if (rescaleSlope != slp) 
          {
            normalize = true;
          }
          if (rescaleSlope < slp) 
          {
            rescaleSlope = slp;  // Use the max rescale slope as a starting point
          }
        }
      }
      XpLog.logger().config("-- PET RESCALE SLOPE="+rescaleSlope);
    }
    else
    {
      Arrays.fill(slopes, 1.0);
    }
  }  // initNewVol

  /**
   * Smooth resampling using bicubic spline.  Performs slice extraction using XJ.
   */
  private void resampleByte(byte[] dest_data)
  {
    int slice_stride = origVol.dx * origVol.dy;
    // Slices are extracted through XjVolume only; other source types leave dest_data as allocated.
    if (vol instanceof XjVolume)
    {
      XjVolume xv = (XjVolume)vol;

      byte[][] slices = new byte[4][];
      int lastStartIdx = INIT_VAL;
      int[] srcFracs = new int[newVol.dz];
      for (int i=0; i<srcFracs.length; i++)
      {
        // Source z position of each output slice in 2^14 fixed point, spread so the first and last
        // outputs land on the first and last source slices. Example: 3 source and 5 output slices
        // put output 1 at 0.25*2*16384 = 8192 (slice 0 plus half) and output 3 at 24576 (slice 1
        // plus half).
        srcFracs[i] = (int)(((double)i / (newVol.dz-1)) * (origVol.dz-1) * 16384.0);
      }
      // fill initial/last slice of dest_data first.
      JVolume.fillVolumeSlice(xv, dest_data, slice_stride, PAD, 0);
      JVolume.fillVolumeSlice(xv, dest_data, slice_stride, PAD + (newVol.dz-1)*slice_stride, origVol.dz-1);
      
      BicubicWorkData ctx = new BicubicWorkData();
      for (int idx = 1; idx < newVol.dz - 1; idx++)
      {
        // Integer source slice and its 14-bit fraction; izfrac_1 is the complement, so the two sum
        // to 16384.
        int iz = srcFracs[idx] >> 14;
        ctx.izfrac = srcFracs[idx] & 0x00003fff;
        ctx.izfrac_1 = 0x00004000 - ctx.izfrac;

        // Stages source slices iz-1..iz+2 in the four slots. With iz 0, startIdx is -1, so
        // INIT_VAL must differ from -1 as well.
        lastStartIdx = fillSlices(slices, xv, lastStartIdx, iz-1);

        ctx.dest_offset = PAD + (idx * slice_stride);
        ctx.interp_data = slices;
        ctx.dest_data = dest_data;

        // ctx and the slices array are reused on every iteration, so each launch must finish
        // before the next iteration overwrites them.
        ptm.launch(ctx);
      }
    }
  }  // resampleByte

  /**
   * Smooth resampling using bicubic spline.  Performs slice extraction using XJ.
   */
  private void resampleShort(short[] dest_data)
  {
    int slice_stride = origVol.dx * origVol.dy;
    if (vol instanceof XjVolume)
    {
      XjVolume xjv = (XjVolume)vol;

      short[][] slices = new short[4][];
      int lastStartIdx = INIT_VAL;
      int[] srcFracs = new int[newVol.dz];
      for (int i=0; i<srcFracs.length; i++)
      {
        srcFracs[i] = (int)(((double)i / (newVol.dz-1)) * (origVol.dz-1) * 16384.0);
      }
      BicubicWorkData ctx = new BicubicWorkData();
      // Short end slices pass the common slope, the slice's own slope and the normalize flag, the
      // same arguments fillSlices uses for interior sources.
      JVolume.fillVolumeSlice(xjv, dest_data, slice_stride, PAD, 0, rescaleSlope, getSliceRescaleSlope(0), normalize);
      JVolume.fillVolumeSlice(xjv, dest_data, slice_stride, PAD + (newVol.dz-1)*slice_stride, origVol.dz-1, rescaleSlope, getSliceRescaleSlope(origVol.dz-1), normalize);

      long total_time = 0;
      for (int idx = 1; idx < newVol.dz - 1; idx++)
      {
        int iz = srcFracs[idx] >> 14;
        ctx.izfrac = srcFracs[idx] & 0x00003fff;  // 2^14 fractional precision
        ctx.izfrac_1 = 0x00004000 - ctx.izfrac;
        
        lastStartIdx = fillSlices(slices, xjv, lastStartIdx, iz-1);

        ctx.dest_offset = PAD + (idx * slice_stride);
        ctx.interp_data = slices;
        ctx.dest_data = dest_data;

        long time = System.currentTimeMillis();
        // Only the time spent inside launch is summed, so the printed total excludes slice
        // extraction.
        ptm.launch(ctx);
        total_time += (System.currentTimeMillis() - time);
      }
      System.err.println("ResampledVolume:: Bicubic Time (Short volume): " + total_time);
    }
  }  // resampleShort

  /**
   * Fills dz*zMult output slices: source slice a is copied to output a*zMult, and each slice in
   * between is interpolated from the copied slices around it, read back from the same buffer.
   */
  private void resampleMultByte(byte[] voldata, int zMult)
  {
    int slice_stride = origVol.dx * origVol.dy;  // working in slices
    if (vol instanceof XjVolume)
    {
      XjVolume xjv = (XjVolume)vol;

      int[] srcFracs = new int[newVol.dz];
      // Output slice i sits at source position i/zMult, accumulated in floating point and stored
      // in 2^14 fixed point. Example: zMult 3 puts output 4 at 21845, which is source 1 with
      // fraction 5461.
      double fls = 1.0 / zMult;
      double d1 = 0.0;
      for (int i=0; i<srcFracs.length; i++, d1+=fls)
      {
        srcFracs[i] = (int)(d1 * 16384);
      }

      int a = 0, b = 0;
      // All copies must finish before interpolation, because the workers read these copied slices
      // from voldata.
      for (; b < newVol.dz; a++, b+=zMult)
      {
        JVolume.fillVolumeSlice(xjv, voldata, slice_stride, PAD + b*slice_stride, a);
      }

      BicubicWorkData ctx = new BicubicWorkData();
      ctx.zMult = zMult;
      // fill between slices
      for (int idx = 1; idx < newVol.dz; idx++)
      {
        // Slice indices that are multiples of zMult already hold copied source slices.
        if (!((idx % zMult) == 0))
        {
          int iz = srcFracs[idx] >> 14;
          ctx.iz = iz;
          // Output-buffer offset of source slice iz; the worker finds its neighbours zMult slices
          // away from it.
          ctx.offset = PAD + (ctx.iz * zMult * slice_stride);
          ctx.izfrac = srcFracs[idx] & 0x00003fff;
          ctx.izfrac_1 = 0x00004000 - ctx.izfrac;

          ctx.dest_offset = PAD + (idx * slice_stride);
          ctx.interp_data = null; // N/A
          ctx.dest_data = voldata;

          ptm.launch(ctx);
        }
      }
    }
  }  // resampleMultByte


  private void resampleMultShort(short[] voldata, int zMult)
  {
    int slice_stride = origVol.dx * origVol.dy;  // working in slices
    if (vol instanceof XjVolume)
    {
      XjVolume xjv = (XjVolume)vol;

      int[] srcFracs = new int[newVol.dz];
      double fls = 1.0 / zMult;
      double d1 = 0.0;
      for (int i=0; i<srcFracs.length; i++, d1+=fls)
      {
        srcFracs[i] = (int)(d1 * 16384);
      }

      int a = 0, b = 0;
      for (; b < newVol.dz; a++, b+=zMult)
      {
        // The copies pass slopes in the same way as the end slices in resampleShort.
        JVolume.fillVolumeSlice(xjv, voldata, slice_stride, PAD + b*slice_stride, a, rescaleSlope, getSliceRescaleSlope(a), normalize);
      }

      long total_time = 0;
      BicubicWorkData ctx = new BicubicWorkData();
      ctx.zMult = zMult;
      // fill between slices
      for (int idx = 1; idx < newVol.dz; idx++)
      {
        if (!((idx % zMult) == 0))
        {
          int iz = srcFracs[idx] >> 14;
          ctx.iz = iz;
          ctx.offset = PAD + (ctx.iz * zMult * slice_stride);
          ctx.izfrac = srcFracs[idx] & 0x00003fff;  // 2^14 fractional precision
          ctx.izfrac_1 = 0x00004000 - ctx.izfrac;
          
          ctx.dest_offset = PAD + (idx * slice_stride);
          ctx.interp_data = null;  // N/A
          ctx.dest_data = voldata;
          long time = System.currentTimeMillis();
          ptm.launch(ctx);
          total_time += (System.currentTimeMillis() - time);
        }
      }
      System.err.println("ResampledMultVolume:: Bicubic Time (Short volume): " + total_time);
    }
  }  // resampleMultShort


  /**
   * Extracts 4 slices; slices outside [0, origVol.dz-1] are left zero-filled.
   * @param slices : maintains slices in interleaved array
   * @param vol : volume to extract slices from
   * @param lastStartIdx : slice idx of last iteration... this is only important if id(lastStartIdx)-id(startIdx) < 4 
   *                       In this case, we can shift slices up, and extract less slices
   * @param startIdx : idx of first slice in slices array
   * @return int : startIdx
   */
  private int fillSlices(short[][] slices, XjVolume vol, int lastStartIdx, int startIdx)
  {
    int slice_stride = origVol.dx * origVol.dy;
    final int dx = origVol.dx, dy = origVol.dy;
    // On the first call all four slots are loaded. A forward move of 1 to 3 reuses slots, and a
    // move of 4 or more reloads them all. An equal or smaller startIdx leaves the slots unchanged;
    // the callers' nondecreasing srcFracs never go below the previous value.
    if (lastStartIdx == INIT_VAL) // entire block extract
    {
      for (int ii=0; ii<slices.length; ii++)
      {
        final int sliceIdx = ii + startIdx;

        slices[ii] = new short[dx * dy];
        // Slots for slices below 0 or above dz-1 stay zero-filled.
        if ((sliceIdx < 0) || (sliceIdx >= origVol.dz))
        {
          continue;
        }
        else
        {
          JVolume.fillVolumeSlice(vol, slices[ii], slice_stride, 0, sliceIdx, rescaleSlope, getSliceRescaleSlope(sliceIdx), normalize);
        }
      }
    }
    else if (startIdx > lastStartIdx)
    {
      for (int ii=0; ii<slices.length; ii++)
      {
        final int sliceIdx = ii + startIdx;
        
        // Ascending ii reads old slot ii+(startIdx-lastStartIdx) before that slot is reassigned,
        // so shifting down in place keeps every needed slice. Example: last 2 and start 3 move old
        // slots 1..3 to 0..2 and extract slice 6 into slot 3.
        if ((sliceIdx - lastStartIdx) < slices.length)  // only a few extractions
        {
          slices[ii] = slices[sliceIdx - lastStartIdx];
        } 
        else  // entire block extract
        {
          slices[ii] = new short[dx * dy];
          if ((sliceIdx < 0) || (sliceIdx >= origVol.dz))
          {
            continue;
          }
          else
          {
            JVolume.fillVolumeSlice(vol, slices[ii], slice_stride, 0, sliceIdx, rescaleSlope, getSliceRescaleSlope(sliceIdx), normalize);
          }
        }
      }
    }
    return startIdx;
  }  // fillSlices
  
  /**
   * Uses the same slot caching as the short version, but fills slices without slope arguments.
   */
  private int fillSlices(byte[][] slices, XjVolume vol, int lastStartIdx, int startIdx)
  {
    int slice_stride = origVol.dx * origVol.dy;
    final int dx = origVol.dx, dy = origVol.dy;
    if (lastStartIdx == INIT_VAL)   // entire block extract
    {
      for (int ii=0; ii<slices.length; ii++)
      {
        final int sliceIdx = ii + startIdx;

        slices[ii] = new byte[dx * dy];
        if ((sliceIdx < 0) || (sliceIdx >=  origVol.dz))
        {
          continue;
        }
        else
        {
          JVolume.fillVolumeSlice(vol, slices[ii], slice_stride, 0, sliceIdx);
        }
      }
    }
    else if (startIdx > lastStartIdx)
    {
      for (int ii=0; ii<slices.length; ii++)
      {
        final int sliceIdx = ii + startIdx;

        if ((sliceIdx - lastStartIdx) < slices.length)
        {
          slices[ii] = slices[sliceIdx - lastStartIdx];
        }
        else
        {
          slices[ii] = new byte[dx * dy];
          if ((sliceIdx < 0) || (sliceIdx >= origVol.dz))
          {
            continue;
          }
          else
          {
            JVolume.fillVolumeSlice(vol, slices[ii], slice_stride, 0, sliceIdx);
          }
        }
      }
    }
    return startIdx;
  }  // fillSlices


  /**
   * Returns the whole resampled volume buffer; use getSliceOffset to locate a slice.
   */
  public Object getSliceData(int sliceIndex)
  {
    return voldata;
  }  // getSliceData

  public int getSliceOffset(int sliceIndex)
  {
    // Slices follow PAD back to back, origVol.dx*origVol.dy voxels each; sliceIndex is an output
    // index.
    return PAD + sliceIndex * (origVol.dx * origVol.dy);
  }  // getSliceOffset

  public boolean isContiguous()
  {
    return true;
  }  // isContiguous

  public int getBitsPerVoxel()
  {
    return vol.getBitsPerVoxel();
  }  // getBitsPerVoxel

  public int getPixelType()
  {
    return vol.getPixelType();
  }  // getPixelType

  public Object getVSliceValue(int sliceIndex, int group, int element)
  {
    // Maps an output slice back to a source slice in proportion, clamped to the last one. Example:
    // with 246 output and 50 source slices, output 100 maps to 20.3, so slice 20.
    int vslc = (int)(((double)sliceIndex / newVol.dz) * origVol.dz);  // dz_old / dz_new * sliceIndex
    if (vslc >= origVol.dz) vslc = origVol.dz-1;
    return vol.getVSliceValue(vslc, group, element);
  }  // getVSliceValue

  public String getRelatedComposite()
  {
    return vol.getRelatedComposite();
  }

  public Object getValue(int group, int element)
  {
    return vol.getValue(group, element);
  }  // getValue

  public int getValues(XjTagValue[] tagv)
  {
    return vol.getValues(tagv);
  }  // getValues
  
  public int[] getVolumeDimensions(int[] dim)
  {
    // Reports the output size, filling dim in place when it is given and allocating it otherwise.
    if (dim == null) dim = new int[3];
    dim[0] = newVol.dx;  dim[1] = newVol.dy;  
    dim[2] = newVol.dz;
    return dim;
  }  // getVolumeDimensions
  
  public double[] getRASOfOrigin(double[] rasOrigin)
  {
    return vol.getRASOfOrigin(rasOrigin);
  }

  public double[] getXDirectionRAS(double[] rasXDirection)
  {
    return vol.getXDirectionRAS(rasXDirection);
  }

  public double[] getYDirectionRAS(double[] rasYDirection)
  {
    return vol.getYDirectionRAS(rasYDirection);
  }

  public double[] getZDirectionRAS(double[] rasZDirection)
  {
    // Returns a copy of zdir: one output slice step after resampling, and the source's own z
    // vector otherwise.
    if (rasZDirection == null) rasZDirection = new double[3];
    System.arraycopy(zdir, 0, rasZDirection, 0, 3);
    return rasZDirection;
  }  // getZDirectionRAS


  /**
   * Per-slice value of the slope tag, with null counting as 1.0. A String is parsed whole, unlike
   * init, which takes only the first backslash-separated token.
   */
  private double getSliceRescaleSlope(int sliceIdx)
  {
    Object oval = vol.getVSliceValue(sliceIdx, 0x0028, 0x1053);
    double slc_slp = 1.0f;
    if (oval != null)
    {
      if (oval instanceof String)
      {
        slc_slp = Double.parseDouble((String)oval);
      }
      else
      {
        slc_slp = ((Number)oval).doubleValue();
      }
    }
    return slc_slp;
  }


  /**
   * Size and spacing of one volume grid; origVol and newVol share x and y and differ only in z.
   */
  private static class VolumeGeom
  {
    public double spx = 0.0f, spy = 0.0f, spz = 0.0f;  // voxel spacing
    public int dx = 0, dy = 0, dz = 0;                 // voxel counts

    public VolumeGeom()
    {
    }
  }  // VolumeGeom

  /**
   * Parameters for one output slice. izfrac, izfrac_1 and the dest fields serve both workers;
   * interp_data serves only BicubicWorker; iz, offset and zMult serve only BicubicMultWorker.
   */
  private static class BicubicWorkData
  {
    public int dest_offset = 0;
    public int izfrac = 0, izfrac_1 = 0;
    public int iz = 0;
    public int offset = 0;
    public int zMult = 1;
    public Object interp_data = null;
    public Object dest_data = null;

    public BicubicWorkData()
    {
    }
  }  // BicubicWorkData

  /**
   * Inner class, so it reads origVol of the instance that created it; blends the four staged
   * source slices into one output slice.
   */
  private class BicubicWorker extends Worker
  {
    public BicubicWorker(ParallelTaskManager ptm, int id)
    {
      super(ptm, id);
    }
    @Override
    public void work(int tstart, int tstep, Object work_data)
    {
      final BicubicWorkData ctx = (BicubicWorkData)work_data;
      final int dx = origVol.dx, dy = origVol.dy;

      // Weights are looked up by offset from the target in 2^14 units: izfrac for slice iz,
      // izfrac+16384 for iz-1, izfrac_1 for iz+1 and izfrac_1+16384 for iz+2. The last index
      // reaches 32768 when izfrac is 0.
      final int a0 = Bicubic.ctable[ctx.izfrac];
      final int a1 = Bicubic.ctable[ctx.izfrac+16384];
      final int a2 = Bicubic.ctable[ctx.izfrac_1];
      final int a3 = Bicubic.ctable[ctx.izfrac_1+16384];

      if (ctx.dest_data instanceof short[])
      {
        short[][] interp_data = (short[][])ctx.interp_data;
        short[] dest_data = (short[])ctx.dest_data;
            
        for (int y=0; y<dy; y++)
        {
          int y_stride = y * dx;
          // Columns run from tstart in steps of tstep, so workers with distinct tstart below tstep
          // write disjoint voxels.
          for (int x=tstart; x<dx; x+=tstep)
          {
            int out_i = y_stride + x;
            short v0 = interp_data[0][out_i];
            short v1 = interp_data[1][out_i];
            short v2 = interp_data[2][out_i];
            short v3 = interp_data[3][out_i];
            // v1 is slice iz, the zero-offset sample, so it takes a0; the weighted sum is shifted
            // back down by 14 bits.
            dest_data[ctx.dest_offset + out_i] = (short)(((a0*v1 + a1*v0 + a2*v2 + a3*v3) >> 14)); 
          }
        }
      }
      else
      {
        byte[][] interp_data = (byte[][])ctx.interp_data;
        byte[] dest_data = (byte[])ctx.dest_data;
            
        for (int y=0; y<dy; y++)
        {
          int y_stride = y * dx;
          for (int x=tstart; x<dx; x+=tstep)
          {
            int out_i = y_stride + x;
            // Bytes are masked to unsigned 0..255 before weighting.
            int v0 = interp_data[0][out_i] & 0xff;
            int v1 = interp_data[1][out_i] & 0xff;
            int v2 = interp_data[2][out_i] & 0xff;
            int v3 = interp_data[3][out_i] & 0xff;
            dest_data[ctx.dest_offset + out_i] = (byte)(((a0*v1 + a1*v0 + a2*v2 + a3*v3) >> 14)); 
          }
        }
      }
    }  // work
  }  // BicubicWorker

  /**
   * Interpolates one in-between output slice from source slices already copied into voldata, which
   * lie zMult output slices apart.
   */
  private class BicubicMultWorker extends Worker
  {
    public BicubicMultWorker(ParallelTaskManager ptm, int id)
    {
      super(ptm, id);
    }
    @Override
    public void work(int tstart, int tstep, Object work_data)
    {
      final BicubicWorkData ctx = (BicubicWorkData)work_data;
      final int dx = origVol.dx, dy = origVol.dy;
      final int slice_stride = dx * dy;

      final int a0 = Bicubic.ctable[ctx.izfrac];
      final int a1 = Bicubic.ctable[ctx.izfrac+16384];
      final int a2 = Bicubic.ctable[ctx.izfrac_1];
      final int a3 = Bicubic.ctable[ctx.izfrac_1+16384];

      // Offsets of source slices iz-1, iz, iz+1 and iz+2 within voldata.
      final int iy_p = ctx.offset - (ctx.zMult * slice_stride);
      final int iy = ctx.offset;
      final int iy_n = iy + (ctx.zMult * slice_stride);
      final int iy_nn = iy_n + (ctx.zMult * slice_stride);
      
      
      if (ctx.dest_data instanceof short[])
      {
        short[] ldata = (short[])voldata;
        short[] dest_data = (short[])ctx.dest_data;
        // Out-of-range neighbours are redirected to offset 0, the leading pad, which is never
        // written and so reads as zeros. iy_p drops below 0 for iz 0 only when zMult exceeds 2.
        final int l_p_start = (iy_p < 0) ? 0 : iy_p;
        final int l_start = iy;
        final int l_n_start = (iy_n > ldata.length-1) ? 0 : iy_n;
        final int l_nn_start = (iy_nn > ldata.length-1) ? 0 : iy_nn;
        for (int y=0; y<dy; y++)
        {
          for (int x=tstart, row_i=(y*dx); x<dx; x+=tstep)
          {
            int i = row_i + x;

            int vP = ldata[l_p_start + i];
            int v0 = ldata[l_start   + i];
            int v1 = ldata[l_n_start + i];
            int v2 = ldata[l_nn_start+ i];

            // vP is slice iz-1 and takes a1, and v0 is slice iz and takes a0, matching
            // BicubicWorker's weighting.
            dest_data[ctx.dest_offset + row_i + x] = (short)(((a0*v0 + a1*vP + a2*v1 + a3*v2) >> 14));
          }
        }
      }
      else
      {
        byte[] ldata = (byte[])voldata;
        byte[] dest_data = (byte[])ctx.dest_data;
        final int l_p_start = (iy_p < 0) ? 0 : iy_p;
        final int l_start = iy;
        final int l_n_start = (iy_n > ldata.length-1) ? 0 : iy_n;
        final int l_nn_start = (iy_nn > ldata.length-1) ? 0 : iy_nn;
        for (int y=0; y<dy; y++)
        {
          for (int x=tstart, row_i=(y*dx); x<dx; x+=tstep)
          {
            int i = row_i + x;

            int vP = ldata[l_p_start + i] & 0xff;
            int v0 = ldata[l_start + i] & 0xff;
            int v1 = ldata[l_n_start + i] & 0xff;
            int v2 = ldata[l_nn_start + i] & 0xff;

            dest_data[ctx.dest_offset + row_i + x] = (byte)(((a0*v0 + a1*vP + a2*v1 + a3*v2) >> 14));
          }
        }
      }
    }  // work
  }  // BicubicMultWorker

  
  /**
   * Loads the first series found under the given path, doubles its slice count and shows the
   * resampled and original volumes side by side with volume rendering.
   */
  public static void main(String[] args)
  {
    if (args.length > 0)
    {
      DMObject[] series = new DMSession(new String[]{"file", args[0]}).getRelated("series");
      DMVolume vol = DMVolume.buildVolume("DMObjectVolume", new Object[]{series[0]});
      ResampledVolume resample = new ResampledVolume(vol, 2);

      // The resampled copy is shown through a volume model, while the original goes to its
      // viewport directly.
      J3DVolumeModel vm = new J3DVolumeModel(resample);
      vm.init();
      
      JFrame frame = new JFrame("Resampled Volume");
      JPanel content = new JPanel();
      content.setLayout(new GridLayout(1,2));
      content.setPreferredSize(new Dimension(1400, 700));

      T3DViewport vp = new T3DViewport();
      vp.setVolumeModel(vm);
      vp.setRenderStyle("VOLUME");

      T3DViewport vp2 = new T3DViewport();
      vp2.setVolume(vol);
      vp2.setRenderStyle("VOLUME");

      content.add(vp);
      content.add(vp2);
      frame.setContentPane(content);

      frame.pack();
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      frame.setVisible(true);
    }
    else
    {
      System.err.println("Usage: ResampledVolume <volumePath>");
    }
  }
  
}
