/*
 * Renders a 2D grayscale source into a viewport in stages: it resamples the source through the
 * inverse of the view affine transform into a viewport-sized buffer, maps those pixels through a
 * color table into a drawable, and draws the drawable to the Graphics. The callbacks and
 * setChangeRender only raise the dirty flags computeAFFINE, computeWWWL and computeCTABLE. render
 * reads those flags and redoes just the stale stages, so a pan redoes resampling and transfer,
 * while a window change rebuilds the table and transfer without resampling. newImageCB must run
 * before render, because render reads the source size on every call.
 */
package com.ge.med.terra.jami.render;

import com.ge.med.terra.jami.XpGeomUtils;
import com.ge.med.terra.jami.image.XpImageData;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;

public class XpXray2DRenderer extends XpImage2DRenderer {
	// default value
	public static short BG_VAL = 16384;
	
	/**
	 * One entry for each possible 16-bit pixel value, 65536 in all.
	 */
	final private static int TABLE_SIZE = 0x10000;
		
	/**
	 * Refilled by fillColorTable only while computeCTABLE is set, then read by the drawable's
	 * pixelTransfer whenever computeWWWL is set.
	 */
	private int [] colorTable = new int[TABLE_SIZE];
	/**
	 * Start offset of the source DataBuffer, passed to every resampler so that indexing begins at
	 * the image's first sample.
	 */
	private int dataOffset    = 0;
	private RenderedImage srcImage = null;
	
	//rerender attributes
	private boolean computeWWWL      = true;
	/**
	 * Each flag marks a render stage as stale. render clears computeAFFINE and computeWWWL after
	 * redoing those stages, and clears computeCTABLE after refilling the table.
	 */
	private boolean computeCTABLE    = true;
	private boolean computeAFFINE    = true;
	
	/**
	 * Viewport size from the previous render; a mismatch triggers reallocation of the buffers and
	 * the drawable.
	 */
	private int vpWidth  = 0;
	private int vpHeight = 0;
	
	private AffineTransform inverse = new AffineTransform();
	private XpGeomUtils gu     = new XpGeomUtils();
	/**
	 * Flat matrices in AffineTransform.getMatrix order {m00, m10, m01, m11, m02, m12}, so indices
	 * 0 and 1 give where the x unit vector goes and indices 2 and 3 give the y unit vector.
	 */
	private double [] transformMatrix = new double[6];
	private double [] inverseMatrix   = new double[6];
	
	/**
	 * Resampling targets. An allocation on one path sets the other path's image to null, and the
	 * other path's data array is nulled after every resample.
	 */
	private BufferedImage shortImage  = null;
	private BufferedImage byteImage   = null;
	private byte          [] byteData  = null;
	private short         [] shortData = null;
	
	/**
	 * Last pixel-transfer inputs, compared in newImageRenderAttributesCB before they are
	 * overwritten, to detect a change.
	 */
	private double                      currWW  ;
	private double                      currWL  ;
	private XpColorOverlay              currOverlay = null;
	private boolean                     invVideo    = false;
	private IndexColorModel             colortable  = null;
	/**
	 * Last seen rescale values; a difference found in loadRenderedImage forces the color table to
	 * be rebuilt.
	 */
	private double rescaleSlope     = 1.0;
	private double rescaleIntercept = 0.0;
	private double currPanX,currPanY;
	private double currAngle,currZoom;
	private boolean currFlip,currFVP;

	/**
	 * Accumulated render time in milliseconds and the number of renders, written only by render.
	 */
	private long sum   = 0;
	private int  times = 0;
	/**
	 * Wraps whichever resampling array is current. It is rebound only when that array is
	 * reallocated, and it is passed to pixelTransfer.
	 */
	private XpPixels pixels = new XpPixels();

