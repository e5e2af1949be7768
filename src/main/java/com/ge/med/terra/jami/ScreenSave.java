/*
 * Renders a viewport into an off-screen image of the size given at construction, with nested
 * viewports placed into it as insets. A single-component grayscale image deeper than 8 bits, with
 * a null or g1-g3 colormap and no colour overlay, is rebuilt as 16-bit gray data. On that path
 * renderLuminance resamples the source pixels, matteImgLayer writes mattes into them, and overlay
 * and annotation graphics are stamped over them at fixed values. generateSubViewports then adds
 * nested viewports, remapped into the window range on the 16-bit path or drawn as rendered images
 * otherwise.
 */
package com.ge.med.terra.jami;

import com.ge.med.terra.jami.filter.XpImageOp;
import com.ge.med.terra.jami.image.XpImageData;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;
import com.ge.med.terra.jami.render.XpJPipeline;
import com.ge.med.terra.jami.roi.XpImageMatte;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.util.Arrays;
import java.util.List;

public class ScreenSave{
	private int width=0;
	private int height=0;
	private XpComponentSave componentSave;
	private XpDicomElement dicomElement;
	private static final short BG_VAL = 0;

	
	public ScreenSave(int w, int h ){
		width = w;
		height = h;
		componentSave = new XpComponentSave();
		dicomElement = new XpDicomElement( 0x0028,0x0103); 
	}
	
	/**
	 * Single-component images of more than 8 bits with no colour overlay and a null, g1, g2 or
	 * g3 colormap take a
	 * 16-bit gray path. All other images are rendered as they appear on screen.
	 */
	public BufferedImage generate( XpSingularPort duplicate ){
		// Annotation and rendering changes below are made on this clone, so the port passed in is
		// only read and walked for nested viewports.
		XpSingularPort singularPort = (XpSingularPort) duplicate.clone();
		XpImage image = duplicate.getFrame();
		RenderedImage img = image.getPixelData();
		BufferedImage bufImg = null;
		int[] bits = img.getColorModel().getComponentSize();
		XpImageRenderAttributes ira = duplicate.getImageRenderAttributes();
		String[] list;
		boolean needToCorrectOverlapping = false;

		int numOfBitDepth = bits.length;
		int bitDepth = bits[0];
		IndexColorModel cm = ira.getColormap();
		// Concatenation gives "null" for a missing colormap and the colormap's toString otherwise;
		// the g1/g2/g3 tests compare against that text.
		String colormapName= "" + cm;
			
		if((numOfBitDepth == 1) && (bitDepth > 8) && (ira.getColorOverlay() == null ) &&
			(cm == null || colormapName.equals("g1") || colormapName.equals( "g2" ) ||
			colormapName.equals( "g3" ))){

			needToCorrectOverlapping = true;
			componentSave.renderOffscreen( singularPort, (int) width, (int) height,0 );
			bufImg = this.renderLuminance( image, ira, 
					singularPort.getMedicalImageVc().getImageVc().getAffineTransform(),
						(int) width,(int) height);	
			// The cast relies on renderLuminance's 16-bit path, which the bit-depth test
			// guarantees; this array is edited in place, so the edits land in bufImg.
			short[] imgData = ((DataBufferUShort) bufImg.getRaster().getDataBuffer()).getData();
		
			this.matteImgLayer( singularPort.getMedicalImageVc(),
					imgData, (int) width, (int) height );
			
			
			// The two brush renders are taken with image rendering disabled, once with black and
			// once with white, so they differ where that colour shows through rather than overlay
			// graphics.
			list = new String[] { "Windowing" };
			singularPort.setAnnotationItems(list, false);
			singularPort.getMedicalImageVc().getImageVc().disableImageRendering(Color.BLACK);
			BufferedImage brush1 = componentSave.renderOffscreen( singularPort, (int) width, (int) height, 0x00000001 );
			singularPort.getMedicalImageVc().getImageVc().disableImageRendering(Color.WHITE);
			BufferedImage brush2 = componentSave.renderOffscreen( singularPort, (int) width, (int) height, 0x00000001 );			
			
			BufferedImage annotImg = new BufferedImage( (int) width, (int) height, BufferedImage.TYPE_INT_RGB ); 
			Graphics g = annotImg.getGraphics();
			singularPort.getMedicalImageVc().getAnnotationVc().paint( g );
			
			short[] brush1Data = ((DataBufferUShort) brush1.getRaster().getDataBuffer()).getData();
			short[] brush2Data = ((DataBufferUShort) brush2.getRaster().getDataBuffer()).getData();
			int[] annotData = ((DataBufferInt)annotImg.getRaster().getDataBuffer()).getData();
			// Later tests override earlier ones. A non-zero brush1 value b1 becomes b1/65536 of
			// 2048 (b1 = 32768 gives 1024), a brush2 value under 5 becomes Short.MIN_VALUE, and a
			// non-zero low byte of the annotation pixel wins with Short.MAX_VALUE. Every buffer is
			// indexed as width*height pixels.
			for(int i=0; i<imgData.length; i++ ){
				int b1 = brush1Data[i]& 0xFFFF;
				int b2 = brush2Data[i] & 0xFFFF;
				double t = (double)b1/65536.0;
				if( b1 > 0 ) imgData[i] = (short)(t*2048);
				if( b2 <5 ) imgData[i] = Short.MIN_VALUE;	//white value is 0xffff
				if( (annotData[i]&0xFF) > 0) imgData[i] = Short.MAX_VALUE;

			}
			
		}else {
			bufImg = componentSave.renderOffscreen( singularPort, (int) width, (int) height, 0 );
		}
		
		// Nested viewports may sit in either container, so both are searched; on the 16-bit path
		// they are written into bufImg's data rather than drawn.
		generateSubViewports( duplicate.getContentPane(), needToCorrectOverlapping, ira, bufImg );
		generateSubViewports( duplicate.getMedicalImageVc(), needToCorrectOverlapping, ira, bufImg );
		
		return bufImg;
		
	}

