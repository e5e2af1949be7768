/*
 * Paints a 2D image into a Swing component, with zoom, rotation, stretch, clipping, image
 * operations and blended image layers. paint remembers the component and calls paintAWT. paintAWT
 * either fills the background and draws an optional message, or loads the pixel data once and then
 * calls renderImage. Loading runs the attribute's image-operation chain and passes the result to
 * the subclass through newImageCB. renderImage rebuilds the image-to-viewport affine only when
 * transformDirty is set or the viewport changed, applies image-space and component-space clips,
 * lets the subclass draw through render, and then restores the clip.
 */
package com.ge.med.terra.jami.render;

import com.ge.med.idc.XjFusionPixelCombiner;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.CTransform;
import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.XpGeomUtils;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpImageLayer;
import com.ge.med.terra.jami.XpImageOrientation;
import com.ge.med.terra.jami.XpLog;
import com.ge.med.terra.jami.XpPropertiesManager;
import com.ge.med.terra.jami.XpSlice;
import com.ge.med.terra.jami.filter.XpImageOp;
import com.ge.med.terra.jami.image.XpImage2DModel;
import com.ge.med.terra.jami.image.XpImageData;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.RenderedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

/** A 2D image renderer.
 *
 *   <h4>Specification and Requirements Analysis</h4>
 *   Supports transform/rotate/stretching of a 2D image.
 */
public abstract class XpImage2DRenderer extends ComponentUI
{

    // Scale factors applied around clipping when the clip nudge is needed

    public final double ZOOM_NUDGE = 1.000000000001;
    /**
     * Close to the reciprocal of ZOOM_NUDGE, so the scale set in applyClip and the one set in
     * clearClip together leave the Graphics transform almost unchanged.
     */
    public final double INV_NUDGE  = 0.9999999999989999;

    /** The message to render if no image has been set. If null no message
     * is displayed.
     */
    private static final String noImageMessage =
        XpPropertiesManager.getProperty( "jami.noimage.message" );


    /** The font family name to use for displaying the "No Image" message.
     * Defaults to "Monospaced".
     */
    private static final String emptyFontName =
        XpPropertiesManager.getProperty( "jami.noimage.fontname",
                                         "Monospaced" );

    /** The font size to use for displaying the "No Image" message.
     * Defaults to 16 points.
     */
    private static final int emptyFontSize =
        Integer.parseInt(
            XpPropertiesManager.getProperty( "jami.noimage.fontsize",
                                             "16" ) );

    /** The "No Image" message font.
     */
    private static final Font emptyMsgFont =
        new Font( emptyFontName,
                  Font.BOLD | Font.ITALIC,
                  emptyFontSize );

    /**
     * OpenGL clip commands are not performing the same as source clipping
     * with JDK 1.4.2 (Java Bug 4887054). A nudge to the concatenated
     * OpenGL image affine fixes the problem.
     */

    public static boolean needClipNudge = false;

    /**
     * Pipeline stage id for the window width/level stage.
     */
    public static final int WWWL_STAGE = 0;

    /**
     * Incremented for every renderer created to give each one a unique id.
     */
    private static int renderIdPool = 0;

    /** The default drawable factory. */
    private static XpDrawableFactory defaultFactory =
                           new DefaultDrawableFactory();

    /**
     * Screen dots per inch override read from jami.dotsperinch; 0 means unset, and
     * calcAffineTransform then asks the component's toolkit for the screen resolution.
     */
    private static double DPINCH = 0;

    /**
     * When set, the image and clip borders are drawn after rendering.
     */
    public static boolean removeSawtooth = false;

    /**
     * Runs once at class load, so needClipNudge, DPINCH and removeSawtooth apply to every renderer
     * in the process.
     */
    static
    {
        // The default keeps indexOf from running on null when the property is missing.
        String javaVersion = XpPropertiesManager.getProperty( "java.vm.version", "XXX" );

        // A substring match, so any version string that contains this sequence turns the nudge on.
        if (javaVersion.indexOf( "1.4.2" ) != -1)
        {
            XpLog.logger().info(
                "--- MUST APPLY CLIP/ZOOM NUDGE Java Bug(4887054): " + javaVersion ) ;
            needClipNudge = true;
        }

        // A value that does not parse as a double throws NumberFormatException here, during class
        // initialization.
        String dpiStr = XpPropertiesManager.getProperty( "jami.dotsperinch" );
        if (dpiStr != null)
        {
            DPINCH = Double.parseDouble( dpiStr );

            XpLog.logger().config( "JAMI: Overriding Screen Dots/Inch with: " + DPINCH );
        }
        // Only the exact, case-sensitive string "true" enables border drawing.
        if (XpPropertiesManager.getProperty( "jami.removeSawtooth", "false" ).compareTo( "true" ) == 0)
        {

            removeSawtooth = true;
        }

    }

    /**
     * Forces computeTransform to rebuild the affine on the next render; set by new attributes, a
     * size change or a fit-to-viewport toggle.
     */
    private boolean transformDirty               = true;
    /**
     * Starts true so the first renderImageLayers reloads the layer pixel attributes;
     * renderImageLayers clears it at its end.
     */
    private boolean pixelTransferDirty           = true;
    /**
     * A private copy of the last viewport used, compared in computeTransform to detect resizes.
     */
    private Rectangle lastViewport               = new Rectangle();
    /**
     * True only during a render pass in which computeTransform rebuilt the transform; subclasses
     * read it through didTransformOp.
     */
    private boolean _didTransformOp              = false;
    /**
     * Holds the image width and height, the render attributes, the affine model.tx with its
     * CTransform copy, and the layer list.
     */
    private XpImage2DModel model                 = new XpImage2DModel();
    /**
     * A clip in component (viewport) coordinates, applied directly to the Graphics.
     */
    private Shape clipShape                      = null;
    /**
     * A clip in image coordinates, applied while the Graphics is under the image affine.
     */
    private Shape imageClipShape                 = null;
    private Object interpolationHint             = RenderingHints.VALUE_INTERPOLATION_BILINEAR;
    /**
     * The current image; while it is null, paintAWT draws only the background and message.
     */
    private XpImage image                        = null;
    private XpGeomUtils gu                       = new XpGeomUtils();
    /**
     * A private copy of the attribute operation list, compared element by element in
     * setImageRenderAttributes to decide whether pixels must be reprocessed.
     */
    private List currentOpList                   = new ArrayList();
    /**
     * opImg1 and opImg2 are ping-pong buffers for doImageOperations, kept across calls while the
     * source size stays the same.
     */
    private BufferedImage opImg1                 = null;
    private BufferedImage opImg2                 = null;
    private XpDrawableFactory drwFactory         = defaultFactory;
    /**
     * When false, fillColorTable returns without touching the colour table.
     */
    private boolean wwwlStage                    = true;
    /**
     * Passed to the affine calculation to choose whether the image is scaled to fit the viewport.
     */
    private boolean fitToViewport                = true;

    private int rendererId                       = 0;
    private double azimuth                       = 0.0;

    /** Bits allocated if available in the pixel data, -1 otherwise. */
    private int bitsAllocated                    = 0;

    /** Bits stored if available in the pixel data, -1 otherwise. */
    private int bitsStored                       = 0;

    /** Pixel representation ( 0 = unsigned, 1 = signed ). */
    private int pixelRepresentation              = 1;

