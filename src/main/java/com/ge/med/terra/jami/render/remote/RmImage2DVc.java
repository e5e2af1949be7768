/*
 * Displays an image rendered by an RmClient2DEngine as a component. Setters forward state to the
 * engine and call updateDisplay, which flags a change and wakes a background daemon render thread.
 * That thread starts on the first paintComponent and waits on lock. When woken, it resizes the
 * buffers if the component size changed and has the engine render into outimg's pixel array,
 * either pass by pass or in one call. It then copies outimg into dispimg and calls repaint, and
 * paintComponent draws dispimg. The flags changeDisplay, keeprunning and renderFinal are shared
 * between caller threads and the render thread, and waitForIRE blocks on ireDone until a render
 * ends with no newer change pending.
 */
package com.ge.med.terra.jami.render.remote;

import com.ge.med.idc.MultipassAlgorithm;
import com.ge.med.idc.XjFusionPixelCombiner;
import com.ge.med.terra.jami.CTransform;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpImage2DVc;
import com.ge.med.terra.jami.XpImageOrientation;
import com.ge.med.terra.jami.XpLog;
import com.ge.med.terra.jami.XpPropertiesManager;
import com.ge.med.terra.jami.remote.RmRenderSession;
import com.ge.med.terra.jami.render.XpDrawableFactory;
import com.ge.med.terra.jami.render.XpImagePixelAttributes;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ComponentEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.RenderedImage;
import java.util.List;

public class RmImage2DVc extends XpImage2DVc {
    private RmClient2DEngine engine = null;
    /**
     * The engine writes into this buffer's backing int array, which is handed over in
     * resizeBuffers; sendToOutput copies it into dispimg, the only buffer paintComponent draws.
     */
    private BufferedImage outimg = null;
    private BufferedImage dispimg = null;
    private long paintCount = 0;
    private boolean enabled = true;
    private String rendererType = "";
    /**
     * Read once from the "jami.render" property by the first instance and then shared by every
     * later instance.
     */
    private static String defaultRenderer = null;
    /**
     * True until the first paint; while it is true, updateDisplay leaves renderFinal untouched, so
     * waitForIRE does not block before the thread exists.
     */
    private boolean startIRE = true;
    private volatile boolean ire = true;
    /**
     * False while a render is outstanding; waitForIRE blocks on ireDone until the render thread
     * sets it back to true.
     */
    private volatile boolean renderFinal = true;
    /**
     * Set under lock by updateDisplay and cleared by the render thread just before it renders, so
     * a change made during a render is seen both by the pass loop and by the next wait.
     */
    private transient volatile boolean changeDisplay = false;
    private boolean keeprunning = true;
    /**
     * lock pairs with changeDisplay for the render thread's wait and notify; ireDone pairs with
     * renderFinal for waitForIRE.
     */
    private Object lock = new Object();
    private Object ireDone = new Object();

    public RmImage2DVc(RmClient2DEngine engine) {
        this.engine = engine;
        initializeImageVc(null);
    }

    /**
     * Builds its own engine for the session, unlike the other constructor, which uses a supplied
     * engine and passes a null renderer type so the default name is recorded.
     */
    public RmImage2DVc(RmRenderSession s, String rendererType) {
        engine = new RmClient2DEngine(s, rendererType);
        initializeImageVc(rendererType);
    }

    private void initializeImageVc(String rendererType) {
        setDoubleBuffered(true);
        this.rendererType = rendererType;
        setBackground(Color.black);
        if (defaultRenderer == null) {
            defaultRenderer = XpPropertiesManager.getProperty(
                "jami.render", "com.ge.med.terra.jami.render.XpJImage2DRenderer");
            XpLog.logger().config("JAMI: Using "+defaultRenderer+" renderer.");
        }
        if (this.rendererType == null) {
            this.rendererType = defaultRenderer;
        }
    }

    public void setSize(int w, int h) {
        super.setSize(w, h);
        // The render thread resizes the buffers to the new component size before its next
        // render.
        updateDisplay();
    }

    public void setSize(Dimension d) {
        setSize(d.width, d.height);
    }

    /**
     * Re-applies the current size so that setSize triggers updateDisplay and the render thread
     * adapts the buffers.
     */
    public void componentResized(ComponentEvent e) {
        int w = getWidth();
        int h = getHeight();
        setSize(w, h);
    }

    public CTransform getTransform(byte from, byte to) {
        return engine.getTransform(from, to);
    }

    /**
     * Ignores the coordinates: any point counts as inside while enabled is true.
     */
    public boolean contains(int x, int y) {
        return enabled;
    }