	private XpImageDrawable drawable = null;
	private XpJPipeline.RowBuffer rbuffer = null;
	private NearestNeighbor nneighbor = new NearestNeighbor();
		
	
	/**
	 * The starting view state is no pan, zero angle, unit zoom and no flip, so the first
	 * attributes that differ from these mark the affine stage stale; currFVP starts false.
	 */
	public XpXray2DRenderer() {
		setDrawableFactory(new XrayDrawableFactory());
		currPanY = 0;
		currPanX = 0;
		currAngle = 0;
		currZoom = 1.0;
		currFlip = false;
	}	

	public final RenderedImage getSourceImage() {
		return srcImage;
	}

	/**
	 * Only the DataBuffer offset is kept from the buffer taken here, and render fetches the
	 * samples again through XpImageData. Both image flags are set so the next render resamples and
	 * transfers.
	 */
	private void loadRenderedImage(RenderedImage src) {
		srcImage = src;
		computeAFFINE = true;
		computeWWWL   = true;
		
		DataBuffer dbuf = null;
		if (srcImage instanceof BufferedImage)
		dbuf = ((BufferedImage)srcImage).getRaster().getDataBuffer();
		else
		dbuf = srcImage.getData().getDataBuffer();
		
		dataOffset = dbuf.getOffset();
		
		// The local finals shadow the fields so the two can be compared. For example, a slope
		// change from 1.0 to 2.0 marks the table and transfer stale and updates the cached pair.
		final double rescaleSlope = getRescaleSlope();
		final double rescaleIntercept = getRescaleIntercept();
		if (this.rescaleSlope != rescaleSlope || this.rescaleIntercept != rescaleIntercept) {
			computeCTABLE = true;
			computeWWWL   = true;
			this.rescaleSlope = rescaleSlope;
			this.rescaleIntercept = rescaleIntercept;
		}
	}

	public void newImageCB(RenderedImage image) {
		loadRenderedImage(image);
	}

	/**
	 * Each comparison runs against the stored values before they are replaced, so the
	 * test-then-assign order must be kept. A window change marks the table and transfer stale. A
	 * pan, zoom, angle, flip or fit-to-viewport change marks the resample and transfer stale.
	 */
	public void newImageRenderAttributesCB(XpImageRenderAttributes iattr) {
		if (!iattr.equalsPixelTransfer(currWW, currWL, invVideo, colortable, currOverlay)) {
			computeWWWL   = true;
			computeCTABLE = true;
		}
		currWW      = iattr.getWindowWidth();
		currWL      = iattr.getWindowLevel();
		invVideo    = iattr.isVideoInverted();
		colortable  = iattr.getColormap();
		currOverlay = iattr.getColorOverlay();
		if ((currPanX != iattr.getPanX())||(currPanY != iattr.getPanY()) || (currAngle != iattr.getImageOrientation().getAngle()) || (currZoom != iattr.getZoom()) || (currFlip != iattr.getImageOrientation().getFlip()) || (currFVP != getFitToViewport()) ) 
		{
				computeAFFINE = true;
				computeWWWL   = true;
		} 
		currPanX = iattr.getPanX();
		currPanY = iattr.getPanY();
		currAngle = iattr.getImageOrientation().getAngle();
		currZoom = iattr.getZoom();
		currFlip = iattr.getImageOrientation().getFlip();
		currFVP = getFitToViewport();
	}

	//******************************************************************************************
	//******************************************************************************************
	//*                              U T I L I T Y    M E T H O D S                             *
	//******************************************************************************************
	//******************************************************************************************
	
	final private void computePixelTransfer() {
		
		XpImageRenderAttributes ira = getAttributes();
		//we translate pixels to a drawable here...  Not very good for split screen, but we
		//are not there yet.  Could pass in more info here rather than creating the drawable outside.
		drawable.pixelTransfer(pixels, colorTable, ira);
	}
		
	/**
	 * Forces a resample and a pixel transfer on the next render but keeps the current color table.
	 */
	protected final void setChangeRender() {
		computeAFFINE    = true;
		computeWWWL      = true;
	}
		
