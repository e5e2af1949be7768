package com.ge.med.terra.jami.render;

import com.ge.med.idc.XjFusionPixelCombiner;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.CTransform;
import com.ge.med.terra.jami.XpGeomUtils;
import com.ge.med.terra.jami.XpImageLayer;
import com.ge.med.terra.jami.XpSlice;
import com.ge.med.terra.jami.image.XpImageData;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.util.List;

/**
 * XpPZWRenderer (aka Pan-Zoom-Window-Level Renderer) is a
 *  class used to draw an image using the provided affineTransform to pan/zoom/rotate/flip the image
 *  and also adjust the display intensity values using the provided window-width/window-level values.
 **/

public class XpPZWRenderer extends XpImage2DRenderer {

   /** Default background pixel value. */
  public static short BG_VAL = 0;

    /** Size of color table. */
    private static final int TABLE_SIZE = 65536;

    /** Color table. */
    private int colorTable [] = new int[65536];

    /** The offset where the data starts in the DataBuffer. */
    private int dataOffset = 0;

    private RenderedImage srcImage = null;

    
    /**
     * computeAFFINE resamples the source into the viewport buffer, computeWWWL reruns pixel
     * transfer into the drawable, and computeCTABLE refills the color table first. Every path that
     * sets computeAFFINE also sets computeWWWL, because freshly resampled pixels must be mapped
     * again.
     */
    private boolean computeWWWL = true;
    private boolean computeCTABLE = true;
    private boolean computeAFFINE = true;
    private int vpWidth = 0;
    private int vpHeight = 0;
    private AffineTransform inverse = new AffineTransform();
    private XpGeomUtils gu = new XpGeomUtils();
    /**
     * tx and itx follow the AffineTransform.getMatrix order {m00, m10, m01, m11, m02, m12}. itx
     * holds the inverse, which maps viewport pixels back to source pixels.
     */
    private double [] tx = new double[6];
    private double [] itx = new double[6];
    /**
     * Only one of shortOutput and byteOutput is kept, matching the data type of the last resampled
     * source. pixels always refers to the array of that one.
     */
    private BufferedImage shortOutput = null;
    private BufferedImage byteOutput = null;
    private byte [] byteoutput = null;
    private short [] shortoutput = null;
    private double currWW, currWL;
    private XpColorOverlay currOverlay = null;
    private boolean invVideo = false;
    private IndexColorModel colortable  = null;
    private double rescaleSlope = 1.0;
    private double rescaleIntercept = 0.0;
    private double currPanX, currPanY;
    private double currAngle, currZoom;
    private boolean currFlip;
    private boolean currFVP; //FitViewportFlag

    /**
     * Running total of render time in milliseconds and number of renders, so sum / times gives the
     * mean.
     */
    private long sum = 0;
    private int times = 0;
    private XpPixels pixels = new XpPixels();
    private XpImageDrawable drawable = null;
    private int nChannels = 0;
    private XpJPipeline.RowBuffer rbuffer = null;
    private NearestNeighbor nneighbor = new NearestNeighbor();
    private BufferedImage fusedImage = null;
    private XjFusionPixelCombiner cfpc = null;

    private Point2D ul = new Point2D.Double();
    private Point2D ur = new Point2D.Double();
    private Point2D br = new Point2D.Double();

    private CTransform ras2disp = new CTransform();
    private CTransform img2disp = new CTransform();

    private CPoint disp_pt = new CPoint((byte) 1);
    private CPoint ras_pt  = new CPoint((byte) 2);

    /**
     * Constructor for the XpPZWRenderer.
     */
    public XpPZWRenderer() {
        super();
        // currFVP starts false, so a renderer fitted to the viewport sees a change on its first
        // attributes callback.
        currPanY = currPanX = currAngle = 0;
        currZoom = 1;
        currFlip = false;
    }


    /**
     * Returns the source image.
     */
    public final RenderedImage getSourceImage() { return srcImage; }