    /** Pixel padding value. */
    private int pixelPaddingValue                = 0;

    /** Last render time in millisecs. */
    private long lastRenderTimeStamp             = 0L;

    /** Draw area. */
    private Rectangle viewport                   = new Rectangle();

    /**
     * Reset to false by every loadXpImage; paintAWT then loads the pixels lazily on the next
     * paint.
     */
    private boolean pixelsLoaded = false;
    /**
     * Holds the colour overrides from the colour model and fills the window width/level colour
     * table.
     */
    private PixelWindowing pixwin          = new PixelWindowing();
    /**
     * Set on each paint; while it is null, getBackground returns black and millimetre presentation
     * mode is skipped.
     */
    private Component component             = null;

    /**
     * Only stored and returned; nothing in this class reads it.
     */
    private int imageLayer = 0;
    /**
     * While null, blendImageLayers leaves the destination pixels untouched.
     */
    private XjFusionPixelCombiner fpc = null;

    /**
     *  Constructor
     */
    public XpImage2DRenderer() {
        // Field initializers, including the clip point arrays declared further down, run before
        // this body, so the arrays are already allocated when the loop fills them.
        super();
        // Takes the current pool value and then advances it, so the first renderer gets 0, the
        // next 1, and so on.
        rendererId = renderIdPool++;

        /** initialize clipping points */
        for (int i = 0; i < ptsClippedArea.length; i++) {
            ptsClippedArea[i] = new Point2D.Double();
            ptsImgBorder[i] = new Point2D.Double();
        }
    }

    public final int getRendererId() {
        return rendererId;
    }

    /**
     * Uses the painted component's background once paint has run, and black before that.
     */
    public final Color getBackground() {
        if (component != null) {
            return component.getBackground();
        }

        return Color.black;
    }

    /**
     * A no-op hook for subclasses that hold resources.
     */
    public void dispose() {
    }

    /**
     * Only WWWL_STAGE is recognised; any other stage id is ignored.
     */
    public final void configPipeline(int stageId, boolean enable) {
        switch (stageId) {
        case WWWL_STAGE:
            wwwlStage = enable;
            break;
        /// TODO colormap
        }
    }

    /**
     * True when any of the four clip sources is set: the renderer's own image and component clips,
     * or the attribute's image and component clips. Null attributes count as having no clips.
     */
    public final boolean isClip() {
        Shape attrImgClip = null;
        Shape attrClip = null;

        if (model.attributes != null) {
            attrImgClip = model.attributes.getImageClip();
            attrClip = model.attributes.getClipShape();
        }

        if ((imageClipShape == null) && (attrImgClip == null) &&
            (clipShape == null) && (attrClip == null)) {
            return false;
        }

        return true;
    }

    /**
     * A single slot filled by applyClip and restored by clearClip, so applyClip and clearClip
     * calls must not be nested.
     */
    private Shape saveClip = null;

    /**
     * Applies clip to the Graphics configuration
     * @param g
     */
    public final void applyClip(Graphics2D g) {

        // TODO optimize the clipping with current context clip
        //      we clip intersect shapes with the current context

        saveClip = g.getClip(); //  save current

        // The attribute clips are read fresh on each call, so changing the attributes between
        // applyClip and clearClip changes what isClip reports in clearClip.
        Shape attrImgClip = null;
        Shape attrClip = null;

        if (model.attributes != null) {
            attrImgClip = model.attributes.getImageClip();
            attrClip = model.attributes.getClipShape();
        }

        // Graphics.clip interprets a shape in the current user space. Concatenating the image
        // affine first lets image-coordinate shapes land on the right pixels; the inverse then
        // returns the Graphics to component space.
        if ((imageClipShape != null) || (attrImgClip != null)) {

            // Must already hold the current mapping, which is why renderImage calls
            // computeTransform before applyClip.
            AffineTransform img_tx = getAffineTransform();

            // handle the image clip in rendered image coords
            gu.calcInverse(img_tx, inv_tx);
            g.transform(img_tx);

            if (imageClipShape != null) {
                g.clip(imageClipShape);
            }

            if (attrImgClip != null) {
                g.clip(attrImgClip);
            }

            // inv_tx was computed from img_tx above, so this undoes exactly the transform added
            // before the clips.
            g.transform(inv_tx);

        }

        // handle the clip shapes in component coords

        if (clipShape != null) {
            // Clips intersect, so the visible area is the overlap of every clip that is set.
            g.clip(clipShape);
        }

        if (attrClip != null) {
            g.clip(attrClip);
        }

        // Scales only when some clip is set, which matches clearClip, because clearClip unscales
        // only when isClip is true.
        if (needClipNudge
            &&
            ((clipShape != null) || (imageClipShape != null) || (attrImgClip != null) ||
             (attrClip != null)))
        {
            g.scale(ZOOM_NUDGE, ZOOM_NUDGE);
        }
    }

    // We calculate and save the clip points since calculating them again
    // is expensive creating short term objects
    // TODO - compute the clip points for only when the clip shape changes

    private double[] dPtCoords = new double[6];
    /**
     * Four corners each, filled by calcClipPoints and calcImageBorder and drawn by drawBorders as
     * closed quadrilaterals.
     */
    private Point2D[] ptsClippedArea = new Point2D[4];
    private Point2D[] ptsImgBorder = new Point2D[4];

    /**
     * Walks imageClipShape's outline already mapped into viewport coordinates through the image
     * affine. It stores each move or line end point in order and ignores curve and close segments.
     * It expects at most four such points, the length of the target array.
     */
    private void calcClipPoints(Point2D[] dPtClippedArea) {
        AffineTransform img_tx = getAffineTransform();
        PathIterator pit = imageClipShape.getPathIterator(img_tx);
        int idx = 0;

        while (!pit.isDone()) {
            int type = pit.currentSegment(dPtCoords);

            switch (type) {
            case PathIterator.SEG_MOVETO:
                dPtClippedArea[idx].setLocation(dPtCoords[0], dPtCoords[1]);
                idx++;
                break;
            case PathIterator.SEG_LINETO:
                dPtClippedArea[idx].setLocation(dPtCoords[0], dPtCoords[1]);
                idx++;
                break;
            }

            pit.next();
        }
    }

    /**
     * A 2-pixel stroke used only for the sawtooth border lines.
     */
    private Stroke STROKE_OUTER = new BasicStroke(2.0f);

    /**
     * Scratch corner points reused by calcImageBorder so no objects are created per render.
     */
    private CPoint cpImg1 = new CPoint((byte) 1);
    private CPoint cpImg2 = new CPoint((byte) 1);
    private CPoint cpImg3 = new CPoint((byte) 1);
    private CPoint cpImg4 = new CPoint((byte) 1);

    private CPoint cpImg = new CPoint((byte) 0);

    /**
     * Draws the closed outlines of the clip area and the image border. Edge i joins point i to
     * point (i + 1) % 4, so for i = 3 the edge returns to point 0. Colour, stroke and antialiasing
     * are left set on g afterwards.
     */
    private void drawBorders(Graphics2D g) {
        g.setColor(Color.black);
        g.setStroke(STROKE_OUTER);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                           RenderingHints.VALUE_ANTIALIAS_ON);

        Line2D l = new Line2D.Double();

