package com.ge.med.terra.jami.image;

import com.ge.med.idc.RemoteImage;
import com.ge.med.idc.XjImage;
import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpImageUtils;
import com.ge.med.terra.jami.XpLog;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.XpSlice;
import com.ge.med.terra.jami.remote.XpRemoteMedicalImage;

import java.awt.Shape;
import java.awt.image.RenderedImage;
import java.util.StringTokenizer;

/**
 * Wrapper for a DICOM image data.
 */
public class XjMedicalImage implements XpMedicalImage {
	private XjImage			image = null;
	private XpSlice			slice = null;
	private double			deflevel = 0, defwidth = 0;
	private double			rescaleIntercept = 0, rescaleSlope = 1;
	private double			azimuth = 0;
	private boolean			loadedDefWL = false, loadedDefWW = false;
	private double[]		minmax = new double[2];
	private boolean			init = false;

	public String getFilePath() {
		return image.getFilePath();
	}

	protected XjImage getXjImage() {
		return image;
	}

	/**
	 * Only stores the image. Tags are read lazily by the first getter that runs initImage.
	 */
	public XjMedicalImage(XjImage si) {
		image = si;
	}

	/**
	 * Retrieve the elements in the given collection.
	 * @param elc The set of interesting elements.
	 * @return 0 if okay, 1 if any element has no value.
	 */
	public final int getValues(XpDicomElement elc[]) {
	int ok = 1;

	for (int i=0; i < elc.length; i++)
		if (getValue(elc[i]) == 1) ok = 0;
	if (ok != 0) return 0;
	return 1;
	}

	/**
	 * Retrieve the element from the image.
	 * @param el The element to retrieve.
	 * @return 0 if okay, 1 if no value.
	 */
	public final int getValue(XpDicomElement el) {
	// Does not run initImage and overwrites el.value, with null when the tag is absent.
	el.value = image.getValue(el.group, el.element);
	return (el.value != null) ? 0 : 1;
	}

	/**
	 * Get the pixel data for this image.
	 * See <code>awt.image.BufferedImage</code>.
	 * @return A <code>RenderedImage</code> object.
	 */
	public RenderedImage getPixelData() {
		// Not cached here; each call asks the XjImage again.
		initImage();
		return image.getImageData();
	}

	/**
	 * Get the pixel dimension in X.
	 * @return The X dimension of a pixel.
	 */
	public final double getPixelDimensionX() {
		return getSlice().pixelSizeX;
	}

	/**
	 * Get the pixel dimension in Y.
	 * @return The Y dimension of a pixel.
	 */
	public final double getPixelDimensionY() {
		return getSlice().pixelSizeY;
	}

	/**
	 * Get the slice data for this image.
	 * @return The <code>XpSlice</code> data.
	 */
	public final XpSlice getSlice() {
		initImage();
		return slice;
	}

