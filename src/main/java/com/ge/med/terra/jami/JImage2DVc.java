package com.ge.med.terra.jami;

import com.ge.med.idc.XjFusionPixelCombiner;
import com.ge.med.terra.jami.render.XpDrawableFactory;
import com.ge.med.terra.jami.render.XpImage2DRenderer;
import com.ge.med.terra.jami.render.XpImagePixelAttributes;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;
import com.ge.med.terra.jami.render.XpJImage2DRenderer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.RenderedImage;
import java.util.List;

/**
 * The 2D ImageVc for a 2D image. It can use different Java2D-based rendering implementation, either
 * using a software pure Java approach via Graphics2D or a more hardware-oriented (but still
 * Java2D-based) rendering pipeline based on the Volume Graphics API or MeshVis. The underlying
 * implementation are selected via the "jami.render" property. See XpImageProperties for further 
 * information.
 */
public class JImage2DVc extends XpImage2DVc {
    /**
     * Name handed to Swing by getUIClassID for looking up the UI delegate.
     */
    private static final String uiClassID = "XpImage2DRenderer";
    
    /**
     * Output buffer for the inverse transform in getTransform. Every inverse query returns this
     * same object, so a caller that keeps the result sees it overwritten by the next call.
     */
    private CTransform _tempTrans = new CTransform();
    /**
     * Static, so it is shared by all instances. It is resolved once by the first instance
     * constructed, and a later change to the property has no effect.
     */
    private static String defaultRenderer = null;
    private XpImage2DRenderer implementation = null;
    private long _paintCount = 0L;
    private boolean enabled = true;
    private String rendererType = "";
    private boolean clipGraphics = true;
    
    /**
     * Creates an image visual component rendered using the default renderer implementation.
     */
    public JImage2DVc() {   
        // A null type means the shared default renderer is used.
        initializeImageVc(null);
    }
    
    /**
     * Creates an image visual component rendered using the specified renderer implementation.
     * 
     * @param rendererType
     *            the name of the desired renderer type (class name).
     */
    public JImage2DVc(String rendererType) {
        initializeImageVc(rendererType);
    }
    
    private void initializeImageVc(String rendererType) {
        setDoubleBuffered(true);        

        this.rendererType = rendererType;
        setBackground(Color.black);

        // The default renderer is looked up once and shared by all instances.
        if (defaultRenderer == null) {
            // Reads the "jami.render" property, falling back to the class name of
            // XpJImage2DRenderer.
            defaultRenderer = XpPropertiesManager.getProperty("jami.render",
                    XpJImage2DRenderer.class.getName());
            XpLog.logger().config("JAMI: Using " + defaultRenderer + " renderer.");
        }

        // Only null is replaced by the default; any other name goes to createImage2DRenderer as
        // given.
        if (this.rendererType == null) {
            this.rendererType = defaultRenderer;
        }
        
        // Besides creating the renderer, this installs it as the Swing UI delegate through setUI.
        implementation = createImage2DRenderer(this.rendererType);            
    }
    
    /**
     * Creates a 2D image renderer. This protected method is intended for subclasses of this image
     * VC that will use custom renderer implementations.
     * 
     * @param rendererType
     *            the name of the desired renderer type (class name).
     * @return the new renderer.
     */
    protected XpImage2DRenderer createImage2DRenderer(String rendererType) {
        XpImage2DRenderer img2DRenderer = (XpImage2DRenderer) XpPropertiesManager
                .create(rendererType);
        // An unknown or unloadable renderer name is not an error: rendering falls back to the pure
        // Java renderer, with a warning.
        if (img2DRenderer == null ) {
            XpLog.logger().warning("Cannot create implementation " + rendererType + ",  will use pure java instead.");
            img2DRenderer = new XpJImage2DRenderer();
        }

        // The renderer becomes the UI delegate before it is returned. While setUI runs, the
        // implementation field still refers to the previous renderer, if any.
        setUI(img2DRenderer);  
        
        return img2DRenderer;
    }    
       
    /**
     * Returns always <code>true</code>. This method is valid for just one rendering component. 
     * All other components MUST return <code>false</code>.
     */
    @Override
    public boolean contains (int x, int y)
    {
        // enabled is never changed in this class, so the hit test accepts every point in the
        // component.
        return enabled;
    }
    
