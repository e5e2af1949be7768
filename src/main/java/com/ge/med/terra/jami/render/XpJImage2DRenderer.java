/*
 * Draws a RenderedImage into Java2D graphics, choosing per image between a reflectively created
 * luminance pipeline and a fixed generic pipeline. newImageCB keeps the image and checks how many
 * color components it has and how many bits are stored. A single-component image of at most 16
 * bits has its sample array wrapped in sourcePixels and gets a matching drawable; any other image
 * goes to the generic pipeline. newImageRenderAttributesCB compares incoming attributes with
 * cached copies and sets the current pipeline's render and affine flags only on a real change.
 * render hands the transform to that pipeline, which calls back into getDrawable and
 * computePixelTransfer.
 */
package com.ge.med.terra.jami.render;

import com.ge.med.terra.jami.XpLog;
import com.ge.med.terra.jami.XpPropertiesManager;
import com.ge.med.terra.jami.image.XpImageData;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * A concrete Java2D implementation of XpImage2DRenderer.
 * There are two rendering pipelines for rendering images:
 * 	luminance and generic.
 * 		- The luminance pipeline is used for single component images of
 *		up to 16 stored bits; their pixels are run through a color table
 * 		into a drawable before rendering.
 *		- The generic pipeline is used for all other images.
 * The default pipeline is the luminance pipeline. Another pipeline class can be
 * specified via the "jami.jpipeline" property.
 */
public class XpJImage2DRenderer extends XpImage2DRenderer {
	
	/**
	 * One entry for each of the 65536 values a 16-bit sample can take.
	 */
	private static final int TABLE_SIZE = 65536;////64k
	private int[] colorTable =  new int[TABLE_SIZE];
	
	private XpImageDrawable drawable = null;
	private XpPixels sourcePixels = new XpPixels();
	private RenderedImage srcImage = null;

	/**
	 * compPixelTransfer is raised by every new image and every pixel-transfer change, and
	 * pipelines lower it after calling computePixelTransfer; compColorTable is lowered only once
	 * fillColorTable has rebuilt colorTable.
	 */
	private boolean compPixelTransfer = true;
	private boolean compColorTable = true;
	
    private XpJPipeline genericPipeline = new XpJPipeline.GenericPipeline();
    private XpJPipeline luminancePipeline = null;
    private XpJPipeline currPipeline = null;

	/**
	 * Copies of the last applied attributes, kept only to detect changes in
	 * newImageRenderAttributesCB.
	 */
	private double currWW;
	private double currWL;
	private XpColorOverlay currOverlay = null;
	private int overlayState = 0;
	
	private boolean invVideo = false;
	private IndexColorModel colortable = null;
	private double rescaleSlope = 1.0;
	private double rescaleIntercept = 0.0;

	private double currPanX;
	private double currPanY;
	private double currAngle;
	private double currZoom;
	private boolean currFlip;
	private boolean currFVP;
	
	public XpJImage2DRenderer() {
		// If the named class cannot be loaded, p_class stays null and initRenderer substitutes
		// LuminanceCachePipeline.
		String p_name = XpPropertiesManager
				.getProperty("jami.jpipeline",
						"com.ge.med.terra.jami.render.XpJPipeline$LuminanceCachePipeline");
		Class p_class = null;
		try {
			p_class = Class.forName(p_name);
			XpLog.logger().config("Using java pipeline = " + p_name);

		} catch (ClassNotFoundException nfex) {
			String default_p_name = "com.ge.med.terra.jami.render.XpJPipeline$LuminanceCachePipeline";
            XpLog.logger().severe("Pipeline class not found : "+p_name);
			XpLog.logger().severe("Will use default pipeline: "+default_p_name);
		}
		initRenderer(p_class);
	}
	
	/**
	 * use the J2D rendering pipe specified as parameter.
	 * @param pClass rendering pipeline class 
	 */
	public XpJImage2DRenderer(Class pClass)
	{
		initRenderer(pClass);
	}

