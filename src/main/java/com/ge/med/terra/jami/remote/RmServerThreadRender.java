/*
 * Runs one background render thread per engine and lets other threads start a render and wait for
 * its passes. beginRender takes a new key, clears that key's slot and wakes the thread. The thread
 * renders pass after pass over each output and encodes each into one shared byte buffer. After
 * every pass it raises the slot's published-pass counter and notifies waiters. requestBufferInfo
 * blocks on the slot until the pass is published, then returns its offset and length within
 * getBuffer(). A newer beginRender abandons the render in progress.
 */
package com.ge.med.terra.jami.remote;

import com.ge.med.idc.MultipassAlgorithm;
import com.ge.med.terra.jami.XpLog;

import java.awt.Rectangle;

/**
 * ThreadRender
 */
public class RmServerThreadRender {

  private static int idCounter = 0;

  private static final int MAX_LAYERS = 4;

  private static final int MAX_ITERATIONS = 128;

  private RmServerEngine engine = null;

  private ServerPixelBuffers spb = null;

  /**
   * volatile so the render loop sees a new request mid-render without holding doRenderLock.
   */
  private transient volatile boolean doRender = false;

  private Object doRenderLock = new Object();

  private transient int renderKeyCtr = 0;

  private transient int renderKey = 0;

  /**
   * Keys share slots modulo 8 (MAX_LAYERS*2), so keys k and k+8 use the same lock, counter and
   * failure.
   */
  private transient Object[] renderBuffLock = new Object[MAX_LAYERS*2];

  /**
   * Per slot, the last pass published; beginRender sets it to -1, meaning none yet.
   */
  private transient int[] renderBuffIdx = new int[renderBuffLock.length];

  /**
   * Per slot, the failure that ended its render, handed to the requesters of the passes it left.
   */
  private transient Exception[] renderFailure = new Exception[renderBuffLock.length];

  private transient boolean keeprunning = true;

  public RmServerThreadRender(RmServerEngine engine) {
    this.engine = engine;
    spb = new ServerPixelBuffers(engine);
    //set up buffer lock info
    for (int i = 0; i < renderBuffLock.length; i++)
      renderBuffLock[i] = new Object();
    //start server-side render thread
    Thread t = new Thread(new Runnable() {

      public void run() {
        renderThread();
      }
    });
    int id = idCounter++;
    t.setName("ThreadRender::ServerEngine[" + id + "]");
    t.start();
  }

  private void renderThread() {
    System.err.println("ThreadRender:: Starting Server-side RenderThread");
    while (keeprunning) {
      //wait for request
      int keyr = -1;
      synchronized (doRenderLock) {
        while (doRender == false) {
          try {
            doRenderLock.wait();
          }
          catch (InterruptedException iex) { }
        }
        // Reads the newest key, so several beginRender calls before the thread wakes lead to a
        // single render, for the last key only.
        keyr = renderKey%renderBuffIdx.length;
        doRender = false;
      }
      // Perform the render passes
      try {
        // Resizes buffers and rewinds the encode offset before the engine clears and initialises,
        // so this render packs from offset 0.
        syncPixelBuffers();
        engine.clearBuffers();
        int nOutputs = engine.getNumOutputs();
        engine.initRender();
        int bw = engine.getBufferWidth();
        int bh = engine.getBufferHeight();
        Rectangle displayRect = new Rectangle(0, 0, bw, bh);
        for (int pass = 0; ; pass++) {
          boolean quit = false;
          for (int i = 0; i < nOutputs; i++) {
            MultipassAlgorithm mp = engine.getMultipassAlgorithm(i);
            spb.setMultipass(mp);
            int passesLeft = mp.render(displayRect, i, pass);
            // -99999 marks a render that produced nothing
            if (passesLeft != -99999) {
              //delegate pixel buffer to encode into buffer
              spb.encodePixelBuffer(mp, i, pass, passesLeft);
            }
            // A result of 0 only sets quit, so the remaining outputs still render this pass unless
            // a new request arrives; the marker stops at once.
            if (passesLeft == -99999) {
              quit = true;
              break;
            }
            else if (doRender) {
              // a new render request arrived; abandon this one
              quit = true;
              break;
            }
            else if (passesLeft == 0) {
              quit = true;
            }
          }

          //publish this pass to waiting requesters
          synchronized(renderBuffLock[keyr]) {
            // The counter advances even on quit so waiters for this pass wake; when the render is
            // superseded, the recorded failure makes waiters for later passes throw.
            renderBuffIdx[keyr]++;
            if (quit && doRender)
              renderFailure[keyr] = new Exception("render superseded by a newer request");
            renderBuffLock[keyr].notifyAll();
          }
          
          if (quit) break;
        }
      }
      catch(Exception ex) {
        // The slot keeps the exception and its waiters wake; the loop then waits for the next
        // request.
        ex.printStackTrace();
        synchronized(renderBuffLock[keyr]) {
          renderFailure[keyr] = ex;
          renderBuffLock[keyr].notifyAll();
        }
      }
    }
    XpLog.logger().fine("-- Goodbye ServerRenderEngine thread.");
  }
  
