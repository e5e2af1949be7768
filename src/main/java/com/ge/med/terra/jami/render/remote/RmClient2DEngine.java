/*
 * A client-side 2D renderer that forwards state changes and render requests over an
 * RmRenderConnection to a server engine, while keeping a local pixel buffer, a z-buffer and the
 * image-to-display transform. Setters for image, attributes, fit and output size each send a
 * command, and most of them mark the transform dirty; computeTransform rebuilds it lazily from the
 * image size, azimuth, pixel spacing and buffer viewport. A render pass asks the server for a
 * pixel buffer, records the server's fill algorithm id in the nested ClientMultiPassAlgorithm and
 * decodes the pixels into this engine. The constructor fetches the server's fill algorithm classes
 * and creates local instances so fill steps run on the client.
 */
package com.ge.med.terra.jami.render.remote;

import com.ge.med.idc.IterativeRenderer;
import com.ge.med.idc.MultipassAlgorithm;
import com.ge.med.idc.XjFusionPixelCombiner;
import com.ge.med.terra.jami.CTransform;
import com.ge.med.terra.jami.ParallelTaskManager;
import com.ge.med.terra.jami.XpGeomUtils;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpImageOrientation;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.remote.RmCommand;
import com.ge.med.terra.jami.remote.RmPixelBuffer;
import com.ge.med.terra.jami.remote.RmRenderConnection;
import com.ge.med.terra.jami.remote.RmRenderSession;
import com.ge.med.terra.jami.render.XpImagePixelAttributes;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;

import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;

/**
 * Implements IterativeRenderer so the multipass driver can go through client_mp; the per-pixel
 * hooks are empty because pixels come from the server.
 */
public class RmClient2DEngine extends Base2DRenderEngine implements IterativeRenderer
{
    private RmRenderConnection rconnection = null;
    /**
     * Built during field initialisation with this engine; its fill table is filled later in the
     * constructor.
     */
    private RmClient2DEngine.ClientMultiPassAlgorithm client_mp = new RmClient2DEngine.ClientMultiPassAlgorithm( this );

    /**
     * One short per output pixel; it stays null until setOutput runs, so clearBuffers requires
     * setOutput first.
     */
    private short[] zbuffer = null;
    private ParallelTaskManager tp = null;

    // The affine transform matrix: it is computed locally from the render attributes
    // and the current image
    private boolean fitToViewport = true;
    /**
     * transform, img2display and display2img are recomputed together, and display2img is always
     * refilled as the inverse of img2display.
     */
    private AffineTransform transform = new AffineTransform();
    private CTransform img2display = new CTransform();
    private CTransform display2img = new CTransform();

    private long renderTimeStamp = 0;
    private XpImage image = null;

    /**
     * Together with lastViewport, this decides when computeTransform must recompute.
     */
    private boolean transformDirty = true;
    private Rectangle lastViewport = new Rectangle();
    private int imgWidth = 0;
    private int imgHeight = 0;

    private XpGeomUtils gu = new XpGeomUtils();

    public RmClient2DEngine(RmRenderSession session, String rendererName)
    {
        // The session is asked for a "2D" connection to the named renderer; a null result means
        // the connection could not be made.
        rconnection = session.createConnection( "2D", new String[] { rendererName } );

        if( rconnection == null )
        {
            throw new RuntimeException( "Invalid 2D-remote renderer: " + rendererName + ", cannot create connection." );
        }

        this.transform.setToIdentity(  );
        this.img2display.loadIdentity();
        this.display2img.loadIdentity();

        tp = new ParallelTaskManager(  );

        // Ask the server for its supported multipass fill algorithms
        Class[] fillers = ( Class[] )rconnection.execute( new RmCommand( ( byte ) 10, null, true ) );
        // Each class returned by the server is instantiated locally, in the server's order.
        client_mp.setFillAlgorithmTable( fillers );
    }

    public void dispose()
    {
        rconnection.close();
    }