	/**
	 * Runs up to three stages in order: it resamples when computeAFFINE is set, refills the table
	 * when computeCTABLE is set, and transfers when computeWWWL is set, then draws on every call.
	 * The table refill sits inside the computeWWWL block, so computeCTABLE alone waits until
	 * computeWWWL is also raised.
	 */
	public final void render(java.awt.Graphics g, Rectangle r) {
		Graphics2D g2 = (Graphics2D) g;
		long t1 = System.currentTimeMillis();
		boolean recreateBuffers = false;
		// A new viewport size invalidates the buffers, the transform and the transfer together.
		if (vpWidth != r.width || vpHeight != r.height) {
			recreateBuffers = true;
			computeAFFINE   = true;
			computeWWWL     = true;
		}
		vpWidth  = r.width;
		vpHeight = r.height;

		int  imgWidth      = srcImage.getWidth();
		int  imgHeight     = srcImage.getHeight();
		int  stbits        = getBitsStored();
		int  pixSign       = getPixelRepresentation();
		
		if (computeAFFINE) {
			
			AffineTransform af = getAffineTransform();
			// The inverse maps viewport pixels back to source coordinates; both matrices are
			// flattened for the resamplers.
			gu.calcInverse(af, inverse);
			inverse.getMatrix(inverseMatrix);
			af.getMatrix(transformMatrix);
			// only recreate the drawable and row buffer when the viewport size changes
			if (recreateBuffers) {
				// Reallocated only on a size change; otherwise a new transform reuses the previous
				// drawable and row buffer.
				drawable = getDrawableFactory().createDrawable(stbits, vpWidth, vpHeight);
				rbuffer    = new XpJPipeline.RowBuffer(vpWidth, vpHeight);
			}
			
			final DataBuffer dbuf = XpImageData.getDataBuffer(srcImage);
			// Short path for more than 8 stored bits or for any non-byte buffer, so 8-bit data
			// held in a ushort buffer is also resampled as shorts. The else branch is reached only
			// for byte buffers with at most 8 bits.
			if (stbits > 8 || !(dbuf instanceof DataBufferByte)) {
				//if recreate then reallocate short
				if (recreateBuffers || shortImage == null) {
				byteImage = null;
				shortImage = new BufferedImage(vpWidth, vpHeight, 11);
				shortData       = ((DataBufferUShort)XpImageData.getDataBuffer(shortImage)).getData();
				pixels.setData(shortData,2, stbits, 0, shortData.length);
				}
				
				// Only ushort and short source buffers are accepted here; any other non-byte
				// buffer type fails the cast.
				final short [] sdata;
				if (dbuf instanceof DataBufferUShort)
				sdata = ((DataBufferUShort)dbuf).getData();
				else
				sdata = ((DataBufferShort)dbuf).getData();
				// Nearest-neighbor sampling is chosen only here; the byte path below always uses
				// bilinear sampling.
				if (getInterpolationHint() == RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR) {
					nneighbor.doINNShortToShort(transformMatrix, inverseMatrix, sdata, dataOffset, imgWidth, imgHeight, shortData, vpWidth, vpHeight, BG_VAL);
				}else {
					// txx and txy are the inverse transform applied to the x unit vector without
					// translation, that is, m00 and m10.
					double txx = inverseMatrix[0] * 1 + inverseMatrix[2] * 0;
					double txy = inverseMatrix[1] * 1 + inverseMatrix[3] * 0;
					//check for orthogonal transforms.
					double val = txx * 1 + txy * 0;
					double mag = Math.sqrt((txx * txx) + (txy * txy));
					// acos lies between 0 and 180 degrees, so after scaling by 10000 and
					// truncating, the modulus test passes only below 0.0001 degree. For example,
					// the identity gives acos(1)=0 and passes, while a 90 degree rotation gives
					// 900000 and fails.
					final int ang = (int)(Math.toDegrees(Math.acos(val / mag)) * 10000);
					boolean rightangle = (ang % 3600000 == 0);
					// upright only if both transformed axes point in the positive direction
					if(rightangle){
						// Maps the vector (1,1). With a vertical flip (m00=1, m11=-1, m01=m10=0),
						// txy is -1, so the box sampler is used even though the x axis is aligned.
						txx = inverseMatrix[0] * 1 + inverseMatrix[2] * 1;
						txy = inverseMatrix[1] * 1 + inverseMatrix[3] * 1;
						rightangle = (txx>0 && txy>0);
					}
					if (rightangle){
						// Upright sampler for axis-aligned transforms; the box sampler below
						// handles every other case and needs the row buffer.
						XpJPipeline.doBilinearShortToShortUpright(transformMatrix, inverseMatrix, sdata, dataOffset, imgWidth, imgHeight, pixSign, stbits, shortData, vpWidth, vpHeight, BG_VAL);
					}
					else{
						XpJPipeline.doBilinearShortToShortBox(transformMatrix, inverseMatrix, sdata, dataOffset, imgWidth, imgHeight, pixSign, stbits, shortData, vpWidth, vpHeight, rbuffer, BG_VAL);
					}
				}
				byteData  = null;
				
			} else  if (stbits <= 8){
				//if recreate then reallocate byte			
				if (recreateBuffers || byteImage == null) {
				shortImage = null;
				byteImage  = new BufferedImage(vpWidth, vpHeight, 10);
				byteData   = ((DataBufferByte)XpImageData.getDataBuffer(byteImage)).getData();
				pixels.setData(byteData, stbits, 0, byteData.length);
				}
				// Samples the whole viewport, columns 0 to vpWidth-1 and rows 0 to vpHeight-1,
				// with 0 as the background.
				XpJPipeline.doBilinearByteToByte(inverseMatrix, ((DataBufferByte)dbuf).getData(), dataOffset, imgWidth, imgHeight, byteData, vpWidth, vpHeight, 0, vpWidth-1, 0, vpHeight-1, (byte)0);
				shortData = null;
			}
			computeAFFINE = false;
		}
		
		// The table must be refilled before the transfer because pixelTransfer reads colorTable.
		if (computeWWWL) {
			XpImageRenderAttributes ira = getAttributes();
			if (computeCTABLE) {
				fillColorTable(ira, colorTable);
				computeCTABLE = false;
			}
			
			computePixelTransfer();
			computeWWWL = false;
		}
	// Drawn on every call, even when no stage was redone.
	blitImage(g2, drawable);

	long t3 = System.currentTimeMillis();
	sum += (t3-t1);
	times++;
}
	
