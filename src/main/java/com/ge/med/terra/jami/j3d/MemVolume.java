/*
 * Holds a voxel volume in a single in-memory array and exposes it through the XjMemVolume
 * interface as slices, dimensions, axis-aligned direction vectors and a small set of tag values.
 * Callers locate slice data by pairing getSliceData, which hands back the whole array, with
 * getSliceOffset, which gives where that slice starts. The Byte and Short subclasses wrap existing
 * arrays or pattern data, while DummyBodyVolume builds its own padded 16-bit synthetic volume
 * slice by slice.
 */
package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.XjMemVolume;
import com.ge.med.idc.XjTagValue;
import com.ge.med.jnu.geom.PatternVolumeData;

public abstract class MemVolume implements XjMemVolume {
  /**
   * The whole volume buffer, a byte[] or short[] depending on the subclass; slices are stored back
   * to back, each dx*dy voxels long.
   */
  protected Object  volData		= null;
  protected int     volDataOffset;
  protected int     dx,dy,dz;
  protected int     pixelType;
  protected double  initWL 		= 0d;
  protected double  initWW 		= 0d;
  protected double  spx    		= 1d;
  protected double  spy    		= 1d;
  protected double  spz    		= 1d;
  protected double  origx  		= 0d;
  protected double  origy  		= 0d;
  protected double  origz  		= 0d;
  protected double  rescaleSlope = 1d;
  protected double  rescaleIntercept = 0d;
  /**
   * Count of extra voxels placed before and after the volume in the buffer; only DummyBodyVolume
   * sets it.
   */
  protected int     PAD			= 0;
  protected String  modality 	= "NOMODALITY";

  public Object	getSliceData(int slice) {
  	return volData;
  }

  /**
   * Slices are contiguous, so slice k starts k*dx*dy voxels past the base offset; with offset 0
   * and dx=dy=256, slice 2 starts at 131072.
   */
  public int getSliceOffset(int slice) {
  	return volDataOffset+slice*dx*dy;
  }

  public boolean isContiguous() {
 	return true;
  }

  public abstract int getBitsPerVoxel();

  public int getPixelType() {
  	return pixelType;
  }

  public String getRelatedComposite() {
  	return "NoComposite";
  }

  /**
   * Unrecognised group/element pairs yield the string "XX"; the two (0x18, ...) pairs always
   * return fixed values rather than stored fields.
   */
  public Object	getVSliceValue(int slice, int group, int element) {
  	Object retval = "XX";

   	if ((group == 0x28)&&(element == 0x1052)) {
   		retval = new Double(rescaleIntercept);
   	} else if ((group == 0x28)&&(element == 0x1053)) {
   		retval = new Double(rescaleSlope);
   	} else if ((group == 0x28)&&(element == 0x1050)) {
   		retval = new Double(initWL);
   	} else if ((group == 0x28)&&(element == 0x1051)) {
   		retval = new Double(initWW);
   	} else if ((group == 0x8)&&(element == 0x60)) {
   		retval = modality;
   	} else if ((group == 0x18)&&(element == 0x1120)) {
   		retval = new Double(0d);
   	} else if ((group == 0x18)&&(element == 0x50)) {
   		retval = new Double(1d);
   	}

  	return retval;
  }

  public Object	getValue(int group, int element) {
    return getVSliceValue(0, group, element);
  }

  /**
   * Fills each target entry in place and counts entries whose value came back non-null.
   */
  public int getValues(XjTagValue[] target) {
    int	k,cnt = 0;

    for (k=0;k<target.length;k++) {
      target[k].value = getValue(target[k].group, target[k].element);
      if (target[k].value != null) {
        cnt++;
      }
    }

    return cnt;
  }

  public double[]	getRASOfOrigin(double[] result) {
    if (result == null) result = new double[3];
    
    result[0] = origx;
    result[1] = origy;
    result[2] = origz;

    return result;
  }

  public int[] getVolumeDimensions(int[] result) {
    if (result == null) result = new int[3];

    result[0] = dx;
    result[1] = dy;
    result[2] = dz;

    return result;
  }

  /**
   * Direction vectors are axis-aligned with lengths equal to the voxel spacing, so the volume is
   * never rotated.
   */
  public double[]	getXDirectionRAS(double[] result) {
    if (result == null) result = new double[3];

    result[0] = spx;
    result[1] = 0d;
    result[2] = 0d;

    return result;
  }