	/**
	 * Get the default window width.
	 * @return The width, computed from the pixel range if not preset.
	 */
	public final double getDefaultWindowWidth() {
		initImage();
		// Window values not set from valid tags are computed from the pixel range on first use.
		// Whichever getter runs first sets both values, using its own sampling argument.
		if (!loadedDefWW) {
			int samp = 17;
			if (slice.width <= 128 && slice.height <= 128)
				samp = 5;
			XpImageUtils.getMinMax(this, samp, minmax);
			double vmin = minmax[0], vmax = minmax[1], range = vmax - vmin;
			double mid = (vmax + vmin) / 2;
			defwidth = range;
			if (!loadedDefWL) deflevel = mid;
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
		initImage();
		if (!loadedDefWL) {
			int samp = 16;
			if (slice.width <= 128 && slice.height <= 128)
				samp = 4;
			XpImageUtils.getMinMax(this, samp, minmax);
			double vmin = minmax[0], vmax = minmax[1], range = vmax - vmin;
			double mid = (vmax + vmin) / 2;
			if (!loadedDefWW) defwidth = range;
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
		initImage();
		return rescaleIntercept;
	}
	
	/**
	 * Get the slope applied to the values.
	 * @return A value.
	 */
	public final double getRescaleSlope() {
		initImage();
		return rescaleSlope;
	}

	/**
	 * Get the azimuth or rotation angle for the image.
	 * @return A value.
	 */
	public final double getAzimuth() {
		initImage();
		return azimuth;
	}

	protected void initImage() {
		// init is set only at the end, so a failure part-way through leaves it false and the next
		// getter repeats the whole read.
		if (init) return;

	  slice = new XpSlice(this);
	  // Only String or Integer values count. An unparsable value is logged and leaves the flag
	  // false, so the window falls back to the pixel range. Fractional values are kept, not
	  // truncated.
	  Object ret = image.getValue(0x0028, 0x1050);
	  if (ret instanceof String) {
	  	StringTokenizer st = new StringTokenizer((String)ret, "\\");
			try {
				deflevel = Float.parseFloat(st.nextToken());
				loadedDefWL = true;
			} catch(Exception ex) {
				XpLog.warning("Invalid tag in image (0x0028,0x1050)");
			}
		} else if (ret instanceof Integer) {
			deflevel = ((Integer)ret).intValue();
			loadedDefWL = true;
		}
	  ret = image.getValue(0x0028, 0x1051);
	  if (ret instanceof String) {
	  	StringTokenizer st = new StringTokenizer((String)ret, "\\");
			try {
				defwidth = Float.parseFloat(st.nextToken());
				loadedDefWW = true;
			} catch(Exception ex) {
				XpLog.warning("Invalid tag in image (0x0028,0x1051)");
			}
		}  else if (ret instanceof Integer) {
			defwidth = ((Integer)ret).intValue();
			loadedDefWW = true;
		}

		// A missing or unparsable intercept or slope keeps 0 and 1.
		ret = image.getValue(0x0028, 0x1052);
		if (ret instanceof String) {
			String rs = (String)ret;
			if (rs.length() <= 0)
				rs = "0";
	  	StringTokenizer st = new StringTokenizer(rs, "\\");
	
			try {
				rescaleIntercept = Double.parseDouble(st.nextToken());
			} catch (Exception ex) {
				XpLog.warning("Invalid tag in image (0x0028,0x1052)");
			}
		} else if (ret instanceof Number) {
			rescaleIntercept = ((Number)ret).doubleValue();
		}

		ret = image.getValue(0x0028, 0x1053);
		if (ret instanceof String) {
			String rs = (String)ret;
			if (rs.length() <= 0)
				rs = "1";
	  	StringTokenizer st = new StringTokenizer(rs, "\\");
	
			try {
				rescaleSlope = Double.parseDouble(st.nextToken());
			} catch (Exception ex) {
				XpLog.warning("Invalid tag in image (0x0028,0x1053)");
			}
		} else if (ret instanceof Number) {
			rescaleSlope = ((Number)ret).doubleValue();
		}
		// A zero slope would map every stored value to the intercept, so it is treated as 1.
		if (rescaleSlope == 0) rescaleSlope = 1;

		azimuth = XpImageUtils.gehcAzimuth(this);

		if (slice.width == 0 || slice.height == 0) {
			slice.width = image.getWidth();
			slice.height = image.getHeight();
		}
		init = true;
	}

	public static XpMedicalImage[] createImages(XjImage[] vi) {
	XpMedicalImage[] aim = new XpMedicalImage[vi.length];
	
		for (int i=0; i < vi.length; i++)
			aim[i] = createImage(vi[i]);
		return aim;
	}

	public static XpMedicalImage createImage(XjImage vi) {
		// Checked before the generic case so remote images get the wrapper with remote access. A
		// null input yields null, which createImages stores as is.
		if (vi instanceof RemoteImage)
			return new Remote((RemoteImage)vi);
		else if ( vi != null)
			return new XjMedicalImage(vi);
		return null;
	}

	private static class Remote extends XjMedicalImage implements XpRemoteMedicalImage {
		public Remote(RemoteImage vi) {
			super(vi);
		}
		public String getRemoteDescriptor() {
			// The cast holds because the only constructor takes a RemoteImage.
			return ((RemoteImage)getXjImage()).getRemoteDescriptor();
		}
		public double[] getStatistics(Shape roi, double pixsz) {
			return ((RemoteImage)getXjImage()).getStatistics(roi, pixsz);
		}
		public int[] getPixels(int x, int y, int w, int h, int ptyp[]) {
			return ((RemoteImage)getXjImage()).getPixels(x, y, w, h, ptyp);
		}
	}
}