	/**
	 * Overridable hook for drawing the finished drawable; resampling has already placed the image
	 * in viewport-sized coordinates.
	 */
	protected void blitImage(Graphics2D g2, XpImageDrawable drawable) {
		g2.drawRenderedImage(drawable.getBufferedImage(), null);
		}
	
	/**
	 * Variant that sets the nearest-neighbor hint, so render takes the nearest-neighbor branch for
	 * short data.
	 */
	public static class NNeighbor extends XpXray2DRenderer {
		public NNeighbor() {
			super();
			setInterpolationHint(RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		}
	}
		
	private static class XrayDrawableFactory implements XpDrawableFactory {
		
		/**
		 * Exactly 8 stored bits gives a luminance byte drawable; any other depth, such as 7 or 12,
		 * gives an int RGB drawable.
		 */
		public final XpImageDrawable createDrawable(int bitsStored, int width, int height) {
			XpImageDrawable ret;
			switch (bitsStored) {
				case 8:
				ret = new XpImageDrawable.LuminanceByte(width, height);
				break;
				default:
				ret = new XpImageDrawable.IntRGB(width, height); 
				break;
			}
			return ret;
		}
		
		/**
		 * Returns the same type code for every depth and size.
		 */
		public final int getDrawableType(int bitsStored, int width, int height) {
			return 10;
		}
	}
}