  public double[]	getYDirectionRAS(double[] result) {
    if (result == null) result = new double[3];

    result[0] = 0d;
    result[1] = spy;
    result[2] = 0d;

    return result;
  }

  public double[]	getZDirectionRAS(double[] result) {
    if (result == null) result = new double[3];

    result[0] = 0d;
    result[1] = 0d;
    result[2] = spz;

    return result;
  }

  /**
   * Both factories wrap the generated short pattern data with pixel type 0.
   */
  public static MemVolume createSphereVolume(int cx, int cy, int cz, double r, short intensity) {
	PatternVolumeData.SphereShort s = new PatternVolumeData.SphereShort(cx, cy, cz, r, intensity);

	MemVolume retval = new Short(s, 0);

	return retval;
  }

  public static MemVolume createCylinderVolume(int cx, int cy, int cz, double r, short intensity) {
	PatternVolumeData.CylinderShort c = new PatternVolumeData.CylinderShort(cx, cy, cz, r, intensity);

	MemVolume retval = new Short(c, 0);

	return retval;
  }

  public static class Byte extends MemVolume {
  	
    public Byte(byte[] volData, int volDataOffset, int dx, int dy, int dz, int pixelType) {
      this.volData = volData;
      this.volDataOffset = volDataOffset;
      this.dx = dx;
      this.dy = dy;
      this.dz = dz;
      this.pixelType = pixelType;
    }

    public Byte(PatternVolumeData.Byte p, int pixelType) {
      volData = p.volData;
      volDataOffset = p.volDataOffset;
      dx = p.dx;
      dy = p.dy;
      dz = p.dz;
      this.pixelType = pixelType;
    }

    public int getBitsPerVoxel() { return 8; }
  }

  public static class Short extends MemVolume {
  	
    public Short(short[] volData, int volDataOffset, int dx, int dy, int dz, int pixelType) {
      this.volData = volData;
      this.volDataOffset = volDataOffset;
      this.dx = dx;
      this.dy = dy;
      this.dz = dz;
      this.pixelType = pixelType;
    }

    public Short(PatternVolumeData.Short p, int pixelType) {
      volData = p.volData;
      volDataOffset = p.volDataOffset;
      dx = p.dx;
      dy = p.dy;
      dz = p.dz;
      this.pixelType = pixelType;
    }

    public int getBitsPerVoxel() { return 16; }
  }

  /**
   * A dummy patterned volume data set. The default constructor
   * creates a cube with dim=256.
   * <p>
   * @see #DummyBodyVolume(int)
   */
  public static class DummyBodyVolume extends MemVolume {

	private short[] data;
	// data filling function
	public static final double sigmoid(double x) {
		// Maps x to the open range (-1, 1), with 0 at x = 0 and a steep slope; for example x = 0.1
		// gives about 0.905, so a result above zero means the argument was positive.
		return 2/(1+Math.exp(-30*x)) - 1; }

	public DummyBodyVolume(int dim1,int dim2,int dim3) {
		this.dx = dim1;
		this.dy = dim2;
		this.dz = dim3;
		// The padding is two slices' worth of voxels on each side, so slice 0 sits at index PAD
		// and the buffer holds dz+4 slices in total.
		PAD = 2*dx*dy;
		// Stored voxels carry +1024 from makeSlice, so this intercept brings the rescaled values
		// back to the computed range.
		rescaleIntercept=-1024;
		// create the entire cube, padded before and after
		data = new short[dx*dy*dz+2*PAD];
		// Slices are generated one at a time and copied into place, so makeSlice relies on dx, dy
		// and dz being set beforehand.
		for (int i=0;i<dz;i++) {
			// create slices
			short[] DIB = makeSlice(i,null);
			// and append the slice to our one contiguous buffer (we then will hand in offset for each slice)
			System.arraycopy(DIB, 0, data, PAD+i*dx*dy, DIB.length);
		}
		volData = data;	// give it to our parent class
		volDataOffset = PAD;	// and the offset
	}

