package com.ge.med.terra.jami.image;

import com.ge.med.idc.XjVolumeInfo;
import com.ge.med.terra.jami.JVolume;
import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpImageUtils;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.XpSlice;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Wrapper for a JVolume slice data.
 * @see JVolume
 */
public class JVolumeImage implements XpMedicalImage {
	protected int					sliceIdx = 0;
	protected JVolume				jv = null;
	protected XjVolumeInfo			xj_vol = null;
	protected XpSlice				slice = null;

	protected double				deflevel  = 0, defwidth = 0;
	protected double				rescaleIntercept = 0, rescaleSlope = 1;
	protected double				azimuth = 0;
	protected boolean				loadedDefWL = false, loadedDefWW = false;
	protected double[]				minmax = new double[2];
	protected BufferedImage			bimg = null;

	/**
	 * Fields are set before initImage, which reads the slice size and passes this image to the
	 * azimuth lookup, so the XpSlice must exist first.
	 */
	public JVolumeImage(JVolume vol, int s) {
		jv = vol;
		sliceIdx = s;
		xj_vol = vol.vol;
		slice = new XpSlice(this);
		initImage();
	}

	/**
	 * Create the <code>JVolumeImage</code> for all images in the given
	 * <code>JVolume</code> object.
	 * @param vol The JVolume object.
	 * @return The collection of images.
	 */
	public static XpMedicalImage[] getImages(JVolume vol) {
		XjVolumeInfo vvol = vol.vol;
		int zdim = vol.dz;
		// One wrapper per slice, indexed by slice number. Each constructor reads that slice's
		// tags, so this walks the whole volume up front.
		XpMedicalImage[] imgs = new XpMedicalImage[zdim];
		for (int i = 0; i < zdim; i++)
			imgs[i] = new JVolumeImage(vol, i);
		return imgs;
	}
	
	/**
	 * Retrieve the elements in the given collection.
	 * @param elc The set of interesting elements.
	 * @return 0 if okay, 1 if any element has no value.
	 */
	public final int getValues(XpDicomElement elc[]) {
	// Every element is looked up even after a miss, so all found values get filled in. The result
	// is 0 only if none were missing.
	int ok = 1;

	for (int i=0; i < elc.length; i++)
		if (getValue(elc[i]) == 1) ok = 0;
	if (ok != 0) return 0;
	return 1;
	}

	/**
	 * Retrieve the element for this slice.
	 * @param el The element to retrieve.
	 * @return 0 if okay, 1 if no value.
	 */
	public final int getValue(XpDicomElement el) {
	// Overwrites el.value, with null when the slice has no such element.
	el.value = this.xj_vol.getVSliceValue(sliceIdx, el.group, el.element);
	return (el.value != null) ? 0 : 1;
	}


	/**
	 * Get the pixel data for this image.
	 * See <code>awt.image.BufferedImage</code>.
	 * @return A <code>RenderedImage</code> object.
	 */
	public RenderedImage getPixelData() {
		BufferedImage bim = null;
		// Built once and cached, so later calls return the same image. Any other volume type
		// leaves the cache empty and returns null, and the next call tries again.
		if (bimg == null) {
			int dx = jv.dx, dy = jv.dy;

			if (jv instanceof JVolume.LinearShort) {
				JVolume.LinearShort jls = (JVolume.LinearShort)jv;
				// Slices lie back to back after PAD elements: slice 3 of a 512x512 volume starts
				// at PAD + 786432.
				int ofs = jls.PAD + sliceIdx * dx * dy;
				// The image wraps the volume array itself, so pixel writes change the volume.
				bim = build16bitImage(dx, dy, jls.volume, ofs, new Hashtable());
			} else if (jv instanceof JVolume.Short) {
				bim = build16bitImage(dx, dy, ((JVolume.Short)jv).volume[sliceIdx], 0, new Hashtable());
			} else if (jv instanceof JVolume.LinearByte) {
				JVolume.LinearByte jls = (JVolume.LinearByte)jv;
				int ofs = jls.PAD + sliceIdx * dx * dy;
				bim = build8bitImage(dx, dy, jls.volume, ofs, new Hashtable());
			}
			bimg = bim;
		}
		return bimg;
	}

	/**
	 * Get the pixel dimension in X.
	 * @return The X dimension of a pixel.
	 */
	public final double getPixelDimensionX() {
		return slice.pixelSizeX;
	}

	/**
	 * Get the pixel dimension in Y.
	 * @return The Y dimension of a pixel.
	 */
	public final double getPixelDimensionY() {
		return slice.pixelSizeY;
	}

