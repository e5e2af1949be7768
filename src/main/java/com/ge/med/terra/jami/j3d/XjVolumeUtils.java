package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.XjMemVolume;
import com.ge.med.idc.XjTagValue;
import com.ge.med.idc.XjVolumeGeometry;
import com.ge.med.idc.XjVolumeInfo;
import com.ge.med.jnu.JnMatrix4d;
import com.ge.med.jnu.JnVector3d;
import com.ge.med.terra.jami.CTransform;

import java.util.StringTokenizer;

/**
 * An XjVolumeUtils is a set of handy methods that you  might want as a client of the XjMemVolume interface.
 */
public class XjVolumeUtils {
	/**
	 * Tolerance for a normalized direction component.  A component whose absolute
	 * value lies below this threshold is considered zero, ie, the direction is
	 * treated as lying along a cardinal axis.
	 */
	public static final double ZERO = 1e-10;

	/**
	 * Returns the tilt of a volume with respect to patient space in degrees,
	 * with positive tilt being CC-wise and negative tilt CW-wise.  In DICOM
	 * terms this corresponds to tilt on the xy plane CW-wise and xz plane CCW-wise.  
	 * 4D volumes are assumed to have the same orientation as their base 3D volume.
	 */
	public static double calculateTilt(XjVolumeGeometry volume) {
		double angle;

		double[] x = volume.getXDirectionRAS(null);
		double[] y = volume.getYDirectionRAS(null);
		double[] z = volume.getZDirectionRAS(null);
		int[] voldims = volume.getVolumeDimensions(null);

		double xlen = JnVector3d.length(x);
		double ylen = JnVector3d.length(y);
		double zlen = JnVector3d.length(z);
		double xlenVol = xlen * voldims[0];
		double ylenVol = ylen * voldims[1];
		double zlenVol = zlen * voldims[2];

		// A zero-length direction or a zero dimension returns 0.
		if (xlenVol <= 0 || ylenVol <= 0 || zlenVol <= 0)
			angle = 0;
		else {
			// |y x z| and y . z are proportional to the sine and cosine of the angle between y and z,
			// and atan2 maps them to 0..180 degrees. For example, 70 degrees apart gives 70, minus 90 = -20.
			JnVector3d crossyz = JnVector3d.cross(y, z);
			double cross_len_yz = crossyz.length();
			angle = Math.atan2(cross_len_yz, y[0] * z[0] + y[1] * z[1] + y[2] * z[2]);
			angle = angle - Math.PI / 2.0; // CW from 90 is -ve

			angle = Math.toDegrees(angle);
		}

		// Tilts under 0.1 degree come back as exactly 0.
		if (Math.abs(angle) < .1) // treat tiny tilts as no tilt
			angle = 0;

		return angle;
	}

	/**
	 * Returns the step size in mm to be taken in the image view of
	 * the given transform aligned with step vector when the step vector
	 * is drawn at the origin.  To determine the best step size, the transform is applied
	 * to the origin and the step vector and the result normalized.  If the transformed
	 * vector lies along the z axis, zstep is returned; along the y axis, ystep;
	 * along the x axis, xstep.  Otherwise the smaller of xstep and zstep is returned.
	 * The allowable tolerance for a vector component to be considered zero is defined by ZERO.
	 *
	 * @param cardinal step vector visualized on origin
	 * @param xstep step size on x
	 * @param ystep step size on y
	 * @param zstep step size on z
	 */
	public static double getViewStepSize(CTransform t, JnVector3d cardinal, double xstep, double ystep, double zstep) {
		double step;
		double[] view = { 0.0, 0.0, 0.0 };
		double[] point = { cardinal.x, cardinal.y, cardinal.z };

		// Both the tip and the origin are transformed and then subtracted, so translation drops
		// out and only the direction remains. For example, a result of (0,0,2) normalizes to
		// (0,0,1) and picks zstep.
		t.transform(point);
		t.transform(view);

		// point[] is the vector transformed from the origin to the view, so
		// normalize it there
		JnVector3d.sub(point, view, point);
		JnVector3d.normalize(point);
		double vx = Math.abs(point[0]);
		double vy = Math.abs(point[1]);
		double vz = Math.abs(point[2]);

		//
		// The smallest step size is the best.  This is not possible if the
		// vector is perpendicular to the view.
		//
		double min_step = Math.min(xstep, zstep);
		// Two components below ZERO mean the direction lies on the remaining axis.
		if (vx < ZERO && vy < ZERO)
			step = zstep;
		else if (vx < ZERO && vz < ZERO)
			step = ystep;
		else if (vy < ZERO && vz < ZERO)
			step = xstep;
		else
			step = min_step;

		return step;
	}