    /**
     * Sets the configuration parameters for the current 2D renderer. The renderer may modify or
     * clone the received instance so as to formatting its parameters in a different representation.
     * The renderer instance will belong only to the renderer.
     * 
     * @param attributes
     *            the new image rendering attributes.
     * @see XpImageRenderAttributes
     */
    public final void setImageRenderAttributes(XpImageRenderAttributes attributes)
    {
        implementation.setImageRenderAttributes(attributes);
    }
    
    /**
     * Returns the associated renderer. Clients should use this method with caution: the renderer
     * may or may not support the last rendering configuration set using the setConfig method. As
     * well, the renderer can hold the actual rendering attributes expressed in its own format.
     * 
     * @return the current image renderer.
     */
    public final XpImage2DRenderer getImageRenderer() {
        return implementation;
    }

    /**
     * Returns the current image rendering attributes. This object is valid only within the context of
     * the renderer.
     * 
     * @return the current image rendering attributes.
     */
    public final XpImageRenderAttributes getImageRenderAttributes() {
        return implementation.getImageRenderAttributes();
    }
    
    /**
     * Returns the image pixel attributes for the specified pixel index. The pixel index is defined
     * by the current interpolation technique used by the renderer.
     *
     * @param pixelIndex
     *            the pixel index as defined by the current interpolation technique.
     * @return the pixel attributes corresponding to the specified index.
     * @see #setInterpolationHint(Object)
     */
    @Override
    public XpImagePixelAttributes getImagePixelAttributes(int pixelIndex) {
        return implementation.getImagePixelAttributes(pixelIndex);
    }
        
    /* (non-Javadoc)
     * @see com.ge.med.terra.jami.XpImage2DVc#setImage(com.ge.med.terra.jami.XpImage)
     */
    @Override
    public final void setImage(XpImage image) {
        // The renderer receives the image before the superclass records it.
        implementation.setImage(image);
        super.setImage(image);
        
    }
    
    @Override
    public final void setImageLayers(List imageList) {
        // Unlike setImage(XpImage), the layer list goes only to the renderer; the superclass is
        // not told.
        implementation.setImageLayers(imageList);
        
    }
    
    /* (non-Javadoc)
     * @see com.ge.med.terra.jami.XpImage2DVc#setImage(java.awt.image.RenderedImage)
     */
    @Override
    public final void setImage(RenderedImage image) {
        // This overload also bypasses the superclass; only the renderer keeps the RenderedImage.
        implementation.setImage(image);
    }

    /**
     * Tells the renderer that something somewhere in the image's rendering chain has changed its
     * content. The renderer must reprocess the last image received in order to reflect the updated
     * objects.
     */
    @Override
    public void refreshImage() {
        implementation.refreshImage();
    }
    
    /**
     * Returns the internal display orientation, describing the image's axes. This method is 
     * thread-safe.
     * 
     * @return the actual image orientation, represented as a unique XpImageUtils.XpImageOrientation
     *         instance.
     */
    @Override
    public final XpImageOrientation getDisplayOrientation() {
        return implementation.getDisplayOrientation();
    }

    /**
     * Returns the XpImage instance associated with this image visual component. Note that this
     * object contains the actual cartesian geometry being deliverd to this renderer. This
     * geometry will be different than the output of getImage(), which can return the same image
     * instance as being processed by intermediate operations. This interdependence may have real
     * side effects, so read the documentation of each renderer's implementation for further details.
     * An alternative implementation of the renderer's output may use the image provided by this 
     * method as a fallback one, offering a direct drawImage call with no external RenderedImage
     * requirements.
     * 
     * Although the current documentation assumes that the returned XpImage can be directly compared
     * with the RenderedImage returned from getImage(), this inter-dependence is also a matter of the
     * renderer's implementation.
     * 
     * @return the XpImage instance in which the final image content is ready to be displayed. This
     *         object may or may not be the same as the RenderedImage returned by getImage(), and
     *         even cannot be directly setup for rendering it.
     * @see #getImage()
     */
    @Override
    public final XpImage getFrame() {
        return implementation.getFrame();
    }
    
    /**
     * Called when information about an image is available.
     */
    @Override
    public boolean imageUpdate(java.awt.Image img, int infoflags,
                   int x, int y, int width, int height) {
        boolean repaint = true;
        // returns false once the width or height flag (1, 2) is reported
        if( 0 != (infoflags & 1) || 0 !=(infoflags & 2)) {
           repaint = false;
        }
        return repaint;
    }

    @Override
    public final RenderedImage getImage()
    {
        return implementation.getImage();
    }
    