	/**
	 * Get the slice data for this image.
	 * @return The <code>XpSlice</code> data.
	 */
	public final XpSlice getSlice() {
		return slice;
	}

	/**
	 * Get the default window width.
	 * @return The width, computed from the pixel range if not preset.
	 */
	public final double getDefaultWindowWidth() {
		// Whichever default getter runs first fills both width and level from one min/max pass.
		// The getters pass different sampling arguments, so the cached pair can depend on call
		// order. A range of -100..300 gives width 400 and level 100.
		if (!loadedDefWW) {
			int samp = 17;
			if (slice.width <= 128 && slice.height <= 128)
				samp = 5;
			XpImageUtils.getMinMax(this, samp, minmax);
			double vmin = minmax[0], vmax = minmax[1], range = vmax - vmin;
			double mid = (vmax + vmin) / 2;
			defwidth = range;
			deflevel = mid;
			loadedDefWL = true;
			loadedDefWW = true;
		}
		return defwidth;
	}

	/**
	 * Get the default window level.
	 * @return The level, computed from the pixel range if not preset.
	 */
	public final double getDefaultWindowLevel() {
		if (!loadedDefWL) {
			int samp = 16;
			if (slice.width <= 128 && slice.height <= 128)
				samp = 4;
			XpImageUtils.getMinMax(this, samp, minmax);
			double vmin = minmax[0], vmax = minmax[1], range = vmax - vmin;
			double mid = (vmax + vmin) / 2;
			defwidth = range;
			deflevel = mid;
			loadedDefWL = true;
			loadedDefWW = true;
		}
		return deflevel;
	}

	/**
	 * Get the intercept applied to the values.
	 * @return A value.
	 */
	public final double getRescaleIntercept() {
		return rescaleIntercept;
	}
	
	/**
	 * Get the slope applied to the values.
	 * @return A value.
	 */
	public final double getRescaleSlope() {
		return rescaleSlope;
	}

	/**
	 * Get the azimuth or rotation angle for the image.
	 * @return A value.
	 */
	public final double getAzimuth() {
		return azimuth;
	}

	protected void initImage() {
		// Normalized volumes take the volume-wide window and rescale values and ignore per-slice
		// tags.
		if (jv.normalize) {
			deflevel = jv.initWL;
			loadedDefWL = true;
			defwidth = jv.initWW;
			loadedDefWW = true;
			rescaleSlope = jv.rescaleSlope;
			rescaleIntercept = jv.rescaleIntercept;
		} else {
			// DICOM Window Center. Only the first backslash-separated value is used, truncated to
			// a whole number, so "40.7\80" gives 40. A missing tag falls back to the volume
			// default.
			Object ret = xj_vol.getVSliceValue(sliceIdx, 0x0028, 0x1050);
			if (ret instanceof String) {
				StringTokenizer st = new StringTokenizer((String)ret, "\\");
				deflevel = st.hasMoreTokens() ? (int)Float.parseFloat(st.nextToken()) : jv.initWL;
				loadedDefWL = true;
			} else if (ret instanceof Number) {
				deflevel = ((Number)ret).intValue();
				loadedDefWL = true;
			} else { 
			  deflevel = jv.initWL;
			  loadedDefWL = true;
			}
			// DICOM Window Width, read by the same rules as the center.
			ret = xj_vol.getVSliceValue(sliceIdx, 0x0028, 0x1051);
			if (ret instanceof String) {
				StringTokenizer st = new StringTokenizer((String)ret, "\\");
				defwidth = st.hasMoreTokens() ? (int)Float.parseFloat(st.nextToken()) : jv.initWW;
				loadedDefWW = true;
			}  else if (ret instanceof Number) {
				defwidth = ((Number)ret).intValue();
				loadedDefWW = true;
			} else { 
			  defwidth = jv.initWW;
			  loadedDefWW = true;
			}
	
			// DICOM Rescale Intercept. An empty string is read as 0 so the tokenizer has a token;
			// a missing tag falls back to the volume value.
			ret = xj_vol.getVSliceValue(sliceIdx, 0x0028, 0x1052);
			if (ret instanceof String) {
				String rs = (String)ret;
				if (rs.length() <= 0)
					rs = "0";
				StringTokenizer st = new StringTokenizer(rs, "\\");
				rescaleIntercept = Double.parseDouble(st.nextToken());
			} else if (ret instanceof Number) {
				rescaleIntercept = ((Number)ret).doubleValue();
			} else {
			  rescaleIntercept = jv.rescaleIntercept;
			} 
	
			// DICOM Rescale Slope. An empty string is read as 1.
			ret = xj_vol.getVSliceValue(sliceIdx, 0x0028, 0x1053);
			if (ret instanceof String) {
				String rs = (String)ret;
				if (rs.length() <= 0)
					rs = "1";
				StringTokenizer st = new StringTokenizer(rs, "\\");
				rescaleSlope = Double.parseDouble(st.nextToken());
			} else if (ret instanceof Number) {
				rescaleSlope = ((Number)ret).doubleValue();
			} else {
			  rescaleSlope = jv.rescaleSlope;
			}
			// A zero slope would map every stored value to the intercept, so it is treated as 1.
			if (rescaleSlope == 0) rescaleSlope = 1;
		}

		azimuth = XpImageUtils.gehcAzimuth(this);

		// Use the volume's dimensions when the slice carries none.
		if (slice.width == 0 || slice.height == 0) {
			slice.width = jv.dx;
			slice.height = jv.dy;
		}
	}
/*================= BufferedImage wrappers for RGB data */