    /**
     * Stores and loads the new source image.
     */
    public void newImageCB(RenderedImage imgRef) {

        srcImage = (RenderedImage)imgRef;

        loadRenderedImage(srcImage);
    }

    // Load the rendered image to get other pertinent info
    private void loadRenderedImage (RenderedImage img) {
        
        computeAFFINE = true;
        computeWWWL = true;
        // A single-component model gives 1 and takes the resampling path in render. Anything more
        // is drawn directly by Java2D.
        nChannels = img.getColorModel().getComponentSize().length;

        Raster ras = null;
        if(img instanceof BufferedImage) {
            // Work with the BufferedImage's own raster rather than a copy.
            ras = ((BufferedImage)img).getRaster();
        }
        else {
            // getData() may copy the whole image, and only the offset of its DataBuffer is read
            // here.
            ras = img.getData();
        }
        DataBuffer imgData = ras.getDataBuffer();

        // Set image data-offset. These are the pixels used for warp-transform.
        dataOffset = imgData.getOffset();

        double rs = getRescaleSlope();
        double ri = getRescaleIntercept();
        
        // The comparison is exact. Reloading an image with the same rescale keeps the color table,
        // and any change rebuilds both the table and the window mapping.
        if (this.rescaleSlope != rs || this.rescaleIntercept != ri) {
            computeCTABLE = true;
            computeWWWL = true;
            this.rescaleSlope = rs;
            this.rescaleIntercept = ri;
        }
    }


    /**
     * newImageRenderAttributesCB
     *    This is the renderer's responder to the callback containing
     *    the information for manipulation of pixels and pixel displayability.
     *    (Information such as window-level, window-width,
     *    gray-scale map functions color-maps, etc.).
     *
     * @param ira an XpImageRenderAttributes(information used to display image)
     *
     */
    public void newImageRenderAttributesCB(XpImageRenderAttributes ira) {
 
        // This compares against the stored values before they are overwritten below, so the
        // assignments must stay after the test. The same holds for the geometry check.
        if (!ira.equalsPixelTransfer(currWW, currWL, invVideo, colortable, currOverlay)) {
            computeWWWL = true;
            computeCTABLE = true;
        }

        currWW = ira.getWindowWidth();
        currWL = ira.getWindowLevel();
        invVideo = ira.isVideoInverted();
        colortable = ira.getColormap();
        currOverlay = ira.getColorOverlay();

        // Fit-to-viewport comes from the renderer, not from ira. It is compared and stored with
        // the geometry, so toggling it forces a new transform.
        if (currPanX != ira.getPanX()
         || currPanY != ira.getPanY()
         || currAngle != ira.getImageOrientation().getAngle()
         || currZoom != ira.getZoom()
         || currFlip != ira.getImageOrientation().getFlip()
         || currFVP != getFitToViewport()) {
        
            computeAFFINE = true;
            computeWWWL = true;
        }

        currPanX = ira.getPanX();
        currPanY = ira.getPanY();
        currAngle = ira.getImageOrientation().getAngle();
        currZoom = ira.getZoom();
        currFlip = ira.getImageOrientation().getFlip();
        currFVP = getFitToViewport();
    }
    
    /**
     * A convenience method used to perform pixel transfer.
     * Makes a call to the drawable's pixelTransfer() method
     * and passes the ImageRenderAttributes down.
     * 
     */
    private final void computePixelTransfer() {

        // Get the XpImageRenderAttributes
        XpImageRenderAttributes iras = getAttributes();
        drawable.pixelTransfer(pixels, colorTable, iras);
    }

    /**
     * Notification that the entire image changed.
     */
    protected final void setChangeRender() {
        // The color table is left alone, and only geometry and pixel transfer are redone.
        computeAFFINE = true;
        computeWWWL = true;
    }