        for (int i = 0; i < ptsImgBorder.length; i++) {
            // Without an image clip, ptsClippedArea holds no fresh points, so its outline is
            // skipped.
            if (imageClipShape != null) {
                l.setLine(ptsClippedArea[i].getX(),
                          ptsClippedArea[i].getY(),
                          ptsClippedArea[(i + 1) % ptsClippedArea.length].getX(),
                          ptsClippedArea[(i + 1) %
                                         ptsClippedArea.length].getY());
                g.draw(l);
            }

            l.setLine(ptsImgBorder[i].getX(),
                      ptsImgBorder[i].getY(),
                      ptsImgBorder[(i + 1) % ptsImgBorder.length].getX(),
                      ptsImgBorder[(i + 1) % ptsImgBorder.length].getY());
            g.draw(l);
        }
    }


    /**
     * Maps the four corners of the pixel data bounds through model.transform in the order
     * top-left, top-right, bottom-right, bottom-left. For example, a 512 by 512 image at the
     * origin gives (0,0), (512,0), (512,512) and (0,512) before mapping. That order makes
     * drawBorders trace the rectangle edges.
     */
    private void calcImageBorder(Point2D[] dPtImage) {
        double imgx0 = getImage().getMinX();
        double imgx1 = getImage().getMinX() + getImage().getWidth();
        double imgy0 = getImage().getMinY();
        double imgy1 = getImage().getMinY() + getImage().getHeight();

        cpImg1.x = imgx0;
        cpImg1.y = imgy0;
        cpImg2.x = imgx1;
        cpImg2.y = imgy0;
        cpImg3.x = imgx1;
        cpImg3.y = imgy1;
        cpImg4.x = imgx0;
        cpImg4.y = imgy1;

        // getTransform is the CTransform loaded from model.tx in computeTransform, so these points
        // match the drawn image.
        getTransform().transform(cpImg1, cpImg);
        dPtImage[0].setLocation(cpImg.x, cpImg.y);

        getTransform().transform(cpImg2, cpImg);
        dPtImage[1].setLocation(cpImg.x, cpImg.y);

        getTransform().transform(cpImg3, cpImg);
        dPtImage[2].setLocation(cpImg.x, cpImg.y);

        getTransform().transform(cpImg4, cpImg);
        dPtImage[3].setLocation(cpImg.x, cpImg.y);
    }

    /**
     * Restores the clip saved by applyClip and undoes the clip nudge.
     *
     * @param g Graphics
     */
    public final void clearClip(Graphics2D g) {
        // Must run after applyClip on the same Graphics. If no clip is set, applyClip neither
        // clipped nor scaled, so there is nothing to undo.
        if (isClip()) {
            g.setClip(saveClip);

            if (needClipNudge) {
                g.scale(INV_NUDGE, INV_NUDGE);
            }
        }
    }

    /**
     * Callback invoked when a setting affecting the rendering changes.
     */
    protected void setChangeRender() {
    }

    /**
     * Computes the transform, applies the clips and renders the image
     * into the viewport.
     */
    public final void renderImage(Graphics gc, Rectangle viewport) {
        Graphics2D g = (Graphics2D) gc;

        // With no pixel data nothing is drawn and the timestamp is not updated.
        if (getImage() != null) {
            // Runs before applyClip because the image clip is applied under the affine computed
            // here.
            computeTransform(viewport);

            // apply clip must return a boolean or other state
            if (isClip()) {
                // Clearing the whole viewport before clipping keeps the areas outside the clip
                // from showing stale content.
                g.setColor(getBackground());
                g.fillRect(0, 0, viewport.width, viewport.height);
            }

            // The order matters: clip, draw, optional borders, then clearClip restores the saved
            // clip and undoes the nudge.
            applyClip(g);
            render(g, viewport);

            // TODO - only compute if it changed

            if (removeSawtooth) {
                // The clip outline is recomputed only when an image clip exists; the image border
                // is always recomputed.
                if (imageClipShape != null) {
                    calcClipPoints(ptsClippedArea);
                }

                calcImageBorder(ptsImgBorder);
                drawBorders(g);
            }

            clearClip(g);
            lastRenderTimeStamp = System.currentTimeMillis();
        }
    }

    /**
     * Draws the image given the calculated transform based on the
     *  viewport.
     *
     * @param gc Graphics context
     * @param viewport The drawable area.
     */
    abstract public void render(Graphics gc, Rectangle viewport);

    /** renderer supplied attributes. */
    public final void setImageRenderAttributes(XpImageRenderAttributes attributes) {
        // Marks the transform dirty and notifies subclasses. Then the operation lists are compared
        // by element identity; only a change copies the list and reprocesses the pixels.
        // attributes must not be null, since its operation list is read.
        model.attributes = attributes;
        transformDirty = true;
        newImageRenderAttributesCB(attributes);

        if (!sameList(currentOpList, attributes.getImageOperations()))
        {
            assignList(currentOpList, attributes.getImageOperations());
            loadPixelData();
        }
    }

    /**
     * Hook called with each new attribute set and on fit-to-viewport changes.
     */
    public void newImageRenderAttributesCB(XpImageRenderAttributes attributes) {
    }

    public final XpImageRenderAttributes getImageRenderAttributes() {
        return model.attributes;
    }

    /**
     * Number 0 is the base image, and number n from 1 up maps to layer n - 1. For example,
     * imageNum 2 reads the layer at index 1. A number greater than the layer count returns null.
     */
    public XpImagePixelAttributes getImagePixelAttributes(int imageNum) {
        if (imageNum == 0) {
            return model.attributes.getImagePixelAttributes();
        }
        else if (imageNum <= model.imgLayers.size()) {
            XpImageLayer layer = (XpImageLayer) model.imgLayers.get(imageNum -
                                                                    1);
            return layer.getImagePixelAttributes();
        }

        return null;
    }

    /**
     * Marks the pixel transfer dirty and reapplies the current render attributes.
     */
    public void refreshImageRenderAttributes() {
        // Layers reload their pixel attributes on their next render. Reapplying the same
        // attributes marks the transform dirty; pixels are reprocessed only if the operation list
        // differs from the saved copy.
        pixelTransferDirty = true;
        setImageRenderAttributes(model.attributes);
    }

    public void refreshImage() {
        // Unlike setImage, this reloads even when the image is the same object: it rereads size
        // and pixel values and clears pixelsLoaded so the next paint reprocesses the pixels.
        loadXpImage(image);
    }

    public final long getRenderTimeStamp() {
        return lastRenderTimeStamp;
    }

    /**
     * Saves the colour model overrides, marks the transform dirty and pixels loaded, then runs the
     * operation chain on the raw pixel data and passes the result to newImageCB.
     */
    private void loadPixelData() {
        XpImage laure = image;

        if (laure != null)
        {
            RenderedImage img = laure.getPixelData();

            ColorModel cmod = img.getColorModel();

            // save b/w color overrides

            pixwin.loadColorOverrides(cmod);

            transformDirty = true;
            pixelsLoaded = true;
            newImageCB(doImageOperations(img));
        }
    }

    // called from loadXpImage(...) when the image is cleared

    protected void cleanImage() {
    }

    /**
     * Records the new image's slice size, azimuth and pixel description values, and marks the
     * transform dirty if the size changed. It then stores the image, clears pixelsLoaded and
     * refreshes each layer's offscreen renderer. A null image calls cleanImage and keeps the
     * previous pixel description values.
     */
    private void loadXpImage(XpImage aLaureImage) {
        if (aLaureImage != null) {
            // The -99 sentinel means no previous image, so any real new size differs and the
            // transform is marked dirty.
            int oldwidth = -99;
            int oldheight = -99;

            if (image != null) {
                XpSlice dcmSlice = image.getSlice();
                oldwidth = dcmSlice.width;
                oldheight = dcmSlice.height;
            }

            XpSlice newSlice = aLaureImage.getSlice();

            if ((oldwidth != newSlice.width) || (oldheight != newSlice.height)) {
                transformDirty = true;
            }

            azimuth = aLaureImage.getAzimuth();

            model.width  = newSlice.width;
            model.height = newSlice.height;

            /** Bits Allocated value found. */
            boolean bitsAllocatedFound     = false;

            /** Bits Stored value found. */
            boolean bitsStoredFound        = false;

            /** Pixel Representation value found. */
            boolean pixelRepresentationFound = false;

            /** Pixel Padding value found. */
            boolean pixelPaddingFound      = false;

            if (aLaureImage instanceof XpDicomObject) {
                XpDicomObject dobj = (XpDicomObject) aLaureImage;
                // A getValue result of 0 is taken as found; the value is then read from the
                // element's value field.
                bitsAllocatedFound     = 0 == dobj.getValue(pixvalues[0]);
                bitsStoredFound        = 0 == dobj.getValue(pixvalues[1]);
                pixelRepresentationFound = 0 == dobj.getValue(pixvalues[2]);
                pixelPaddingFound      = 0 == dobj.getValue(pixvalues[3]);

                if (bitsAllocatedFound) {
                    // Concatenating with an empty string turns whatever the value object is into
                    // text for parsing.
                    String bastr = "" + pixvalues[0].value;

                    try {
                        bitsAllocated = Integer.parseInt(bastr);

                        // A zero or negative value is treated as not found and is replaced by -1
                        // below.
                        if (bitsAllocated <= 0) {
                            bitsAllocatedFound = false;
                        }
                    }
                    catch (NumberFormatException e) {
                        bitsAllocatedFound = false;
                    }
                }

                if (bitsStoredFound) {
                    String bstr = "" + pixvalues[1].value;

                    try {
                        bitsStored = Integer.parseInt(bstr);

                        if (bitsStored <= 0) {
                            bitsStoredFound = false;
                        }
                    }
                    catch (NumberFormatException e) {
                        bitsStoredFound = false;
                    }
                }

                if (pixelRepresentationFound)
                {
                    String prstr = "" + pixvalues[2].value;

                    try {
                        pixelRepresentation = Integer.parseInt(prstr);
                    }
                    catch (NumberFormatException e) {
                        pixelRepresentationFound = false;
                    }
                }

                if (pixelPaddingFound) {
                    String ppstr = "" + pixvalues[3].value;

                    try {
                        pixelPaddingValue = Integer.parseInt(ppstr);
                    }
                    catch (NumberFormatException e) {
                        pixelPaddingFound = false;
                    }
                }
            }

            // Each of the four fields is reassigned on every non-null load, either from a parsed
            // value or from these defaults. -1 makes getBitsAllocated and getBitsStored fall back
            // to the colour model.
            if (bitsAllocatedFound == false) {
                bitsAllocated = -1;
            }

            if (bitsStoredFound == false) {
                bitsStored = -1;
            }
            
            if ( pixelRepresentationFound == false ) {
                pixelRepresentation = 1;
            }
            
            if ( pixelPaddingFound == false ) {
                // -2000 is the value getPixelPaddingValue reports when the image gives none.
                pixelPaddingValue = -2000;
            }

        } else {
            cleanImage(); // image is null
        }

        image = aLaureImage;
        pixelsLoaded = false;

        // Refreshes each existing offscreen renderer so the layers follow the new base image.
        List imgLayers = model.imgLayers;

        if ( imgLayers != null )
        {
            int size = imgLayers.size();

            for ( int i=0; i<size; i++ )
            {
                XpImageLayer imgLay = (XpImageLayer)imgLayers.get( i );

                XpOffscreenRenderer offr = imgLay.getOffscreenRenderer();

                // TODO - refresh based on attribute change ( w/l, colormap )
                if ( offr != null )
                    offr.refresh();

            }


        }
    }

    public final double getAzimuth() {
        return azimuth;
    }

    /**
     * Defaults to an identity rescale, since a value times 1 plus 0 is unchanged.
     */
    public final double getRescaleSlope() {
        if (image != null) {
            return image.getRescaleSlope();
        }

        return 1.0;
    }

    public final double getRescaleIntercept() {
        if (image != null) {
            return image.getRescaleIntercept();
        }

        return 0.0;
    }

    /** May be called with either an XpImage or RenderedImage. */
    public final void setImage(XpImage anImage) {
        // The same object is ignored; refreshImage reloads it instead.
        if (anImage == image) {
            return;
        }

        loadXpImage(anImage);
    }

    public final List getImageLayers()
    {
        return model.imgLayers;
    }

    /**
     * Counts the base image plus the layers, so a null layer list gives 1.
     */
    public int getNumImageLayers ()
    {
        if ( model.imgLayers == null )
            return 1;

        return 1 + model.imgLayers.size();
    }

    /**
     * Stores the caller's list itself; nothing is marked dirty, so existing offscreen renderers
     * stay as they are.
     */
    public final void setImageLayers(List laureImages) {
        model.imgLayers = laureImages;
    }

    /**
     * Scratch points reused by renderImageLayers for corner calculations.
     */
    private CPoint ras_pt = new CPoint((byte) 2);
    private CPoint tempImg = new CPoint((byte) 0);

    /**
     * For each layer with a frame, creates an offscreen renderer on first use, sized to the base
     * image and with the frame's corners placed in base image coordinates. Later calls only reload
     * the layer pixel attributes when pixelTransferDirty is set. Every such layer is rendered. The
     * result is true if any layer rendered, and pixelTransferDirty is cleared in every case.
     */
    protected boolean renderImageLayers() {
        List imgLayers = model.imgLayers;
        boolean rendered = false;

        if (imgLayers != null  &&  image != null) {
            int nimgs = imgLayers.size();

            for (int idx = 0; idx < nimgs; idx++) {
                XpImageLayer imgLay =
                    (XpImageLayer) imgLayers.get(idx);
                XpImage frame = null;

                if ((frame = imgLay.frame) != null) {
                    XpOffscreenRenderer offr = imgLay.getOffscreenRenderer();

                    if ( offr == null )
                    {
                        int width = model.width;
                        int height = model.height;

                        XpSlice img_slice = image.getSlice();
                        imgLay.resizeOffscreenRenderer(width, height);

                        offr = imgLay.getOffscreenRenderer();

                        XpSlice frm_slice = frame.getSlice();

                        // we use an inverse matrix because we want to play
                        // with tile coords then convert to image coords

                        CTransform img_inv = img_slice.getImageToRasTransform().inverse();

                        // calculate the upper left coordinate

                        ras_pt.scaleAdd( -0.5 * frm_slice.pixelSizeX, frm_slice.I, frm_slice.ul );
                        ras_pt.scaleAdd( -0.5 * frm_slice.pixelSizeY, frm_slice.J, ras_pt );
                        // The inverse of the base image-to-RAS transform maps the frame corner
                        // into base image pixel coordinates.
                        img_inv.transform( ras_pt, tempImg );
                        java.awt.geom.Point2D.Double ul = new java.awt.geom.Point2D.Double( tempImg.x, tempImg.y );

                        // calculate the upper right coordinate

                        ras_pt.scaleAdd( (double)frm_slice.width * frm_slice.pixelSizeX, frm_slice.I );
                        img_inv.transform( ras_pt, tempImg );
                        java.awt.geom.Point2D.Double ur = new java.awt.geom.Point2D.Double( tempImg.x, tempImg.y );

                        // calculate the lower left coordinate

                        ras_pt.scaleAdd( -(double)frm_slice.width * frm_slice.pixelSizeX, frm_slice.I );
                        ras_pt.scaleAdd( (double)frm_slice.height * frm_slice.pixelSizeY, frm_slice.J );
                        img_inv.transform( ras_pt, tempImg );
                        java.awt.geom.Point2D.Double ll = new java.awt.geom.Point2D.Double( tempImg.x, tempImg.y );

                        // The three corners fix the frame's position, rotation and scale relative
                        // to the base image.
                        offr.setImage( frame, ul, ur, ll );

                        imgLay.loadImagePixelAttributes();

                    }
                    else
                    {
                        if ( isPixelTransferDirty() )
                        {
                            imgLay.loadImagePixelAttributes();
                        }

                    }

                    offr.render(getInterpolationHint() );
                    // The returned raster is not kept here; blendImageLayers fetches it again from
                    // the offscreen renderer.
                    offr.getRaster();

                    rendered = true;

                }
            }
        }

        setPixelTransferDirty( false );

        return rendered;
    }

    /**
     * Returns true as soon as any layer's offscreen renderer reports a pixel transfer; layers
     * without a renderer are skipped.
     */
    public boolean isImageLayerRenderChange ()
    {
        List imgLayers = model.imgLayers;

        if  ( imgLayers != null )
        {
            int size = imgLayers.size();

            for ( int i=0; i<size; i++ )
            {
                XpImageLayer imgLay = (XpImageLayer)imgLayers.get( i );
                XpOffscreenRenderer inv = imgLay.getOffscreenRenderer();

                if ( inv != null  &&  inv.isPixelTransfer() )
                    return true;
            }
        }

        return false;
    }

    /**
     * Slot 0 holds the base image pixels and slot i + 1 holds layer i. It is reallocated only when
     * the count changes; for example, 2 layers give length 3.
     */
    private int[][] img_layers                = null;

    /**
     * Does nothing unless a pixel combiner and a layer list are set. It renders the layers,
     * gathers their rasters and uses dst_bimg's int buffer as the base. It blends into
     * blend_dst_pixels when any layer rendered, and otherwise copies the base pixels unchanged.
     */
    public final void blendImageLayers( BufferedImage dst_bimg, int[] blend_dst_pixels )
    {
        List imgLayers = model.imgLayers;

        if ((fpc != null) && (imgLayers != null))
        {
            boolean bl_rendered = renderImageLayers(); // imgLayers != null

            int lcount = imgLayers.size();
            int icount = lcount + 1; // add the source image
            int width = dst_bimg.getWidth();
            int height = dst_bimg.getHeight();

            if ((img_layers == null) || (img_layers.length != icount))
            {
                img_layers = new int[icount][];
            }

            for (int i = 0; i < lcount; i++)
            {
                XpImageLayer img_lay = (XpImageLayer) imgLayers.get(i);
                XpImage laure_img = null;

                if ((laure_img = img_lay.frame) != null)
                {
                    XpOffscreenRenderer offr = img_lay.getOffscreenRenderer();
                    // A layer whose frame is null leaves its slot as it was: null in a fresh
                    // array, or the previous raster otherwise.
                    img_layers[ i + 1 ] = offr.getRaster();
                }
            }

            DataBuffer dbuf = dst_bimg.getRaster().getDataBuffer();

            if (dbuf instanceof DataBufferInt)
            {
                // TODO adjust imp to BufferImage.TYPE_INT_RGB so we can
                //      always get to the DataBufferInt buffer

                img_layers[ 0 ] = ((DataBufferInt)dbuf).getData();

                if (bl_rendered)
                {
                    fpc.blendRGB(img_layers, width, height, blend_dst_pixels);
                }

                else
                {
                    // The copy length is taken from blend_dst_pixels, so the destination must not
                    // be longer than the base buffer.
                    System.arraycopy(img_layers[ 0 ], 0, blend_dst_pixels, 0, blend_dst_pixels.length );
                }

            }

            else
            {
                // TODO write non INT case
            }

        }
    }

    public final XpImage getFrame() {
        return image;
    }

    /** In this case the render is the same */
    public final void setImage(RenderedImage awtImage) {
        // Bypasses the XpImage path: the image field, pixelsLoaded and the pixel description
        // values stay as they are. The size and azimuth come from the given image, whose operation
        // result goes straight to newImageCB.
        model.width = awtImage.getWidth();
        model.height = awtImage.getHeight();
        transformDirty = true;
        azimuth = 0;

        newImageCB(doImageOperations(awtImage));
    }

    /**
     * Receives the processed pixels every time an image or its operation list is (re)loaded.
     */
    abstract public void newImageCB(RenderedImage src);

    /**
     * Applies the saved operations in order using two reusable buffers. Each buffer is reallocated
     * only when missing or of a different size, and opImg2 only when there are two or more
     * operations. An empty list returns src itself. Otherwise the result is the buffer last
     * written.
     */
    private RenderedImage doImageOperations(RenderedImage src) {
        int w = src.getWidth();
        int h = src.getHeight();

        RenderedImage result = src;
        int ntrans = currentOpList.size();

        if (ntrans > 0) {
            boolean alloc = false;

            if (opImg1 != null) {
                int ow = opImg1.getWidth();
                int oh = opImg1.getHeight();

                if ((ow != w) || (oh != h)) {
                    alloc = true;
                }
            }
            else {
                alloc = true;
            }

            if (alloc) {
                opImg1 = XpImageData.createCompatibleBufferedImage(src);
            }

            if (ntrans > 1) {
                alloc = false;

                if (opImg2 != null) {
                    int ow = opImg2.getWidth();
                    int oh = opImg2.getHeight();

                    if ((ow != w) || (oh != h)) {
                        alloc = true;
                    }
                }
                else {
                    alloc = true;
                }

                if (alloc) {
                    opImg2 = XpImageData.createCompatibleBufferedImage(src);
                }
            }

            // Trace with three operations: op0 writes src to opImg1; op1 writes opImg1 to opImg2;
            // then in and out swap, so op2 writes opImg2 to opImg1, which is returned.
            RenderedImage in = src;
            RenderedImage out = opImg1;
            result = in;

            for (int idx = 0; idx < ntrans; idx++) {
                XpImageOp op = (XpImageOp) currentOpList.get(idx);

                if (op != null) {
                    op.execute(in, out);
                    result = out;

                    if (idx == 0) {
                        in = opImg1;
                        out = opImg2;

                    }
                    else {
                        RenderedImage tmp = in;
                        in = out;
                        out = tmp;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Compares sizes and then elements by reference, not equals, so an equal but distinct
     * operation counts as a change.
     */
    private boolean sameList(List one, List two) {
        if (one.size() != two.size()) {
            return false;
        }

        int count = one.size();

        for (int i = 0; i < count; i++) {
            if (one.get(i) != two.get(i)) {
                return false;
            }
        }

        return true;
    }

    /**
     * A shallow copy, so later changes to the attributes' list do not alter currentOpList.
     */
    private void assignList(List one, List two) {
        one.clear();

        int count = two.size();

        for (int i = 0; i < count; i++) {
            one.add(two.get(i));
        }

    }

    /**
     * Asks the XpImage for its pixel data on each call, and returns null when no image is set.
     */
    public final RenderedImage getImage() {
        RenderedImage r = null;

        if (image != null) {
            r = image.getPixelData();
        }

        return r;
    }

    /**
     * A live object that changes only when computeTransform reloads it from model.tx.
     */
    public CTransform getTransform() {
        return model.transform;
    }

    /**
     * With a non-zero azimuth, the rotation from gu is applied to the attribute orientation and
     * that rotation object is returned. Otherwise the attribute orientation is returned as is. The
     * result is null without an image, and attributes must be set.
     */
    public final XpImageOrientation getDisplayOrientation() {
        XpImageOrientation imgOrient = null;

        if (image != null) {
            double az = image.getAzimuth();
            if (az != 0.0) {
                XpImageOrientation rot = gu.getEffectiveRotation(az);
                rot.apply(model.attributes.getImageOrientation());
                imgOrient = rot;
            }
            else {
                imgOrient = model.attributes.getImageOrientation();
            }
        }

        return imgOrient;
    }

    protected final boolean didTransformOp() {
        return _didTransformOp;
    }

    /** This is kind of a kludge to address OpenGL scene shrinking till
     * we move zoom and stretch to a post render phase for OpenGL.
     */
    protected void calcAffineTransform(Component component,
                                       Rectangle viewport,
                                       XpImage image,
                                       int width,
                                       int height,
                                       XpImageRenderAttributes atts,
                                       AffineTransform tx) {
        // gu writes the result into model.tx. Mode 101 also uses the screen dots per millimetre so
        // the image appears at physical size.
        int size = atts.getPresentationSizeMode();

        // Pixel spacing along each axis lets non-square pixels be stretched correctly.
        double rx = image.getPixelDimensionX();
        double ry = image.getPixelDimensionY();

        // 101: real millimeter presentation size
        if ( (size == 101) && ( component != null) )
        {
            // A configured DPINCH takes priority over the toolkit value. Dividing by MM_PER_INCH
            // turns dots per inch into dots per millimetre.
            double dpi = DPINCH > 0 ? DPINCH : component.getToolkit().getScreenResolution();
            dpi /= XpGeomUtils.MM_PER_INCH; // dpmm
            gu.calcAffineTransform(viewport, atts, width, height, azimuth, fitToViewport, dpi, rx, ry, model.tx);
        }

        else {
            gu.calcAffineTransform(viewport, atts, width, height, azimuth, fitToViewport, rx, ry, model.tx);
        }
    }

    /**
     * Rebuilds the affine only when forced by transformDirty or when the viewport differs from the
     * last one used, and records the result in _didTransformOp.
     */
    private void computeTransform(Rectangle viewport) {
        _didTransformOp = false;

        // check if we need to compute

        if (transformDirty || (viewport.equals(lastViewport) == false)) {
            _didTransformOp = true;

            int imgw = model.width;
            int imgh = model.height;

            XpImageRenderAttributes attributes = model.attributes;

            calcAffineTransform(component,
                                viewport,
                                image,
                                 imgw,
                                 imgh,
                                 attributes,
                                 model.tx);

            // Keeps the CTransform in step with the affine, so getTransform and calcImageBorder
            // see the same mapping.
            model.transform.load(model.tx);
            transformDirty = false;
            // Copies the bounds rather than keeping the reference. paintAWT passes the same
            // viewport object on every paint, so a shared reference would always compare equal.
            lastViewport.setBounds(viewport);
        }
    }

    public final AffineTransform getTransform2D() {
        getTransform();

        // Returns a copy, so callers cannot alter the renderer's live affine.
        return (AffineTransform) getAffineTransform().clone();
    }

    public final XpImageRenderAttributes getAttributes() {
        return model.attributes;
    }

    /** @return the transform from image coordinates to viewport coordinates. */
    public AffineTransform getAffineTransform() {
        // The live affine; changes made through it persist until computeTransform runs again.
        return model.tx;
    }

    /**
     * returns the width of rendered and raw images
     * @return int
     */
    public final int getWidth() {
        return model.width;
    }

    /**
     * returns the height of rendered and raw images
     * @return int
     */
    public final int getHeight() {
        return model.height;
    }

    /**
     * Queried by loadXpImage in this order: bits allocated, bits stored, pixel representation and
     * pixel padding. Their value fields are reused and overwritten for each image.
     */
    private XpDicomElement[] pixvalues = new XpDicomElement[] {
        new XpDicomElement( 40, 256 ),
        new XpDicomElement( 40, 257 ),
        new XpDicomElement( 40, 259 ),
        new XpDicomElement( 40, 288 )
    };


        /**
         * With the window width/level stage disabled, cmap is left as passed in. Otherwise the
         * table is filled from the attributes, the current rescale slope and intercept, and the
         * pixel representation.
         */
        public final void fillColorTable(XpImageRenderAttributes iattr, int[] cmap) {
            if (wwwlStage == false) {
                return;
            }

            pixwin.fillColorTable(iattr, cmap, getRescaleSlope(),
                                  getRescaleIntercept(), getPixelRepresentation());
        }

    /**
     * Paints the "No Image" message centered in the canvas.
     *
     * @param canvas
     */
    private void paintEmptyMessage(Graphics gc, Component canvas) {
        // Centres the text horizontally, with x clamped to at least 1. For example, a 400-pixel
        // canvas and a 120-pixel string give x = 140, while a 300-pixel string on a 100-pixel
        // canvas gives -100, clamped to 1. The baseline sits at half height.
        if (noImageMessage != null) {
            gc.setColor(Color.WHITE);
            gc.setFont(emptyMsgFont);

            int len = gc.getFontMetrics().stringWidth(noImageMessage);
            int x = (canvas.getSize().width / 2) - (len / 2);

            if (x < 1) {
                x = 1;
            }

            gc.drawString(noImageMessage, x,
                          canvas.getSize().height / 2);
        }
    }

    /**
     * Scratch inverse reused by applyClip to return from image space.
     */
    private AffineTransform inv_tx = new AffineTransform();

    @Override
    public final void paint(Graphics gc, JComponent c) {
        super.paint(gc, c);
        // The component is stored before painting so getBackground and the millimetre mode see it.
        component = c;
        paintAWT(gc, c);
    }

    /**
     * @param canvas
     */
    public void paintAWT(Graphics gc, Component canvas)
    {
        // Fills the reused viewport field in place on every paint.
        canvas.getBounds( viewport );

        if ( image == null )
        {
            gc.setColor(canvas.getBackground() );
            gc.fillRect( viewport.x, viewport.y,
                         viewport.width, viewport.height );

            paintEmptyMessage(gc, canvas);
        }

        else
        {
            // Pixels are processed lazily on the first paint after the image changes.
            if ( pixelsLoaded == false )
            {
                loadPixelData();
            }

            if ( pixelsLoaded )
            {
                renderImage(gc, viewport );
            }
        }
    }

    /**
     * Builds the renderer by class name through XpPropertiesManager; the component argument is not
     * used.
     */
    public static ComponentUI createUI(JComponent c) {
        return (ComponentUI)
            XpPropertiesManager.create(
                "com.ge.med.terra.jami.render.XpJImage2DRenderer" );
    }

    /**
     * Only stores the shape and fires the callback; the new clip takes effect on the next render.
     */
    public final void setImageClip(Shape clip) {
        imageClipShape = clip;
        setChangeRender();
    }

    public final Shape getImageClip() {
        return imageClipShape;
    }

    public Shape getClipShape() {
        return clipShape;
    }

    public void setClipShape(Shape clip) {
        clipShape = clip;
        setChangeRender();
    }

    public final Object getInterpolationHint() {
        return interpolationHint;
    }

    /**
     * Hints are compared by reference, so the callback fires only for a different object.
     */
    public final void setInterpolationHint(Object hint) {
        if (interpolationHint != hint) {
            interpolationHint = hint;
            setChangeRender();
        }
    }

    /**
     * Marks the transform dirty and notifies subclasses only when the value actually changes.
     */
    public final void setFitToViewport(boolean fit) {
        if (fitToViewport != fit) {
            transformDirty = true;
            fitToViewport = fit;
            newImageRenderAttributesCB(model.attributes);
        }
    }

    public final boolean getFitToViewport() {
        return fitToViewport;
    }

    protected void setPixelTransferDirty(boolean dirty) {
        pixelTransferDirty = dirty;
    }

    protected boolean isPixelTransferDirty() {
        return pixelTransferDirty;
    }

    public void selectImageLayer(int layer) {
        imageLayer = layer;
    }

    public int getImageLayer() {
        return imageLayer;
    }

    public void setPixelCombiner(XjFusionPixelCombiner combiner)
    {
        fpc = combiner;
    }

    public XjFusionPixelCombiner getPixelCombiner()
    {
        return fpc;
    }

    /**
     * Returns the bits allocated value in the image pixel data if available,
     * -1 otherwise.
     * If not found in the image, the size of the first color component is used.
     *
     * @return -1 if bits allocated not available, bits allocated otherwise.
     */
    public int getBitsAllocated () {
        // Falls back lazily to the first colour component's size and caches it in the field until
        // the next loadXpImage. For example, 16-bit grey data gives 16. Without pixel data, the
        // value stays -1.
        if ( bitsAllocated < 0 )
        {
            RenderedImage pixelData = this.getImage();

            if ( pixelData != null )
            {
                // take the bits of the first color component

                int[] col_comp = pixelData.getColorModel().getComponentSize();

                bitsAllocated = col_comp[ 0 ];
            }
        }

        return bitsAllocated;
    }

    /**
     * Returns the bits stored value in the image pixel data if available,
     * -1 otherwise.
     * If not found in the image, the size of the first color component is used.
     *
     * @return -1 if bits stored not available, bits stored otherwise.
     */
    public int getBitsStored () {
        
        // Same fallback and caching as getBitsAllocated, for the stored bits.
        if ( bitsStored < 0 ) {
            RenderedImage pixelData = this.getImage();

            if ( pixelData != null ) {
                // take the bits of the first color component

                int[] col_comp = pixelData.getColorModel().getComponentSize();

                bitsStored = col_comp[ 0 ];
            }
        }

        return bitsStored;
    }

    // PixelValues method - DICOM pixel representation 0 - unsigned, 1 - signed

    /**
     * Returned the DICOM pixel representation, 1 if not set in the image.
     *
     * @return  The pixel representation, 1 if not set.
     */
    public int getPixelRepresentation () {
        return pixelRepresentation;
    }

    // Return the pixel padding value.

    /**
     * Returned the pixel padding value.
     *
     * @return  The pixel padding representation.
     */
    public int getPixelPaddingValue () {
        // Returns -2000 when the image did not supply a padding value.
        return pixelPaddingValue;
    }

    /**
     * For internal use only but left public for subclasses' use.
     * @param factory
     */

    public final void setDrawableFactory(XpDrawableFactory factory) {
        drwFactory = factory;
    }

    public final XpDrawableFactory getDrawableFactory() {
        return drwFactory;
    }

    /**
     * The default drawable factory.
     */
    private static class DefaultDrawableFactory implements XpDrawableFactory {
        /**
         * The dimension that both width and height must exceed for a non-8 pixel type to get
         * drawable type 10.
         */
        private final static int BIG_DIM = 2500;

        /**
         * The requested type is not used; the drawable is always IntRGB of the given size.
         */
        public final XpImageDrawable createDrawable(
            int type,
            int width,
            int height) {
            XpImageDrawable drw = null;

            drw = new XpImageDrawable.IntRGB(width, height);

            return drw;
        }

        /**
         * Pixel type 8 always gives 10. Any other type gives 10 only when both sides exceed
         * BIG_DIM, so 3000 by 2000 gives 1 because the height is not above 2500.
         */
        public final int getDrawableType(int pixelType,
                                         int width,
                                         int height) {
            int drwType = 0;

            switch (pixelType) {
            case 8:
                drwType = 10;
                break;
            default:
                if ((width > BIG_DIM) && (height > BIG_DIM)) {
                    drwType = 10;
                }
                else {
                    drwType = 1;
                }
            }

            return drwType;
        }
    }

    /**
     * Bilinearly resamples signed short source pixels into the strips of dst around an interior
     * rectangle. It maps each destination point to the source with the affine coefficients.
     * Columns step by rowLoop and rows by colLoop, and the source point advances incrementally
     * along each row. Destination pixels whose source point falls outside the source keep their
     * old value.
     */
    public static void fillBorderLinear(double[] mcoeff,
                                        short[] src,
                                        int srcOffset,
                                        int srcWidth,
                                        int srcHeight,
                                        short[] dst,
                                        int dstWidth,
                                        int dstOffset,
                                        double sptdx,
                                        double sptdy,
                                        int rowLoop,
                                        int colLoop,
                                        int dleft,
                                        int dtop,
                                        int dright,
                                        int dbottom,
                                        int dstminX,
                                        int dstminY,
                                        int dstmaxX,
                                        int dstmaxY,
                                        int srowLoop,
                                        int scolLoop) 
    {

        int r, c;
        int sy, sx;
        int dptr;
        double spty;
        double sptx;
        double fwtx, fwty;
        // Bilinear weights for the 2 by 2 neighbourhood, reused for every pixel.
        double[][] wts = new double[ 2 ][ 2 ];

        // tranformation coefficient
        double m00 = mcoeff[ 0 ], m10 = mcoeff[ 1 ];
        double m01 = mcoeff[ 2 ], m11 = mcoeff[ 3 ];
        double m02 = mcoeff[ 4 ], m12 = mcoeff[ 5 ];

        // source step per destination column step
        double dptdx = sptdx * rowLoop;
        double dptdy = sptdy * rowLoop;

        // rows above the interior, bottom up
        for (int y = dstmaxX - colLoop; y >= dtop; y -= colLoop) 
        {
            dptr = y * dstWidth;
            // Each row's first source point is computed directly from the coefficients, so error
            // from incremental stepping does not carry from row to row.
            sptx = m00 * dleft + m01 * y + m02;
            spty = m10 * dleft + m11 * y + m12;

            for (int x = dleft; x < dright; x += rowLoop) 
            {
                // A half-open bounds test; points outside leave this destination pixel unchanged.
                if (sptx >= 0 && sptx < srcWidth && spty >= 0 && spty < srcHeight) 
                {
                    // The bounds test guarantees non-negative values, so the int cast is a floor.
                    sx = (int) sptx;
                    sy = (int) spty;
                    fwtx = sptx - sx;
                    fwty = spty - sy;

                    // The weights are (1-fx)(1-fy), fx(1-fy), (1-fx)fy and fx·fy, which sum to 1.
                    // For example, fx = 0.25 and fy = 0.5 give 0.375, 0.125, 0.375 and 0.125.
                    wts[ 0 ][ 0 ] = 1.0 - fwtx - fwty + fwtx * fwty;
                    wts[ 0 ][ 1 ] = fwtx - fwtx * fwty;
                    wts[ 1 ][ 0 ] = fwty - fwtx * fwty;
                    wts[ 1 ][ 1 ] = fwtx * fwty;

                    double sx2 = 0;

                    for (r = 0; r < 2; r++) 
                    {
                        int i = sy + r;
                        
                        // Neighbours past the last row or column are skipped without
                        // renormalising. At sx = srcWidth - 1 with fx = 0.5, only half of the
                        // weight contributes.
                        if (i >= 0 && i < srcHeight) 
                        {
                            int j = srcOffset + i * srcWidth;
                            
                            for (c = 0; c < 2; c++) 
                            {
                                int k = sx + c;
    
                                if (k >= 0 && k < srcWidth) 
                                {
                                    sx2 += src[ j + k ] * wts[ r ][ c ];
                                }
                            }
                        }
                    }

                    // The cast truncates toward zero without clamping, so 99.9 becomes 99.
                    dst[ dptr + x ] = (short) sx2;
                }

                // The source point advances by the precomputed step per destination column step
                // instead of being recomputed.
                sptx += dptdx;
                spty += dptdy;
            }
        }

        // rows below the interior
        for (int y = scolLoop + colLoop; y < dbottom; y += colLoop) 
        {
            // Rows below the interior use the same per-row start and incremental stepping as the
            // rows above.
            dptr = y * dstWidth;
            sptx = m00 * dleft + m01 * y + m02;
            spty = m10 * dleft + m11 * y + m12;

            for (int x = dleft; x < dright; x += rowLoop) 
            {
                if (sptx >= 0 && sptx < srcWidth && spty >= 0 && spty < srcHeight) 
                {
                    sx = (int) sptx;
                    sy = (int) spty;
                    fwtx = sptx - sx;
                    fwty = spty - sy;

                    wts[ 0 ][ 0 ] = 1.0 - fwtx - fwty + fwtx * fwty;
                    wts[ 0 ][ 1 ] = fwtx - fwtx * fwty;
                    wts[ 1 ][ 0 ] = fwty - fwtx * fwty;
                    wts[ 1 ][ 1 ] = fwtx * fwty;

                    double sx2 = 0;

                    for (r = 0; r < 2; r++) 
                    {
                        int i = sy + r;
                        
                        if (i >= 0 && i < srcHeight) 
                        {
                            int j = srcOffset + i * srcWidth;
                            
                            for (c = 0; c < 2; c++) 
                            {
                                int k = sx + c;
                                
                                if (k >= 0 && k < srcWidth) 
                                {
                                    sx2 += src[ j + k ] * wts[ r ][ c ];
                                }
                            }
                        }
                    }
                    dst[ dptr + x ] = (short) sx2;
                }

                sptx += dptdx;
                spty += dptdy;
            }
        }

        // columns left and right of the interior
        for ( int y=dstmaxX; y<dstmaxY; y += colLoop )
        {
            // For each remaining row, fills the strips left and right of the interior.
            dptr = y * dstWidth;

            // left part, right to left
            int xstart = dstminX - rowLoop;
            sptx = m00 * xstart + m01 * y + m02;
            spty = m10 * xstart + m11 * y + m12;

            for (int x = xstart; x >= dleft; x -= rowLoop) 
            {
                if (sptx >= 0 && sptx < srcWidth && spty >= 0 && spty < srcHeight) 
                {
                    sx = (int) sptx;
                    sy = (int) spty;
                    fwtx = sptx - sx;
                    fwty = spty - sy;

                    wts[ 0 ][ 0 ] = 1.0 - fwtx - fwty + fwtx * fwty;
                    wts[ 0 ][ 1 ] = fwtx - fwtx * fwty;
                    wts[ 1 ][ 0 ] = fwty - fwtx * fwty;
                    wts[ 1 ][ 1 ] = fwtx * fwty;

                    double sx2 = 0;

                    for (r = 0; r < 2; r++) 
                    {
                        int i = sy + r;
                        
                        if (i >= 0 && i < srcHeight) 
                        {
                            int j = srcOffset + i * srcWidth;
                            
                            for (c = 0; c < 2; c++) 
                            {
                                int k = sx + c;
                                
                                if (k >= 0 && k < srcWidth) 
                                {
                                    sx2 += src[ j + k ] * wts[ r ][ c ];
                                }
                            }
                        }
                    }
                    dst[ dptr + x ] = (short) sx2;
                }

                // Subtracting the step matches the leftward walk of x.
                sptx -= dptdx;
                spty -= dptdy;
            }

            // right part, left to right
            xstart = srowLoop + rowLoop;
            sptx = m00 * xstart + m01 * y + m02;
            spty = m10 * xstart + m11 * y + m12;

            for (int x = xstart; x < dright; x += rowLoop) 
            {
                if (sptx >= 0 && sptx < srcWidth && spty >= 0 && spty < srcHeight) 
                {
                    sx = (int) sptx;
                    sy = (int) spty;
                    fwtx = sptx - sx;
                    fwty = spty - sy;

                    wts[ 0 ][ 0 ] = 1.0 - fwtx - fwty + fwtx * fwty;
                    wts[ 0 ][ 1 ] = fwtx - fwtx * fwty;
                    wts[ 1 ][ 0 ] = fwty - fwtx * fwty;
                    wts[ 1 ][ 1 ] = fwtx * fwty;

                    double sx2 = 0;

                    for (r = 0; r < 2; r++) 
                    {
                        int i = sy + r;
                        
                        if (i >= 0 && i < srcHeight) 
                        {
                            int j = srcOffset + i * srcWidth;
                            
                            for (c = 0; c < 2; c++) 
                            {
                                int k = sx + c;
                                
                                if (k >= 0 && k < srcWidth) 
                                {
                                    sx2 += src[ j + k ] * wts[ r ][ c ];
                                }
                            }
                        }
                    }
                    dst[ dptr + x ] = (short) sx2;
                }

                // The rightward walk steps the source point forward like the row loops.
                sptx += dptdx;
                spty += dptdy;
            }
        }
    }

}