	/**
	 * Creates the matrix used to transform a volume to and from patient coordinates.
	 */
	public static void calculateVoxelRASTransform(XjVolumeGeometry volume, JnMatrix4d xform, JnMatrix4d inverseXform) {
		double[]     o = new double[3];
		double[] x = new double[3];
		double[] y = new double[3];
		double[] z = new double[3];

		getVolGeometry(volume, o, x, y, z);
				
		// The columns are the direction vectors and the corner, so voxel (i,j,k) maps to o + i*x +
		// j*y + k*z.
		xform.set(x[0], y[0],z[0], o[0], 
				        x[1], y[1], z[1], o[1], 
				        x[2], y[2], z[2], o[2],
				        0, 0, 0, 1.0);
		inverseXform.invert(xform);
		
		
	}

	/**
	 * Creates the matrix used to transform a volume to and from patient coordinates.
	 */
	public static void calculateVoxelRASTransform(XjVolumeGeometry volume, CTransform xform, CTransform inverseXform) {
		double[]     o = new double[3];
		double[] x = new double[3];
		double[] y = new double[3];
		double[] z = new double[3];

		getVolGeometry(volume, o, x, y, z);
		
		xform.set(x[0], y[0],z[0], o[0], 
				        x[1], y[1], z[1], o[1], 
				        x[2], y[2], z[2], o[2],
				        0, 0, 0, 1.0);
		xform.inverse(inverseXform);
		
		
	}
	
	/**
	 * Fills o with the RAS of voxel (0,0,0)'s corner and x, y, z with the per-voxel direction
	 * vectors. The shift is along x and y only, so z keeps the slice position. For example, origin
	 * (10,20,0) with unit x and y gives (9.5,19.5,0).
	 */
	private static void getVolGeometry(XjVolumeGeometry volume, double[] o, double[] x, double[] y, double[] z) {
		volume.getRASOfOrigin(o);
		volume.getXDirectionRAS(x);
		volume.getYDirectionRAS(y);
		volume.getZDirectionRAS(z);		
		
		//
		// adjust the origin so that the (0,0,0) voxel corner is the
		// origin of the volume
		//				
		o[0] = o[0] - 0.5 * x[0] - 0.5 * y[0];
		o[1] = o[1] - 0.5 * x[1] - 0.5 * y[1];
		o[2] = o[2] - 0.5 * x[2] - 0.5 * y[2];
	}
	
	
	
	 /**
	  * Returns true if the loc point passed in lies in the passed in volume.
	  */
	 public static boolean isInVolume(XjVolumeGeometry vol, double[]loc) {
		 JnMatrix4d xpo2ras = new JnMatrix4d();
		 JnMatrix4d ras2xpo = new JnMatrix4d();
		 calculateVoxelRASTransform(vol, xpo2ras, ras2xpo);
		 // The point is copied because the transform writes its result in place, which leaves the
		 // caller's loc unchanged.
		 double[]xloc = new double[3];
		 xloc[0] = loc[0];
		 xloc[1] = loc[1];
		 xloc[2] = loc[2];
		 int dims[] = vol.getVolumeDimensions(null);
		 ras2xpo.transform(xloc);
		 // The comparisons are strict, so points exactly on 0 or dims-1 count as outside.
		 if ((xloc[0] > 0) && (xloc[0] < dims[0]-1) && 
				 (xloc[1] > 0) && (xloc[1] < dims[1]-1) &&
				 (xloc[2] > 0) && (xloc[2] < dims[2]-1)) return true;		 
		 return false;
	 }
	 