  public void syncPixelBuffers() {
    //
    int bw = engine.getBufferWidth();
    int bh = engine.getBufferHeight();
    spb.resetPixelBuffers(bw,bh);
    engine.syncRender();
  }

  /**
   * Returns the key callers pass to requestBufferInfo; for example, counter 9 gives key 9 and slot
   * 1.
   */
  public int beginRender() {
    synchronized (doRenderLock) {
      //increase syncer
      renderKey = renderKeyCtr++;
      //
      int keyr = renderKey%renderBuffIdx.length;
      renderBuffIdx[keyr] = -1;
      renderFailure[keyr] = null;
      //
      doRender = true;
      doRenderLock.notifyAll();
      return renderKey;        
    }
  }
  
  public byte[] getBuffer() {
    return spb.getBuffer();
  }

  /**
   * Blocks until the pass is published in the key's slot; interrupts are ignored and the wait
   * resumes. A render that failed before the pass throws its failure.
   */
  public int[] requestBufferInfo(int renderKey, int output, int pass) {
    int keyr = renderKey%renderBuffIdx.length;
    synchronized(renderBuffLock[keyr]) {
      while (pass > renderBuffIdx[keyr]) {
        // The failure is checked only while still waiting, so passes already published return
        // normally even after a failure.
        if (renderFailure[keyr] != null)
          throw new RuntimeException("render failed: " + renderFailure[keyr], renderFailure[keyr]);
        try {
          renderBuffLock[keyr].wait();
        }
        catch (InterruptedException iex){}
      }
    }
    // Read after releasing the slot lock; a later render that encodes the same output and pass
    // rewrites this array.
    return getBufferInfo(output, pass);
  }

  public int[] getBufferInfo(int output, int pass) {
    return spb.getBufferInfo(output, pass);
  }
  
  public void encodePixelBuffer(MultipassAlgorithm mp, int output, int pass, int passesLeft) {
    spb.setMultipass(mp);
    spb.encodePixelBuffer(mp, output, pass, passesLeft);
  }

  
  /**
   * ServerPixelBuffers
   */
  private static class ServerPixelBuffers {

    private RmServerEngine engine = null;
    //codec
    private RmPixelBufferCodec pbcodec = null;
    //input
    private int[] rgbbuff = null;
    private short[] lumbuff = null;
    //output
    private byte[] txbuffer = null;
    /**
     * Per output and pass, the offset and length of its encoded bytes in txbuffer: up to 4 outputs
     * and 128 passes.
     */
    private int[][][] pixbuffInfo = new int[MAX_LAYERS][MAX_ITERATIONS][2]; //0-offset, 1-len
    //passalg
    private RmPixelBuffer pixbuff = new RmPixelBuffer();
    private int offset = 0;
        
    public ServerPixelBuffers(RmServerEngine engine) {
      this.engine = engine;
    }
        
    public void resetPixelBuffers(int bw, int bh) {
      // Reallocates only for a positive size that differs from the current one; txbuffer takes 6
      // bytes per pixel, so 512x512 gives 1,572,864 bytes.
      int nSize = bw*bh;
      if (nSize>0 && ((rgbbuff==null || rgbbuff.length!=nSize) ||
              (lumbuff==null || lumbuff.length!=nSize))) {
                
        rgbbuff = new int[bw*bh];
        lumbuff = new short[bw*bh];
        txbuffer = new byte[bw * 3 * 2 * bh]; //6 bytes per pixel
      }      
      //
      //rewind
      offset = 0;
    }

    public final byte[] getBuffer() {
      return txbuffer;
    }

    public final int[] getBufferInfo(int output, int pass) {
      return pixbuffInfo[output][pass];
    }

    /**
     * The source array follows the engine's buffer type; if mp is not in the supported list,
     * mpAlgorithmId keeps its previous value.
     */
    public final void setMultipass(MultipassAlgorithm mp) {
      if (engine.getPixelBuffer() instanceof short[]){
        pixbuff.setPixelBuffer(lumbuff,0);
      }
      else {
        pixbuff.setPixelBuffer(rgbbuff,0);
      }
      MultipassAlgorithm[] mpAlgs = engine.getSupportedMultipassAlgorithms();
      for (int i=0;i<mpAlgs.length;i++) {
        if (mp==mpAlgs[i]) {
          pixbuff.mpAlgorithmId = i;
          break;
        }
      }
      //get encoder
      pbcodec = engine.getPixelBufferCodec();    
    }
    
    /**
     * Records the offset and the codec's length, then advances offset so passes pack back to back:
     * a first length of 1000 puts the next at 1000.
     */
    public final void encodePixelBuffer(MultipassAlgorithm mp, int output, int pass, int passesLeft) {
      pixbuff.remainingPasses = passesLeft;
      pixbuff.encodeMultipass(mp,pass);
      int len = pbcodec.encode(pixbuff,txbuffer,offset);
      pixbuffInfo[output][pass][0] = offset;
      pixbuffInfo[output][pass][1] = len;
      offset += len;
    }
  }  
}
