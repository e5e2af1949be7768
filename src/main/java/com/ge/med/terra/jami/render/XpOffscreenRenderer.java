/*
 * Renders a 16-bit grayscale source image into an ARGB int raster of fixed output size, combining
 * an affine placement with a window width/level color lookup. Callers set pixel attributes and an
 * image, given with a transform or three reference points, then call render. setImage reads the
 * DICOM pixel-format elements or marks them unknown, then calls the subclass's newImage to size
 * its working buffer. The base class owns the 65536-entry color table, the pixel-transfer flag
 * saying when that table must be rebuilt, and the shared shortToARGB lookup. ARGBAffineWWWL
 * resamples luminance into output space and then colors it, while ARGBWWWLAffine colors the source
 * at input size and then resamples the ARGB pixels.
 */
package com.ge.med.terra.jami.render;

import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.XpGeomUtils;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpImageUtils;
import com.ge.med.terra.jami.XpLog;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.platform.dm.XpDMSessionProvider;
import com.ge.med.terra.tap.util.tport.color.ColorTable;

import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.util.Arrays;

import javax.swing.JFrame;

public abstract class XpOffscreenRenderer {

    /**
     * Per-entry tolerance used by isIdentity when comparing a matrix entry with its identity
     * value.
     */
    private static final double EPSILON = 0.009;
    private static final int TABLE_SIZE = 65536;

    /**
     * One ARGB entry per possible 16-bit sample; shortToARGB indexes it with the masked sample,
     * and render refills it through PixelWindowing.fillColorTable when the pixel-transfer flag is
     * set.
     */
    protected int [] colorTable = new int [TABLE_SIZE];

    private PixelWindowing pw = new PixelWindowing ();
    /**
     * Identity after construction; setImage(image, at) replaces the reference, and the point-based
     * setImage hands the current object to calcAffineTransform.
     */
    private AffineTransform tx = null;
    private XpImagePixelAttributes ipa = new XpImagePixelAttributes ();
    private XpImage image = null;
    private int owidth = 0;
    private int oheight = 0;
    private XpGeomUtils geomUtils = new XpGeomUtils ();
    private int iwidth = 0, iheight = 0;

    /**
     * Copies of the last applied window, inversion and colormap, compared in
     * setImagePixelAttributes to decide whether the color table is stale.
     */
    private double ww = 0.0, wl = 0.0;
    private boolean ivideo = false;
    private IndexColorModel icm = null;
    /**
     * Starts true so the first render builds the color table; render clears it after rebuilding.
     */
    private boolean doPixelTransfer = true;
    /**
     * Filled by setImage; -1 for a bit count means unknown and makes its getter derive it from the
     * pixel data's color model.
     */
    private int bitsAllocated = 0, bitsStored = 0, pixelRepresentation = 1, pixelPaddingValue = 0;
    /**
     * Read by setImage in this order into bitsAllocated, bitsStored, pixelRepresentation and
     * pixelPaddingValue, taking each element's value field after getValue.
     */
    private XpDicomElement [] pixvalues = new XpDicomElement [] {
    	new XpDicomElement (0x0028, 0x0100 ), 
    	new XpDicomElement (0x0028, 0x0101),
    	new XpDicomElement (0x0028, 0x0103),
    	new XpDicomElement (0x0028, 0x0120)};

    /**
     * Scratch buffer for isIdentity, holding the matrix in getMatrix order m00, m10, m01, m11,
     * m02, m12.
     */
    private double [] ident = new double [6];

    /**
     * The output size is fixed for the renderer's life; subclasses size their output buffers from
     * it.
     */
    public XpOffscreenRenderer (int owidth, int oheight) {
	this.owidth = owidth;
	this.oheight = oheight;
	tx = new AffineTransform ();
	tx.setToIdentity ();
    }


    public abstract int [] getRaster ();

    public final XpImagePixelAttributes getImagePixelAttributes () {
	return ipa;
    }