    /**
     * Returns the 3D geometrical transformation relating two of the image coordinate systems 
     * defined by the CoordinateSystem interface. The viewing coordinate system is always a 3D one,
     * thus your Z coordinates in the source locations always must be zero in order to get correct
     * results.
     * 
     * @param source
     *            the source Coordinate System from which the transformation begins. Must be any
     *            value defined in the CoordinateSystem interface.
     * @param dest
     *            the destination Coordinate System to which the transformation ends. Must be any
     *            value defined in the CoordinateSystem interface.
     * @return the pre-concatenated geometrical transforms between the given coordinate systems.
     * @see com.ge.med.terra.jami.CTransform
     * @see CoordinateSystem
     */
    @Override
    public CTransform getTransform(byte source, byte dest)
    {
        // Only the pair 0 to 1 and its reverse come from the renderer. Every other pair is
        // answered by the superclass.
        if (source == 0 && dest == 1)
        {
            return implementation.getTransform();          
        }
        else if (source == 1 && dest == 0)
        {
            // The inverse is written into the shared _tempTrans rather than into a new object.
            implementation.getTransform().inverse(_tempTrans);
            
            return _tempTrans;
        }
        else
            return super.getTransform(source,dest);
    }
        
    /**
     * Returns the renderer's implementation 2D transformation relating two coordinate systems in the
     * sense of an AffineTransform object. This transformation allows the mapping between the
     * class-dependent rendering coordinates (usually Java2D's user space coordinate system, but
     * implementations may differ) and the image-dependent coordinate system.
     * 
     * @return the renderer's Affine transform.
     */
    public final AffineTransform getTransform2D()
    {
       return implementation.getTransform2D();
    }
    
    /**
     * Define a clipping polygon to be applied after all cartesian affine transformations	
     * are executed. The clipping should be expressed in the image coordinate system. 	
     * The polygon is an object of the arbitrary class java.awt.geom.GeneralPath. A null
     * shape clears the clip.
     * 
     * @param clip
     *            the clip shape.
     */
    public final void setImageClip(Shape clip) {
        implementation.setImageClip(clip);
    }
    