	 public static double calcVolumeRescaleSlope(XjVolumeInfo vol) {		 
		 double rescaleSlope = 1.0;
		 
         // String concatenation turns a null value into "null" instead of throwing. On
         // XjShortSimpleVolume, (8,96) is 0x8/0x60 and answers "CS", so this branch is skipped
         // there.
         if(("" + vol.getValue(8, 96)).equals("PT")){
            //volumes src  from different (PT) coils may have slopes. For 3d, We find the max and use it            
            int numSlices =vol.getVolumeDimensions(null)[2];
            // Keeps the largest per-slice slope. Slice 0 seeds the value, so an all-negative set
            // still gives its own maximum rather than 1.
            for(int i = 0; i <numSlices; i++){
            	Object val = vol.getVSliceValue(i,40,4179);
            	double d = 1;
            	if (val instanceof String) {
            		d = Double.parseDouble((String)val);
            	} else {
            		d = ((Number)val).doubleValue();
            	}
               if(i == 0) rescaleSlope = d;
               if(rescaleSlope < d)
                  rescaleSlope = d;
            }	        
         } else{
        	 // A null or non-numeric value leaves the slope at 1.
        	 Object val = vol.getValue(40,4179);
        	 double d = 1;
        	 if (val instanceof String) {
        		 d = Double.parseDouble((String)val);
        	 } else if (val instanceof java.lang.Number) {
        		 d = ((java.lang.Number)val).doubleValue();
        	 }
             rescaleSlope = d;
         }	
		return rescaleSlope;
	 }
	 
	 public static double calcVolumeRescaleIntercept(XjVolumeInfo vol) {
        double rescaleIntercept = 0.0;
        // A null or non-numeric value gives intercept 0. The same tag answered by
        // XjShortSimpleVolume as 0x28/0x1052 yields 0 there.
        Object val = vol.getValue(40,4178);
       	if (val instanceof String) {
       		// Only the first of several backslash-separated values is used, so "-1024\-1000" gives
       		// -1024.
       		StringTokenizer st = new StringTokenizer((String)val, "\\");
       		rescaleIntercept = Double.parseDouble(st.nextToken());
       	} else if (val instanceof Number) {
    		rescaleIntercept = ((Number)val).doubleValue();
    	}		
		return rescaleIntercept;
	 }


	public static double calcVolumeDefWW(XjVolumeInfo vol) {
        double windowWidth = 0.0;
        // A null or non-numeric value gives 0. XjShortSimpleVolume answers this tag (0x28/0x1051)
        // with 800.
        Object val = vol.getValue(40,4177);
       	if (val instanceof String) {
       		StringTokenizer st = new StringTokenizer((String)val, "\\");
       		windowWidth = Double.parseDouble(st.nextToken());
       	} else if (val instanceof Number) {
       		windowWidth = ((Number)val).doubleValue();
    	}		
	  
		return windowWidth;
	}


	public static double calcVolumeDefWL(XjVolumeInfo vol) {
        double windowLevel = 0.0;
        // A null or non-numeric value gives 0. XjShortSimpleVolume answers this tag (0x28/0x1050)
        // with 400.
        Object val = vol.getValue(40,4176);
       	if (val instanceof String) {
       		StringTokenizer st = new StringTokenizer((String)val, "\\");
       		windowLevel = Double.parseDouble(st.nextToken());
       	} else if (val instanceof Number) {
       		windowLevel = ((Number)val).doubleValue();
    	}		
	  
		return windowLevel;
	}
 
 	/**
 	 * Creates a volume from the passed in info.
 	 */
 	public static XjMemVolume createVolume(XjVolumeInfo vol, short[] data, int offset, int PTYPE) {
 		return new XjShortLinearVolume(vol, data, offset, PTYPE);
 	}
    
	/**
 	 * Creates a volume from the data passed in.
 	 */
	public static XjMemVolume createVolume(short[] data, int offset, int PTYPE, int[] dims, double[] spacing) {
 		return new XjShortSimpleVolume(data, offset, PTYPE, dims, spacing);
	}
	
    public static XjMemVolume createVolume(short[] data, int offset, int PTYPE, int bpp, int[] dims, double[] spacing, 
    		double[] origin, double[] xdir, double[] ydir, double[] zdir) {
    	return new XjShortSimpleVolume(data, offset, PTYPE, bpp, dims, spacing, origin, xdir, ydir, zdir);
    }
    
	
	    /**
	     * A view of the passed in volume that is 2x upsampled in each direction.
	     */
		private static class XjShortUpsampledVolume2X implements XjMemVolume {
			private XjVolumeInfo volInfo = null;
			private int offset;
			private short[] data = null;
	 