    /**
     * The attributes object is stored even when nothing changed. The colormap is compared by
     * reference, so a new but equal colormap still forces a table rebuild; because the cached
     * values are separate fields, editing the object from getImagePixelAttributes and passing it
     * back is still detected.
     */
    public final void setImagePixelAttributes (XpImagePixelAttributes ipa) {
	this.ipa = ipa;
	if (this.ww == ipa.getWindowWidth () && this.wl == ipa.getWindowLevel () &&
	    this.ivideo == ipa.isVideoInverted () && this.icm == ipa.getColormap ())
	    return;
	doPixelTransfer = true;
	this.ww = ipa.getWindowWidth ();
	this.wl = ipa.getWindowLevel ();
	this.ivideo = ipa.isVideoInverted ();
	this.icm = ipa.getColormap ();
    }

    public final boolean isPixelTransfer () {
	return doPixelTransfer;
    }

    protected void setPixelTransfer (boolean doPixelTransfer) {
	this.doPixelTransfer = doPixelTransfer;
    }

    protected PixelWindowing getPixelWindowing () {
	return pw;
    }

    public final XpImage getImage () {
	return image;
    }

    /**
     * A null image is stored but leaves sizes, pixel-format values and the working buffer as they
     * were.
     */
    public final void setImage (XpImage image) {
	this.image = image;
	if (image != null) {
	    iwidth = image.getSlice ().width;
	    iheight = image.getSlice ().height;
	    boolean bb = false;	    
	    boolean sb = false;
	    boolean pb = false;
	    boolean ppv = false;

	    // Only DICOM objects supply pixel-format values; a getValue result of 0 is taken as
	    // success and the value is then parsed from its string form. Any other image, or any parse
	    // failure, falls through to the defaults set below.
	    if (image instanceof XpDicomObject) {
		XpDicomObject dicom = (XpDicomObject) image;
		bb = dicom.getValue (pixvalues [0]) == 0;
		sb = dicom.getValue (pixvalues [1]) == 0;
		pb = dicom.getValue (pixvalues [2]) == 0;
		ppv = dicom.getValue (pixvalues [3]) == 0;

		// A bit count is kept only when it parses to a positive number; 0 or a negative value is
		// handled like a missing element.
		if (bb) {
		    String ss = "" + pixvalues [0].value;
		    try {
			bitsAllocated = Integer.parseInt (ss);
			bb = bitsAllocated > 0;
		    } catch (NumberFormatException e) {
			bb = false;
		    }		    
		}
		if (sb) {
		    String ss = "" + pixvalues [1].value;
		    try {
			bitsStored = Integer.parseInt (ss);
			sb = bitsStored > 0;
		    } catch (NumberFormatException e) {
			sb = false;
		    }
		}
		if (pb) {
		    try {
			pixelRepresentation = Integer.parseInt ("" + pixvalues [2].value);
		    } catch (NumberFormatException e) {
			pb = false;
		    } 
		}
		if (ppv) {
		    try {
			pixelPaddingValue = Integer.parseInt ("" + pixvalues [3].value);
		    } catch (NumberFormatException e) {
			ppv = false;
		    } 
		}
	    }
	    // Defaults: -1 bit counts defer to the color model, pixel representation becomes 1,
	    // padding becomes -2000.
	    if (!bb)
		bitsAllocated = -1;
	    if (!sb)
		bitsStored = -1;
	    if (!pb)
		pixelRepresentation = 1;
	    if (!ppv)
		pixelPaddingValue = -2000;
	    
	    // Runs for every non-null image, so subclasses reallocate their buffer for the new sizes
	    // here.
	    newImage ();
	}
    }

    /**
     * The transform is installed after setImage and kept by reference, so later changes the caller
     * makes to that object affect rendering.
     */
    public final void setImage (XpImage image, AffineTransform at) {
	setImage (image);
	tx = at;
    }

    public final AffineTransform getAffineTransform () {
	return tx;
    }

    /**
     * All six entries must lie within EPSILON of the identity: a translation of 0.005 pixels still
     * counts as identity, while a scale of 1.01 (off by 0.01) does not.
     */
    protected boolean isIdentity (AffineTransform at) {
	at.getMatrix (ident);
	boolean b = true;
	return 
	    (b && Math.abs (ident [0] - 1) < EPSILON) && 
	    (b && Math.abs (ident [1] - 0) < EPSILON) &&
	    (b && Math.abs (ident [2] - 0) < EPSILON) &&
	    (b && Math.abs (ident [3] - 1) < EPSILON) &&
	    (b && Math.abs (ident [4] - 0) < EPSILON) &&
	    (b && Math.abs (ident [5] - 0) < EPSILON);				  
    }