    private void computeTransform(Rectangle vp)
    {
        try
        {    
            // Recomputes only when dirty or when the viewport changes, so two calls with the same
            // 512x512 buffer compute once.
            if(transformDirty || !vp.equals(lastViewport))
            {
                    int w = imgWidth;
                    int h = imgHeight;
                    // With no image set, this access throws, the catch below prints the matrix,
                    // and the previous matrices stay in place.
                    double azimuth = image.getAzimuth();
                    double pixx = image.getPixelDimensionX();
                    double pixy = image.getPixelDimensionY();
                    gu.calcAffineTransform( vp, getImageRenderAttributes(), w, h, azimuth, fitToViewport, pixx, pixy, transform );    
                    img2display.load(transform);
                    // A non-invertible transform also throws into the catch below.
                    img2display.inverse(display2img);
                
                // The flag is cleared only after a successful recompute, so a failure is retried
                // on the next call.
                transformDirty = false;
                lastViewport.setBounds(vp);
            }
        }
        catch( Exception e )
        {
            System.err.println( ">>>> BAD Matrix: " + transform + "  w=" + imgWidth + " imgHeight=" + imgHeight );
        }
    }

    public AffineTransform getAffineTransform()
    {
            // The viewport is always the whole output buffer at the origin.
            int w = getBufferWidth();
            int h = getBufferHeight();
            computeTransform(new Rectangle(0,0,w,h));

        return transform;
    }
    
    public final XpImageOrientation getDisplayOrientation()
    {
        return getImageRenderAttributes().getImageOrientation();
    }

    public final void setFitToViewport( boolean yes )
    {
        // The server is updated first, then the local flag used by computeTransform;
        // getFitToViewport reads the server's value, not this field.
        rconnection.execute( new RmCommand( ( byte ) 2, new Object[]{ new Boolean( yes ) } ) );
        this.fitToViewport = yes;
        transformDirty = true;
    }

    public final boolean getFitToViewport()
    {
        return ( ( Boolean )rconnection.execute( new RmCommand( ( byte ) 3, null ) ) ).booleanValue();
    }
    
    public CTransform getTransform( byte sourceSpace, byte destinationSpace ) {
        // Space 0 is image space and space 1 display space; any other unequal pair returns null.
        int w = getBufferWidth();
        int h = getBufferHeight();
        computeTransform(new Rectangle(0,0,w,h));
        
        // Space 0 is the image space, space 1 the display space
        if(sourceSpace==destinationSpace)
        {
            return CTransform.Identity;
        }
        else if(sourceSpace==0 && destinationSpace==1)
        {
            // The returned objects are the live fields, refilled in place by the next recompute.
            return img2display;
        }  
        else if(sourceSpace==1 && destinationSpace==0)
        {
            return display2img;
        }  
        
        return null;
    }

    public final XpImage getFrame()
    {
        return image;
    }

    public final void setImage( XpImage img )
    {
        image = img;
        transformDirty = true;
        if(image!=null)
        {
            // The slice size is cached for computeTransform; the server is told about the image
            // only when it is non-null.
            imgWidth = image.getSlice().width;
            imgHeight = image.getSlice().height;
            rconnection.execute( new RmCommand( ( byte ) 4, new Object[]{img} ) );
        }
        else
        {
            imgWidth = 0;
            imgHeight = 0;
        }
    }

    public void setImageLayers( List l )
    {
        // Only null is accepted; any list throws.
        if( l != null )
        {
            throw new UnsupportedOperationException(  );
        }
    }

    public int getImageLayer()
    {
        return ( ( Integer )rconnection.execute( new RmCommand( ( byte ) 5, null ) ) ).intValue(  );
    }

    public void selectImageLayer( int ilayer )
    {
        rconnection.execute( new RmCommand( ( byte ) 12, new Object[] { new Integer( ilayer ) } ) );
    }

    public XpImagePixelAttributes getImagePixelAttributes( int imgLayer )
    {
        // The layer index is ignored, since all layers share the render attributes' pixel
        // settings.
        return getImageRenderAttributes().getImagePixelAttributes();
    }

    public final Object getInterpolationHint()
    {
        return RenderingHints.VALUE_INTERPOLATION_BILINEAR;
    }

    public final void setInterpolationHint( Object hint )
    {
        // Not implemented for the moment
    }

    public int getNumImageLayers()
    {
        return ( ( Integer )rconnection.execute( new RmCommand( ( byte ) 6, null ) ) ).intValue(  );
    }

    public long getRenderTimeStamp()
    {
        return renderTimeStamp;
    }