			public XjShortUpsampledVolume2X(XjVolumeInfo volInfo, short[] data, int offset) {
				this.volInfo = volInfo;
				this.offset = offset;
				this.data = data;
			}
			
			/**
			 * Returns the same data array for every slice.
			 */
			public Object getSliceData(int iSlice) {	
				return data;
			}
			
			/**
			 * Uses the upsampled dimensions, so offsets index the upsampled samples in data.
			 */
			public int getSliceOffset(int sliceIndex) {
				int[] dims = getVolumeDimensions(null);
				int numsamp = dims[0] * dims[1];
				return offset+sliceIndex*numsamp;
			}

			public boolean isContiguous() {
				return true;
			}

			public int getBitsPerVoxel() {
				return volInfo.getBitsPerVoxel();
			}

			public int getPixelType() {
				return volInfo.getPixelType();
			}

			public String getRelatedComposite() {
				return volInfo.getRelatedComposite();
			}

			public Object getVSliceValue(int plane, int group, int element) {  // always reads plane 0
				return volInfo.getVSliceValue(0, group, element);
			}

			public Object getValue(int group, int element) {
				return volInfo.getValue(group,element);
			}

			public int getValues(XjTagValue[] buffer) {
				return volInfo.getValues(buffer);
			}

			/**
			 * The shift is a quarter of an original voxel, so the half-voxel shift in
			 * getVolGeometry, made with the halved directions, lands on the original corner. For
			 * example, with origin 0 and x spacing 1, this gives -0.25, and the corner is then
			 * -0.25 - 0.5*0.5 = -0.5, the same as 0 - 0.5*1 for the original.
			 */
			public double[] getRASOfOrigin(double q[]) {
				double[] origin = volInfo.getRASOfOrigin(q);
				// move origin because of voxel space.  This is in patient space, not voxel space.
				double[] xdir = volInfo.getXDirectionRAS(null);
				double[] ydir = volInfo.getYDirectionRAS(null);
				origin[0] = origin[0] - 0.25 * xdir[0] - 0.25 * ydir[0];
				origin[1] = origin[1] - 0.25 * xdir[1] - 0.25 * ydir[1];
				origin[2] = origin[2] - 0.25 * xdir[2] - 0.25 * ydir[2];
				return origin;
			}

			public int[] getVolumeDimensions(int buffer[]) {
				buffer = volInfo.getVolumeDimensions(buffer);
				buffer[0] *= 2;
				buffer[1] *= 2;
				// n slices become 2n-1, one new slice between each pair. For example, 10 becomes
				// 19.
				buffer[2] = buffer[2] * 2 - 1; // z is upsampled between existing slices
				return buffer;
			}

			/**
			 * Halving every direction matches the doubled sampling.
			 */
			public double[] getXDirectionRAS(double bufff[]) {
				bufff = volInfo.getXDirectionRAS(bufff);
				// now cut the size in half
				bufff[0] *= .5;
				bufff[1] *= .5;
				bufff[2] *= .5;
				return bufff;
			}

			public double[] getYDirectionRAS(double bufff[]) {
				bufff = volInfo.getYDirectionRAS(bufff);
				// now cut the size in half
				bufff[0] *= .5;
				bufff[1] *= .5;
				bufff[2] *= .5;
				return bufff;
			}

			public double[] getZDirectionRAS(double bufff[]) {
				bufff = volInfo.getZDirectionRAS(bufff);
				// now cut the size in half
				bufff[0] *= .5;
				bufff[1] *= .5;
				bufff[2] *= .5;
				return bufff;
			}
		}
	 
    /**
     * A volume that uses the info for all things, except get data.
     *
	 */
	private static class XjShortLinearVolume extends XjProxyVolume {
		private short[] data = null;
		private int offset = 0;
		private int PTYPE = 0;

		public XjShortLinearVolume(XjVolumeInfo volInfo, short[] data, int offset, int PTYPE) {
			super(volInfo);
			this.offset = offset;
			this.data = data;
			this.PTYPE = PTYPE;
		}
		
		public Object getSliceData(int iSlice) {			
			return data;
		}
		