    /**
     * Output sizes come from the constructor and input sizes from the image just set, so
     * setImage(image) must run first, as it does here.
     */
    public final void setImage (XpImage image, Point2D origin2D, Point2D ref1, Point2D ref2) {
	setImage (image);
	geomUtils.calcAffineTransform (origin2D, ref1, ref2, iwidth, iheight, owidth, oheight, tx);
    }

    public final int getWidth () {
	return owidth;
    }

    public final int getHeight () {
	return oheight;
    }

    public final int getInputWidth () {
	return iwidth;
    }

    public final int getInputHeight () {
	return iheight;
    }

    public abstract short [] getLuminanceRaster ();
    public abstract int getLuminanceRasterWidth ();
    public abstract int getLuminanceRasterHeight ();

    /**
     * Both subclasses pass the inverse matrix obtained here to the XpJPipeline resampling
     * routines.
     */
    protected final void calcInverse (AffineTransform tx, AffineTransform itx) {
	geomUtils.calcInverse (tx, itx);
    }

    protected static double min (double a, double b) {
	return a < b ? a : b;
    }

    protected static double max (double a, double b) {
	return a > b ? a : b;
    }

    public abstract void render (Object hint);

    protected abstract void newImage ();	

    public void refresh () {
    }

    /**
     * Maps size samples starting at input[offset] into output[0] to output[size-1]; the output
     * index always starts at 0 whatever the offset. A null input writes nothing.
     */
    protected final void shortToARGB (short [] input, int offset, int size, int [] ctable, int [] output) {
	// The input values are masked to the 'bits stored' before the color table lookup.
	int mask = ((1 << getBitsStored ()) - 1);
	int len = offset + size;
	// Track the last indices so an out of bounds access can be logged.
	int result = 0;
	int lx = 0;
	int olen = output.length;
	try {
	    if (input != null)
		for (int i= offset, j = 0; i < len; i++, j++) {		    	    
		    lx = i;		    
		    // With 12 bits stored the mask is 0x0FFF, so the short -1 (0xFFFF) becomes index 4095;
		    // the 0xffff keeps sign extension of negative shorts out of the index. If bitsStored
		    // is still -1, Java shifts by 31 and all 16 bits survive.
		    result = input [i] & mask & 0xffff;
		    output [j] = ctable [result] & 0xffffffff;		    
		}
	} catch (ArrayIndexOutOfBoundsException ax) {
	    // On a bad index the loop stops with earlier output entries already written; the log gives
	    // input length, last lookup value and input index, then table, requested size and output
	    // lengths.
	    int ilen = input.length;
	    XpLog.logger ().severe ("Invalid Array Index= [" + ilen + "," + result + "," + lx + "] Length= [" + ctable.length + "," + size + "," + olen + "]");
	}
    }

    /**
     * When setImage left the value at -1, it is taken from the first component size of the pixel
     * data's color model; without pixel data it stays -1. getBitsStored uses the same source, so
     * both counts come out equal in that case.
     */
    public int getBitsAllocated () {
	if (bitsAllocated < 0) {
	    RenderedImage ri = image.getPixelData ();
	    if (ri != null) {
		int foo [] = ri.getColorModel ().getComponentSize ();
		bitsAllocated = foo [0];
	    }
	}
	return bitsAllocated;
    }

    public int getBitsStored () {
	if (bitsStored < 0) {
	    RenderedImage ri = image.getPixelData ();
	    if (ri != null) {
		int foo [] = ri.getColorModel ().getComponentSize ();
		bitsStored = foo [0];
	    }
	}
	return bitsStored;
    }

    public int getPixelRepresentation () {
	return pixelRepresentation;
    }

    public int getPixelPaddingValue () {
	return pixelPaddingValue;
    }