	/**
	 * perform rendrer initialization of variables
	 */
	private void initRenderer(Class pClass)
	{
		currPanY = 0.0;
		currPanX = 0.0;
		currAngle = 0.0;
		currZoom = 1.0;
		currFlip = false;
		
		if (pClass == null) {
			pClass = XpJPipeline.LuminanceCachePipeline.class;			
		}
		
	    currPipeline = luminancePipeline = createPipeline(pClass);		
	    // createPipeline returns null on any reflective failure, so the default class is tried as
	    // a fallback.
	    if (luminancePipeline == null) {
	        XpLog.logger().severe("Pipeline could not be created : " + pClass.getName());
	        currPipeline = luminancePipeline = createPipeline(XpJPipeline.LuminanceCachePipeline.class);
	    }
	}
	
	/**
	 * Lazily builds a drawable for images that loadRenderedImage gave none, such as generic-path
	 * images; returns null while no image is loaded.
	 */
	public final XpImageDrawable getDrawable() {
		if (drawable == null && srcImage != null ) {
			drawable = getDrawableFactory().createDrawable(getBitsStored(),srcImage.getWidth(),srcImage.getHeight());
		}
		return drawable;
	}
	
	public final boolean isComputePixelTransfer() {
		return compPixelTransfer;
	}

	public final void setComputePixelTransfer(boolean compPix) {
		compPixelTransfer = compPix;
	}

	public void newImageCB(RenderedImage image) {
		srcImage = image;
		loadRenderedImage(srcImage);
	}

	/**
	 * Only the source is released; an existing drawable stays and is reused or replaced on the
	 * next load.
	 */
	protected void cleanImage() {
	    srcImage = null;
	    sourcePixels.clear();
	}
	
	private void loadRenderedImage(RenderedImage srcImage) {
		RenderedImage rendImage = srcImage;

		int newW = rendImage.getWidth();
		int newH = rendImage.getHeight();

		DataBuffer dbuffer = null;
		boolean switchDrawable = false;
		// The component count decides the pipeline, and the first component's size picks the
		// 16-bit or 8-bit buffer path.
		int[] cSize = rendImage.getColorModel().getComponentSize();
		int cNum = cSize.length;
		int stored = getBitsStored();
		int numBits = cSize[0]; //sample precision, get from color model

		XpDrawableFactory factory = getDrawableFactory();
		if (cNum == 1 && stored <= 16 ) {
			dbuffer = XpImageData.getDataBuffer(rendImage);
			int offset = dbuffer.getOffset();
			int bSize = dbuffer.getSize();
			int dt = factory.getDrawableType(stored,newW,newH);

			if (numBits > 8) {
				short[] pix = null;
				int pixType = 16;

				// pixType records signedness for sourcePixels: 2 for unsigned, 1 for signed data.
				if (dbuffer instanceof DataBufferUShort) {
					pix = ((DataBufferUShort) dbuffer).getData();
					pixType = 2; //unsigned value
				} else {
					pix = ((DataBufferShort) dbuffer).getData();
					pixType = 1; //signed value
				}
				sourcePixels.setData(pix,pixType,stored,offset,bSize);

				// A drawable is reused only if the factory type and the size both match; going
				// from 512x512 to 256x256 with the same type still forces a new one.
				if (drawable != null) {
					if ( dt != drawable.getBufferedImageType() ) {
						switchDrawable = true;
					} else {
						if (drawable.getWidth() != newW || drawable.getHeight() != newH) {
							switchDrawable = true;
						}
					}
				} else {
					switchDrawable = true;
				}
			} else if (numBits == 8) {
				byte[] bpix = ((DataBufferByte) dbuffer).getData();
				sourcePixels.setData(bpix,stored,offset,bSize);

				if (drawable != null) {
					if (drawable.getBufferedImageType() != dt) {
						switchDrawable = true;
					} else {
						if (drawable.getWidth() != newW || drawable.getHeight() != newH) {
							switchDrawable = true;
						}
					}
				} else {
					switchDrawable = true;
				}
			}
			if (switchDrawable) {
				drawable = factory.createDrawable(stored,newW,newH);
			}
			currPipeline = luminancePipeline;
		}
		else {
			currPipeline = genericPipeline;
		}
		// Every new image needs its pixels pushed through the color table again, even if no
		// attribute changed.
		setComputePixelTransfer(true);

		////get current rescale parameters
		double newRS = getRescaleSlope();
		double newRI = getRescaleIntercept();
		// The color table is rebuilt only when slope or intercept differ, so a series with
		// identical rescale values keeps the current table.
		if (rescaleSlope != newRS || rescaleIntercept != newRI) {
			compColorTable = true;
			rescaleSlope = newRS;
			rescaleIntercept = newRI;
		}

		////all pipelines changed rendering state here
		currPipeline.setChangeRender(true);
		currPipeline.setChangeAffine(true);
	}