	public short[] makeSlice(int slicenumber,short[] DIB) {
		// Reuses the caller's array when it holds at least one slice; otherwise allocates a new
		// one.
		if (DIB==null || DIB.length < (dx*dy)) DIB = new short[dx*dy];
		double halfdz = dz*0.5;
		// slice position relative to the individual structures
		double z1 = (slicenumber-halfdz)*0.8/halfdz;	// 0.8 is a radius value
		// dz*2/8 and similar terms use integer division; with dz=256 the centres fall on slices
		// 64, 160 and 224.
		double z2 = (slicenumber-dz*2/8)*0.8/halfdz;
		double z3 = (slicenumber-dz*5/8)*4/halfdz;
		double z4 = (slicenumber-dz*7/8)/halfdz;
		double z5 = (slicenumber-dz)/halfdz;
		int w = dx;
		double halfdx = dx*0.5;
		double halfdy = dy*0.5;

		for (int i=0;i<DIB.length;i++) {
			// x runs from -1 at column 0 up toward 1; with dx=256, column 128 gives 0.
			double x = (i%w-halfdx)/halfdx;	// make x vary between -1 and 1
			double y = (i/w-halfdy)/halfdy;	// make y vary between -1 and 1
			double xx = x*x;
			double yy = y*y;
			double xxplusyy = xx+yy;
			// a head / ellipsoid of dense tissue
			double norm1 = sigmoid(1.0 - 2.0*Math.sqrt(xx+yy+z1*z1));
			// striped soft tissue
			double norm2 = sigmoid((1.0+Math.sin(20.0*x+30.0*z5))
					* (1.0 - 1.9*Math.sqrt(x*x+y*y+z1*z1)));
			double norm3 = sigmoid(1.0 - 1.0*Math.sqrt(norm2/20.0+xx+yy*16.0+z3*z3));
			// z4 < -1 means slices earlier than dz*7/8 - dz/2 (slice 96 when dz=256); there -100
			// keeps this structure out of the value choice below.
			double norm4 = z4 < -1.0 ? -100.0 : sigmoid(1.0 - 4.0*Math.sqrt(xx+yy+z4*z4));
			double norm5 = sigmoid(1.0 - 4.0*Math.sqrt((xx-0.25)*(xx-0.25)+yy+z2*z2));
			// interpolated frequency pattern, varying with the slice
			double level = 5.0*(1.0 - z5*2.0);
			int ilevel = (int)level;
			double frac = level - ilevel;
			int upper = (ilevel+1)*(ilevel+1);
			int lower = ilevel*ilevel;
			double cy = (Math.cos(0.2*y*lower)*(1.0-frac) + frac*Math.cos(0.2*y*upper)) / (xx+yy+1.0);
			double pattern = (Math.cos(0.2*x*lower)*(1.0-frac) + frac*Math.cos(0.2*x*upper)) / (xx+yy+1.0)
					* cy - 0.4;
			// sigmoid(-100) is -1, so in the lower half the overlay factor becomes zero and the
			// overlay never applies.
			if (slicenumber < halfdz) {
				pattern = -100.0;
			}
			double overlay = sigmoid(1.0 - 2.0*Math.sqrt(xxplusyy+z1*z1)) * (sigmoid(pattern)+1.0) / 2.0;
			double tmp = 0;
			double value;
			// The structures are checked in priority order and the first one with a positive field
			// sets the value; the striped tissue is the fallback.
			if (norm4 > 0.0) {
				value = norm4*900.0;
			} else if (norm3 > 0.0) {
				value = norm3*250.0;
			} else if (norm1 > 0.0) {
				value = norm1*2000.0;
			} else if (norm5 > 0.0) {
				value = norm5*250.0;
			} else {
				value = norm2*220.0;
			}
			// The +1024 offset is undone by rescaleIntercept; the largest value, 2000+1024, still
			// fits in a short.
			DIB[i] = (short)(int)(value+1024.0);
			// A positive overlay replaces the structure value computed above.
			if (overlay > 0.0) {
				DIB[i] = (short)(int)(overlay*240.0+1024.0);
			}
		}
		return DIB;
	}

	/**
	 * Builds a 256 x 256 x 256 cube via the single-dimension constructor.
	 */
	public DummyBodyVolume() {
		this(256);
	}
	
	public DummyBodyVolume(int dims) {
		this(dims,dims,dims);
	}

	public int getBitsPerVoxel() {
		return 16;
	}
}
}