    /**
     * Paint the dataset.
     *
     * @param g Graphics object
     */
    public final void render(Graphics g, Rectangle viewport) {

        Graphics2D g2 = (Graphics2D)g;
        boolean ft = false;
    
        long start = System.currentTimeMillis();
        // The color path uses no dirty flags or cached buffers and redraws srcImage on every call.
        // The viewport size is not recorded here.
        if (nChannels > 1) {
            // Color images are drawn directly by Java2D.
            AffineTransform srToVp = getAffineTransform();
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g2.drawRenderedImage(srcImage, srToVp);
        }
        else {

            // On the first render vpWidth and vpHeight are 0, so any nonzero viewport sets ft and
            // creates the drawable, the row buffer and the output image.
            if (vpWidth != viewport.width || vpHeight != viewport.height) {
                computeAFFINE = true;
                computeWWWL = true;
                ft = true;
            }
            vpWidth = viewport.width;
            vpHeight = viewport.height;
            int width = srcImage.getWidth();
            int height = srcImage.getHeight();
            int type = getPixelRepresentation();
            int bits = getBitsStored();

        
            if (computeAFFINE) {
                AffineTransform at = getAffineTransform();
                gu.calcInverse(at, inverse);
                inverse.getMatrix(itx);
                at.getMatrix(tx);
                
                // The drawable and row buffer are sized to the viewport and recreated only when
                // its size changes.
                if (ft) {
                    // The size of the viewport has changed.
                    // At this point we need to get a new drawable.
                    drawable = getDrawableFactory().createDrawable(bits, vpWidth, vpHeight);
                    rbuffer = new XpJPipeline.RowBuffer(vpWidth, vpHeight);
                }

                DataBuffer dataBuffer = XpImageData.getDataBuffer(srcImage);
                int dataType = dataBuffer.getDataType();
                if (dataType == DataBuffer.TYPE_USHORT || dataType == DataBuffer.TYPE_SHORT) {

                    if (ft || shortOutput==null) {
                        // Dropping the byte image makes a later switch back to byte data allocate
                        // a new one and repoint pixels. The byte branch does the same for
                        // shortOutput.
                        byteOutput = null;
                        shortOutput = new BufferedImage(vpWidth, vpHeight, BufferedImage.TYPE_USHORT_GRAY);
                        shortoutput = ((DataBufferUShort)XpImageData.getDataBuffer(shortOutput)).getData();
                        // This is marked LUMINANCE_USHORT for both signed and unsigned sources.
                        // Signedness reaches only the bilinear resamplers, through type.
                        pixels.setData(shortoutput, XpPixels.LUMINANCE_USHORT, bits, 
                                            0, shortoutput.length);
                    }

                    short [] sdata = null;
                    if (dataBuffer instanceof DataBufferUShort) {
                        sdata = ((DataBufferUShort)dataBuffer).getData();
                    }
                    else {
                        sdata = ((DataBufferShort)dataBuffer).getData();
                    }
            
                    if (getInterpolationHint() == RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR) {
                        // Use Nearest Neighbor Interpolation
                        nneighbor.doINNShortToShort(tx, itx, 
                                        sdata, dataOffset, 
                                        width, height, 
                                        shortoutput, vpWidth, vpHeight, (short)BG_VAL);
                    }
                    else {

                        // Angle of the inverse-transformed x axis, used to detect an upright image
                        double dx = itx[0]*1 + itx[2]*0;
                        double dy = itx[1]*1 + itx[3]*0;
                        double dotprod = dx*1 + dy*0;
                        // (dx, dy) is where the inverse maps the unit x vector, and deg is its
                        // angle to the x axis, in [0, 180]. Since deg is at most 180, degI is at
                        // most 1800000, so the modulo test passes only when degI is 0, i.e. the
                        // angle is under 0.0001 degrees.
                        double deg = Math.toDegrees(Math.acos(dotprod/Math.sqrt(dx*dx + dy*dy)));
                        int degI = (int)(deg * 10000);
                        boolean hE = false;
                        if ((degI % (360*10000))==0) {
                            // Here (dx, dy) is where the inverse maps (1, 1), and both must be
                            // positive for the upright path. For example, zoom 2 gives inverse m00
                            // = m11 = 0.5, so (0.5, 0.5) is upright. A vertical flip gives (0.5,
                            // -0.5) and takes the box path. A 90-degree rotation (deg 90) or a
                            // horizontal flip (deg 180) fails the test above.
                            dx = itx[0]*1 + itx[2]*1;
                            dy = itx[1]*1 + itx[3]*1;
                            if (dx > 0 && dy > 0) {
                                hE = true;
                            }
                        }
                
                        if (hE) {
                           XpJPipeline.doBilinearShortToShortUpright(tx, itx, sdata, 
                                                             dataOffset, width, height, 
                                                             type, bits, 
                                                             shortoutput, vpWidth, vpHeight, (short)BG_VAL);
                        }
                        else {
                            // Use BiLinear Interpolation
                            XpJPipeline.doBilinearShortToShortBox(tx, itx, sdata, 
                                                             dataOffset, width, height, 
                                                             type, bits, 
                                                             shortoutput, vpWidth, vpHeight, rbuffer, (short)BG_VAL);
                        }
                    
                    }
                    byteoutput = null;
                }
                else if (dataType == DataBuffer.TYPE_BYTE) {

                    if (ft || byteOutput==null) {
                        shortOutput = null;
                        byteOutput = new BufferedImage(vpWidth, vpHeight, BufferedImage.TYPE_BYTE_GRAY);
                        byteoutput = ((DataBufferByte)XpImageData.getDataBuffer(byteOutput)).getData();
                        pixels.setData(byteoutput, bits, 
                                            0, byteoutput.length);
                    }
                    byte [] binput = ((DataBufferByte)dataBuffer).getData();
                    // Byte sources are always resampled bilinearly, whatever the interpolation
                    // hint, over the full viewport bounds and with background 0 rather than
                    // BG_VAL.
                    XpJPipeline.doBilinearByteToByte(itx, 
                                                binput, dataOffset, width, height, 
                                                byteoutput, vpWidth, vpHeight, 0, vpWidth-1, 0, vpHeight-1, (byte)0);
                    shortoutput = null;
                }

                computeAFFINE = false;
            }

            boolean tableComputed = false;
            if (computeWWWL) {
                // Get the XpImageRenderAttributes
                XpImageRenderAttributes iras = getAttributes();
                // The table is refilled before computePixelTransfer reads it.
                if (computeCTABLE) {
                    fillColorTable(iras, colorTable);
                    computeCTABLE = false;
                }
                computePixelTransfer();
                computeWWWL = false;
                // Tells fuseIt that the base image changed and the layers must be blended again.
                tableComputed = true;
            }

            BufferedImage bo = fuseIt(drawable.getBufferedImage(), tableComputed);
            // A null transform is used because the drawable is already in viewport coordinates.
            g2.drawRenderedImage(bo, null);
        }
        long end = System.currentTimeMillis();
        sum += (end-start);
        times++;
    }