    public boolean isFusionCapable()
    {
        return false;
    }

    public void setPixelCombiner( XjFusionPixelCombiner combiner )
    {
        throw new UnsupportedOperationException(  );
    }

    public XjFusionPixelCombiner getPixelCombiner()
    {
        throw new UnsupportedOperationException(  );
    }

    @Override public void setImageRenderAttributes( XpImageRenderAttributes attrs ) {
        // The local copy is updated and the transform dirtied first; the server then receives
        // angle, pan, size mode, windowing and zoom, while clip shapes stay local.
        super.setImageRenderAttributes( attrs );  
        transformDirty = true;
        rconnection.execute( new RmCommand( ( byte ) 7, new Object[]{ attrs } ) );
    }

    public Shape getClipShape()
    {
        return getImageRenderAttributes().getClipShape();
    }

    public void setClipShape( Shape s )
    {
        getImageRenderAttributes().setClipShape( s );
    }

    public final void setImageClip( Shape shape )
    {
        getImageRenderAttributes().setImageClip( shape );
    }
    
    public final Shape getImageClip()
    {
        return getImageRenderAttributes().getImageClip();
    }

    public final void setClipGraphics( boolean yesno )
    {
        rconnection.execute( new RmCommand( ( byte ) 8, new Object[] { new Boolean( yesno ) } ) );
    }

    @Override public void setOutput( int[] pBuffer, int bufferW, int bufferH )
    {
        // We keep a local pixel buffer for displaying local console information
        super.setOutput( pBuffer, bufferW, bufferH );
        
        // but the server needs to know what is the buffer size
        rconnection.execute( new RmCommand( ( byte ) 9, new Object[] { new Integer( bufferW ), new Integer( bufferH ) } ) );
        // The local z-buffer is reallocated to match the new output size.
        zbuffer = new short[ bufferW * bufferH ];
    }

    @Override public XpMedicalImage getMedicalImage()
    {
        if( image instanceof XpMedicalImage )
        {
            return ( XpMedicalImage )image;
        }
        else
        {
            return null;
        }
    }

    @Override public short[] getZBuffer()
    {
        return zbuffer;
    }

    @Override public void clearBuffers()
    {
        // We keep a local pixel buffer for displaying local console information
        super.clearBuffers();
        // The local z-buffer is zeroed before the server is asked to clear its own buffers.
        Arrays.fill( zbuffer, ( short )0 );

        // and the server clears its buffers as well
        rconnection.execute( new RmCommand( ( byte ) 11, null ) );
    }

    @Override
    public int getNumOutputLayers()
    {
        return 0;
    }
    
    @Override
    public boolean isRenderChange()
    {
        return false;
    }

    @Override public Object createThreadData()
    {
        return null;
    }

    @Override public void renderPixels( int row, int col, int width, int height, int rowStride, int colStride, int passId, int layerId, Object data ) {
    }

    @Override public int renderPixel( int row, int col, int passId, int layerId, Object data )
    {
        return 0;
    }

    @Override public MultipassAlgorithm[] getSupportedMultipassAlgorithms()
    {
        return new MultipassAlgorithm[]
                {
                    client_mp
                };
    }

    @Override public MultipassAlgorithm getMultipassAlgorithm( int id )
    {
        // There's only one algorithm for this case. It is not needed to poll the remote to know which algorithm
        // is in use, the either one of the supported algorithm is an instance of this class.
        return client_mp;
    }

    public ParallelTaskManager getParallelTaskManager()
    {
        return tp;
    }

    public int renderPass( int passId, int layerId )
    {
        // The server's current fill algorithm id is recorded before the pixels are decoded, and
        // the number of remaining passes is returned to the driver.
        RmPixelBuffer rpb = rconnection.render( passId, layerId, ( byte ) 55 );
        int tmpMpAlgId = rpb.mpAlgorithmId;
         client_mp.setFillAlgorithm(tmpMpAlgId);
        rpb.decodeMultipass( this );

        return rpb.remainingPasses;
    }

    public void render( int nPass )
    {
        // Uses a different render-type byte than renderPass, always with layer 0, and ignores the
        // remaining-pass count.
        RmPixelBuffer rpb = rconnection.render( nPass, 0, ( byte ) 56 );
        rpb.decodeMultipass( this );
    }