		public int getSliceOffset(int sliceIndex) {
			int[] dims = getVolumeDimensions(null);
			int numsamp = dims[0] * dims[1];
			return offset+sliceIndex*numsamp;
		}

		public boolean isContiguous() {
			return true;
		}

		public int getBitsPerVoxel() {
			// Always 16, whatever volInfo reports. The pixel type comes from the constructor
			// instead.
			return 16;
		}

		public int getPixelType() {
			return PTYPE;
		}

	}
	
	private static abstract class XjProxyVolume implements XjMemVolume {
		private XjVolumeInfo volInfo = null;
		public XjProxyVolume(XjVolumeInfo volInfo) {
			this.volInfo = volInfo;
		}
		public String getRelatedComposite() {
			return volInfo.getRelatedComposite();
		}

		public Object getVSliceValue(int plane, int group, int element) {
			return volInfo.getVSliceValue(plane, group, element);
		}

		public Object getValue(int group, int element) {
			return volInfo.getValue(group,element);
		}

		public int getValues(XjTagValue[] buffer) {
			return volInfo.getValues(buffer);
		}

		public double[] getRASOfOrigin(double q[]) {
			return volInfo.getRASOfOrigin(q);
		}

		public int[] getVolumeDimensions(int buffer[]) {
			return volInfo.getVolumeDimensions(buffer);
		}

		public double[] getXDirectionRAS(double buff[]) {
			return volInfo.getXDirectionRAS(buff);
		}

		public double[] getYDirectionRAS(double bufff[]) {
			return volInfo.getYDirectionRAS(bufff);
		}

		public double[] getZDirectionRAS(double bufff[]) {
			return volInfo.getZDirectionRAS(bufff);
		}
	}
	
    /**
     * A simple volume for when we don't have an xp volume to base
     * it from.
     */
	private static class XjShortSimpleVolume implements XjMemVolume {
		private short[] data = null;
		private int offset = 0;
		private int PTYPE = 0;
		private int bpp = 16;
		private int[] dims = new int[3];
		private double[] spacing = new double[3];
		private double[] origin = new double[3];
		private double[] xdir = new double[3];
		private double[] ydir = new double[3];
		private double[] zdir = new double[3];

		public XjShortSimpleVolume(short[] data, int offset, int PTYPE, int[] dims, double[] spacing) {
			this.offset = offset;
			this.data = data;
			this.PTYPE = PTYPE;
			// dims and spacing are copied, while data is kept by reference and shared with the
			// caller.
			System.arraycopy(spacing, 0, this.spacing, 0, 3);
			System.arraycopy(dims, 0, this.dims, 0, 3);
			// Half a voxel in x and y cancels the half-voxel shift in getVolGeometry, so voxel
			// corner (0,0,0) sits at RAS 0. For example, spacing 0.8 gives 0.4 - 0.5*0.8 = 0.
			origin[0] = 0.5 * spacing[0];
			origin[1] = 0.5 * spacing[1];
			origin[2] = 0;
			xdir[0] = spacing[0];
			xdir[1] = 0;
			xdir[2] = 0;
			ydir[0] = 0;
			ydir[1] = spacing[1];
			ydir[2] = 0;
			zdir[0] = 0;
			zdir[1] = 0;
			zdir[2] = spacing[2];
		}
		
		public XjShortSimpleVolume(short[] data, int offset, int PTYPE, int bpp, int[] dims, double[] spacing, 
				double[] origin, double[] xdir, double[] ydir, double[] zdir) {
			this.offset = offset;
			this.data = data;
			this.PTYPE = PTYPE;
			System.arraycopy(spacing, 0, this.spacing, 0, 3);
			System.arraycopy(dims, 0, this.dims, 0, 3);
			this.bpp = bpp;
			this.origin[0] = origin[0];
			this.origin[1] = origin[1];
			this.origin[2] = origin[2];
			this.xdir[0] = xdir[0];
			this.xdir[1] = xdir[1];this.xdir[2] = xdir[2];
			this.ydir[0] = ydir[0];this.ydir[1] = ydir[1];this.ydir[2] = ydir[2];
			this.zdir[0] = zdir[0];this.zdir[1] = zdir[1];this.zdir[2] = zdir[2];
		}

		public String getRelatedComposite() {
			return null;
		}

