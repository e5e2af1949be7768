/*
 * Caches the transformed luminance drawable in a VolatileImage the size of the clip and copies
 * that cache to the device on each paint. renderImage rebuilds the cache when the clip size
 * changes and redraws it when the render flag is set or the surface was restored or recreated. It
 * repeats until the contents survive.
 */
package com.ge.med.terra.jami.render;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.ImageCapabilities;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;

public class XpLuminanceVolatileCachePipeline extends XpJPipeline
{

	private int outWidth, outHeight;
	private int iWidth, iHeight;
	private java.awt.image.VolatileImage viewportCache = null;
	private boolean cacheRender = false;
	private AffineTransform inverse = new AffineTransform();
	
	private GraphicsConfiguration gc = null;
	
	public XpLuminanceVolatileCachePipeline() {
		outHeight = 0;
		outWidth = 0;
	}
	
	/**
	 * Stores the default screen configuration in gc for later validate calls and logs
	 * accelerated-memory capabilities.
	 */
	private VolatileImage createVolatileCache(int w,int h) {
		GraphicsDevice d = 
			GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		gc = d.getDefaultConfiguration();
		int accMem = d.getAvailableAcceleratedMemory();
		VolatileImage vMem = gc.createCompatibleVolatileImage(w,h);
		ImageCapabilities caps = vMem.getCapabilities();
		
		System.out.println("Accelerated Memory: "+accMem);
		System.out.println("Accelerated="+caps.isAccelerated()+" |  Is Volatile="+ caps.isTrueVolatile());

		return vMem;
	}

    protected void renderImage(Graphics2D devG, Rectangle clip,XpJImage2DRenderer renderer,AffineTransform at) {


	    //check for renderer statae
        XpImageDrawable iDraw = renderer.getDrawable();

        if (iDraw == null) {
            return;
        }

        // A new clip size needs a cache of that size, whose fresh content must be drawn.
        if (outWidth != clip.width || outHeight != clip.height ) {
			outWidth = clip.width;
			outHeight = clip.height;
			viewportCache = createVolatileCache(outWidth,outHeight);
			setChangeRender(true);
	    }

		// Runs the pixel transfer once, then lowers the flag so unchanged frames skip it.
		if (renderer.isComputePixelTransfer()) {
			renderer.computePixelTransfer();
		    renderer.setComputePixelTransfer(false);
		}

		int val;
		BufferedImage bIm = iDraw.getBufferedImage();
		// A VolatileImage can lose its surface at any time; an incompatible surface is replaced
		// and the draw is retried until contentsLost reports false.
		do {
			val = viewportCache.validate(gc);
			if(val == VolatileImage.IMAGE_INCOMPATIBLE) {
				viewportCache = createVolatileCache(outWidth,outHeight);
			}
			// Besides a changed render, a restored or recreated surface also holds no valid image
			// and must be redrawn.
			if ( isChangeRender() || val != VolatileImage.IMAGE_OK) {
				Graphics2D vg2d = (Graphics2D) viewportCache.getGraphics();
				vg2d.setBackground(Color.black);
				vg2d.clearRect(0,0,outWidth,outHeight);
				vg2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
						              RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				vg2d.drawRenderedImage(bIm,at);
				vg2d.dispose();
			} 
		} while(viewportCache.contentsLost());

		// The cache matches the clip size and is copied at the device origin.
		devG.drawImage(viewportCache,0,0,null);
		
	}

}
