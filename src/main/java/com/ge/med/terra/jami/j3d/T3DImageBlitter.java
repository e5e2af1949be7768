/*
 * Keeps, for each output index, a pair of pixel arrays (int RGB and unsigned-short luminance) that
 * are the backing data of BufferedImages wrapped as XpBufferedImage, and shows output 0 as the
 * base image and outputs above 0 as luminance image layers. updateSize must run first to allocate
 * the arrays and build the layers; sendToOutput then copies engine pixels in, and
 * restoreFromOutput copies them back. The mode picks which image of the pair is the base image.
 * Per-layer windowing, colormap and inverse video are cached in initialPixelAttributes and
 * mirrored onto the layer at list index layer - 1. A colour overlay is built from disp_outoverlay
 * and overlay_cmap at the current output size.
 */
package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.T3DRenderEngine;
import com.ge.med.idc.XjVolumeInfo;
import com.ge.med.idc.XjVolumeModel;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.XpImageLayer;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.XpSlice;
import com.ge.med.terra.jami.image.XpBufferedImage;
import com.ge.med.terra.jami.render.XpColorOverlay;
import com.ge.med.terra.jami.render.XpImagePixelAttributes;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;
import com.ge.med.terra.jami.render.XpJImage2DRenderer;
import com.ge.med.terra.jami.render.XpOverlayFilter;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * An XpJImage which supports a T3DRenderEngine. It is bridge between T3DRenderEngine
 * and XpJImage2DRenderer.
 *
 */
public class T3DImageBlitter extends XpJImage2DRenderer {
	/**
	 * RGB display mode.
	 */
	public static final int RGB = BufferedImage.TYPE_INT_RGB;

	/**
	 * Luminance16 display mode.
	 */
	public static final int LUMINANCE16 = BufferedImage.TYPE_USHORT_GRAY;

	/**
	 * Display mode - LUMINANCE16 or RGB
	 */
	private int mode = LUMINANCE16;
	
	/**
	 * RGB Display array
	 */
	private int[][] rgb_display = null;

	/**
	 * L16 display arrays
	 */
	private short[][] lum_display = null;
	
	/**
	 * RGB XpMedicalImages
	 */
	private XpMedicalImage[] rgb_medimage = null;
	
	/**
	 * Luminance16 XpMedicalImages.
	 */
	private XpMedicalImage[] lum_medimage = null;
	
	/**
	 * Image width
	 */
	private int imgWidth = 0;
	
	/**
	 * Image height
	 */
	private int imgHeight = 0;
	
	/**
	 * Rebuilt by updateSize when the output size changes and by updateOverlayFilter; attached to
	 * or detached from the render attributes by setOverlayColorMap.
	 */
	private XpColorOverlay overlay = null;
	/**
	 * One short per output pixel, sized imgWidth * imgHeight by updateSize and filled by
	 * updateOverlay.
	 */
	private short[] disp_outoverlay = null;
	private XpOverlayFilter overlay_filter = null;
	/**
	 * Has 65536 entries, so every 16-bit overlay value has a slot; setOverlayColorMap writes into
	 * this array rather than replacing it, and a map passed in must have at most 65536 entries.
	 */
	private int[] overlay_cmap = new int[65536];

	/**
	 * Initial pixel attributes for the input layers. 
	 */
	private XpImagePixelAttributes[] initialPixelAttributes = new XpImagePixelAttributes[16];

	/**
	 * Windowing state for the input layers. 
	 */
	private boolean[] setWindowing = new boolean[initialPixelAttributes.length];

	/**
	 * Calculated default WW for the input layers. 
	 */
	private double[] defWW = new double[initialPixelAttributes.length];

	/**
	 * Calculated default WL for the input layers. 
	 */
	private double[] defWL = new double[initialPixelAttributes.length];
	
	/**
	 * Updates this XpJImage with buffered images.
	 */
	private void updateT3DImages() {
		// After the new base image is set, clearIPA drops the cached attributes and
		// manual-windowing flags, because the layers just built already hold them.
		updateImage();
		clearIPA();
	}
	
	/**
	 * Returns number of outputs.
	 */
	public int getNumOutputs() {
		// The luminance array is used for the count; updateSize always resizes both arrays to the
		// same length.
		if (lum_medimage != null) {
			return lum_medimage.length;
		} else {
			return 0;
		}
	}
	