	public final void setChangeRender() {
		currPipeline.setChangeRender(true);
	}

	public void newImageRenderAttributesCB(XpImageRenderAttributes attrN) {
        boolean setChangeRender = false;
        boolean setChangeAffine = false;

        // Check the pixel transfer function
        if ( attrN.equalsPixelTransfer(currWW,currWL,invVideo,colortable,currOverlay) && !isPixelTransferDirty() ) {
        	if (currOverlay != null && overlayState != currOverlay.state()) {
        		setComputePixelTransfer(true);
        		setChangeRender = true;
        	}
        }
        else {
    	    setComputePixelTransfer(true);
        	setPixelTransferDirty(false);
			compColorTable = true;
        	setChangeRender = true;
        }

		//update current render attribute for pixel transfer
		currWW        = attrN.getWindowWidth();
		currWL        = attrN.getWindowLevel();
		invVideo      = attrN.isVideoInverted();
		colortable    = attrN.getColormap();
		currOverlay   = attrN.getColorOverlay();
		// overlayState is left untouched when there is no overlay, so it keeps the last overlay's
		// state.
		if (currOverlay != null) {
			overlayState =  currOverlay.state();
		}

		//check affine transform
		if  (currPanX   != attrN.getPanX() ||
			 currPanY   != attrN.getPanY() ||
			 currAngle  != attrN.getImageOrientation().getAngle() ||
			 currZoom   != attrN.getZoom() ||
			 currFlip   != attrN.getImageOrientation().getFlip() ||
			 currFVP    != getFitToViewport() ) 
		{
			setChangeRender = true;
			setChangeAffine = true;
		} 

		currPanX    = attrN.getPanX();
		currPanY    = attrN.getPanY();
		currAngle   = attrN.getImageOrientation().getAngle();
		currZoom    = attrN.getZoom();
		currFlip    = attrN.getImageOrientation().getFlip();
		currFVP     = getFitToViewport();
	
		//flag the changed state on the current rendering pipeline
		if (setChangeRender) {
            currPipeline.setChangeRender(true);
        }
		if (setChangeAffine) {
            currPipeline.setChangeAffine(true);
        }
	}

	/**
	 * Needs a non-null drawable; pipelines call this when isComputePixelTransfer is true.
	 */
	protected final void computePixelTransfer() {
		XpImageRenderAttributes irAttr = getAttributes();
		if (compColorTable) {
			fillColorTable(irAttr,colorTable);
			compColorTable = false;
		}
		
		//convert the raw pixels through the color table into the drawable
		drawable.pixelTransfer(sourcePixels,colorTable,irAttr);
	}

	public final void render(Graphics g,Rectangle clip) {
		Graphics2D g2d = (Graphics2D)g;

		//setup optimal rendering hint
		Object interpolation = getInterpolationHint();
		// Nearest neighbour is not set here, so the graphics context keeps whatever interpolation
		// hint it already has.
		if (interpolation != RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR) {
			g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,interpolation);
		}

		AffineTransform at = getAffineTransform();
		currPipeline.doRender(g2d,clip,this,at);
	}

	/**
	 * Both pipelines are disposed, not just the current one, since either may hold resources.
	 */
	public void dispose()
	{
		if (luminancePipeline != null) {
			luminancePipeline.dispose();
		}
		if (genericPipeline != null) {
			genericPipeline.dispose();
		}
		drawable = null;
	}
	
	/**
	 * Needs a public no-argument constructor; exceptions are printed and null is returned.
	 */
	private static XpJPipeline createPipeline(Class pipeClass) {
		XpJPipeline currPipe = null;
		try {
			if (pipeClass != null) {
				Constructor ctor = pipeClass.getConstructor(null);
				if (ctor != null) {
					currPipe = (XpJPipeline) ctor.newInstance(null);
				}
			}
		} catch (NoSuchMethodException nsmex) {
			nsmex.printStackTrace();
		} catch (InvocationTargetException itex) {
			itex.printStackTrace();
		} catch (IllegalAccessException ilax) {
			ilax.printStackTrace();
		} catch (InstantiationException inex) {
			inex.printStackTrace();
		}
		
		return currPipe;
	}
	
}