		/**
		 * The plane is ignored, so every slice reports the same values.
		 */
		public Object getVSliceValue(int plane, int group, int element) {
			return getValue(group,element);
		}

		/**
		 * Answers fixed values for a few tags. (0x18,0x1120) gives null, 0x28/0x103 gives Integer
		 * 0, and every other tag gives the string "XXXXX".
		 */
		public Object getValue(int group, int element) {// fake this
			if (group == 0x18 && element == 0x1120)
				return null;
			if (group == 0x28 && element == 0x1050) {
				return new Double(400.0);			
			}
			if (group == 0x28 && element == 0x1051) {	
				return new Double(800.0);
			}
			if (group == 0x28 && element == 0x1052) {
				return new Double(0);
			}
			if (group == 0x28 && element == 0x1053) {
				return new Double(1);
			}

			Object ret = "XXXXX";
			switch (group) {
			case 0x8:
				if (element == 0x20) ret = "2/14/2009";
				else if (element == 0x22) ret = "2/14/2009";
				else if (element == 0x30) ret = "9:01:24";
				else if (element == 0x32) ret = "9:05:47";
				else if (element == 0x60) ret = "CS";
				else if (element == 0x70) ret = "Acme Imaging";
				else if (element == 0x80) ret = "Jami Hospital";
				else if (element == 0x1010) ret = "Device Model";
				else if (element == 0x1030) ret = "Scan Job";
				else if (element == 0x1090) ret = "Imager 2000";
				break;
			case 0x10:
				if (element == 0x10) ret = "Joe Test";
				else if (element == 0x20) ret = "12345";
				else if (element == 0x30) ret = "5/20/1956";
				else if (element == 0x40) ret = "M";
				else if (element == 0x1010) ret = "32";
				else if (element == 0x1030) ret = "190";
				break;
			case 0x20:
				if (element == 0x10) ret = "88";
				else if (element == 0x11) ret = "1";
				else if (element == 0x13) ret = "1";
				break;
			case 0x28:
				// Dimensions are returned as strings, not numbers.
				if (element == 0x10) ret = "" + dims[0];
				else if (element == 0x11) ret = "" + dims[1];
				else if (element == 0x103) ret = 0;
			}
			return ret;
		}

		/**
		 * Every entry must be non-null. The return value is always buffer.length.
		 */
		public int getValues(XjTagValue[] buffer) {
			int numtags = buffer.length;
			for (int i = 0; i < numtags; i++)
				buffer[i].value = getValue(buffer[i].group,buffer[i].element);
			return numtags;
		}

		public double[] getRASOfOrigin(double q[]) {
			// A null buffer gets a new array. Otherwise the given array is filled and returned.
			if (q == null) q = new double[3];
			q[0] = origin[0];
			q[1] = origin[1];
			q[2] = origin[2];
			return q;
		}

		public int[] getVolumeDimensions(int buffer[]) {
			if (buffer == null) buffer = new int[3];
			buffer[0] = dims[0];
			buffer[1] = dims[1];
			buffer[2] = dims[2];			
			return buffer;
		}

		public double[] getXDirectionRAS(double buff[]) {
			 if (buff == null) buff = new double[3];
			 buff[0] = xdir[0];
			 buff[1] = xdir[1];
			 buff[2] = xdir[2];
			 return buff;
		}

		public double[] getYDirectionRAS(double buff[]) {
			 if (buff == null) buff = new double[3];
			 buff[0] = ydir[0];
			 buff[1] = ydir[1];
			 buff[2] = ydir[2];
			 return buff;
		}

		public double[] getZDirectionRAS(double buff[]) {
			 if (buff == null) buff = new double[3];
			 buff[0] = zdir[0];
			 buff[1] = zdir[1];
			 buff[2] = zdir[2];
			 return buff;
		}

		public Object getSliceData(int iSlice) {			
			return data;
		}
		
		/**
		 * For example, 512x512 with offset 0 puts slice 3 at 786432.
		 */
		public int getSliceOffset(int sliceIndex) {
			int numsamp = dims[0] * dims[1];
			return offset+sliceIndex*numsamp;
		}

		public boolean isContiguous() {
			return true;
		}

		public int getBitsPerVoxel() {
			return bpp;
		}

		public int getPixelType() {
			return PTYPE;
		}

	}
}