    /**
     * Demo: loads images from the source named by args[0], renders the first at its default window
     * with the "hot" colormap into a 512x512 ARGB image, and shows it in a frame. The renderer
     * writes straight into the BufferedImage's int array passed to the constructor, so no copy is
     * needed before display.
     */
    public static void main (String [] args) {
	JFrame jf = new JFrame ("Offscreen rendering");
	XpDMSessionProvider dm = new XpDMSessionProvider (new String [] {"file", args [0]});
	XpMedicalImage [] images = dm.getImages ();
	double defaultWindowLevel = images [ 0 ].getDefaultWindowLevel ();
	double defaultWindowWidth = images [ 0 ].getDefaultWindowWidth ();

	BufferedImage img = new BufferedImage (512, 512, BufferedImage.TYPE_INT_ARGB);
	int array [] = ((DataBufferInt)img.getRaster ().getDataBuffer ()).getData ();
	XpOffscreenRenderer r = new ARGBAffineWWWL (array, img.getWidth (), img.getHeight ());
	XpImagePixelAttributes ipa = r.getImagePixelAttributes ();
	ipa.setWindowing (defaultWindowWidth, defaultWindowLevel);
	ipa.setColormap (ColorTable.getColorTable ("hot"));
	// Attributes are applied before the image; the pixel-transfer flag is already true, so the
	// first render builds the color table either way.
	r.setImagePixelAttributes (ipa);
	// These three points, with the input and output sizes, are passed to calcAffineTransform to
	// build the placement.
	Point2D origin2D = new Point2D.Double (-100, -100);
	Point2D ref1 = new Point2D.Double (300, -100);
	Point2D ref2 = new Point2D.Double (300, 300);
	r.setImage (images [ 0 ], origin2D, ref1, ref2);
	r.render (RenderingHints.VALUE_INTERPOLATION_BILINEAR);
	
	XpImageUtils.ImagePanel jp = new XpImageUtils.ImagePanel (img);

	jf.setLocation (100, 100);
	jf.setDefaultCloseOperation (JFrame.EXIT_ON_CLOSE);
	jf.setContentPane (jp);
	jf.pack ();
	jf.setVisible (true);
    }

    /**
     * Resamples luminance into an output-sized short buffer, then colors that whole buffer, so a
     * later window or colormap change only repeats the table lookup.
     */
    public static class ARGBAffineWWWL extends XpOffscreenRenderer {
	private short [] drawable = null;
	private int [] outbuffer = null;
	private double [] tx = new double [6];
	private double [] itx = new double [6];
	private AffineTransform inverse = new AffineTransform ();
	private Point2D iul = new Point2D.Double (0.0, 0.0);
	private Point2D ibl = new Point2D.Double (0.0, 0.0);
	private Point2D iur = new Point2D.Double (0.0, 0.0);
	private Point2D ibr = new Point2D.Double (0.0, 0.0);
	private Point2D tx_iul = new Point2D.Double ();
	private Point2D tx_ibl = new Point2D.Double ();
	private Point2D tx_iur = new Point2D.Double ();
	private Point2D tx_ibr = new Point2D.Double ();
	/**
	 * True until the first render resamples; only refresh sets it again. newImage does not, so
	 * after a new image or transform, refresh must be called before render for the luminance to be
	 * resampled.
	 */
	private boolean do_tx = true;
	
	public ARGBAffineWWWL (int width, int height) {
	    super (width, height);
	    outbuffer = new int [width * height];
	}

	public ARGBAffineWWWL (int [] out, int width, int height) {
	    super (width, height);
	    outbuffer = out;
	}

	/**
	 * The buffer is output-sized and starts zeroed; the pixel-transfer flag is left as it is.
	 */
	protected void newImage () {
	    drawable = new short [ getWidth () * getHeight () ];
	}

	public int [] getRaster () {
	    return outbuffer;
	}

	public short [] getLuminanceRaster () {
	    return drawable;
	}

	public int getLuminanceRasterWidth () {
	    return getWidth ();
	}

	public int getLuminanceRasterHeight () {
	    return getHeight ();
	}

	public void refresh () {
	    super.refresh ();
	    do_tx = true;
	    setPixelTransfer (true);
	}

	/**
	 * Resampling runs before the lookup so the lookup reads current luminance; the lookup runs
	 * only while the pixel-transfer flag is set, and then covers all owidth*oheight samples.
	 */
	public final void render (Object interpolationType) {
	    boolean modified = isPixelTransfer ();
	    XpImagePixelAttributes ipa = getImagePixelAttributes ();
	    XpImage srcImage = getImage ();
	    int owidth = getWidth ();
	    int oheight = getHeight ();
	    PixelWindowing pw = getPixelWindowing ();
	    double ww = ipa.getWindowWidth ();
	    double wl = ipa.getWindowLevel ();
	    double si = srcImage.getRescaleSlope ();
	    double ri = srcImage.getRescaleIntercept ();

	    if (do_tx) {
		renderLuminance (interpolationType);
		do_tx = false;
	    }
	    if (modified) {
		setPixelTransfer (false);
		pw.fillColorTable (ww, wl, ipa.isVideoInverted (), ipa.getColormap (), colorTable, 
				   si, ri, getPixelRepresentation ());
		shortToARGB (drawable, 0, owidth * oheight, colorTable, outbuffer);
	    }	      
	}	