	/**
	 * Returns XpMedicalImage output at given index for current mode.
	 * @param index
	 * @return
	 */
	public XpMedicalImage getMedicalImage(int index) {
		// Only the upper bound is checked, so the index must not be negative.
		if (mode == LUMINANCE16) {
			if (lum_medimage != null && index < lum_medimage.length) {
				return lum_medimage[index];
			} else {
				return null;
			}
		} else if (mode == RGB) {
			if (rgb_medimage != null && index < rgb_medimage.length) {
				return rgb_medimage[index];
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Returns raw pixel data for given output index. 
	 * @param index
	 * @return
	 */
	public Object getPixelBuffer(int index) {
		if (mode == LUMINANCE16) {
			if (lum_display != null && index < lum_display.length) {
				return lum_display[index];
			} else {
				return null;
			}
		} else if (mode == RGB) {
			if (rgb_display != null && index < rgb_display.length) {
				return rgb_display[index];
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Returns buffered image for current mode. In LUMINANCE16 mode the LUMINANCE16 image for base
	 * layer is returned, in RGB mode the RGB image for base layer is returned.
	 * 
	 * @return
	 */
	public BufferedImage getDisplayBuffer() {
		// In RGB mode with no RGB outputs, this falls through to the luminance image.
		if (getMode() == RGB && rgb_medimage.length > 0) {
			return (BufferedImage)rgb_medimage[0].getPixelData();
		} else if (lum_medimage.length > 0) {
			return (BufferedImage)lum_medimage[0].getPixelData();
		} else {
			return null;			
		}
	}

	/**
	 * Returns the output RGB buffer for base layer.
	 */
	public XpMedicalImage getRGBBuffer() {
		if (rgb_medimage != null && rgb_medimage.length > 0) {
			return rgb_medimage[0];
		} else {
			return null;
		}
	}

	/**
	 * Returns the output LUMINANCE16 buffer for base layer.
	 */
	public XpMedicalImage getLuminanceBuffer() {
		if (lum_medimage != null && lum_medimage.length > 0) {
			return lum_medimage[0];
		} else {
			return null;
		}
	}
	
	/**
	 * Sets MPR slice coordinates for all outputs.
	 * 
	 * @param S0
	 * @param Sx
	 * @param Sy
	 * @param pixsize_S0
	 * @param pixsize_S1
	 */
	public void setSlice(CPoint S0, CPoint Sx, CPoint Sy, double pixsize_S0, double pixsize_S1) {
		//Always update LUMINANCE16 output
		if (lum_medimage != null) {
			// Every output gets the same slice geometry; entries not yet allocated by updateSize
			// are skipped.
			for (int ii = 0; ii < lum_medimage.length; ii++) {
				if (lum_medimage[ii] != null) {
					XpSlice slice = lum_medimage[ii].getSlice();
					
					slice.pixelSizeX = pixsize_S0;
					slice.pixelSizeY = pixsize_S1;
					
					slice.setCorners(S0, Sx, Sy);
				}
			}
		}
		
		//And the RGB.
		if (rgb_medimage != null) {
			for (int ii = 0; ii < rgb_medimage.length; ii++) {
				if (rgb_medimage[ii] != null) {
					XpSlice slice = rgb_medimage[ii].getSlice();
					
					slice.pixelSizeX = pixsize_S0;
					slice.pixelSizeY = pixsize_S1;
					
					slice.setCorners(S0, Sx, Sy);
				}
			}
		}		
	}
	
	
	/**
	 * Updates rescale values at given layer.
	 * @param slope
	 * @param intercept
	 * @param layer
	 */
	public void setRescaleLayer(double slope, double intercept, int layer) {
		// Rescale applies only to the luminance images; the RGB images are built without rescale
		// values.
		if (lum_medimage != null && layer < lum_medimage.length) {
			XpBufferedImage bufimg = (XpBufferedImage)lum_medimage[layer];
			if (bufimg != null) {
				bufimg.setRescaleIntercept(intercept);
				bufimg.setRescaleSlope(slope);
			}
		}
	}

	/**
	 * The attributes are set again only when they refer to a different overlay, which avoids a
	 * redundant update.
	 */
	public void syncColorOverlay() {
		XpImageRenderAttributes attr = getAttributes();
		if (attr.getColorOverlay() != overlay) {
			attr.setColorOverlay(overlay);
			setImageRenderAttributes(attr);
		}
	}

	/**
	 * The whole table is zeroed first, so entries past the end of cmap map to 0. For example, a
	 * 256-entry map leaves entries 256 to 65535 at 0. A null map detaches the overlay.
	 */
	public void setOverlayColorMap(int[] cmap) {
		XpImageRenderAttributes ira = getImageRenderAttributes();
		
		Arrays.fill(overlay_cmap, 0);
		if (cmap != null) {
			for (int ii = 0; ii < cmap.length; ii++) {
				overlay_cmap[ii] = cmap[ii];
			}
			
			ira.setColorOverlay(overlay);
		} else {
			ira.setColorOverlay(null);
		}

		setImageRenderAttributes(ira);
	}
	
	/**
	 * The filter is always stored, but the overlay is rebuilt only when one is attached and a size
	 * is known. Before updateSize, imgWidth is 0, so this returns false and the filter is used
	 * when updateSize next builds the overlay.
	 */
	public boolean updateOverlayFilter(XpOverlayFilter filter) {
		overlay_filter = filter;
		
		XpImageRenderAttributes ira = getImageRenderAttributes();
		if (ira.getColorOverlay() != null && imgWidth > 0 && imgHeight > 0) {
			overlay = new XpColorOverlay(disp_outoverlay, overlay_cmap, overlay_filter, imgWidth, imgHeight);
			ira.setColorOverlay(overlay);
			setImageRenderAttributes(ira);
			return true;
		}
		return false;
	}

	public XpOverlayFilter getOverlayFilter() {
		return overlay_filter;
	}

	/**
	 * Pixels are copied only while an overlay is attached; outoverlay must not be longer than
	 * imgWidth * imgHeight.
	 */
	public void updateOverlay(short[] outoverlay) {
		XpImageRenderAttributes ira = getImageRenderAttributes();
		if (ira != null && ira.getColorOverlay() != null) {
			System.arraycopy(outoverlay, 0, disp_outoverlay, 0, outoverlay.length);
		}
	}

	/**
	 * Get output width
	 * @return
	 */
	public int getOutputWidth() {
		return imgWidth;
	}
	
	/**
	 * Get output height.
	 * @return
	 */
	public int getOutputHeight() {
		return imgHeight;
	}
	
	/**
	 * Copies output at given index back into the given buffer.
	 * 
	 * @param buffer
	 * @param index
	 */
	public void restoreFromOutput(Object buffer, int index) {
		// The index is checked against the RGB array only; an int[] buffer receives RGB pixels and
		// any other buffer receives luminance pixels.
		int[][] rgb_disp = rgb_display;
		short[][] l16_disp = lum_display;

		if (index >= rgb_disp.length) {
			return;
		}
		
		if (buffer instanceof int[]) {
			System.arraycopy(rgb_disp[index], 0, buffer, 0, rgb_disp[index].length);
		} else {
			System.arraycopy(l16_disp[index], 0, buffer, 0, l16_disp[index].length);			
		}
	}
	
	/**
	 * Outputs contents of engine to output at given index. Updates rescale parameters if needed. 
	 * 
	 * @param engine
	 * @param buffer
	 * @param index
	 */
	public void sendToOutput(T3DRenderEngine engine, Object buffer, int index) {
		// The buffer type picks the target: int[] goes to RGB, anything else to luminance. The
		// copy length is the display array length, so the buffer needs at least imgWidth *
		// imgHeight elements.
		if (buffer instanceof int[]) {
			System.arraycopy(buffer, 0, rgb_display[index], 0, rgb_display[index].length);
		} else {
			double r_slope = engine.getRescaleSlope(index);
			double r_intercept = engine.getRescaleIntercept(index);

			double o_slope = lum_medimage[index].getRescaleSlope();
			double o_intercept = lum_medimage[index].getRescaleIntercept();
			
			// The image rescale is written only when the engine's rescale differs from it.
			if (o_slope != r_slope || o_intercept != r_intercept) {
				setRescaleLayer(r_slope, r_intercept, index);
			}

			System.arraycopy(buffer, 0, lum_display[index], 0, lum_display[index].length);
		}
	}

	public void clearOutputBuffers() {
		// Nothing is cleared unless both display arrays exist.
		if (rgb_display != null && lum_display != null) {
			for (int ii = 0; ii < rgb_display.length; ii++) {
				Arrays.fill(rgb_display[ii], 0);
			}

			for (int ii = 0; ii < lum_display.length; ii++) {
				Arrays.fill(lum_display[ii], (short)0);
			}
		}
	}
	
	
	/**
	 * Makes sure that component has correct size and display buffers.
	 * 
	 * @param engine
	 * @param outimgs
	 * @param ww
	 * @param wl
	 * @return
	 */
	public boolean updateSize(T3DRenderEngine engine, int outimgs, int ww, int wl) {
		boolean update = false;
		
		// This is checked before imgWidth and imgHeight are overwritten, so a size change is
		// detected against the old size.
		if (disp_outoverlay == null || imgWidth != ww || imgHeight != wl) {
			disp_outoverlay = new short[ww * wl];
			overlay = new XpColorOverlay(disp_outoverlay, overlay_cmap, overlay_filter, ww, wl);
		}

		imgWidth = ww;
		imgHeight = wl;

		// The arrays are reallocated only when the output count changes, and entries below the
		// smaller count are kept. For example, going from 3 to 5 outputs keeps entries 0 to 2 and
		// leaves 3 and 4 null for the loop below to fill.
		if (rgb_display == null || rgb_display.length != outimgs) {
			int[][] nrgb = new int[outimgs][];
			short[][] nl16 = new short[outimgs][];
			XpMedicalImage[] nrgb_medimg = new XpMedicalImage[outimgs];
			XpMedicalImage[] nl16_medimg = new XpMedicalImage[outimgs];
			
			int minimguse = Math.min(outimgs, rgb_display != null ? rgb_display.length : 0);

			for (int ii = 0; ii < minimguse; ii++) {
				nrgb[ii] = rgb_display[ii];
				nl16[ii] = lum_display[ii];
				nrgb_medimg[ii] = rgb_medimage[ii];
				nl16_medimg[ii] = lum_medimage[ii];
			}
			rgb_display = nrgb;
			lum_display = nl16;
			
			rgb_medimage = nrgb_medimg;
			lum_medimage = nl16_medimg;
		}
		
		List oldimglayers = getImageLayers();
		List newimglayers = null;
		
		for (int ii = 0; ii < outimgs; ii++) {
			// An output is rebuilt when it is missing or its slice size differs from the requested
			// size, and any rebuild makes the method return true.
			if (rgb_display[ii] == null || rgb_medimage[ii] == null ||
					rgb_medimage[ii].getSlice().width != ww ||
					rgb_medimage[ii].getSlice().height != wl) {
				
				double intercept = engine.getRescaleIntercept(ii);
				double slope = engine.getRescaleSlope(ii);

				/**
				 * Default windowing
				 */
				double defww = 800;
				// The defaults 800 and 400 are used when the engine has no volume model or volume
				// info for this output.
				double defwl = 400;
				
				XjVolumeModel vm = engine.getVolumeModel(ii);
				if (vm != null) {
					XjVolumeInfo vi = vm.getVolume();
					if (vi != null) {
						defww = XjVolumeUtils.calcVolumeDefWW(vi);
						defwl = XjVolumeUtils.calcVolumeDefWL(vi);
					}
				}
				
				update = true;

				BufferedImage im_rgb = new BufferedImage(ww, wl, RGB);
				BufferedImage im_l16 = new BufferedImage(ww, wl, LUMINANCE16);

				// These are the rasters' own backing arrays, so writes into rgb_display and
				// lum_display change the images' pixels directly.
				rgb_display[ii] = ((DataBufferInt)im_rgb.getRaster().getDataBuffer()).getData();
				lum_display[ii] = ((DataBufferUShort)im_l16.getRaster().getDataBuffer()).getData();
				
				rgb_medimage[ii] = new XpBufferedImage(im_rgb);
				lum_medimage[ii] = new XpBufferedImage(im_l16, intercept, slope);
				
				// Output 0 becomes the base image through updateImage; output ii becomes the layer
				// at list position ii - 1.
				if (ii > 0) {
					if (newimglayers == null) {
						newimglayers = new ArrayList();
					}
					
					// The computed defaults are applied unless setWindowing was called for this
					// layer.
					XpImagePixelAttributes ipa = getImagePixelAttributes(ii, defww, defwl);
					XpImageLayer il = new XpImageLayer(lum_medimage[ii], ipa);
					newimglayers.add(il);
				}
			} else if (ii > 0) {
				if (newimglayers == null) {
					newimglayers = new ArrayList();
				}
				// An unchanged output reuses its old layer when one exists; otherwise a layer is
				// built from the cached attributes.
				newimglayers.add(oldimglayers != null && ii - 1 < oldimglayers.size()
						? oldimglayers.get(ii - 1) : new XpImageLayer(lum_medimage[ii], getIPA(ii)));
			}
		}		
		
		// This is null when there is no output above 0.
		final List layers = newimglayers;
		
		Runnable run = new Runnable() {
			public void run() {
				// The guard skips the update when there are no outputs, because updateImage reads
				// element 0.
				if (lum_medimage.length > 0 && rgb_medimage.length > 0) {
					updateT3DImages();

					setImageLayers(layers);
				}
			}
		};
		
		// On the event thread the update runs at once; on any other thread invokeAndWait blocks
		// until it finishes, and an interrupt restores the thread's interrupt flag.
		if (SwingUtilities.isEventDispatchThread()) {
			run.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(run);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		
		return update;
	}
	
	/**
	 * Returns current display mode.
	 * @return
	 */
	public int getMode() {
		return mode;
	}
	
	/**
	 * Update ourselves.
	 */
	private void updateImage() {
		// In any other mode, no base image is set and the image is only refreshed.
		if (mode == RGB) {
			setImage(rgb_medimage[0]);
		} else if (mode == LUMINANCE16) {
			setImage(lum_medimage[0]);
		}
		
		refreshImage();
	}

	
	/**
	 * Set image mode - RGB or LUMINANCE16
	 * @param mode
	 */
	public void setMode(int mode) {
		if (this.mode != mode) {
			this.mode = mode;
			
			updateImage();
		}
	}


	/**
	 * The defaults are recorded on every call but applied only while the layer has no manual
	 * windowing.
	 */
	public XpImagePixelAttributes getImagePixelAttributes(int layer, double defWW, double defWL) {
		XpImagePixelAttributes out = getIPA(layer);

		this.defWW[layer] = defWW;
		this.defWL[layer] = defWL;
		
		if (setWindowing[layer] == false) {
			out.setWindowing(defWW, defWL);
		}
		
		return out;
	}
	
	public void clearIPA() {
		for (int ii = 0; ii < initialPixelAttributes.length; ii++) {
			initialPixelAttributes[ii] = null;
			setWindowing[ii] = false;
		}
	}
	
	public void clearIPA(int layer) {
		initialPixelAttributes[layer] = null;
		setWindowing[layer] = false;
	}
	
	/**
	 * The attributes are created lazily and cached, so later per-layer calls change the same
	 * object until clearIPA.
	 */
	public XpImagePixelAttributes getIPA(int layer) {
		XpImagePixelAttributes out = initialPixelAttributes[layer];
		if (out == null) {
			out = new XpImagePixelAttributes();
		}

		initialPixelAttributes[layer] = out;
		
		return out;
	}
	
	
	
	/**
	 * The layer must be 1 or more, since layer l maps to list position l - 1. The value is also
	 * cached so that a layer built by the next updateSize picks it up.
	 */
	public void setColorMap(int layer, int[] colormap) {
		getIPA(layer).setColormap(colormap);
		
		List layers = getImageLayers();
		if (layers != null) {
			XpImageLayer il = (XpImageLayer)layers.get(layer - 1);
			il.setColorMap(colormap);
		}			
	}
	
	public void setInverseVideo(int layer, boolean videoinverted) {
		getIPA(layer).setVideoInverted(videoinverted);
		
		List layers = getImageLayers();
		if (layers != null) {
			XpImageLayer il = (XpImageLayer)layers.get(layer - 1);
			il.setVideoInverted(videoinverted);
		}		
	}
	
	public void setWindowing(int layer, double ww, double wl) {
		getIPA(layer).setWindowing(ww, wl);
		// Marks manual windowing so that getImagePixelAttributes keeps these values instead of the
		// computed defaults.
		setWindowing[layer] = true;			
		
		List layers = getImageLayers();
		if (layers != null) {
			XpImageLayer il = (XpImageLayer)layers.get(layer - 1);
			il.setWindowing(ww, wl);
		}		
	}
	
	/**
	 * The manual-windowing flag is not cleared here, so computed defaults stay suppressed until
	 * clearIPA.
	 */
	public void resetWindowing(int layer) {
		getIPA(layer).reset();
		
		List layers = getImageLayers();
		if (layers != null) {
			XpImageLayer il = (XpImageLayer)layers.get(layer - 1);
			il.resetWindowing();
		}
	}
}