	/**
	 * Recursively visits the container's children. Each XpSingularPort is centred horizontally, 20
	 * pixels above the bottom: in a 512x512 image a 128x128 port starts at (192, 364). Ports
	 * themselves are not searched further; other containers are.
	 */
	private void generateSubViewports( Container container, 
			boolean needToWinLevelingWw, XpImageRenderAttributes ira, 
					BufferedImage bufImg ){
		Component[] componentList = container.getComponents();
		
		if (componentList == null) {
	    	return;
	    }
		
		for (int i = 0; i < componentList.length; i++) {
	    	if (componentList[i] instanceof XpSingularPort) {
	    		XpSingularPort port = (XpSingularPort)componentList[i];
	    		Rectangle bound = port.getBounds();
	    		int imgW = bufImg.getWidth();
	    		int imgH = bufImg.getHeight();
	    		int startX = (int) (imgW*0.5 - (double)bound.width * 0.5 );
	    		int startY = imgH - bound.height - 20;
	    		
	    		// The port is painted into its own 16-bit gray image, and each value t is mapped
	    		// linearly from 0..65535 onto getWindowMin..getWindowMax, overwriting bufImg's
	    		// pixels. The port must fit inside bufImg, since the offsets are not clipped.
	    		if( needToWinLevelingWw == true ){
	    			double oldWw = ira.getWindowMin();
	    			double oldWl = ira.getWindowMax();
	    			double smallLimit = (double) 0;
	    			double largeLimit = (double) 0xFFFF;
	    			BufferedImage image = new BufferedImage( bound.width, bound.height, BufferedImage.TYPE_USHORT_GRAY );
	    			Graphics2D g = (Graphics2D)image.getGraphics();
	    			port.paint( g );
	    			short[] offscreenImgData = ((DataBufferUShort)bufImg.getRaster().getDataBuffer()).getData();
	    			short[] newImgData = ((DataBufferUShort)image.getRaster().getDataBuffer()).getData();
	    		
	    			for( int y = 0; y < bound.height; y ++ ){
	    				int offset = (startY + y) * bufImg.getWidth();
	    				for( int x = 0; x < bound.width; x ++ ){
	    					int t = newImgData[ y * bound.width + x ] & 0xffff;
	    					double factor = ((double)t - smallLimit )/ (largeLimit-smallLimit);
	    					offscreenImgData[ offset + startX + x ] = (short)(( factor * ( oldWl-oldWw)) + oldWw);
	    				}
	    			}
	    		}else{
	    			
	    			// A clone of the port is rendered off screen and drawn over bufImg at the
	    			// inset position.
	    			XpSingularPort dupicatedPort = (XpSingularPort) port.clone();
	    			BufferedImage image = componentSave.renderOffscreen( dupicatedPort,
	    					bound.width, bound.height,0 );
	    			Graphics2D graphics = (Graphics2D) bufImg.getGraphics();
	    			graphics.drawImage( image, startX, startY ,null);	    			
	    		}
	    		
	    	} else if (componentList[i] instanceof Container) {
	    		this.generateSubViewports( (Container) componentList[i],
	    				needToWinLevelingWw, ira, bufImg);
	    	}
	    	
    	}
	}
    