	/**
	 * Requires the source pixel data to be a BufferedImage backed by a DataBufferUShort.
	 */
	private void renderLuminance (Object interpolationType) {
	    AffineTransform tx = getAffineTransform ();

	    int iwidth = getInputWidth ();
	    int iheight = getInputHeight ();
	    int owidth = getWidth ();
	    int oheight = getHeight ();
	    double left = 0;
	    double bottom = 0;
	    double right = 0;
	    double top = 0;
	    int minx = 0;
	    int miny = 0;
	    int maxx = 0;
	    int maxy = 0;
	    int swidth = iwidth;
	    int sheight = iheight;
	    // Value used for output pixels not covered by the source image.
	    short fillval = 0;

			DataBufferUShort sbuffer = (DataBufferUShort)((BufferedImage)getImage ().getPixelData ()).getRaster ().getDataBuffer ();
			short [] input = sbuffer.getData ();
			final int iooo = sbuffer.getOffset ();
			// Taken from the first element of the source array, not from the buffer offset.
			fillval = input [0];
			boolean isIdentity = isIdentity (tx);
			tx.getMatrix (this.tx);
			calcInverse (tx, inverse);
			inverse.getMatrix (itx);
			double xy [] = new double [] { 1.0, 0.0 };
			// nxy is the inverse's linear part applied to the unit x vector, which reduces to
			// (itx[0], itx[1]); its angle to the x axis detects rotation.
			double nxy [] = new double [] { itx [0] * xy [ 0 ] + itx [2] * xy [ 1 ], itx [ 1 ] * xy [ 0 ] + itx [ 3 ] * xy [ 1 ] };
			double denom = Math.sqrt (nxy [ 0 ] * nxy [ 0 ] + nxy [ 1 ] * nxy [ 1 ]);
			double dp = nxy [ 0 ] * xy [ 0 ] + nxy [ 1 ] * xy [ 1 ];
			double angle = Math.toDegrees (Math.acos (dp / denom));
			int iangle = (int)(angle * 10000);
			// acos yields 0 to 180 degrees, so in degrees times 10000 only 0 is a multiple of
			// 3600000. A pure scale of 2 gives nxy (0.5, 0), angle 0, upright; a 90 degree
			// rotation gives 900000 and is not upright here.
			boolean isUpright = iangle % 3600000 == 0;
			int pixelRepresentation = getPixelRepresentation ();
			int bitsStored = getBitsStored ();
			
			double x = 0;
			double y = 0;
			// iul stays at (0,0); the other three source corners are set here, all four are mapped
			// to output space, and their bounding box is kept, with bottom as the smallest y and
			// top the largest.
			ibl.setLocation (x, y + sheight);
			iur.setLocation (x + swidth, y);
			ibr.setLocation (x + swidth, y + sheight);
			tx.transform (iul, tx_iul);
			x = tx_iul.getX ();
			y = tx_iul.getY ();
			left = right = x;
			top = bottom = y;
			tx.transform (ibl, tx_ibl);
			x = tx_ibl.getX ();
			y = tx_ibl.getY ();
			bottom = min (bottom, y);
			top = max (top, y);
			left = min (left, x);
			right = max (right, x);
			tx.transform (iur, tx_iur);
			x = tx_iur.getX ();
			y = tx_iur.getY ();
			bottom = min (bottom, y);
			top = max (top, y);
			left = min (left, x);
			right = max (right, x);
			tx.transform (ibr, tx_ibr);
			x = tx_ibr.getX ();
			y = tx_ibr.getY ();
			bottom = min (bottom, y);
			top = max (top, y);
			left = min (left, x);
			right = max (right, x);			
			// The box is clamped to the output raster and truncated by the int cast. Example: a
			// 256x256 image scaled by 2 into 512x512 spans 0 to 512, giving minx=miny=0 and
			// maxx=maxy=511.
			minx = (int)max (left, 0);
			miny = (int)max (bottom, 0);
			maxx = (int)min (right, owidth - 1);
			maxy = (int)min (top, oheight - 1);

			// The hint is compared by identity with the RenderingHints constant; any other value,
			// null included, takes a bilinear path.
			if (interpolationType == RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR)
				XpJPipeline.doNearestNeighborShortToShort (
						   itx,
						   input, iooo, swidth, sheight, 
						   pixelRepresentation, bitsStored,
						   drawable, owidth, oheight, minx, maxx, miny, maxy, fillval);
			else if (isUpright) {
				// A near-identity transform with source and output arrays of equal length is
				// copied straight from the buffer offset with no resampling. Otherwise the output
				// is first reset to fillval, since the upright call, unlike the other two, gets no
				// bounding box.
				if (!isIdentity || input.length != drawable.length) {
					Arrays.fill(drawable, fillval);
					XpJPipeline.doBilinearShortToShortUpright (
								    this.tx, itx, input, iooo, swidth, sheight,
								    pixelRepresentation, bitsStored,
								    drawable, owidth, oheight, fillval);
				} else
					System.arraycopy (input, iooo, drawable, 0, input.length);
			} else
				XpJPipeline.doBilinearShortToShort (
								  itx, 
								  input, iooo, swidth, sheight,
								  pixelRepresentation, bitsStored,
								  drawable, owidth, oheight, minx, maxx, miny, maxy, fillval);
	}
    }