    /**
     * A client-side MultiPass implementation used to feed the iterative renderer model because
     * it is not possible (nor interesting) to move the model itself to the client.
     * This proxy class just propagate renderPass events and process fill algorithm change on the
     * client side so the new selected fill algorithm is the same on the server side.
     */
    private static class ClientMultiPassAlgorithm implements MultipassAlgorithm
    {
        private IterativeRenderer renderer = null;
        private RmClient2DEngine c2d = null;
        private MultipassAlgorithm[] filler = null;
        /**
         * Holds -1 until the first renderPass sets it; it indexes filler in fill.
         */
        private int fillerIdx = -1;

        public ClientMultiPassAlgorithm( RmClient2DEngine c2d )
        {
            this.c2d = c2d;
        }

        public void setFillAlgorithm( int id )
        {
            this.fillerIdx = id;
        }

        public void setFillAlgorithmTable( Class[] filler_names )
        {
            // Entries follow the server's order, so an algorithm id reported by the server is used
            // directly as an index.
            filler = new MultipassAlgorithm[ filler_names.length ];
            for( int i = 0; i < filler_names.length; i++ )
            {
                filler[i] = createFillAlgorithm( filler_names[ i ] );
            }            
        }

        private MultipassAlgorithm createFillAlgorithm( Class c )
        {
            MultipassAlgorithm ret = null;
            Constructor cons = null;

            try
            {
                // A constructor taking a ParallelTaskManager is preferred; if none exists, the
                // no-argument constructor is tried.
                cons = c.getConstructor( ParallelTaskManager.class );
            }
            catch( SecurityException ex )
            {
            }
            catch( NoSuchMethodException ex )
            {
            }
            
            if( cons != null )
            {
                // The renderer support parallelism...
                try
                {
                    ret = ( MultipassAlgorithm )cons.newInstance( c2d.getParallelTaskManager() );
                }
                catch( IllegalArgumentException ex2 )
                {
                    ex2.printStackTrace( );
                }
                catch( InstantiationException ex2 )
                {
                    ex2.printStackTrace( );
                }
                catch( IllegalAccessException ex2 )
                {
                    ex2.printStackTrace( );
                }
                catch( InvocationTargetException ex2 )
                {
                    ex2.printStackTrace( );
                }
            }
            else
            {
                try
                {
                    cons = c.getConstructor( ( java.lang.Class[] ) null );
                }
                catch( SecurityException ex )
                {
                    ex.printStackTrace(  );
                }
                catch( NoSuchMethodException ex )
                {
                    ex.printStackTrace(  );
                }

                try
                {
                    if( cons != null )
                    {
                        ret = ( MultipassAlgorithm )cons.newInstance( ( java.lang.Object[] ) null );
                    }
                }
                catch( IllegalArgumentException ex1 )
                {
                    ex1.printStackTrace(  );
                }
                catch( InstantiationException ex1 )
                {
                    ex1.printStackTrace(  );
                }
                catch( IllegalAccessException ex1 )
                {
                    ex1.printStackTrace(  );
                }
                catch( InvocationTargetException ex1 )
                {
                    ex1.printStackTrace(  );
                }
                catch( Exception ex )
                {
                    ex.printStackTrace(  );
                }
            }
            
            // A failed creation leaves a null entry; every created algorithm is bound to this
            // engine as its renderer.
            if( ret != null )
            {
                ret.setT3DIRenderer( c2d );
            }                    

            return ret;
        }

        @Override public int render( Rectangle area, int passId, int layerId )
        {
            // The area is ignored, and the server renders the whole pass.
            return c2d.renderPass( passId, layerId );
        }

        @Override public void fill( Rectangle area, int passId, int layerId )
        {
            // Delegates to the local filler selected by the most recent renderPass.
            filler[ fillerIdx ].fill( area, passId, layerId );
        }

        @Override public void setT3DIRenderer( IterativeRenderer renderer )
        {
            this.renderer = renderer;
        }

        @Override public IterativeRenderer getT3DIRenderer()
        {
            return renderer;
        }

        @Override public String getDescriptor()
        {
            // Reports this proxy's own class name, not the name of the delegated fill algorithm.
            return getClass().getCanonicalName();
        }
    }
}