    /**
     * Gets the current image clip shape. Note this clip is specified in the image space
     * coordinate system and represents the whole image display culling area. For a "per layer"
     * clipping, use {@link XpImagePixelAttributes#getClipShape()}.
     * 
     * @return the clip shape
     * 
     * @see #setImageClip(java.awt.Shape)
     */
    public final Shape getImageClip() {
        return implementation.getImageClip();
    }

    
    /**
     * Renders the image. This method must be called only by the Swing's paint mechanism.
     */
    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Incremented after the superclass paint, once per paintComponent call. Being a long, it
        // will not wrap in practice.
        _paintCount++;
    }
    
    /**
     * Paints the children (components) after paintComponent has been called.
     */
    @Override
    public final void paintChildren(Graphics graphics)
    {
        // The renderer's clip is applied only around the children, so overlay graphics are culled
        // to the image area. It is cleared again afterwards, so the clip does not remain on the
        // Graphics used for later painting.
        if (clipGraphics) {
            implementation.applyClip((Graphics2D)graphics);
        }
        super.paintChildren(graphics);
        // The flag is read again here. Apply and clear stay paired only as long as setClipGraphics
        // is not called while the children paint.
        if (clipGraphics) {
            implementation.clearClip((Graphics2D)graphics);
        }
    } 
    
    /**
     * Tells the renderer if the display should be clipped, making a display clip just before
     * rendering children components (if any)
     * 
     * @param flag
     *            <code>true</code> if the display is clipped, <code>false</code> doesn't
     *            clip at all.
     */
    @Override
    public final void setClipGraphics(boolean flag)
    {
        this.clipGraphics = flag;
    }
    
    /**
     * Returns the graphics clip flag.
     * 
     * @return <code>true</code> if the display is clipped, <code>false</code> doesn't
     *          clip at all.
     */
    @Override
    public final boolean isClipGraphics()
    {
        return this.clipGraphics;
    }

    /**
     * Returns the current paint count.
     */
    public final long getPaintCount()
    {
        return _paintCount;
    }

    /* Methods required by UI delegate */
    
    @Override
    public void updateUI()
    {
    	// An existing renderer is installed again, so its type, image, clip and attributes are
    	// kept. The default renderer is created only when none exists yet.
    	if (implementation != null) {
    	    setUI(implementation);
    	} else {
    	    implementation = createImage2DRenderer(defaultRenderer);
    	}
        
        XpLog.logger().config("XpImage2DVc: UpdateUI");
    }
    
    /**
     * Returns the name of the corresponding UI delegate associated with
     * Ge Swing component.
     */
    @Override
    public String getUIClassID() {
        return uiClassID;
    }
    
    /**
     * Returns the image's clipshape. The clip shape may be null.
     * 
     * @return the clip
     */
    
    public Shape getClipShape()
    {
        return implementation.getClipShape(); 
    }

    /**
     * The clip shape is applied to the image after all affine transformations, but before calls to all
     * custom graphics produced by children components are executed. The shape can be empty,
     * which means that no display clipping will occur. A new clipShape shall be added if 
     * one already exists mixing both clips. There is no way to subtract clips.
     * 
     * @param clipShape 
     *          The new clipShape. Note it is expressed in the IMAGE space coordinate system 
     */
    public void setClipShape(Shape clipShape) 
    {
        implementation.setClipShape(clipShape);
    }
    
    /**
     * Gets the interpolation modes being used for rendering the output image.
     * 
     * @return the interpolation hint.
     */
    @Override
    public final Object getInterpolationHint() {
        return implementation.getInterpolationHint();
    }
    
    /**
     * Sets the interpolation mode to be used for rendering the output image. The valid interpolation
     * hints are intended to be defined by each implementation. Thus, clients of this method should
     * change or specify such hint ONLY when interacting with an specific component rendered in its own
     * fashion.
     *
     * @param interpolation
     *            the interpolation hint.
     */
    @Override
    public final void setInterpolationHint(Object interpolation) {
        implementation.setInterpolationHint(interpolation);
    }
    
    /**
     * Activates or deactivates a Java2D pipeline feature. The feature can be expressed as a bit mask
     * on a single value, so you can use some generic bit OR operations to activate several features
     * at a time. 
     * @param feature the feature bit on which the configuration changes.
     * @param activate The activation flag.
     * @see XpImage2DRenderer
     */
    public final void configPipeline(int feature, boolean activate)
    {
        // feature is a bit mask: several features may be OR-ed together and switched with one
        // call.
        implementation.configPipeline(feature, activate);
    }

    /* (non-Javadoc)
     * @see com.ge.med.terra.jami.XpImage2DVc#setFitToViewport(boolean)
     */
    @Override
    public final void setFitToViewport(boolean fit) {
        implementation.setFitToViewport(fit);
    }

    /* (non-Javadoc)
     * @see com.ge.med.terra.jami.XpImage2DVc#getFitToViewport()
     */
    @Override
    public final boolean getFitToViewport() {
        return implementation.getFitToViewport();
    }

    @Override
    public final void setDrawableFactory(XpDrawableFactory factory) {
        implementation.setDrawableFactory(factory);
        
    }

    public final XpDrawableFactory getDrawableFactory() {
        return implementation.getDrawableFactory();
    }

    @Override
    public final void refreshImageRenderAttributes() {
        implementation.refreshImageRenderAttributes();
        
    }

    @Override
    public boolean isFusionCapable()
    {
        // Always reports fusion support; the layer methods below go to the renderer.
        return true;
    }
    
    @Override
    public int getImageLayer() {
        return getImageRenderer().getImageLayer();
    }

    @Override
    public void selectImageLayer(int imageLayer) {
        getImageRenderer().selectImageLayer(imageLayer);        
    }

    @Override
    public int getNumImageLayers() {
        return getImageRenderer().getNumImageLayers();
    }

    @Override
    public void dispose() {
        // Only the renderer is disposed; the component itself remains usable by Swing.
        getImageRenderer().dispose();
    }

    @Override
    public List getImageLayers() {
        return getImageRenderer().getImageLayers();
    }

    @Override
    public void setPixelCombiner(XjFusionPixelCombiner combiner) {
        getImageRenderer().setPixelCombiner(combiner);
    }
    
    @Override
    public XjFusionPixelCombiner getPixelCombiner() {
        return getImageRenderer().getPixelCombiner();
    }
    
    /* (non-Javadoc)
     * @see com.ge.med.terra.jami.XpImage2DVc#getAffineTransform()
     */
    @Override
    public AffineTransform getAffineTransform() {
        return getImageRenderer().getAffineTransform();
    }
    
    @Override
    public long getRenderTimeStamp() {
        // The timestamp is whatever the current renderer reports.
        return getImageRenderer().getRenderTimeStamp();
    }

}