    /**
     * Colors the source into an input-sized ARGB buffer, then resamples that buffer into the
     * output on every render; uncovered output pixels get 0, fully transparent in ARGB.
     */
    public static class ARGBWWWLAffine extends XpOffscreenRenderer {
	private int [] drawable = null;
	private int [] outbuffer = null;
	private double [] tx = new double [6];
	private double [] itx = new double [6];
	private AffineTransform inverse = new AffineTransform ();
	private Point2D iul = new Point2D.Double (0.0, 0.0);
	private Point2D ibl = new Point2D.Double (0.0, 0.0);
	private Point2D iur = new Point2D.Double (0.0, 0.0);
	private Point2D ibr = new Point2D.Double (0.0, 0.0);
	private Point2D tx_iul = new Point2D.Double ();
	private Point2D tx_ibl = new Point2D.Double ();
	private Point2D tx_iur = new Point2D.Double ();
	private Point2D tx_ibr = new Point2D.Double ();

	public ARGBWWWLAffine (int width, int height) {
	    super (width, height);
	    outbuffer = new int [width * height];
	}

	public ARGBWWWLAffine (int [] out, int width, int height) {
	    super (width, height);
	    outbuffer = out;
	}

	/**
	 * Input-sized, and sets the pixel-transfer flag so a new image is recolored on the next render
	 * even if the window did not change.
	 */
	protected void newImage () {
	    drawable = new int [ getInputWidth () * getInputHeight () ];
	    setPixelTransfer (true);
	}

	public int [] getRaster () {
	    return outbuffer;
	}

	/**
	 * Returns the source image's own sample array, input-sized, rather than a resampled copy.
	 */
	public short [] getLuminanceRaster () {
	    DataBufferUShort dbuff = (DataBufferUShort)((BufferedImage) getImage ().getPixelData ()).getRaster ().getDataBuffer ();
	    short [] input = dbuff.getData ();	    
	    return input;
	}

	public int getLuminanceRasterWidth () {
	    return getImage ().getSlice ().width;
	}

	public int getLuminanceRasterHeight () {
	    return getImage ().getSlice ().height;
	}

	/**
	 * The lookup reads inputWidth*inputHeight samples from the data buffer's offset; resampling
	 * then runs on every call, so a transform change shows on the next render without refresh.
	 */
	public final void render (Object interpolationType) {
	    boolean modified = isPixelTransfer ();
	    XpImagePixelAttributes ipa = getImagePixelAttributes ();
	    XpImage srcImage = getImage ();
	    int width = getInputWidth ();
	    int height = getInputHeight ();
	    PixelWindowing pw = getPixelWindowing ();

	    if (modified) {
		setPixelTransfer (false);
		pw.fillColorTable (ipa.getWindowWidth (), ipa.getWindowLevel (), ipa.isVideoInverted (), ipa.getColormap (), colorTable,
				   srcImage.getRescaleSlope (), srcImage.getRescaleIntercept (), 
				   getPixelRepresentation ());
		DataBufferUShort dbuff = (DataBufferUShort)((BufferedImage) srcImage.getPixelData ()).getRaster ().getDataBuffer ();
		short [] input = dbuff.getData ();	    
		shortToARGB (input, dbuff.getOffset (), width * height, colorTable, drawable);
	    }

	    renderImageWWWLAffine (interpolationType);
	}

