/*
 * Runs rendering commands from a remote client on the server side. Each instance wraps a local
 * JImage2DVc and forwards property commands to it. On a render command it paints that component
 * into a BufferedImage whose int array is this engine's output buffer. executeCommand dispatches
 * on the command id. The render command fills an RmPixelBuffer with either the whole frame or one
 * pass of a grid multipass algorithm taken from a MultipassMap, then encodes it with a
 * pass-through codec into txbuffer. The size command must come before any render, because it
 * creates the image, the output array and txbuffer; a static initializer loads one MultipassPolicy
 * shared by all instances.
 */
package com.ge.med.terra.jami.render.remote;

import com.ge.med.idc.GridMultipassAlgorithm;
import com.ge.med.idc.IterativeRenderer;
import com.ge.med.idc.MultipassAlgorithm;
import com.ge.med.terra.jami.JImage2DVc;
import com.ge.med.terra.jami.ParallelTaskManager;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.XpPropertiesManager;
import com.ge.med.terra.jami.j3d.mprender.DefaultMultipassMap;
import com.ge.med.terra.jami.j3d.mprender.MultipassMap;
import com.ge.med.terra.jami.j3d.mprender.MultipassPolicy;
import com.ge.med.terra.jami.remote.RmCommand;
import com.ge.med.terra.jami.remote.RmPixelBuffer;
import com.ge.med.terra.jami.remote.RmPixelBufferCodec;
import com.ge.med.terra.jami.remote.RmServerEngine;
import com.ge.med.terra.jami.remote.codec.PassThruPBCodec;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class represents the server-side 2D render engine.  This class is used
 * in the JAMI Remote rendering facility to carry out rendering commands sent
 * from a client.
 *
 * @see com.ge.med.terra.jami.render.remote.RmClient2DEngine
 */