	public static BufferedImage buildRGBImage(int width, int height, byte[] data, int offset, Hashtable pth) {
    	WritableRaster raster;

		// Set rgb as separate bands.
		int data_type = DataBuffer.TYPE_BYTE;
    	// Needs offset + width*height*3 bytes. Each pixel is three consecutive bytes in R, G, B
    	// order, and rows are width*3 bytes apart.
    	raster = Raster.createInterleavedRaster(new DataBufferByte(data, width*height*3, offset),
                                        width, height, width*3, 3, new int[] {0, 1, 2}, null);

		ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);
		int[] nBits = new int[] {8, 8, 8};
		ColorModel cm = new ComponentColorModel(cs, nBits, false, false, Transparency.OPAQUE, data_type);

		// A null table makes keys() throw, which is swallowed; the image is then built with no
		// properties.
		try {
			pth.put("PROPERTY_HASH", pth.keys());
		} catch(Exception e) {;}
		return new BufferedImage(cm, raster, cm.isAlphaPremultiplied(), pth);
	}

/*================= BufferedImage wrappers for gray-scale data */
	
	public static BufferedImage build16bitImage(int width, int height, short[] data, int offset, Hashtable pth) {
    	WritableRaster raster;

		// Single band with 16-bit grayscale.
		int data_type = DataBuffer.TYPE_USHORT;
    	// TYPE_USHORT reads samples as unsigned, so a stored -1 appears as 65535. Needs offset +
    	// width*height shorts.
    	raster = Raster.createInterleavedRaster(new DataBufferUShort(data, width*height, offset),
                                                width, height, width, 1, new int[] {0}, null);

		ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
		int[] nBits = new int[] {16};
		ColorModel cm = new ComponentColorModel(cs, nBits, false, false, Transparency.OPAQUE, data_type);

		try {
			pth.put("PROPERTY_HASH", pth.keys());
		} catch(Exception e) {;}
		return new BufferedImage(cm, raster, cm.isAlphaPremultiplied(), pth);
	}

	public static BufferedImage build8bitImage(int width, int height, byte[] data, int offset, Hashtable pth) {
    	WritableRaster raster;

		// Single band with 8-bit grayscale.
		int data_type = DataBuffer.TYPE_BYTE;
    	raster = Raster.createInterleavedRaster(new DataBufferByte(data, width*height, offset),
                                                width, height, width, 1, new int[] {0}, null);

		ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
		int[] nBits = new int[] {8};
		ColorModel cm = new ComponentColorModel(cs, nBits, false, false, Transparency.OPAQUE, data_type);

		try {
			pth.put("PROPERTY_HASH", pth.keys());
		} catch(Exception e) {;}
		return new BufferedImage(cm, raster, cm.isAlphaPremultiplied(), pth);
	}

	public static BufferedImage build32bitImage(int width, int height, int[] data, int offset, Hashtable pth) {
    	WritableRaster raster;

		// Single band with 32-bit grayscale
		int data_type = DataBuffer.TYPE_INT;
    	raster = Raster.createWritableRaster(new PixelInterleavedSampleModel(data_type, width, height, 1, width, new int[] {0}),
                                                new DataBufferInt(data, width*height, offset), null);

		ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
		int[] nBits = new int[] {32};
		ColorModel cm = new ComponentColorModel(cs, nBits, false, false, Transparency.OPAQUE, data_type);

		try {
			pth.put("PROPERTY_HASH", pth.keys());
		} catch(Exception e) {;}
		return new BufferedImage(cm, raster, cm.isAlphaPremultiplied(), pth);
	}
}