	/**
	 * Recursively finds ROI views whose actor is an XpImageMatte and writes each matte into
	 * dstBuf, which must be no longer than width*height; a later matte overwrites an earlier one
	 * where both mark pixels.
	 */
	private void matteImgLayer( Container c, short[] dstBuf, int width, int height ){
		Component[] componentList = c.getComponents();
		int i;

		for( i = 0; i < componentList.length; i ++ ){
			if( componentList[i] instanceof XpImageRoiVc ){
				XpImageRoiVc roiVc = (XpImageRoiVc) componentList[i];
				
				if( roiVc.getRoiActor() instanceof XpImageMatte ){
					BufferedImage matteImg = new BufferedImage( width, height,
							BufferedImage.TYPE_USHORT_GRAY );
					short[] imgData = ((DataBufferUShort) matteImg.getRaster().getDataBuffer()).getData();
					// Starting all white lets pixels left unpainted be recognised as 0xFFFF and
					// skipped.
					Arrays.fill(imgData, (short)0xffff );
					Graphics g = matteImg.getGraphics();
					
					roiVc.paint( g );
					
					// Values above 4096 count as transparent and are reset to white, so only
					// darker painted pixels remain.
					for( int j=0; j<imgData.length;j ++){
						int val = imgData[j]&0xffff;
						if( val > 4096 ){	//! Very low value;
							imgData[j] = (short) 0xffff;	
							//transparent region set as background
						}
					}
					
					// Each remaining value t is scaled into 0..2048, so t = 4096 writes 128.
					for( int j=0; j<dstBuf.length; j ++ ){
						int t = imgData[j]&0xffff;
						if( t < 65535 ){
							dstBuf[j] = (short)(2048*( (double)t/(double)65535 ) );
						}
					}
				}
			}else if( componentList[i] instanceof Container ){
				this.matteImgLayer((Container) componentList[i], dstBuf, width, height );
			}
		}

	}
	
	/**
	 * Runs the render attributes' image operations, then resamples the result through the inverse
	 * of geometricTransform into a dstWidth x dstHeight 16-bit gray image. When video inversion is
	 * on, the values are inverted inside the window. Returns null when the source has 8 bits or
	 * fewer per component.
	 */
	public BufferedImage renderLuminance( XpImage xpimg, XpImageRenderAttributes renderAttributes,
			AffineTransform geometricTransform, int dstWidth, int dstHeight ){

		RenderedImage i = xpimg.getPixelData();
		double rescaleSlope = xpimg.getRescaleSlope();
		double rescaleIntercept = xpimg.getRescaleIntercept();

		BufferedImage bufImg = null;
		short[] dst = null;
		
		int srcWidth = i.getWidth();
		int srcHeight = i.getHeight();
		AffineTransform inverse = new AffineTransform();
		double[] inverseMatrix = new double[6];
		double[] dmatrix = new double[6];
		
		int[] bits = i.getColorModel().getComponentSize();
		int numPlates = 1;
		int bitDepth = bits[0];

		// Check for DICOM multi-framed bitmaps
		if (xpimg instanceof XpDicomObject) {
			// When the element lookup returns 0, the element's value becomes the plate count
			// passed to the resampler; otherwise one plate is used.
			if (((XpDicomObject) xpimg).getValue(dicomElement) == 0) {
				numPlates = Integer.parseInt("" + dicomElement.value);
			}
		}
		
		XpGeomUtils geoUtils = new XpGeomUtils();
		XpJPipeline.RowBuffer rowBuffer = new XpJPipeline.RowBuffer(dstWidth, dstHeight);
		geoUtils.calcInverse(geometricTransform, inverse);
		inverse.getMatrix(inverseMatrix);

		geometricTransform.getMatrix(dmatrix);
		
		//Image Operations
		List imageProcess = renderAttributes.getImageOperations();
		DataBuffer dataBuffer = XpImageData.getDataBuffer(doImageOperations(i, imageProcess));
		int off = dataBuffer.getOffset();
		int size = dataBuffer.getSize();
		
		if (bitDepth > 8) {
			// 12 and 16-bit
			short[] srcs = null;
			
			if (dataBuffer instanceof DataBufferUShort) {
				srcs = ((DataBufferUShort) dataBuffer).getData();
			} else {
				srcs = ((DataBufferShort) dataBuffer).getData();
			}
			bufImg = new BufferedImage(dstWidth, dstHeight, BufferedImage.TYPE_USHORT_GRAY);
			dst = ((DataBufferUShort) bufImg.getRaster().getDataBuffer()).getData();
			
			// Set up the inverse geometric matrix
			double a_xx = inverseMatrix[0];
			double a_yx = inverseMatrix[1];
			double a_xy = inverseMatrix[2];
			double a_yy = inverseMatrix[3];
			
			// Image of the unit x vector
			double b_xx = a_xx * 1 + a_xy * 0;
			double b_yx = a_yx * 1 + a_yy * 0;
            
            //
            // Check whether the x axis keeps its direction.
            //
            boolean rightAngle = (int)(10000*java.lang.Math.toDegrees(
			Math.acos((b_xx * 1 + b_yx * 0)/
			Math.sqrt((b_xx*b_xx + b_yx*b_yx))))) % 3600000 == 0;

			// acos yields 0 to 180 degrees, so the scaled angle stays under 3600000, and
			// rightAngle holds only when the image of the unit x vector is within 0.0001 degree of
			// the x axis. The upright resampler is used only when the image of (1, 1) also has
			// positive x and y. All other transforms go through the box resampler with its row
			// buffer.
			boolean uprightRotation = false;
			if (rightAngle) {
				b_xx = a_xx * 1 + a_xy * 1;
				b_yx = a_yx * 1 + a_yy * 1;
				if (b_xx > 0 && b_yx > 0) {
					uprightRotation = true;
				}
			}
			if (uprightRotation) {
				XpJPipeline.doBilinearShortToShortUpright(dmatrix, inverseMatrix,
				srcs, off, srcWidth, srcHeight,
				numPlates, bitDepth,
				dst, dstWidth, dstHeight, (short)BG_VAL);
			} else {
				XpJPipeline.doBilinearShortToShortBox(dmatrix, inverseMatrix,
				srcs, off, srcWidth, srcHeight,
				numPlates, bitDepth,
				dst, dstWidth, dstHeight, rowBuffer, (short)BG_VAL);
			}
		}			
		
		if (dst != null) {
			double ww = renderAttributes.getWindowWidth();
			double wl = renderAttributes.getWindowLevel();
		
			// Width and level are moved from rescaled units to stored values: with slope 1 and
			// intercept -1024, level 40 and width 400 become 1064 and 400, giving a window of 864
			// to 1264.
			ww /= rescaleSlope;
			wl = (wl - rescaleIntercept) / rescaleSlope;
		
			//
			// Linear windowing function
			//   ww = window width
			//   wl = window level
			//

			double windowMin = wl - 0.5*ww;
			double windowMax = wl + 0.5*ww;

			// Inversion reflects each value about the window centre, as windowMin + windowMax -
			// dst, so in that window 900 becomes 1228. Without inversion the window values go
			// unused here.
			if (renderAttributes.isVideoInverted()) {
				for( int j = 0; j < dst.length; j ++){
					dst[j] = (short) (windowMax-(double)(dst[j] - windowMin));
				}				
			}
		}
		
		return bufImg;
	}
	