    public void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        // On the first paint the buffers are created at the current size before the thread starts,
        // so dispimg is non-null for the draw below.
        if (startIRE) {
            int w = getWidth();
            int h = getHeight();

            this.resizeBuffers(w, h);
            startIRE = false;
            // now start the render thread
            startRenderThread();
        }

        g2.drawRenderedImage(dispimg, null);
        paintCount += 1;
    }

    public void setImage(XpImage i) {
        engine.setImage(i);
        updateDisplay();
    }

    /**
     * Runs once on the painting thread and afterwards only on the render thread; both buffers are
     * replaced together, so they always share one size, and the engine is pointed at the new
     * outimg array.
     */
    protected void resizeBuffers(int w, int h) {
        // the off-screen buffer for loading the image
        outimg = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // the "presented" buffer we copy from the output buffer into
        dispimg = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);

        int[] outpixels = ( (DataBufferInt) outimg.getRaster().getDataBuffer()).
            getData();

        engine.setOutput(outpixels, w, h);
        updateDisplay();
    }

    /**
     * The engine is released first, then shutdown makes the render thread exit on its next wake.
     */
    public void dispose() {
        this.engine.dispose();
        shutdown();
    }

    // implementations of the methods in XpImage2DVc.class

    public AffineTransform getAffineTransform() {
        return engine.getAffineTransform();
    }

    public XpImageOrientation getDisplayOrientation() {
        return engine.getDisplayOrientation();
    }

    public boolean getFitToViewport() {
        return engine.getFitToViewport();
    }

    public XpImage getFrame() {
        return engine.getFrame();
    }

    public RenderedImage getImage() {
        throw new UnsupportedOperationException();
    }

    public int getImageLayer() {
        return engine.getImageLayer();
    }

    public XpImagePixelAttributes getImagePixelAttributes(int i) {
        return engine.getImagePixelAttributes(i);
    }

    public Object getInterpolationHint() {
        return engine.getInterpolationHint();
    }

    public int getNumImageLayers() {
        return engine.getNumImageLayers();
    }

    public XjFusionPixelCombiner getPixelCombiner() {
        return engine.getPixelCombiner();
    }

    public long getRenderTimeStamp() {
        return engine.getRenderTimeStamp();
    }

    public boolean isClipGraphics() {
        return false;
    }

    public boolean isFusionCapable() {
        return engine.isFusionCapable();
    }

    public void refreshImage() {
        updateDisplay();
    }

    public void refreshImageRenderAttributes() {
        this.refreshImage();
        updateDisplay();
    }

    public void selectImageLayer(int layer) {
        engine.selectImageLayer(layer);
        updateDisplay();
    }

    public void setClipGraphics(boolean clip) {
        engine.setClipGraphics(clip);
        updateDisplay();
    }

    public void setDrawableFactory(XpDrawableFactory xpDrawableFactory) {
        throw new UnsupportedOperationException();
    }

    public void setFitToViewport(boolean fit) {
        engine.setFitToViewport(fit);
        updateDisplay();
    }

    public void setImage(RenderedImage i) {
        throw new UnsupportedOperationException();
    }

    public List getImageLayers() {
        return null;
    }

    public void setImageLayers(List layers) {
        engine.setImageLayers(layers);
        updateDisplay();
    }

    public void setInterpolationHint(Object hint) {
        engine.setInterpolationHint(hint);
        updateDisplay();
    }

    public void setPixelCombiner(XjFusionPixelCombiner combiner) {
        engine.setPixelCombiner(combiner);
        updateDisplay();
    }

    public XpImageRenderAttributes getImageRenderAttributes() {
        return engine.getImageRenderAttributes();
    }

    public void setImageRenderAttributes(XpImageRenderAttributes attrib) {
        engine.setImageRenderAttributes(attrib);
        updateDisplay();
    }

    public long getPaintCount() {
        return paintCount;
    }

    public java.awt.Shape getClipShape() {
        return engine.getClipShape();
    }

    public java.awt.Shape getImageClip() {
        return engine.getImageClip();
    }

    public void setClipShape(java.awt.Shape shape) {
        engine.setClipShape(shape);
        updateDisplay();
    }

    public void setImageClip(java.awt.Shape shape) {
        engine.setImageClip(shape);
        updateDisplay();
    }

    /**
     * Body of the daemon render thread: one render per wake-up, repeated until keeprunning is
     * false.
     */
    private void renderThread() {
        boolean done = false;

        while (true) {
            synchronized (lock) {
                // The loop guards against spurious wakeups, and interrupts are ignored, so only
                // updateDisplay ends the wait.
                while (! changeDisplay) {
                    try {
                        lock.wait();
                    }
                    catch (InterruptedException ie) {}
                }
            }
            // shutdown sets changeDisplay through updateDisplay, so the thread wakes here and
            // returns without rendering.
            if (!keeprunning) return;

            int w = getWidth();
            int h = getHeight();
            // Sizes are compared with the engine's buffers; e.g. a component grown from 256x256 to
            // 512x512 gets new 512x512 buffers before this render.
            if (outimg == null || w != engine.getBufferWidth() ||
                h != engine.getBufferHeight()) {
                // resize buffers
                resizeBuffers(w, h);
            }
            engine.clearBuffers();
            // Cleared only after any resize, because resizeBuffers itself calls updateDisplay;
            // clearing earlier would cause a spurious extra render.
            changeDisplay = false;
            renderFinal = false;
            done = false;

            try {
                engine.initRender();
                if (ire) {
                    Rectangle bounds = new Rectangle(0, 0, w, h);
                    int pass = 0;
                    boolean early = false;

                    do {
                        done = false;
                        for (int i = 0; i < 1; ++i) {
                            MultipassAlgorithm ma = engine.
                                getMultipassAlgorithm(i);
                            // Each pass renders the whole bounds with its pass number, and fill
                            // then completes the pixels the pass did not compute.
                            int rc = ma.render(bounds, i, pass);
                            ma.fill(bounds, i, pass);

                            // render was aborted
                            if (rc == -99999) {
                                early = true;
                                break;
                            }
                            // map the results onto the pixel array
                            sendToOutput(i);

                            // A pending newer change or a zero result ends the loop after this
                            // pass is painted; e.g. results 3, 1, 0 give three passes and three
                            // repaints.
                            if (changeDisplay || rc == 0) {
                                // no more work to do
                                done = true;
                            }
                        }
                        // An aborted pass leaves without copying or painting, so the screen keeps
                        // the previous pass.
                        if (early)
                            break;
                        // per iteration updates to the screen here
                        paintToScreen();
                        ++pass;
                    }
                    while (!done);
                }
                else {
                    // Single-shot path: one full render of buffer 0, one copy, one repaint.
                    engine.render(0);
                    sendToOutput(0);
                    paintToScreen();
                }
            }
            catch (Exception ex) {
            }
            // set the finished flag
            synchronized (lock) {
                // Reached after normal completion and after a caught exception alike. Both
                // monitors are held, so updateDisplay cannot change changeDisplay while
                // renderFinal is decided and waiters are notified.
                synchronized (ireDone) {
                    // Reached after normal completion and after any exception alike, so waiters
                    // are released unless a newer change is still pending.
                    if (!changeDisplay || !keeprunning) {
                        renderFinal = true;
                        ireDone.notifyAll();
                    }
                }
            }
        }

    }

    /**
     * repaint only schedules painting; paintComponent later draws whatever dispimg holds at that
     * moment.
     */
    private void paintToScreen() {
        this.repaint();
    }

    /**
     * The pass argument is not used: every call copies all of outimg into dispimg, which works
     * because both buffers were created together at the same size.
     */
    private void sendToOutput(int pass) {
        // map the results onto the pixel array
        int[] pixin = ( (DataBufferInt) outimg.getRaster().getDataBuffer()).
            getData();
        int[] pixout = ( (DataBufferInt) dispimg.getRaster().getDataBuffer()).
            getData();

        // copy the new image to the display
        System.arraycopy(pixin, 0, pixout, 0, pixin.length);
    }

    /**
     * A single notify suffices because only the render thread waits on lock. After shutdown,
     * renderFinal is no longer cleared, so waitForIRE cannot block on a thread that has exited.
     */
    protected void updateDisplay() {
        synchronized (lock) {
            changeDisplay = true;
            if (!startIRE && keeprunning) renderFinal = false;
            lock.notify();
        }
    }

    public void refresh() {
        updateDisplay();
    }

    public void shutdown() {
        keeprunning = false;
        updateDisplay();
    }

    /**
     * A daemon thread does not keep the JVM alive; refresh requests the first render right after
     * start.
     */
    private void startRenderThread() {
        Thread t = new Thread() {
            public void run() {
                RmImage2DVc.this.renderThread();
            }
        };
        t.setName("RenderThread");
        t.setDaemon(true);
        t.start();
        refresh();
    }

    /**
     * Interrupts are printed and waiting resumes, so this returns only once renderFinal is true.
     */
    public void waitForIRE() {
        synchronized (ireDone) {
            while (!renderFinal) {
                try {
                    ireDone.wait();
                }
                catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
        }
    }

}