public class RmServer2DEngine extends Base2DRenderEngine
    implements RmServerEngine, IterativeRenderer{

    /**
     * Incremented in init, giving instances sequential ids in construction order.
     */
    private static int RMSERVER_CNT = 0;
    private JImage2DVc jvc = null;
    private BufferedImage image = null;
    private ParallelTaskManager ptm = null;
    /**
     * currPass and totalPass keep round-robin progress across successive render commands;
     * totalPass is set only on pass 0.
     */
    private int currPass = 0;
    private int totalPass = 0;
    private ServerPixelBuffer spixbuff = new ServerPixelBuffer();
    private RmPixelBufferCodec pbcodec = new PassThruPBCodec();
    private int rmserver_id = 0;
    /**
     * Replaced by the size command with a buffer of width*height*4 bytes; the render result hands
     * out this same array, so each later render overwrites it.
     */
    private byte[] txbuffer = new byte[4096];
    private static MultipassPolicy mpassPolicy = null;
    private MultipassMap mpassMap = null;

    /**
     * Holds both an int array and a short array of w*h elements; setDataType points the shared
     * RmPixelBuffer at one of them, and unknown types leave it unchanged.
     */
    private static class ServerPixelBuffer {
        public static final int RGB = 0;
        public static final int LUMINANCE = 1;
        public int[] rgbbuff = null;
        public short[] lumbuff = null;
        public RmPixelBuffer pixbuff = new RmPixelBuffer();

        public ServerPixelBuffer() {
            // lumbuff is still null here, so pixBuffer starts as null until setDataType runs after
            // setSize.
            pixbuff.pixBuffer = lumbuff;
        }

        public void setDataType(int dt) {
            switch (dt) {
                case RGB:
                    pixbuff.pixBuffer = rgbbuff;
                    break;
                case LUMINANCE:
                    pixbuff.pixBuffer = lumbuff;
                    break;
                default:
                    break;
            }
        }

        /**
         * New arrays are not attached to pixbuff here; the next setDataType call picks them up.
         */
        public void setSize(int w, int h) {
            rgbbuff = new int[w * h];
            lumbuff = new short[w * h];
        }
    }

    public RmServer2DEngine() {
        super();
        jvc = new JImage2DVc();
        init();
    }

    public RmServer2DEngine(String renderer) {
        super();
        jvc = new JImage2DVc(renderer);
        init();
    }

    /**
     * Uses the policy's map when a policy was loaded, otherwise a DefaultMultipassMap, and starts
     * with the wrapped component's render attributes.
     */
    private void init() {
        this.ptm = new ParallelTaskManager();
        if (mpassPolicy != null)
            this.mpassMap = mpassPolicy.createMultipassMap(this, ptm);
        else
            this.mpassMap = new DefaultMultipassMap(this, ptm);
        this.mpassMap.setRenderStyle("IMAGE_2D_RENDER");
        this.setImageRenderAttributes(jvc.getImageRenderAttributes());
        rmserver_id = RMSERVER_CNT++;

    }

    static {
        InputStream in = mpassInputStream(
            XpPropertiesManager.getProperty(
                "com.ge.med.idc.mprender.MultipassPolicy",
                "profile,local"));
        // With no stream, mpassPolicy stays null and every instance falls back to the default map.
        if (in != null) {
            mpassPolicy = new MultipassPolicy(in);

            // close the input stream at this point, whether or not
            // we successfully read the stream
            try {
                in.close();
            }
            catch (IOException ioe) { }
        }
    }


    public com.ge.med.terra.jami.remote.RmPixelBufferCodec getPixelBufferCodec() {
        return this.pbcodec;
    }

    public int getServer2DEngineId() {
        return rmserver_id;
    }

    public XpMedicalImage getMedicalImage() {
        // Null when there is no frame or the frame is not a medical image.
        return (jvc.getFrame() instanceof XpMedicalImage) ? (XpMedicalImage) jvc.getFrame() :
            null;
    }

    /**
     * bufferId is not used; the choice depends only on the current buffer width and height, with a
     * bin size of 0.0.
     */
    public MultipassAlgorithm getMultipassAlgorithm(int bufferId) {
        int w = this.getBufferWidth();
        int h = this.getBufferHeight();
        double binSize = 0.0;
        return mpassMap.getMultipassAlgorithm(w, h, binSize);
    }

    public void setOutput(int w, int h) {
        // Reallocates only on a size change; e.g. repeated 512x512 size commands keep the same
        // image and arrays, so earlier pixel data survives.
        if (image == null || image.getWidth() != w || image.getHeight() != h) {
            image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            super.setOutput(((DataBufferInt) image.getRaster().getDataBuffer()).
                            getData(), w, h);
            spixbuff.setSize(w, h);
        }
    }

    public void syncRender() { }

    /**
     * Arguments are cast by command id, so each id expects its own argument types; an unknown id
     * does nothing and returns null.
     */
    public Object executeCommand(RmCommand command) {
        byte cid = command.getCommandId();
        Object[] args = command.getArgs();
        Object result = null;

        switch (cid) {
            case 1 : // render (multipass)
                int w = this.getBufferWidth();
                int h = this.getBufferHeight();
                int imageOrientation = ((Integer) args[0]).intValue();
                int passOrder = ((Integer) args[1]).intValue();
                byte roundRobin = ((Byte) args[2]).byteValue();
                byte[] pixbuffTmp = null;
                int b3mocBuffMaxSize = 0;

                // round robin technique
                if (roundRobin == 55) {
                    MultipassAlgorithm mpa = getMultipassAlgorithm(
                        imageOrientation);
                    GridMultipassAlgorithm gma = (GridMultipassAlgorithm) mpa;

                    currPass = passOrder;
                    // Pass 0 renders the full frame once; later passes only send more of that
                    // rendered image.
                    if (passOrder == 0) {
                        render(imageOrientation);
                        // determine the total passes
                        totalPass = gma.getXStep(0) * gma.getYStep(0);
                    }

                    // E.g. with steps of 4 and 4, totalPass is 16, pass 5 leaves 10 passes and
                    // pass 15 leaves 0.
                    int remainingPasses = totalPass - currPass - 1;
                    spixbuff.pixbuff.remainingPasses = remainingPasses;
                    spixbuff.pixbuff.pixBufferHeight = h;
                    spixbuff.pixbuff.pixBufferWidth = w;
                    spixbuff.pixbuff.xstep = gma.getXStep(passOrder);
                    spixbuff.pixbuff.ystep = gma.getYStep(passOrder);
                    fillPixelBuffer(spixbuff, mpa, passOrder);
                }
                else {
                    // Full-frame path: the whole output array goes out as 24-bit, 3-channel pixels
                    // with a step of 1.
                    render(imageOrientation);
                    spixbuff.pixbuff.remainingPasses = 0;
                    spixbuff.pixbuff.pixBufferHeight = h;
                    spixbuff.pixbuff.pixBufferWidth = w;
                    spixbuff.pixbuff.xstep = 1;
                    spixbuff.pixbuff.ystep = 1;
                    spixbuff.pixbuff.x0 = 0;
                    spixbuff.pixbuff.y0 = 0;
                    spixbuff.pixbuff.bpp = 24;
                    spixbuff.pixbuff.nchannels = 3;
                    spixbuff.pixbuff.pixBuffer =
                        super.getPixelBuffer();
                }
                // The codec writes from offset 0 of txbuffer; the caller must read only the first
                // nBytes of the returned array.
                int nBytes = pbcodec.encode(spixbuff.pixbuff, txbuffer, 0);
                result = new Object[] {new Integer(nBytes), txbuffer};
                break;
            case 2: // set fit to viewport
                Boolean fit = (Boolean) args[0];
                jvc.setFitToViewport(fit.booleanValue());
                break;
            case 3: // get fit to viewport
                result = new Boolean(this.jvc.getFitToViewport());
                break;
            case 4: // set image
                XpImage img = (XpImage) args[0];
                jvc.setImage(img);
                break;
            case 5: // get image layer
                result = new Integer(this.jvc.getImageLayer());
                break;
            case 6: // get number of image layers
                result = new Integer(this.jvc.getNumImageLayers());
                break;
            case 7: // set image render attributes
                XpImageRenderAttributes ira = (XpImageRenderAttributes) args[0];
                jvc.setImageRenderAttributes(ira);
                break;
            case 8: // set clip graphics
                Boolean clip = (Boolean) args[0];
                jvc.setClipGraphics(clip.booleanValue());
                break;
            case 9: // set size
                int width = ((Integer) args[0]).intValue();
                int height = ((Integer) args[1]).intValue();
                // The product is computed in long so it cannot wrap; e.g. 50000x50000 gives
                // 10,000,000,000 bytes and is rejected before any buffer changes, while 0x0 is
                // accepted.
                if (width < 0 || height < 0 ||
                    (long) width * (long) height * 4L > Integer.MAX_VALUE) {
                    throw new IllegalArgumentException(
                        "Invalid buffer size: " + width + "x" + height);
                }
                txbuffer = new byte[width * height * 4];
                jvc.setSize(width, height);
                setOutput(width, height);
                break;
            case 10 : // get supported multipass algorithms
                MultipassAlgorithm[] supported =
                    getSupportedMultipassAlgorithms();
                // Classes are listed in the map's order, the same order fillPixelBuffer uses to
                // derive mpAlgorithmId.
                Class[] supportedClasses = new Class[supported.length];
                for (int i = 0; i < supported.length; ++i)
                {
                    supportedClasses[i] = supported[i].getClass();
                }
                result = supportedClasses;
                break;
            case 11 : // clear buffers
                this.clearBuffers(); 
                break;
            case 12: // select image layer
                Integer slayer = (Integer) args[0];
                jvc.selectImageLayer(slayer.intValue());
                break;
        }

        return result;
    }

    public MultipassAlgorithm[] getSupportedMultipassAlgorithms() {
        return mpassMap.getSupportedMultipassAlgorithms();
    }

    public Object createThreadData() {
        return null;
    }

    public int getNumOutputLayers() {
        return 0;
    }

    public boolean isRenderChange() {
        return false;
    }

    /**
     * Both iterative callbacks repaint the whole frame, passing their step value as the buffer id,
     * which render does not use.
     */
    public int renderPixel(int id,int xStep,int xp,int yp,Object threadData) {
        this.render(xStep);
        return 0;
    }

    public void renderPixels(int id,int xs,int ys,int boxw,int boxh,int xb,int xe,int offx,Object threadData) {
        this.render(xs);
    }

    /**
     * Needs setOutput first, since image is null until then; the finally block releases the
     * Graphics even when painting throws.
     */
    public void render(int bufferId) {
        jvc.refreshImage();
        Graphics g = image.getGraphics();
        try {
            jvc.paintComponent(g);
        }
        finally {
            g.dispose();
        }
    }

    /**
     * The data type follows the element type of the output array. The algorithm's index is found
     * by identity in the supported list; if it is absent, mpAlgorithmId keeps its previous value.
     */
    private void fillPixelBuffer(com.ge.med.terra.jami.render.remote.
                                 RmServer2DEngine.ServerPixelBuffer spix,
                                 MultipassAlgorithm mpassAlgorithm,
                                 int roundRobin) {
        RmPixelBuffer rmpix = spix.pixbuff;
        if (super.getPixelBuffer() instanceof short[])
            spix.setDataType(ServerPixelBuffer.LUMINANCE);
        else
            spix.setDataType(ServerPixelBuffer.RGB);
        MultipassAlgorithm[] suppalgos = getSupportedMultipassAlgorithms();
        for (int ndx = 0; ndx < suppalgos.length; ++ndx)
            if (mpassAlgorithm == suppalgos[ndx]) {
                rmpix.mpAlgorithmId = ndx;
                break;
            }
        // The third parameter receives the pass number from the render command.
        rmpix.encodeMultipass(mpassAlgorithm, roundRobin);
    }
}
