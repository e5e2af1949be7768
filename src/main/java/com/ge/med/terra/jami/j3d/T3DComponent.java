/*
 * Shows a 3D render engine's output in a Swing component and renders it on a background thread.
 * Camera setters, volume loads and engine events call refresh, which (once a volume is loaded and
 * the component is showing) sets changeDisplay under lock and wakes renderThread. That thread
 * pushes requestedCamera into the engine, renders each output in incremental passes or in one go,
 * copies the pixels to the blitter (or into fragment-program buffers), and repaints.
 * paintComponent starts the thread on first paint, rebuilds the display/RAS/voxel transforms and
 * slice corners from renderedCamera, and blits under paintLock. Windowing, color maps, layers and
 * segmentation are forwarded to the blitter or the engine.
 */
package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.Capable;
import com.ge.med.idc.ColorMapCapable;
import com.ge.med.idc.Fusion3DCapable;
import com.ge.med.idc.IterativeRenderer;
import com.ge.med.idc.MultipassAlgorithm;
import com.ge.med.idc.T3DCapable;
import com.ge.med.idc.T3DRenderEngine;
import com.ge.med.idc.T3DRenderStyleCapable;
import com.ge.med.idc.T3DRenderedState;
import com.ge.med.idc.TaskMonitor;
import com.ge.med.idc.WindowLevelCapable;
import com.ge.med.idc.XjFragmentProgram;
import com.ge.med.idc.XjFusionPixelCombiner;
import com.ge.med.idc.XjTagValue;
import com.ge.med.idc.XjVolume;
import com.ge.med.idc.XjVolumeInfo;
import com.ge.med.idc.XjVolumeModel;
import com.ge.med.jnu.JnVector3d;
import com.ge.med.jnu.geom.GeomUtils;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.CTransform;
import com.ge.med.terra.jami.XpAppContext;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpImageLayer;
import com.ge.med.terra.jami.XpImageRoiVc;
import com.ge.med.terra.jami.XpLog;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.XpSlice;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.XpVisualComponent;
import com.ge.med.terra.jami.capable.FrameOwner;
import com.ge.med.terra.jami.capable.SegmentationCapable;
import com.ge.med.terra.jami.j3d.mprender.OnepassAlgorithm;
import com.ge.med.terra.jami.render.XpImage2DRenderer;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;
import com.ge.med.terra.jami.render.XpImageRenderAttributesOwner;
import com.ge.med.terra.jami.render.XpOverlayFilter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class T3DComponent extends XpVisualComponent 
	implements T3DCapable, Fusion3DCapable, XpImageRenderAttributesOwner,  FrameOwner, T3DRenderStyleCapable, PropertyChangeListener, ChangeListener, SegmentationCapable, ColorMapCapable, WindowLevelCapable, T3DRenderedState{

	/**
	 * Shared counter that gives each instance its id; the id is used only to name the render
	 * thread.
	 */
	private static int t3dcomponent_id_cnt = 0;
	public static final String VOLUME_DOWNSAMPLEXY = "VOLUME_DOWNSAMPLEXY";
	public static final String VOLUME_DOWNSAMPLEZ = "VOLUME_DOWNSAMPLEZ";
	/**
	 * Engine that this component drives and listens to; every camera, volume and segmentation call
	 * ends up here.
	 */
	private T3DRenderEngine engine;
	/**
	 * Blitter that turns engine pixel buffers into the painted image; dispose sets it to null.
	 */
	private T3DImageBlitter renderer;
	private int t3dcomponent_id = t3dcomponent_id_cnt++;
	/**
	 * Output buffers of width*height pixels, handed to the engine by resizeBuffers; until they
	 * exist the render thread drops every request.
	 */
	private int[] rgb_image;
	private short[] lum_image;
	private short[] outoverlay;
	/**
	 * Window bounds that setWindowing clamps to; they start unbounded in both directions.
	 */
	private double winUpperLimit;
	private double winLowerLimit;
	/**
	 * True until paintComponent or forceRenderContents first starts the render thread, so the
	 * thread is started once.
	 */
	private boolean startIRE;
	/**
	 * Picks the multipass path (true) or the one-render-per-output path in renderThread; volatile
	 * because the render thread reads it.
	 */
	private volatile boolean ire;
	/**
	 * False while the render thread works on a display change; waitForIRE blocks on ireDone until
	 * it is true again.
	 */
	private volatile boolean renderFinal;
	/**
	 * Last color map set for layer 0, returned by getColorMap when no per-layer list applies.
	 */
	private int[] _actColorMap;
	/**
	 * Number of ROI components added so far; each new ROI gets the next number, starting at 1.
	 */
	private int roiVcCnt;
	/**
	 * Fragment programs; when any are present, outputs are staged in combiner_buffers and the
	 * programs write the blitter's pixel buffers.
	 */
	private List<XjFragmentProgram> combiners;
	private boolean debug;
	/**
	 * Tells paintComponent to rebuild the blitter image before painting.
	 */
	private boolean dirtyT3D;
	/**
	 * Gate for refresh and paintComponent; false until a volume has been loaded and while one is
	 * being swapped.
	 */
	private boolean t3dReady;
	/**
	 * Makes the next dirty paint pick the blitter mode from the type of the engine's pixel buffer.
	 */
	private boolean renderStyleSwitch;
	/**
	 * Downsampling factors applied only when setVolume is given an XjVolume.
	 */
	private int volDownSampleXY;
	private int volDownSampleZ;
	private boolean ignoreRenderEngineEvents;
	/**
	 * While false, the camera getters read the engine's camera rather than requestedCamera.
	 */
	private boolean isVolumeLoaded;
	/**
	 * requestedCamera holds what callers asked for; renderedCamera holds what the engine last
	 * produced and is what painting and transforms use.
	 */
	private CameraState requestedCamera;
	private CameraState renderedCamera;
	/**
	 * Keeps sendToOutput's buffer updates and renderer.paint from running at the same time.
	 */
	private Object paintLock;
	/**
	 * Wakeup flags guarded by lock: changeDisplay asks for a full re-render, changeRegion only for
	 * dirtyRegion.
	 */
	private transient boolean changeDisplay;
	private transient boolean changeRegion;
	private boolean keeprunning;
	private Object lock;
	/**
	 * Monitor on which renderFinal changes are announced to waitForIRE.
	 */
	private Object ireDone;
	private Rectangle dirtyRegion;
	/**
	 * Single-pass algorithm built on the first region refresh and reused afterwards.
	 */
	private MultipassAlgorithm incrementalAlg;
	/**
	 * Multipass algorithm for each engine output, indexed by output number and refilled at the
	 * start of each full render.
	 */
	private MultipassAlgorithm mp_alg[];
	private Object combiner_buffers[];
	/**
	 * Lets updateDisplay wake the render thread while the component is not showing; set only
	 * inside forceRenderContents.
	 */
	private boolean forceRender;
	/**
	 * Set when a refresh arrives while hidden; setVisible(true) replays it.
	 */
	private boolean doRefreshOnVisible;

	

	/**
	 * Uses a J3DRenderEngine as the default engine.
	 */
	public T3DComponent() {
		this(new J3DRenderEngine());
	}

	public T3DComponent(T3DRenderEngine engine) {
		rgb_image = null;
		lum_image = null;
		outoverlay = null;
		winUpperLimit = Double.MAX_VALUE;
		winLowerLimit = -Double.MAX_VALUE;
		startIRE = true;
		ire = true;
		renderFinal = true;
		_actColorMap = null;
		roiVcCnt = 0;
		combiners = new ArrayList<XjFragmentProgram>();
		debug = false;
		dirtyT3D = true;
		t3dReady = false;
		renderStyleSwitch = false;
		volDownSampleXY = 1;
		volDownSampleZ = 1;
		ignoreRenderEngineEvents = false;
		isVolumeLoaded = false;
		requestedCamera = new CameraState();
		renderedCamera = new CameraState();
		paintLock = new Object();
		changeDisplay = false;
		changeRegion = false;
		keeprunning = true;
		lock = new Object();
		ireDone = new Object();
		dirtyRegion = new Rectangle();
		incrementalAlg = null;
		mp_alg = new MultipassAlgorithm[16];
		combiner_buffers = null;
		forceRender = false;
		doRefreshOnVisible = false;
		ul = new CPoint((byte) 2);
		ur = new CPoint((byte) 2);
		br = new CPoint((byte) 2);
		_disp2ras = new CTransform(CTransform.Identity);
		_ras2disp = new CTransform(CTransform.Identity);
		_vox2disp = new CTransform(CTransform.Identity);
		_disp2vox = new CTransform(CTransform.Identity);
		_ras2vox = new CTransform(CTransform.Identity);
		_vox2ras = new CTransform(CTransform.Identity);
		// The engine must be assigned before init, which registers listeners on it and builds the
		// blitter.
		this.engine = engine;
		init();
	}

	/**
	 * Hook for a subclass blitter; it runs from the constructor through init, so a subclass's own
	 * fields are not yet initialized when it is called.
	 */
	protected T3DImageBlitter createImageBlitter() {
		return new T3DImageBlitter();
	}

	private void init() {
		// The blitter is created first because set2DInterpolation at the end of init writes to it.
		renderer = createImageBlitter();
		engine.addPropertyChangeListener(this);
		engine.addChangeListener(this);
		setInitialView(ViewResetAction.A_VECTOR.toArray());
		setInitialUp(ViewResetAction.A_UP_VECTOR.toArray());
		addMouseListener(XpAppContext.instance().getSelectionManager());
		set2DInterpolation(RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
	}
	
	/**
	 * Copies the camera the engine last rendered into views, or into a new array when views is
	 * null; sendToOutput and syncCameraFromEngine keep it current.
	 */
	public double[] getRenderedLookPoint(double[] views){
		if (views == null) views = new double[3];
		System.arraycopy(renderedCamera.lookPoint, 0, views, 0, 3);
		return views;
	}
	
	public double[] getRenderedEyePoint(double[] views){
		if (views == null) views = new double[3];
		System.arraycopy(renderedCamera.eyePoint, 0, views, 0, 3);
		return views;
	}

	public double[] getRenderedUp(double[] views){
		if (views == null) views = new double[3];
		System.arraycopy(renderedCamera.upVector, 0, views, 0, 3);
		return views;
	}

	public double getRenderedViewHeight(){
		return renderedCamera.viewHeight;
	}

	
	/**
	 * Body of the render thread. Each round waits for a flag, resizes buffers when the component
	 * size or layer count no longer matches the blitter, then does a full render for changeDisplay
	 * or a region render for changeRegion. Requests that arrive before the buffers exist, or while
	 * no volume is set, are cleared without rendering.
	 */
	private void renderThread() {
		while (keeprunning) {
			synchronized (lock) {
				// The loop re-checks the flags after every wakeup, and interruption is ignored so
				// the thread keeps waiting.
				while (!(changeDisplay) && !(changeRegion)) {
					try {
						lock.wait();
					}
					catch (InterruptedException interruptedexception) {
					}
				}
			}
			// shutdown clears keeprunning and then raises changeDisplay.
			// This check makes that wakeup exit the loop instead of rendering.
			if (!(keeprunning)) {
				break;
			}
			if ((rgb_image != null) && (lum_image != null)) {
				int width = getWidth();
				int height = getHeight();
				int numOutputLayers=getNumOutputLayers();
				int outputWidth=renderer.getOutputWidth();
				int outputHeight=renderer.getOutputHeight();
				int numOutputs=renderer.getNumOutputs();
				// A change in layer count, such as adding a fragment program, forces a resize even
				// when the pixel size is unchanged.
				if (width != outputWidth || height != outputHeight || numOutputLayers!=numOutputs) {
					resizeBuffers(width, height);
				}
				Rectangle canvas = new Rectangle(0, 0, width, height);
				if (getVolume() == null) {
					changeDisplay = false;
					changeRegion = false;
					repaint();
					continue;
				}
				// changeDisplay is cleared before rendering so a request made during the passes
				// sets it again; the pass loop sees it, stops after painting, and the outer loop
				// renders again.
				if (changeDisplay) {
					engine.clearBuffers();
					changeDisplay = false;
					renderFinal = false;
					int numOutput = engine.getNumOutputs();
					try {
						syncCameraToEngine();
						engine.initRender();
						firePropertyChange("RENDER_START", null, engine);
						if (ire) {
							// Bit i stays set while output i still has passes to do; with 3
							// outputs the mask starts at 7 (binary 111).
							int mask = (1 << numOutput) - 1;
							for (int i = 0; i < numOutput; i++) {
								mp_alg[i] = engine.getMultipassAlgorithm(i);
							}
							int pass = 0;
							while (true) {
								boolean togglePaint = false;
								boolean doneRendering = false;
								for (int output = 0; output < numOutput; output++) {
									// With more than one output, the blitter's restoreFromOutput
									// gets the engine pixel buffer and this output's index before
									// each pass, because all outputs go through the single engine
									// buffer.
									if (numOutput > 1)
										renderer.restoreFromOutput(engine.getPixelBuffer(), output);
									int outmask = (1 << output);
									if ((mask & outmask) != 0) {
										MultipassAlgorithm alg = mp_alg[output];
										// A result of 0 means this output is done and its bit is
										// cleared; -99999 abandons the whole render after the
										// fill, without sending; any other value asks for another
										// pass.
										int finished = alg.render(canvas, output, pass);
										if (finished == 0) mask &= ~(outmask);
										alg.fill(canvas, output, pass);
										if (finished == -99999) {
											doneRendering = true;
											break;
										}
										sendToOutput(output);
										// The loop stops after this pass's paint once a new
										// request is pending or every output is done. For example,
										// with two outputs where output 0 finishes at pass 2 and
										// output 1 at pass 4, the mask goes 3, 2, 0 and the loop
										// ends after pass 4.
										if (changeDisplay || mask == 0) {
											togglePaint = true;
										}
									}
								}
								if (doneRendering) {
									break;
								}
								paintToScreen();
								if (togglePaint) {
									break;
								}
								pass++;
							}
						}
						else {
							// Non-incremental path: each output is rendered once and sent, then
							// the screen is painted once.
							for (int output = 0; output < numOutput; output++) {
								engine.render(output);
								sendToOutput(output);
							}
							paintToScreen();
						}
					}
					catch (Exception exc) {
						// After an exception the code still reaches the renderFinal update and
						// RENDER_FINISH below, so waiters are released.
						handleRenderThreadException(exc);
					}
					synchronized (ireDone) {
						renderFinal = true;
						ireDone.notifyAll();
					}
					firePropertyChange("RENDER_FINISH", null, engine);
					continue;
				}
				changeRegion = false;
				try {
					// Copied so a refreshRegion call during these passes cannot change the
					// rectangle being rendered.
					Rectangle region = new Rectangle(dirtyRegion);
					// The region path needs the engine to be an IterativeRenderer; if it is not,
					// the cast exception goes to handleRenderThreadException.
					IterativeRenderer ire = (IterativeRenderer) engine;
					if (incrementalAlg == null) {
						incrementalAlg = new OnepassAlgorithm();
						incrementalAlg.setT3DIRenderer(ire);
					}
					int pass = 0;
					do {
						// Region passes work on output 0 only, painting after each pass, until the
						// algorithm returns 0 or less.
						int finished = incrementalAlg.render(region, 0, pass);
						incrementalAlg.fill(region, 0, pass);
						sendToOutput(0);
						paintToScreen();
						if (finished <= 0) {
							break;
						}
						pass++;
					} while (true);
				}
				catch (Exception exception3) {
					handleRenderThreadException(exception3);
				}
				continue;
			}
			changeDisplay = false;
			changeRegion = false;
		}
		// Set on exit so that dispose's waitForIRE returns once the thread has stopped.
		synchronized (ireDone) {
			renderFinal = true;
			ireDone.notifyAll();
		}
		
		XpLog.logger().fine("-- Goodbye T3DComponent thread.");
	}

	
	
	/**
	 * Called only on the render thread just before initRender, so camera setters only record
	 * requests and the engine's camera changes between renders.
	 */
	private void syncCameraToEngine(){
		engine.setCamera(requestedCamera.eyePoint, requestedCamera.lookPoint, requestedCamera.upVector);
		engine.setViewHeight(requestedCamera.viewHeight);
	}
	
	
	/**
	 * Copies the engine's camera into both requested and rendered state, which throws away pending
	 * camera requests; used after a volume or primary layer is set.
	 */
	private void syncCameraFromEngine(){
		engine.getEyePoint(requestedCamera.eyePoint);
		engine.getLookPoint(requestedCamera.lookPoint);
		engine.getUp(requestedCamera.upVector);
		requestedCamera.viewHeight = engine.getViewHeight();
		engine.getLookPoint(renderedCamera.lookPoint);
		engine.getEyePoint(renderedCamera.eyePoint);
		engine.getUp(renderedCamera.upVector);
		renderedCamera.viewHeight = engine.getViewHeight();
	}
	

	/**
	 * Hook for render-thread failures; the thread keeps running after it returns.
	 */
	protected void handleRenderThreadException(Exception exc) {
		exc.printStackTrace();
	}

	
	/**
	 * With fragment programs and staged buffers, runs program i over all staged output buffers
	 * into blitter pixel buffer i, then rebuilds the image; a repaint is always queued.
	 */
	private void paintToScreen() {
	      int nFragProgs = combiners.size();
	      if (nFragProgs > 0 && combiner_buffers != null){
	          int dim0 = engine.getBufferWidth();
	          int dim1 = engine.getBufferHeight();
	          for(int i = 0; i < nFragProgs; i++){
	             XjFragmentProgram f = combiners.get(i);
	             Object xferBuf = renderer.getPixelBuffer(i);
	             f.execute(combiner_buffers, dim0, dim1, xferBuf);
	          }
			  //Transfer to screen
	          renderer.refreshImage();
	      }
		//send to screen
		repaint();

	}

	
	/**
	 * Publishes one rendered output under paintLock and records the engine camera as the rendered
	 * camera. With fragment programs, it copies the engine buffer into combiner_buffers[output];
	 * without them, it passes the buffer straight to the blitter.
	 */
	private void sendToOutput(int output) {
		Object pixbuf = engine.getPixelBuffer();
	      // An output index at or beyond the engine's output count is ignored.
	      if (output >= engine.getNumOutputs()){
	         return;
	      }
	      synchronized(paintLock){
	         engine.getLookPoint(renderedCamera.lookPoint);
	         engine.getEyePoint(renderedCamera.eyePoint);
	         engine.getUp(renderedCamera.upVector);
	         renderedCamera.viewHeight = engine.getViewHeight();
	         renderer.updateOverlay(outoverlay);

	         int nFragProgs = combiners.size();
	         int nOutputs = engine.getNumOutputs();
	         if (nFragProgs > 0){
	            if (combiner_buffers == null || combiner_buffers.length != nOutputs){
	               combiner_buffers = new Object[nOutputs];
	            }
	            int dim0 = engine.getBufferWidth();
	            int dim1 = engine.getBufferHeight();
	            // Only width*height pixels are copied; for a 512x400 buffer that is 204800
	            // elements. A staged buffer is reused when its length equals the source's and its
	            // element type matches, and replaced otherwise.
	            int numActivePixels = dim0 * dim1;
	            Object curBufObj = combiner_buffers[output];
	            if (pixbuf instanceof int[]){
	               int[] srcBuf = (int[])pixbuf;
	               if (curBufObj instanceof int[]){
	                  int[] curBuf = (int[])curBufObj;
	                  if (curBuf.length != srcBuf.length){
	                     curBufObj = new int[numActivePixels];
	                  }
	               }
	               else{
	                  curBufObj = new int[numActivePixels];
	               }
	               System.arraycopy(srcBuf, 0, curBufObj, 0, numActivePixels);
	            }
	            else{
	               short[] srcBuf = (short[])pixbuf;
	               if (curBufObj instanceof short[]){
	                  short[] curBuf = (short[])curBufObj;
	                  if (curBuf.length != srcBuf.length){
	                     curBufObj = new short[numActivePixels];
	                  }
	               }
	               else{
	                  curBufObj = new short[numActivePixels];
	               }
	               System.arraycopy(srcBuf, 0, curBufObj, 0, numActivePixels);
	            }
	            combiner_buffers[output] = curBufObj;
	         }
	         else{
	            // Dropping the staged buffers makes paintToScreen skip the fragment programs.
	            combiner_buffers = null;
	            renderer.sendToOutput(engine, pixbuf, output); 
	            
	            // Only a short[] buffer, and only at the last output, marks the display dirty.
	            if (pixbuf instanceof short[] && output == (nOutputs - 1)){
					setDirtyT3D();
				}
	         }
	      }

	}

	/**
	 * Queues a full render and blocks the caller until renderFinal is true; if refresh does
	 * nothing (not ready, or hidden), it returns as soon as renderFinal is already true.
	 */
	public void render(){
		refresh();
		waitForIRE();
	}
	
	/**
	 * Interruptions are printed and the wait continues, so this returns only once renderFinal is
	 * true.
	 */
	public void waitForIRE() {
		synchronized (ireDone) {
			while(!renderFinal) {
				try {
					ireDone.wait();
				}
				catch (InterruptedException interruptedException) {
					interruptedException.printStackTrace();
				}
			}
		}

	}

	/**
	 * The blitter is sized with one layer per fragment program when any exist, otherwise with one
	 * layer per engine output.
	 */
	public int getNumOutputLayers(){
		int nFragProgs=combiners.size();
		if(nFragProgs>0)return nFragProgs;
		return engine.getNumOutputs();
	}

	/**
	 * False while a full render is pending or running.
	 */
	public boolean isRenderFinal() {
		return !(changeDisplay) && (renderFinal);
	}

	/**
	 * While hidden and not forced, the request is parked in doRefreshOnVisible; otherwise the
	 * render thread, which waits on lock, is woken.
	 */
	protected void updateDisplay() {
		
		if(isShowing()==false && forceRender==false){
			doRefreshOnVisible = true;
		}
		else{
			// Notify render thread
			synchronized (lock) {
				changeDisplay = true;
				lock.notify();
				return;
			}
		}
		
	}


	/**
	 * Replays a refresh that was deferred while the component was hidden.
	 */
	public void setVisible(boolean aFlag) {
		super.setVisible(aFlag);
		if (doRefreshOnVisible && aFlag) {
			doRefreshOnVisible = false;
			refresh();
		}
	}

	
	/**
	 * keeprunning is cleared before the wakeup so the thread exits at its check. This does not
	 * wait; dispose follows it with waitForIRE.
	 */
	public void shutdown() {
		keeprunning = false;
		synchronized (lock) {
			changeDisplay = true;
			lock.notify();
		}
	}

	
	/**
	 * Daemon thread named with the instance id, so it does not keep the JVM alive; the refresh
	 * after start queues the first render.
	 */
	private void startRenderThread() {
		Thread renderThread = new Thread() {

			public void run() {
				renderThread();
			}
		};
		renderThread.setName(
			(new StringBuilder()).append("T3DComponent[").append(t3dcomponent_id).append("]_RenderThread").toString());
		renderThread.setDaemon(true);
		renderThread.start();
		refresh();
	}

	/**
	 * Looks in three places in turn: the superclass, then this object if it is an instance of the
	 * named class, then the engine. A class name that cannot be loaded skips the second step.
	 */
	public Capable getCapable(String capableClass) {
		Capable capable = super.getCapable(capableClass);
		if (capable == null) {
			try {
				Class clazz = Class.forName(capableClass);
				if (clazz.isInstance(this)) {
					capable = this;
				}
			}
			catch (ClassNotFoundException classNotFoundException) {
			}
			if (capable == null) {
				capable = engine.getCapable(capableClass);
			}
		}
		return capable;
	}

	
	
	public BufferedImage getDisplayBuffer() {
		return renderer.getDisplayBuffer();
	}

	
	// =========================Coordinate system ===========================
	private CPoint ul;
	private CPoint ur;
	private CPoint br;

	/**
	 * Places the slice in world space from the rendered camera. x is the cross product of the view
	 * direction and the up vector, y is the up vector, and each corner is the look point offset by
	 * half the slice along them. For example, view height 300 on a square component with a
	 * 512-pixel slice gives a step of 300/512 ≈ 0.586, so ul lies 0.5*511*0.586 ≈ 149.7 units left
	 * of and above the look point.
	 */
	protected void updateSlice() {
		int w = getWidth();
		int h = getHeight();

		// Before the first resize there is no frame to take the slice from, so buffers are sized
		// here when the size is known.
		if (getFrame() == null && w > 0 && h > 0) {
			resizeBuffers(w, h);
		}
		XpSlice slice = getFrame().getSlice();
		double mAspectRatio = (double) w / (double) h;
		double mViewHeight = getRenderedViewHeight();
		double mViewWidth = mViewHeight * mAspectRatio;
		int xres = slice.width;
		int yres = slice.height;
		double xres_inv = mViewWidth / xres;
		double yres_inv = mViewHeight / yres;
		double[] mLookPoint = getRenderedLookPoint(null);
		double[] mEyePoint=getRenderedEyePoint(null);
		double[] mUpVector=getRenderedUp(null);
		    
		JnVector3d x = new JnVector3d();
		JnVector3d y = new JnVector3d(mUpVector);
		JnVector3d z = new JnVector3d(mLookPoint);
		x.set(mEyePoint);
		z.sub(x);
		JnVector3d.cross(z, y, x);

		x.normalize();
		y.normalize();

		ul.x = mLookPoint[0] - (0.5 * (xres - 1) * x.x * xres_inv) + (0.5 * (yres - 1) * y.x * yres_inv);
		ul.y = mLookPoint[1] - (0.5 * (xres - 1) * x.y * xres_inv) + (0.5 * (yres - 1) * y.y * yres_inv);
		ul.z = mLookPoint[2] - (0.5 * (xres - 1) * x.z * xres_inv) + (0.5 * (yres - 1) * y.z * yres_inv);

		ur.x = mLookPoint[0] + (0.5 * (xres - 1) * x.x * xres_inv) + (0.5 * (yres - 1) * y.x * yres_inv);
		ur.y = mLookPoint[1] + (0.5 * (xres - 1) * x.y * xres_inv) + (0.5 * (yres - 1) * y.y * yres_inv);
		ur.z = mLookPoint[2] + (0.5 * (xres - 1) * x.z * xres_inv) + (0.5 * (yres - 1) * y.z * yres_inv);

		br.x = mLookPoint[0] + (0.5 * (xres - 1) * x.x * xres_inv) - (0.5 * (yres - 1) * y.x * yres_inv);
		br.y = mLookPoint[1] + (0.5 * (xres - 1) * x.y * xres_inv) - (0.5 * (yres - 1) * y.y * yres_inv);
		br.z = mLookPoint[2] + (0.5 * (xres - 1) * x.z * xres_inv) - (0.5 * (yres - 1) * y.z * yres_inv);

		renderer.setSlice(ul, ur, br, xres_inv, yres_inv);
	}
	
	
	/**
	 * Returns the new count and allows duplicates; the new count changes getNumOutputLayers, so
	 * the render thread resizes buffers on its next round.
	 */
	public int addFragmentProgram(XjFragmentProgram combiner) {
		combiners.add(combiner);
		return combiners.size();
	}
	
	/**
	 * Removes the first equal entry, if any, and returns the remaining count.
	 */
	public int removeFragmentProgram(XjFragmentProgram combiner) {
		combiners.remove(combiner);
		return combiners.size();
	}
	
	public int getNumFragmentPrograms(){
		return combiners.size();
	}

	public T3DRenderEngine getT3DRenderEngine() {
		return engine;
	}

	public String[] getSupportedRenderStyles() {
		return engine.getSupportedRenderStyles();
	}

	public XjVolumeInfo getVolume() {
		return engine.getVolume();
	}

	public XjVolumeModel getVolumeModel() {
		return engine.getVolumeModel();
	}

	/**
	 * t3dReady is false during the swap, so refresh and paint do nothing while the engine changes
	 * its model; the camera is then taken from the engine and the default windowing is set.
	 */
	public void setVolumeModel(XjVolumeModel volumeModel) {
		t3dReady = false;
		isVolumeLoaded = false;
		engine.setVolumeModel(volumeModel);
		syncCameraFromEngine();
		isVolumeLoaded = true;
		initRenderer(getVolume());
		t3dReady = true;
	}

	/**
	 * The value for either downsample key must be an Integer because of the casts; the stored
	 * factors affect only later setVolume calls.
	 */
	public void setProperty(String property, Object value) {
		engine.setProperty(property, value);
		if (property.equals(VOLUME_DOWNSAMPLEXY)) {
			volDownSampleXY = ((Integer) value).intValue();
		}
		else {
			if (property.equals(VOLUME_DOWNSAMPLEZ)) {
				volDownSampleZ = ((Integer) value).intValue();
			}
		}
	}

	public Object getProperty(String property) {
		return engine.getProperty(property);
	}

	/**
	 * Turns segmentation off when leaving FUSED_REFORMAT and on when entering it; both calls throw
	 * when the engine has no SegmentationCapable.
	 */
	public void setRenderStyle(String style) {
		String oldStyle = getRenderStyle();
		engine.setRenderStyle(style);
		if (oldStyle.equals("FUSED_REFORMAT"))
			setSegmentationVisible(false);
		if (style.equals("FUSED_REFORMAT"))
			setSegmentationVisible(true);
	}

	protected final void set2DInterpolation(Object method) {
		renderer.setInterpolationHint(method);
	}

	public String getRenderStyle() {
		return engine.getRenderStyle();
	}

	/**
	 * Takes effect on the next setVolume; the loaded volume is not resampled.
	 */
	public void setDownSampleFactorXY(int downSampleXY) {
		volDownSampleXY = downSampleXY;
	}

	public int getDownSampleFactorXY() {
		return volDownSampleXY;
	}

	public void setDownSampleFactorZ(int downSampleZ) {
		volDownSampleZ = downSampleZ;
	}

	public int getDownSampleFactorZ() {
		return volDownSampleZ;
	}

	protected final void setT3DReady(boolean ready) {
		t3dReady = ready;
	}

	public final boolean isT3DReady() {
		return t3dReady;
	}

	/**
	 * Does nothing until a volume has been loaded.
	 */
	public void refresh() {
		if (!isT3DReady())
			return;
		updateDisplay();
	}

	/**
	 * Queues a partial render of region, clipped to the left and top edges only. A region whose
	 * top-left or bottom-right pixel lies inside the canvas is accepted; for example, x=-10 and
	 * width=50 becomes x=0 and width=40. When hidden, a full refresh is deferred instead.
	 */
	public void refreshRegion(Rectangle region) {
		
		if (!isT3DReady())
			return;
		if (isShowing()) {
			Rectangle canvas = new Rectangle(0, 0, getWidth(), getHeight());
			int rx2 = region.x + region.width - 1;
			int ry2 = region.y + region.height - 1;
			if (canvas.contains(region.x, region.y) || canvas.contains(rx2, ry2)) {
				dirtyRegion.setBounds(region);
				if (region.x < 0) {
					dirtyRegion.x = 0;
					dirtyRegion.width = region.width + region.x;
				}
				if (region.y < 0) {
					dirtyRegion.y = 0;
					dirtyRegion.height = region.height + region.y;
				}
				synchronized (lock) {
					changeRegion = true;
					lock.notify();
				}
			}
		}
		else{
			doRefreshOnVisible = true;
		}
	}

	/**
	 * Only an XjVolume with a factor above 1 is wrapped; for example, 512x512x300 with XY=2 and
	 * Z=3 is presented as 256x256x100.
	 */
	public void setVolume(XjVolumeInfo volInfo) {
		XjVolumeInfo volume = volInfo;
		if ((volInfo instanceof XjVolume) && ((volDownSampleXY > 1) || (volDownSampleZ > 1)))
			volume = new ReducedVolume((XjVolume)volInfo, volDownSampleXY, volDownSampleZ);
		loadVolume(volume);
	}

	/**
	 * Same ready-flag guard as setVolumeModel, and the display is also marked dirty.
	 */
	private void loadVolume(XjVolumeInfo volume) {
		t3dReady = false;
		isVolumeLoaded = false;
		engine.setVolume(volume);
		syncCameraFromEngine();
		isVolumeLoaded = true;
		setDirtyT3D();
		initRenderer(volume);
		t3dReady = true;
	}

	/**
	 * Sets the default windowing for the new volume. When the value read at group 8, element 96 is
	 * "PT", video is inverted and the window spans 0 to Short.MAX_VALUE*slope*0.4; with slope 1
	 * that is width 13106.8 and level 6553.4. Otherwise the volume's default width and level are
	 * used. Then per-layer rescale values are pushed to the blitter.
	 */
	private void initRenderer(XjVolumeInfo volInfo) {
		
      if(volInfo!=null)
      {
          String modality = "" + volInfo.getValue(8, 96);
          double rescale_slope = XjVolumeUtils.calcVolumeRescaleSlope(volInfo);
          XjVolumeUtils.calcVolumeRescaleIntercept(volInfo);
          if (modality.equals("PT"))
          {
              XpImageRenderAttributes attribs = renderer.getImageRenderAttributes();
              attribs.setVideoInverted(true);
              double min = 0.0;
              double max = (double)Short.MAX_VALUE * rescale_slope * 0.4;
              attribs.setWindowing(max - min, (max + min) * 0.5);
              renderer.setImageRenderAttributes(attribs);
          }
          else
          {
              XpImageRenderAttributes attribs = renderer.getImageRenderAttributes();
              attribs.setWindowing(XjVolumeUtils.calcVolumeDefWW(volInfo), XjVolumeUtils.calcVolumeDefWL(volInfo));
              attribs.setVideoInverted(false);
              renderer.setImageRenderAttributes(attribs);
          }
          // Each blitter layer that has a volume model gets that volume's slope and intercept;
          // layers without a model are skipped.
          int nVolumes = renderer.getNumOutputs();
          if (nVolumes > 0)
          {
              for (int layer=0; layer < nVolumes; layer++){       
                  XjVolumeModel vm=engine.getVolumeModel(layer);
                  if(vm==null)continue;
                  double srescale_slope = XjVolumeUtils.calcVolumeRescaleSlope(vm.getVolume());
                  double srescale_intercept = XjVolumeUtils.calcVolumeRescaleIntercept(vm.getVolume());
                  renderer.setRescaleLayer(srescale_slope, srescale_intercept, layer);
              }
              refresh();
          }
          renderStyleSwitch = true;
      }
	    // Runs even for a null volume; when visible, it also clears the blitter outputs and marks
	    // the display dirty.
	    syncCameraFromEngine();
	    if (isVisible())
	    {
	        setDirtyT3D();
	        renderer.clearOutputBuffers();
	        refresh();
	    }
	}

	protected final XpImage2DRenderer getRenderer() {
		return renderer;
	}

	public void setImageRenderAttributes(XpImageRenderAttributes imageRenderAttributes) {
		renderer.setImageRenderAttributes(imageRenderAttributes);
	}

	/**
	 * Returns null after dispose has released the blitter.
	 */
	public XpImageRenderAttributes getImageRenderAttributes() {
		return renderer != null ? renderer.getImageRenderAttributes() : null;
	}

	public void setDirtyT3D() {
		dirtyT3D = true;
	}

	public boolean isDirtyT3D() {
		return dirtyT3D;
	}

	/**
	 * The frame is the blitter's first medical image, which exists only after buffers have been
	 * sized.
	 */
	public XpImage getFrame() {
		return getMedicalImage();
	}

	public XpMedicalImage getMedicalImage() {
		return renderer.getMedicalImage(0);
	}

	/**
	 * Every point counts as inside, so the whole component takes mouse events.
	 */
	public boolean contains(int x, int y) {
		return true;
	}

	/**
	 * Matrices between display, RAS and voxel space, rebuilt from the rendered camera by
	 * updateTransforms on each paint; getTransform returns copies of them.
	 */
	private CTransform _disp2ras;
	private CTransform _ras2disp;
	private CTransform _vox2disp;
	private CTransform _disp2vox;
	private CTransform _ras2vox;
	private CTransform _vox2ras;
	
	/**
	 * Builds display-to-RAS from the rendered camera: the first three columns are the per-pixel
	 * steps along the view axes and the depth step along the view direction, and the translation
	 * puts buffer pixel (w/2, h/2) at the look point. For example, view height 200 on a 400x200
	 * buffer gives a view width of 400 and steps of 1 in x and y. The other matrices are inverses
	 * and products of this one and the engine's RAS-to-voxel matrix.
	 */
	private void updateTransforms() {
		JnVector3d dx2 = new JnVector3d();
		JnVector3d dy2 = new JnVector3d();
		JnVector3d dz2 = new JnVector3d();
		JnVector3d dx = new JnVector3d();
		JnVector3d dy = new JnVector3d();
		JnVector3d dz = new JnVector3d();

		XjVolumeInfo volInfo = this.getVolume();
		if (volInfo == null)
			return;

		double sx[] = volInfo.getXDirectionRAS(null);
		double sy[] = volInfo.getYDirectionRAS(null);
		double sz[] = volInfo.getZDirectionRAS(null);

	    double x_step=JnVector3d.length(sx);
		double y_step=JnVector3d.length(sy);
		double z_step=JnVector3d.length(sz);
		
		T3DRenderEngine engine = this.getT3DRenderEngine();
		// Fills _ras2vox from the engine and inverts it into _vox2ras.
		engine.getTransform(1001, 1000, _ras2vox.m);
		_ras2vox.inverse(_vox2ras);

		double[] lookPoint=getRenderedLookPoint(null);
		GeomUtils.calcDirectionVectors(lookPoint,getRenderedEyePoint(null),
				getRenderedUp(null),dx2, dy2, dz2);

		double dispViewHeight= getRenderedViewHeight();
		
		int bufferWidth=engine.getBufferWidth(); 
		int bufferHeight=engine.getBufferHeight();
		
		if(bufferWidth<=0){
			//we can be here before display is initialized, try getWidth
			bufferWidth=getWidth();
		}
		if(bufferHeight<=0){
			bufferHeight=getHeight();
		}
		
		
	    //calculate view width and height, first calculate view width
	    double dispViewWidth = dispViewHeight*((double)bufferWidth/(double)bufferHeight);
	    double x_view_step = dispViewWidth/(double)bufferWidth;
	    //view heights are the same for view plane vertical and horizontal directions
	    double y_view_step = dispViewHeight/(double)bufferHeight;
		//depth step is the RAS distance per step along the view direction
	    double depth_step = XjVolumeUtils.getViewStepSize(_ras2vox, dz2,x_step, y_step, z_step);
		
		
		
	    //Matrix to transform display to RAS coordinates: each view direction scaled by its step, plus the translation of the display origin.
		dx.set(x_view_step * dx2.x , x_view_step * dx2.y , x_view_step * dx2.z);
		dy.set(y_view_step * dy2.x , y_view_step * dy2.y , y_view_step * dy2.z);
		dz.set(depth_step * dz2.x , depth_step * dz2.y , depth_step * dz2.z);

		_disp2ras.set(	dx.x, 	dy.x, 	dz.x, 	lookPoint[0] - bufferWidth * 0.5 * dx.x - bufferHeight * 0.5 * dy.x,
				dx.y, 	dy.y, 	dz.y, 	lookPoint[1] - bufferWidth * 0.5 * dx.y - bufferHeight * 0.5 * dy.y,
				dx.z, 	dy.z, 	dz.z, 	lookPoint[2] - bufferWidth * 0.5 * dx.z - bufferHeight * 0.5 * dy.z,
				0, 	0, 	0, 	1.0);
	

		_disp2ras.inverse(_ras2disp);

		// voxel to display, composed from voxel to RAS and RAS to display
		CTransform voxel_to_disp = _vox2ras.multiplyBy(_ras2disp);
		System.arraycopy(voxel_to_disp.m, 0, _vox2disp.m, 0, 16);
		_vox2disp.inverse(_disp2vox);

	}

	// space codes: 1 = display, 2 = RAS, 4 = LPS, 5 = voxel; 0 is treated as voxel
	public final CTransform getTransform(byte fromSpace, byte toSpace) {

		// This path returns the shared CTransform.Identity object itself, while the other paths
		// return a new matrix, so changing this result would change Identity.
		if (fromSpace == toSpace) {
			return CTransform.Identity;
		}
		
		if (fromSpace == 0) {
			fromSpace = 5;
		}
		if (toSpace == 0) {
			toSpace = 5;
		}
		boolean isFromLPS=false;
		boolean isToLPS=false;

		// Before buffers are sized there is no medical image, and the superclass answers.
		XpMedicalImage medImg = renderer.getMedicalImage(0);
		if (medImg == null) {
			return super.getTransform(fromSpace, toSpace);
		}

		CTransform t = new CTransform();

		// LPS is handled as RAS and then converted with getRAS2LPS; for RAS to LPS, the copied
		// identity is multiplied by getRAS2LPS.
		if (fromSpace == 4){
			fromSpace=2;
			isFromLPS=true;
		}
		
		if (toSpace == 4){
			toSpace=2;
			isToLPS=true;
		}
		switch (fromSpace) {
		// An unknown space code leaves t as built by new CTransform().
		default:
			break;

		case 2:
			switch (toSpace) {

			case 1:
					System.arraycopy(_ras2disp.m, 0, t.m, 0, 16);
					break;
				case 5:
					System.arraycopy(_ras2vox.m, 0, t.m, 0, 16);
					break;
				case 2:
					System.arraycopy(CTransform.Identity.m, 0, t.m, 0, 16);
					break;
			}
			break;

		case 1:
			switch (toSpace) {
				case 2:
					System.arraycopy(_disp2ras.m, 0, t.m, 0, 16);
					break;
				case 5:
					System.arraycopy(_disp2vox.m, 0, t.m, 0, 16);
					break;
				case 1:
					System.arraycopy(CTransform.Identity.m, 0, t.m, 0, 16);
					break;
			}
			break;

		case 5:
			switch (toSpace) {
				case 2:
					System.arraycopy(_vox2ras.m, 0, t.m, 0, 16);
					break;
				case 1:
					System.arraycopy(_vox2disp.m, 0, t.m, 0, 16);
					break;
				case 5:
					System.arraycopy(CTransform.Identity.m, 0, t.m, 0, 16);
					break;
			}
			break;

		}
		if(isFromLPS){
			t=getRAS2LPS().inverse().multiplyBy(t);
		}
		if(isToLPS){
			t=t.multiplyBy(getRAS2LPS());
		}
		return t;
	}

	/**
	 * New w*h buffers are allocated when the blitter reports a size or layer change, or on the
	 * first call; for 640x480 that is 307200 elements each. The engine is given the buffers on
	 * every call and the display is marked dirty.
	 */
	protected void resizeBuffers(int w, int h) {
		int numPixels = w * h;
		int numOutputLayers=getNumOutputLayers();
		if(renderer.updateSize(engine,  numOutputLayers, w, h)|| (rgb_image == null)){
			outoverlay = new short[numPixels];
			rgb_image = new int[numPixels];
			lum_image = new short[numPixels];
		}
		engine.setOutput(rgb_image, lum_image, w, h);
		engine.setOverlay(outoverlay);
		setDirtyT3D();
	}

	public void setOverlayColorMap(int[] arr) {
		renderer.setOverlayColorMap(arr);
		setDirtyT3D();
	}
	
	/**
	 * The display is marked dirty only when the blitter reports that the filter changed.
	 */
	public void setOverlayFilter(XpOverlayFilter filter){
		if(renderer.updateOverlayFilter(filter))
			setDirtyT3D();
	}

	/**
	 * Paints nothing until a volume is loaded. Transforms and slice corners are rebuilt first from
	 * the rendered camera. The first paint starts the render thread. A size mismatch with the
	 * blitter only queues a render, because the render thread resizes the buffers. Otherwise the
	 * image is rebuilt if dirty and blitted under paintLock.
	 */
	public void paintComponent(Graphics g) {

		
		if (!t3dReady) {
			return;
		}
		if(getVolume()==null){
			return;
		}

		updateTransforms();
		updateSlice();

		final int w = getWidth();
		final int h = getHeight();

		if (startIRE) {
			startIRE = false;
			startRenderThread();
		}

		int width = renderer.getOutputWidth();
		int height= renderer.getOutputHeight();

		if (width != w || height!=h) {
			refresh();
			return;
		}
			
		boolean paintOverlay = isSegmentationVisible();

		// Synchronize on screen
		if (dirtyT3D) {
			// After a render style change, the blitter mode follows the engine buffer type: mode 1
			// for int[] and mode 11 otherwise.
			if(renderStyleSwitch){
				if(engine.getPixelBuffer() instanceof int[])renderer.setMode(1);
				else
					renderer.setMode(11);
				renderStyleSwitch=false;
			}
			if (paintOverlay ){
				renderer.syncColorOverlay();
			}
			renderer.refreshImage();
			dirtyT3D=false;
		}
		else{
			// With a visible overlay and a filter set, the image is rebuilt on every paint even
			// when not dirty.
			if (paintOverlay && renderer.getOverlayFilter()!=null){
					renderer.refreshImage();
			}
		}
		
		synchronized (paintLock) {
			renderer.paint(g, this);
		}
	}

	/**
	 * Every child is registered with the selection manager; ROI children are numbered 1, 2, 3 in
	 * the order they are added, and this counter never goes down.
	 */
	public Component add(Component component) {

		Component comp = super.add(component);

		XpAppContext.instance().getSelectionManager().addComponent(component);

		if (component instanceof XpImageRoiVc) {

			XpImageRoiVc roi = (XpImageRoiVc) component;

			roiVcCnt++;

			roi.setRoiNumber(roiVcCnt);
		}

		return comp;
	}


	/**
	 * Sum of absolute component differences; for (1,2,3) and (1,2.5,2) it is 1.5. The camera
	 * setters use it with a 1e-10 threshold to skip unchanged values.
	 */
	private static double diffvec(double[] v1, double[] v2) {
		return Math.abs(v1[0] - v2[0]) + Math.abs(v1[1] - v2[1]) + Math.abs(v1[2] - v2[2]);
	}

	// Control rendering camera
	
	public void getWorldBounds(double[] min, double[] max, double[] minEdge, double[] maxEdge) {
		engine.getWorldBounds(min, max, minEdge, maxEdge);
	}

	/**
	 * Only records the request and queues a render; the engine receives it on the render thread
	 * through syncCameraToEngine.
	 */
	public void setLookPoint(double[] aLookPoint) {

		boolean requiresUpdate = false;
		if (diffvec(aLookPoint, requestedCamera.lookPoint) > 1.0e-10) {
			requiresUpdate = true;
			System.arraycopy(aLookPoint, 0, requestedCamera.lookPoint, 0, 3);
		}

		if (requiresUpdate) {
			setDirtyT3D();
			refresh();
		}
	}

	/**
	 * Before a volume is loaded this returns the engine's value; afterwards it returns the
	 * requested value, which can lead the rendered camera until the render finishes.
	 */
	public double[] getLookPoint(double[] aLookPoint) {
		if (!isVolumeLoaded) 
			return engine.getLookPoint(aLookPoint);
		
		if (aLookPoint == null) {
			aLookPoint = new double[3];
		}
		System.arraycopy(requestedCamera.lookPoint, 0, aLookPoint, 0, 3);
		return aLookPoint;
	}

	public void setEyePoint(double[] anEyePoint) {

		boolean requiresUpdate = false;

		if (diffvec(anEyePoint, requestedCamera.eyePoint) > 1.0e-10) {
			requiresUpdate = true;
			System.arraycopy(anEyePoint, 0, requestedCamera.eyePoint, 0, 3);
		}

		if (requiresUpdate) {
			setDirtyT3D();
			refresh();
		}
	}

	public double[] getEyePoint(double[] anEyePoint) {
	
		if (!isVolumeLoaded) 
			 return engine.getEyePoint(anEyePoint);
		if (anEyePoint == null) {
			anEyePoint = new double[3];
		}
		System.arraycopy(requestedCamera.eyePoint, 0, anEyePoint, 0, 3);
		return anEyePoint;
	}

	public void setUp(double[] anUpVector) {

		boolean requiresUpdate = false;

		if (diffvec(anUpVector, requestedCamera.upVector) > 1.0e-10) {
			requiresUpdate = true;
			System.arraycopy(anUpVector, 0, requestedCamera.upVector, 0, 3);
		}

		if (requiresUpdate) {
			setDirtyT3D();
			refresh();
		}
	}

	public double[] getUp(double[] anUpVector) {
		if (!isVolumeLoaded) 
			return engine.getUp(anUpVector);
		
		if (anUpVector == null) {
			anUpVector = new double[3];
		}
		System.arraycopy(requestedCamera.upVector, 0, anUpVector, 0, 3);
		return anUpVector;
	}

	
	/**
	 * The three vectors are compared and copied independently, and one refresh covers all changes.
	 */
	public void setCamera(double[] anEyePoint, double[] aLookPoint,  double[] anUpVector) {

		boolean requiresUpdate = false;

		double eyeDiff = diffvec(anEyePoint, requestedCamera.eyePoint);
		double lookDiff = diffvec(aLookPoint, requestedCamera.lookPoint);
		double upDiff = diffvec(anUpVector, requestedCamera.upVector);

		if (eyeDiff > 1.0e-10) {
			requiresUpdate = true;
			System.arraycopy(anEyePoint, 0, requestedCamera.eyePoint, 0, 3);
		}

		if (lookDiff > 1.0e-10) {
			requiresUpdate = true;
			System.arraycopy(aLookPoint, 0, requestedCamera.lookPoint, 0, 3);
		}

		if (upDiff > 1.0e-10) {
			requiresUpdate = true;
			System.arraycopy(anUpVector, 0, requestedCamera.upVector, 0, 3);
		}

		if (requiresUpdate) {
			setDirtyT3D();
			refresh();
		}
	}

	/**
	 * Exact equality is used here, with no tolerance as there is for the vectors.
	 */
	public void setViewHeight(double aViewHeight) {

		boolean requiresUpdate = false;

		// This compares against the requested view height.
		if (aViewHeight != getViewHeight()) {
			requestedCamera.viewHeight = aViewHeight;
			requiresUpdate = true;
		}

		if (requiresUpdate) {
			setDirtyT3D();
			refresh();
		}
	}

	/**
	 * Returns the engine's value until a volume is loaded, then the requested value.
	 */
	public double getViewHeight() {
		if (!isVolumeLoaded) 
			return engine.getViewHeight();
		return requestedCamera.viewHeight;
	}

	/**
	 * Forwarded to the engine directly without a refresh; viewClip and perspective changes cause a
	 * render only through the engine's property events handled in propertyChange.
	 */
	public void setAspectRatio(double aRatio) {
		engine.setAspectRatio(aRatio);
	}

	public double getAspectRatio() {
		return engine.getAspectRatio();
	}

	public void setViewClip(double[] aViewClip) {
		engine.setViewClip(aViewClip);
	}

	public double[] getViewClip(double[] aViewClip) {
		return engine.getViewClip(aViewClip);
	}

	public void setPerspective(boolean yesNo) {
		engine.setPerspective(yesNo);
	}

	public void setDebug(boolean yesNo) {
		debug = yesNo;
	}

	public boolean isPerspective() {
		return engine.isPerspective();
	}

	public final boolean isDebug() {
		return debug;
	}

	public void addTaskMonitor(TaskMonitor monitor) {
		engine.addTaskMonitor(monitor);
	}

	public void removeTaskMonitor(TaskMonitor monitor) {
		engine.removeTaskMonitor(monitor);
	}

	/**
	 * Waits for the render thread to finish its current render and exit before releasing the
	 * blitter; if the thread never started, renderFinal is still true and the wait returns at
	 * once.
	 */
	public void dispose() {

		shutdown();

		waitForIRE();

		renderer = null;
	}

	public double[] getInitialUp() {
		return engine.getInitialUp();
	}

	public void setInitialUp(double aVector[]) {
		engine.setInitialUp(aVector);
	}

	public double[] getInitialView() {
		return engine.getInitialView();
	}

	public void setInitialView(double aVector[]) {
		engine.setInitialView(aVector);
	}

	/**
	 * Handles only events whose source is a T3DRenderEngine. perspective, viewClip and renderStyle
	 * mark the display dirty and refresh unless engine events are ignored; renderStyle also flags
	 * a blitter mode switch. OUTPUTBUFFER_PROPERTY triggers a region refresh with its new value as
	 * a Rectangle, even when ignoring. Every engine event is re-fired from this component.
	 */
	public void propertyChange(PropertyChangeEvent event) {

		Object source = event.getSource();
		String property = event.getPropertyName();
		Object oldValue = event.getOldValue();
		Object newValue = event.getNewValue();

		if (source instanceof T3DRenderEngine) {
			boolean update = false;
			if (property.equalsIgnoreCase("perspective") || property.equalsIgnoreCase("viewClip")) {
				update = true;
			}
			else if (property.equalsIgnoreCase("renderStyle")) {
				update = true;
				renderStyleSwitch = true;
				}
			else if (property.equalsIgnoreCase("OUTPUTBUFFER_PROPERTY")) {
				refreshRegion((Rectangle) newValue);
				}
			// Normally just pass through the change events. If renderEngine events
			// create
			// dirty t3d condition, go to t3d if flag is not set to ignore events.
			if (update && !ignoreRenderEngineEvents) {
				{
					{
						setDirtyT3D();
						refresh();
					}
				}
			}
			firePropertyChange(property, oldValue, newValue);
		}
	}

	/**
	 * Events from any source other than the engine always refresh; engine events refresh unless
	 * they are being ignored.
	 */
	public void stateChanged(ChangeEvent changeEvent) {

		Object source = changeEvent.getSource();

		boolean update = true;
		if (source instanceof T3DRenderEngine) {
			if (ignoreRenderEngineEvents)
				update = false;
		}
		if (update) {
			refresh();
		}
	}

	public boolean isIre() {
		return ire;
	}

	/**
	 * Read by the render thread at the start of each full render, so a change applies from the
	 * next render.
	 */
	public synchronized void setIre(boolean ire) {
		this.ire = ire;
	}

	/**
	 * Looks up the engine's SegmentationCapable on each call, throws UnsupportedOperationException
	 * when it is absent, and otherwise syncs the overlay color map and refreshes.
	 */
	public void setSegmentationVisible(boolean visible) {
		SegmentationCapable seg_capable = (SegmentationCapable)engine.getCapable("com.ge.med.terra.jami.capable.SegmentationCapable");
		if (seg_capable != null) {
			seg_capable.setSegmentationVisible(visible);
			sync_overlay();
			refresh();
		} else {
			throw new UnsupportedOperationException("SegmentationCapable:: not supported");
		}
	}

	/**
	 * A visible segmentation shows its own color map as the overlay color map; a hidden one sets
	 * the overlay color map to null.
	 */
	private void sync_overlay(){
		if(isSegmentationVisible()){
			setOverlayColorMap(getSegmentationColorMap());
		}
		else{
			setOverlayColorMap(null);
		}
	}

	/**
	 * Returns false, rather than throwing, when the engine has no SegmentationCapable.
	 */
	public boolean isSegmentationVisible() {
		SegmentationCapable seg_capable = (SegmentationCapable)engine.getCapable("com.ge.med.terra.jami.capable.SegmentationCapable");
		boolean visible = false;
		if (seg_capable != null) {
			visible = seg_capable.isSegmentationVisible();
		}
		return visible;
	}

	public void setSegmentationColorMap(int[] arr) {
		SegmentationCapable seg_capable = (SegmentationCapable)engine.getCapable("com.ge.med.terra.jami.capable.SegmentationCapable");
		if (seg_capable != null) {
			seg_capable.setSegmentationColorMap(arr);
			sync_overlay();
		} else {
			throw new UnsupportedOperationException("SegmentationCapable:: not supported");
		}

	}

	public int[] getSegmentationColorMap() {
		SegmentationCapable seg_capable = (SegmentationCapable)engine.getCapable("com.ge.med.terra.jami.capable.SegmentationCapable");
		int arr[] =null;
		if (seg_capable != null) {
			arr = seg_capable.getSegmentationColorMap();
		} else {
	 		throw new UnsupportedOperationException("SegmentationCapable:: not supported");
		}
		return arr;
	}

	/**
	 * Same pattern for each mask operation here and below: delegate to the engine's
	 * SegmentationCapable, refresh, and return its status; throw when the capability is absent.
	 */
	public boolean applySegmentation(short[] mask, int value) {
		SegmentationCapable seg_capable = (SegmentationCapable)engine.getCapable("com.ge.med.terra.jami.capable.SegmentationCapable");
		boolean status = false;
		if (seg_capable != null) {
			status = seg_capable.applySegmentation(mask, value);
			refresh();
		} else {
			throw new UnsupportedOperationException("SegmentationCapable:: not supported");
		}

		return status;
	}

	public boolean applySegmentation(byte[] alpha_mask) {
		SegmentationCapable seg_capable = (SegmentationCapable)engine.getCapable("com.ge.med.terra.jami.capable.SegmentationCapable");
		boolean status = false;
		if (seg_capable != null) {
			status = seg_capable.applySegmentation(alpha_mask);
			refresh();
		} else {
			throw new UnsupportedOperationException("SegmentationCapable:: not supported");
		}

		return status;
	}

	public boolean intersect(byte[] mask) {
		SegmentationCapable seg_capable = (SegmentationCapable)engine.getCapable("com.ge.med.terra.jami.capable.SegmentationCapable");
		boolean status = false;
		if (seg_capable != null) {
			status = seg_capable.intersect(mask);
			refresh();
		} else {
			throw new UnsupportedOperationException("SegmentationCapable:: not supported");
		}

		return status;
	}

	public boolean union(byte[] mask) {
		SegmentationCapable seg_capable = (SegmentationCapable)engine.getCapable("com.ge.med.terra.jami.capable.SegmentationCapable");
		boolean status = false;
		if (seg_capable != null) {
			status = seg_capable.union(mask);
			refresh();
		} else {
			throw new UnsupportedOperationException("SegmentationCapable:: not supported");
		}

		return status;
	}

	public boolean negation() {
		SegmentationCapable seg_capable = (SegmentationCapable)engine.getCapable("com.ge.med.terra.jami.capable.SegmentationCapable");
		boolean status = false;
		if (seg_capable != null) {
			status = seg_capable.negation();
			refresh();
		} else {
			throw new UnsupportedOperationException("SegmentationCapable:: not supported");
		}

		return status;
	}

	public void clearSegmentation() {
		SegmentationCapable seg_capable = (SegmentationCapable)engine.getCapable("com.ge.med.terra.jami.capable.SegmentationCapable");
		if (seg_capable != null) {
			seg_capable.clearSegmentation();
			refresh();
		} 
		else {
			throw new UnsupportedOperationException("SegmentationCapable:: not supported");
		}
	}

	// Fusion 3d capable items

	public int addVolumeLayer(XjVolumeInfo volInfo) {
		// The value returned by the engine is used as the layer index for clearing the blitter
		// state and setting rescale values.
		int mask = engine.addVolume(volInfo);
		renderer.clearIPA(mask);
		double d2 = (double) XjVolumeUtils.calcVolumeRescaleSlope(volInfo);
		double d4 = (double) XjVolumeUtils.calcVolumeRescaleIntercept(volInfo);
		renderer.setRescaleLayer(d2, d4, mask);
		return mask;
	}
	
	public int addVolumeLayer(XjVolumeModel volModel) {
		int mask = engine.addVolumeModel(volModel);
		renderer.clearIPA(mask);
		XjVolumeInfo volInfo = volModel.getVolume();
		double d2 = (double) XjVolumeUtils.calcVolumeRescaleSlope(volInfo);
		double d4 = (double) XjVolumeUtils.calcVolumeRescaleIntercept(volInfo);
		renderer.setRescaleLayer(d2, d4, mask);
		return mask;
	}
	/**
	 * Layer 0 is the primary layer: the camera getters fall back to the engine while it is
	 * swapped, and the camera is then re-read from the engine. Other layers leave the camera
	 * alone.
	 */
	public void setVolumeLayer(XjVolumeInfo volInfo, int layer) {
		
		if(layer==0){
			isVolumeLoaded = false;
		}
		engine.setVolume(volInfo, layer);
		if(layer==0){
			syncCameraFromEngine();
			isVolumeLoaded = true;
		}
		renderer.clearIPA(layer);
		double d2 = (double) XjVolumeUtils.calcVolumeRescaleSlope(volInfo);
		double d4 = (double) XjVolumeUtils.calcVolumeRescaleIntercept(volInfo);
		renderer.setRescaleLayer(d2, d4, layer);
	}
	
	public void setVolumeLayer(XjVolumeModel volModel, int layer) {
		
		if(layer==0){
			isVolumeLoaded = false;
		}
		engine.setVolumeModel(volModel, layer);
		
		if(layer==0){
			syncCameraFromEngine();
			isVolumeLoaded = true;
		}
		
		renderer.clearIPA(layer);
		XjVolumeInfo volInfo = volModel.getVolume();
		double d2 = (double) XjVolumeUtils.calcVolumeRescaleSlope(volInfo);
		double d4 = (double) XjVolumeUtils.calcVolumeRescaleIntercept(volInfo);
		renderer.setRescaleLayer(d2, d4, layer);
	}
	/**
	 * Null when the engine has no model for the layer.
	 */
	public XjVolumeInfo getVolume(int layer) {
		XjVolumeModel vm=engine.getVolumeModel(layer);
		if(vm!=null)
			return vm.getVolume();
		return null;
	}
	
	public XjVolumeModel getVolumeModel(int layer) {
		return engine.getVolumeModel(layer);
	}
	public int removeVolumeLayer(int layer) {
		renderer.clearIPA(layer);
		return engine.removeVolumeModel(layer);
	}
	
	/**
	 * The selected layer is the one used by the windowing, color map and inversion methods that
	 * take no layer argument.
	 */
	public void selectVolumeLayer(int layer) {
		int oldLayer=renderer.getImageLayer();
		renderer.selectImageLayer(layer);
		firePropertyChange("VOLUME_LAYER_PROPERTY", oldLayer, renderer.getImageLayer());
	}
	
	public int getVolumeLayer(){
		return renderer.getImageLayer();
	}

	public int getNumVolumeLayers() {
		return engine.getNumVolumes();
	}

	/**
	 * Set a new pixel combiner. Pixel combiner is used when combining pixels from different layers.
	 */
	public void setPixelCombiner(XjFusionPixelCombiner combiner) {
		renderer.setPixelCombiner(combiner);
	}

	/**
	 * @see #setPixelCombiner
	 */
	public XjFusionPixelCombiner getPixelCombiner() {
		return renderer.getPixelCombiner();
	}

	/**
	 * Layer 0 becomes an index color model on the render attributes, or no color model for a null
	 * array, and the array is cached; other layers go to the blitter. COLOR_MAP is fired in both
	 * cases.
	 */
	public void setColorMap(int layer, int[] im_arr) {
		if (layer == 0) {

			XpViewport.JamiIndexColorModel cm = null;
			if (im_arr != null) {
				cm = new XpViewport.JamiIndexColorModel(im_arr);
			}

			// cache ourselves
			_actColorMap = im_arr;

			XpImageRenderAttributes ida = getImageRenderAttributes();
			ida.setColormap(cm);
			setImageRenderAttributes(ida);
			renderer.refreshImage();
		}
		else{
			setImageLayerColorMap(layer, im_arr);
		}
		
		firePropertyChange("COLOR_MAP", null, im_arr);
	}

	public void setColorMap(int[] im_arr) {
		setColorMap(renderer.getImageLayer(), im_arr);
	}

	/**
	 * Layer n>0 is read from entry n-1 of the blitter's layer list, for example layer 2 from index
	 * 1; layer 0, or a missing list, returns the cached layer-0 map.
	 */
	public int[] getColorMap() {
		int imageLayer=renderer.getImageLayer();
		List ivList = renderer.getImageLayers();
		if ((imageLayer != 0) && (ivList != null)) {
			
			XpImageLayer il = (XpImageLayer) ivList.get(imageLayer- 1);
			return il.getColorMapTable();
		}
		return _actColorMap;
	}

	/**
	 * Overridable hooks that forward per-layer color map, windowing, inversion and reset to the
	 * blitter.
	 */
	protected void setImageLayerColorMap(int layer, int[] im_arr) {
		renderer.setColorMap(layer, im_arr);
	}
	protected void setImageLayerWindowing(int layer, double w, double l) {
		renderer.setWindowing(layer, w, l);
	}
	protected void setImageLayerVideoInverted(int layer, boolean inverse) {
		renderer.setInverseVideo(layer, inverse);
	}
	protected  void resetImageLayerWindowing(int layer){
		renderer.resetWindowing(layer);
	}
	/**
	 * Negative widths are ignored. Each edge is clamped to the limits and width and level are
	 * rebuilt from the result; with limits 0 to 1000, width 400 and level 900 give 700 to 1100,
	 * clamped to 700 to 1000, so width 300 and level 850. winMin and winMax events fire only for
	 * an edge that changed.
	 */
	public synchronized void setWindowing(int layer, double aWidth, double aLevel) {
		if (aWidth < 0.0D)
			return;
		double width;
		double level;
		double newmin = 0.0;
		double newmax = 0.0;
		double halfwidth = aWidth * 0.5D;
		double currMin = aLevel - halfwidth;
		double currMax = aLevel + halfwidth;
		if (currMin < winLowerLimit)
			currMin = winLowerLimit;
		else if (currMin > winUpperLimit)
			currMin = winUpperLimit;
		if (currMax > winUpperLimit)
			currMax = winUpperLimit;
		else if (currMax < winLowerLimit)
			currMax = winLowerLimit;
		width = currMax - currMin;
		level = (currMax + currMin) * 0.5D;
		newmin = currMin;
		newmax = currMax;

	    double oldMin=0.0;
	    double oldMax=0.0;
	      
	    if (layer == 0){
        	XpImageRenderAttributes ida = getImageRenderAttributes();
            oldMin=ida.getWindowMin();
            oldMax=ida.getWindowMax();
            ida.setWindowing(width, level);
            setImageRenderAttributes(ida);
         }
	    else{
	    	 oldMin=this.getWinMin();
	         oldMax=this.getWinMax();
	    	 setImageLayerWindowing(layer, width, level);
	    }

			if (newmin != oldMin){
				firePropertyChange("winMin", oldMin, newmin);
			}
			if (newmax != oldMax){
				firePropertyChange("winMax", oldMax, newmax);
			}
		
	}

	public synchronized void setWindowing(double aWidth, double aLevel) {
		setWindowing(renderer.getImageLayer(), aWidth, aLevel);
	}
		
	/**
	 * Converts edges to width and level; min 100 and max 500 give width 400 and level 300.
	 */
	public void setWinMinMax(double min, double max) {
		setWindowing(max - min, ((max + min) * 0.5D));
	}

	/**
	 * Layer 0 reads the render attributes; other layers read the blitter's per-layer attributes
	 * when there is no layer list, otherwise list entry layer-1.
	 */
	public double getWinMin() {
		int layer=renderer.getImageLayer();
		List ivList = renderer.getImageLayers();
		double min = 0;
		if (layer == 0)
			min = getImageRenderAttributes().getWindowMin();
		else if (ivList == null)
			min = renderer.getIPA(layer).getWindowMin();
		else
			min = ((XpImageLayer) ivList.get(layer - 1)).getWindowMin();
		return min;
	}

	/**
	 * Keeps the current max and moves only the min.
	 */
	public final void setWinMin(double aMin) {
		setWinMinMax(aMin, getWinMax());
	}

	public double getWinMax() {
		int layer=renderer.getImageLayer();
		List ivList = renderer.getImageLayers();
		double max = 0;
		if (layer == 0)
			max = getImageRenderAttributes().getWindowMax();
		else if (ivList == null)
			max = renderer.getIPA(layer).getWindowMax();
		else
			max = ((XpImageLayer) ivList.get(layer - 1)).getWindowMax();
		return max;
	}

	public final void setWinMax(double aMax) {
		setWinMinMax(getWinMin(), aMax);
	}
	
	/**
	 * For layer 0, auto-repaint is off during the reset; the window goes to the frame's defaults
	 * and inversion is cleared. For example, ww 400 and wl 40 give -160 to 240. The previous
	 * auto-repaint setting is restored for every layer.
	 */
	public void resetWindowing() {
	    	
	      int layer=renderer.getImageLayer();
	      boolean oldrepaint = isAutoRepaint();
	      
	      
	      if (layer == 0){
	          setAutoRepaint(false);
	          XpImage image = getFrame();
	          if (image != null)
	          {
	        	  double ww = image.getDefaultWindowWidth();
	        	  double wl = image.getDefaultWindowLevel();
	        	  setWinMinMax(wl - ww / 2.0D, wl + ww / 2.0D);
	        	  setVideoInverted(false);
	          }
	      }
	      else          
	          resetImageLayerWindowing(layer);
	      setAutoRepaint(oldrepaint);
	}
	
	/**
	 * Ignored when below the lower limit; otherwise the current max is pulled down to the new
	 * limit if it is above it.
	 */
	public final void setWinUpperLimit(double upperLimit) {
		if (upperLimit >= winLowerLimit) {
			winUpperLimit = upperLimit;
			if (getWinMax() > winUpperLimit)
				setWinMax(winUpperLimit);
		}
	}
	
	
	public final double getWinUpperLimit() {
		return winUpperLimit;
	}
	
	/**
	 * Ignored when above the upper limit; otherwise the current min is raised to the new limit if
	 * it is below it.
	 */
	public final void setWinLowerLimit(double lowerLimit) {
		if (lowerLimit <= winUpperLimit) {
			winLowerLimit = lowerLimit;
			if (getWinMin() < winLowerLimit)
				setWinMin(winLowerLimit);
		}
	}
	public final double getWinLowerLimit() {
		return winLowerLimit;
	}

	/**
	 * Compared with the selected layer's current state, and an event fires only on a change.
	 */
	public void setVideoInverted(int layer, boolean inverse) {
		boolean oldInverse=isVideoInverted();
	    if(oldInverse!=inverse){
	  		if (layer == 0) {
	  			XpImageRenderAttributes ida = getImageRenderAttributes();
	  			ida.setVideoInverted(inverse);
	  			setImageRenderAttributes(ida);
	  		}//handled by sub class otherwise
	  		else{
	  			setImageLayerVideoInverted(layer, inverse);
	  		}
	  		firePropertyChange("videoInverted", oldInverse ,inverse);
	  	}
	}
	
	public void setVideoInverted(boolean inverse) {
		int currentLayer= renderer.getImageLayer();
		setVideoInverted(currentLayer, inverse);
	}
	
	public boolean isVideoInverted() {
		int imageLayer=renderer.getImageLayer();
		List ivList = renderer.getImageLayers();
		boolean inverted = false;
		if (imageLayer == 0)
			inverted = getImageRenderAttributes().isVideoInverted();
		else if (ivList == null)
			inverted = renderer.getIPA(imageLayer).isVideoInverted();
		else
			inverted = ((XpImageLayer) ivList.get(imageLayer- 1)).isVideoInverted();
		return inverted;
	}
	/**
	 * Returns a new array holding 0 and 1200 on every call, without looking at the volume.
	 */
	public double[] getRange() {
		double range[] = new double[2];
		range[0] = 0;
		range[1] = 1200;
		return range;
	}
	
	public void setBackground(Color bg) {
		super.setBackground(bg);
		// Color.getRGB is packed ARGB, so a null color becomes 255<<24, opaque black.
		engine.setBackground(null == bg ? 255 << 24 : bg.getRGB(), 255 << 24);
	}

	
	
	public void setIgnoreRenderEngineEvents(boolean flag) {
		ignoreRenderEngineEvents = flag;
	}

	
	/**
	 * Renders synchronously even when hidden: forceRender lets updateDisplay bypass the isShowing
	 * check, and the first call sizes the buffers and starts the thread. updateDisplay is called
	 * while lockRender is held, and the listener needs that lock to notify, so a RENDER_FINISH
	 * cannot be missed before wait releases it.
	 */
	public void forceRenderContents(){
		forceRender = true;
		int width=getWidth();
		int height=getHeight();
		if (startIRE) {
			resizeBuffers(width, height);
			startIRE = false;
			startRenderThread();
		}
		final Object lockRender = new Object();
		PropertyChangeListener pcl=new PropertyChangeListener(){
			public void propertyChange(PropertyChangeEvent evt) {
				synchronized (lockRender) {
					lockRender.notifyAll();
				}
			}
		};
		addPropertyChangeListener("RENDER_FINISH", pcl);
		synchronized (lockRender) {
			updateDisplay();
			try {
				// The finish of a render begun before this request, cut short by it, is not the end.
				do {
					lockRender.wait();
				} while (!isRenderFinal());
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		removePropertyChangeListener("RENDER_FINISH", pcl);
		forceRender = false;
	}
	
	
    /**
     * Mutable camera snapshot; set copies the first three elements of each array, and viewHeight
     * starts at 1.0.
     */
    private static class CameraState { 
        public double[] lookPoint = new double[3];
        public double[] eyePoint = new double[3];
        public double[] upVector = new double[3];
        public double viewHeight=1.0;
        public CameraState(){}
        public void set(double[] _lookPoint, double[] _eyePoint, double[] _upVector, double _viewHeight){
            viewHeight=_viewHeight;   
            System.arraycopy(_lookPoint, 0, lookPoint, 0, 3);
            System.arraycopy(_eyePoint, 0, eyePoint, 0, 3);
            System.arraycopy(_upVector, 0, upVector, 0, 3);
        }
        public void set(CameraState other){
            set(other.lookPoint, other.eyePoint, other.upVector, other.viewHeight); 
         }
    }
	

	/**
	 * Presents an XjVolume with dimensions divided by the factors and direction steps multiplied
	 * by them, so the volume covers the same extent. Division truncates, so 513 divided by 2 gives
	 * 256. Every data and tag call goes to the proxy unchanged.
	 */
	private static class ReducedVolume implements XjVolume, DownSampledVolume {

		private XjVolume proxy = null;
		private int volDownSampleXY = 1;
		private int volDownSampleZ = 1;
		private int[] orig_dims = new int[3];
		private int[] dims = new int[3];
		private double[] xdir = new double[3];
		private double[] ydir = new double[3];
		private double[] zdir = new double[3];

		public ReducedVolume(XjVolume aProxy, int aXY, int aZ) {

			proxy = aProxy;
			volDownSampleXY = aXY;
			volDownSampleZ = aZ;
			aProxy.getVolumeDimensions(orig_dims);
			aProxy.getXDirectionRAS(xdir);
			aProxy.getYDirectionRAS(ydir);
			aProxy.getZDirectionRAS(zdir);

			dims[0] = orig_dims[0] / aXY;
			dims[1] = orig_dims[1] / aXY;
			dims[2] = orig_dims[2] / aZ;

			// The steps themselves need to be scaled by the downsample factor.

			vscale(xdir, aXY);
			vscale(ydir, aXY);
			vscale(zdir, aZ);

		}

		private void vscale(double[] vec, int factor) {
			vec[0] *= factor;
			vec[1] *= factor;
			vec[2] *= factor;
		}

		/**
		 * Slice, row and column indices are passed to the proxy as given, without being scaled by
		 * the factors.
		 */
		public long getVSliceOffset(int slice) {
			return proxy.getVSliceOffset(slice);
		}

		public String getVSlicePath(int slice) {
			return proxy.getVSlicePath(slice);
		}

		public boolean isVolumeLittleEndian() {
			return proxy.isVolumeLittleEndian();
		}

		public int getBitsPerVoxel() {
			return proxy.getBitsPerVoxel();
		}

		public int getPixelType() {
			return proxy.getPixelType();
		}

		public Object getVSliceValue(int slice, int row, int col) {
			return proxy.getVSliceValue(slice, row, col);
		}

		public String getRelatedComposite() {
			return proxy.getRelatedComposite();
		}

		public Object getValue(int group, int element) {
			return proxy.getValue(group, element);
		}

		public int getValues(XjTagValue[] cluster) {
			return proxy.getValues(cluster);
		}

		/**
		 * Returns the reduced dimensions, copied into dim or into a new array when dim is null.
		 */
		public int[] getVolumeDimensions(int[] dim) {
			if (dim == null)
				dim = new int[3];
			System.arraycopy(dims, 0, dim, 0, dims.length);
			return dim;
		}

		public double[] getRASOfOrigin(double[] ras) {
			return proxy.getRASOfOrigin(ras);
		}

		/**
		 * Returns the scaled step vector; for example, a 0.7 step with XY factor 2 becomes 1.4.
		 */
		public double[] getXDirectionRAS(double[] dirRAS) {
			if (dirRAS == null)
				dirRAS = new double[3];
			System.arraycopy(xdir, 0, dirRAS, 0, xdir.length);
			return dirRAS;
		}

		public double[] getYDirectionRAS(double[] dirRAS) {
			if (dirRAS == null)
				dirRAS = new double[3];
			System.arraycopy(ydir, 0, dirRAS, 0, ydir.length);
			return dirRAS;
		}

		public double[] getZDirectionRAS(double[] dirRAS) {
			if (dirRAS == null)
				dirRAS = new double[3];
			System.arraycopy(zdir, 0, dirRAS, 0, zdir.length);
			return dirRAS;
		}

		public int getDownSampleXY() {
			return volDownSampleXY;
		}

		public int getDownSampleZ() {
			return volDownSampleZ;
		}

		/**
		 * Returns the proxy's dimensions as captured in the constructor.
		 */
		public int[] getOriginalDimensions(int[] dim) {
			if (dim == null)
				dim = new int[3];
			System.arraycopy(orig_dims, 0, dim, 0, orig_dims.length);
			return dim;
		}
	}

}