	private void renderImageWWWLAffine (Object interpolationType) {
	    AffineTransform tx = getAffineTransform ();
	    int iwidth = getInputWidth ();
	    int iheight = getInputHeight ();
	    int owidth = getWidth ();
	    int oheight = getHeight ();

	    double left = 0;
	    double bottom = 0;
	    double right = 0;
	    double top = 0;
	    int minx = 0;
	    int miny = 0;
	    int maxx = 0;
	    int maxy = 0;
	    int swidth = 0;
	    int sheight = 0;
	    swidth = iwidth;
	    sheight = iheight;

	    tx.getMatrix (this.tx);
	    calcInverse (tx, inverse);
	    inverse.getMatrix (itx);
	    double xy [] = new double [] { 1.0, 0.0 };
	    double nxy [] = new double [] {
		itx [0] * xy [ 0 ] + itx [2] * xy [ 1 ],
		itx [ 1 ] * xy [ 0 ] + itx [ 3 ] * xy [ 1 ]
	    };
	    double denom = Math.sqrt (nxy [ 0 ] * nxy [ 0 ] + nxy [ 1 ] * nxy [ 1 ]);
	    double dp = nxy [ 0 ] * xy [ 0 ] + nxy [ 1 ] * xy [ 1 ];
	    double angle = Math.toDegrees (Math.acos (dp / denom));
	    int iangle = (int)(angle * 10000);
	    // Upright here means a multiple of 90 degrees: a 90 degree rotation gives iangle 900000,
	    // which passes, while 45 degrees gives 450000 and does not. The int cast truncates, so
	    // 89.99999 degrees gives 899999 and takes the general path.
	    boolean isUpright = iangle % 900000 == 0;

	    double x = 0;
	    double y = 0;
	    ibl.setLocation (x, y + sheight);
	    iur.setLocation (x + swidth, y);
	    ibr.setLocation (x + swidth, y + sheight);
	    tx.transform (iul, tx_iul);
	    x = tx_iul.getX ();
	    y = tx_iul.getY ();
	    left = right = x;
	    top = bottom = y;
	    tx.transform (ibl, tx_ibl);
	    x = tx_ibl.getX ();
	    y = tx_ibl.getY ();
	    bottom = min (bottom, y);
	    top = max (top, y);
	    left = min (left, x);
	    right = max (right, x);
	    tx.transform (iur, tx_iur);
	    x = tx_iur.getX ();
	    y = tx_iur.getY ();
	    bottom = min (bottom, y);
	    top = max (top, y);
	    left = min (left, x);
	    right = max (right, x);
	    tx.transform (ibr, tx_ibr);
	    x = tx_ibr.getX ();
	    y = tx_ibr.getY ();
	    bottom = min (bottom, y);
	    top = max (top, y);
	    left = min (left, x);
	    right = max (right, x);

	    minx = (int)max (left, 0);
	    miny = (int)max (bottom, 0);
	    maxx = (int)min (right, owidth - 1);
	    maxy = (int)min (top, oheight - 1);

	    if (interpolationType == RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR)
		XpJPipeline.doNearestNeighborINT_RGB (
						     itx,
						     drawable, swidth, sheight, 
						     outbuffer, owidth, oheight, minx, maxx, miny, maxy,
						     0);
	    else if (isUpright) { 
		// This call gets the four untransformed source corners instead of the clamped bounding
		// box.
		XpJPipeline.doBilinearToINT_RGBUpright (
							this.tx, itx,
							drawable, 0, swidth, sheight, 
							outbuffer, owidth, oheight,
							iul, ibl, iur, ibr, 0);
	    } else
		XpJPipeline.doBilinearToINT_RGB (
						      itx, 
						      drawable,
						      swidth, sheight,
						      outbuffer, owidth, oheight, minx, maxx, miny, maxy,
						      0);
	}
    }
}