    /**
     * Returns output unchanged unless a combiner is set and there is more than one layer.
     * Otherwise it returns fusedImage, which is blended again only when the combiner changed, the
     * table was recomputed or the layers changed, and is reused as is otherwise.
     */
    private BufferedImage fuseIt(BufferedImage output, boolean computed) {

        BufferedImage out = output;

        XjFusionPixelCombiner pixelCombiner = getPixelCombiner();
        if (pixelCombiner != null && getNumImageLayers() > 1) {
            boolean imgLayersRenderAttrsChanged = isImageLayerRenderChange();
            if (cfpc != pixelCombiner || computed || imgLayersRenderAttrsChanged) {

                int width = output.getWidth();
                int height = output.getHeight();
                // The image is reallocated only when the size differs. Its type is copied from
                // output, and the cast below needs that type to be int-packed, or it throws
                // ClassCastException.
                if (fusedImage == null || width != fusedImage.getWidth() || height != fusedImage.getHeight())
                    fusedImage = new BufferedImage(width, height, output.getType());

                WritableRaster raster = fusedImage.getRaster();
                DataBufferInt dataBufferInt = (DataBufferInt)raster.getDataBuffer();
                int[] outData = dataBufferInt.getData();
           
                // blend the images layers using the color bytes.
                blendImageLayers(output, outData);
            
            }
            out = fusedImage;
            // Remembers the combiner just used, so switching combiners forces a new blend even
            // with no other change.
            cfpc = pixelCombiner;
        }
        return out;
    }