	/**
	 * Applies the non-null operations in list order, alternating between two scratch images shaped
	 * like src: src into i1, then i1 into i2, i2 into i1 and so on. Returns the image written
	 * last, so three operations end in i1; an empty or all-null list returns src itself.
	 */
	private RenderedImage doImageOperations (RenderedImage src, List operations) {
		int w = src.getWidth();
		int h = src.getHeight();
		BufferedImage i1 = null,i2 = null;
		boolean reallocate = false;
		int numOfOperations = operations.size();
		if (numOfOperations > 0) {
			if (i1 != null) {
				int bufferWidth = i1.getWidth();
				int bufferHeight = i1.getHeight();
				if (bufferWidth != w || bufferHeight != h) {
					reallocate = true;
				}
			} else {
				reallocate = true;
			}
			if (reallocate) {
				i1 = XpImageData.createCompatibleBufferedImage(src);
			}
			if (numOfOperations > 1) {
				reallocate = false;
				if (i2 != null) {
					int bufferWidth = i2.getWidth();
					int bufferHeight = i2.getHeight();
					if (bufferWidth != w || bufferHeight != h) {
						reallocate = true;
					}
				} else {
					reallocate = true;
				}
				if (reallocate) {
					i2 = XpImageData.createCompatibleBufferedImage(src);
				}
			}
			RenderedImage opSrc = src;
			RenderedImage opDst = i1;
			RenderedImage operandSrc = opSrc;
			for (int i=0; i < numOfOperations; i++) {
				XpImageOp op = (XpImageOp) operations.get(i);
				if (op != null) {
					op.execute(opSrc, opDst);
					operandSrc = opDst;
					if (opSrc == src) {
						opSrc = i1;
						opDst = i2;
					} else {
						RenderedImage swap = opSrc;
						opSrc = opDst;
						opDst = swap;
					}
				}
			}
			return operandSrc;
		} else {
			return src;
		}
	}
	
}