    /**
     * Renders every layer that has a frame into its offscreen renderer at viewport size, and
     * returns true if at least one was rendered. The pixel-transfer dirty flag is cleared even
     * when the list is null or empty.
     */
    protected boolean renderImageLayers() {
        boolean renderImageLayers = false;
        
        List imageLayers = getImageLayers();
        if (imageLayers != null) {
            for (int i=0, n=imageLayers.size(); i<n; i++) {
                XpImageLayer il = (XpImageLayer)imageLayers.get(i);
                if (il.frame==null)
                    continue;

                il.resizeOffscreenRenderer(vpWidth, vpHeight);

                XpOffscreenRenderer orr = il.getOffscreenRenderer();

                calcCorners(il.frame.getSlice(), ul, ur, br);
            
                orr.setImage(il.frame, ul, ur, br);
                il.loadImagePixelAttributes();
                orr.refresh();
                orr.render(getInterpolationHint());
                
                renderImageLayers = true;
            }
        }
        setPixelTransferDirty(false);
        return renderImageLayers;
    }
   

    private void calcCorners(XpSlice isl, Point2D ul, Point2D ur, Point2D br) {

        // isl is the slice of the image layer to be drawn

        XpSlice slc = getFrame().getSlice(); // primary slice being drawn

        int wid = isl.width;
        int hgt = isl.height;

        // Get the RAS-to-img transform:
        CTransform img2ras = slc.getImageToRasTransform();
        CTransform ras2img = img2ras.inverse();

        // Get the img-to-display transform:
        AffineTransform as = getAffineTransform();
        img2disp.load(as);

        // The result in ras2disp is used below to take the layer's RAS points to the display.
        ras2img.leftMultiply(img2disp, ras2disp);


        // Compute the display coords given the RAS coords of the
        //   upper-left(ul), the "column" unit vector* the width and
        //   the "row" unit vector* the height.
        //   * a "unit vector" for a slice is a vector pointing
        //     along the increase of row or column ndx with length
        //     equal to pixel size.  For example, for a normal DICOM
        //     axial slice, as you move right along an image's row,
        //     the X-coordinate representing the patient's right-to-left
        //     axis increases, therefore as the column-ndx increases,
        //     so does X (the I vector for that slice has length equal
        //     to the pixel size and is pointing in the +X direction of
        //     the patient.)  As you increase row-ndx (i.e. move down the
        //     image) the patient's Y axis (anterior-to-posterior)
        //     decreases, therefore the J vector points in the -Y dir.

        ras_pt.scaleAdd(-isl.pixelSizeX*0.5, isl.I, isl.ul);
        ras_pt.scaleAdd(-isl.pixelSizeY*0.5, isl.J, ras_pt);

        ras2disp.transform(ras_pt, disp_pt); // returns in disp_pt
        ul.setLocation(disp_pt.x, disp_pt.y);

        // Adds wid pixels along I. With pixelSizeX 0.5 and 512 columns the scale is 256.
        ras_pt.scaleAdd(isl.pixelSizeX*wid, isl.I, ras_pt);
        ras2disp.transform(ras_pt, disp_pt); // returns in disp_pt
        ur.setLocation(disp_pt.x, disp_pt.y);

        // Continues from the ur point, so br is ur plus hgt pixels along J.
        ras_pt.scaleAdd(isl.pixelSizeY*hgt, isl.J, ras_pt);
        ras2disp.transform(ras_pt, disp_pt); // returns in disp_pt
        br.setLocation(disp_pt.x, disp_pt.y);


    }


    

    /**
     * dispose
     * Releases the drawable.
     */
    public void dispose() {
        // Only the drawable is released. Output images, the row buffer and the source image stay
        // referenced.
        drawable = null;
    }

}
