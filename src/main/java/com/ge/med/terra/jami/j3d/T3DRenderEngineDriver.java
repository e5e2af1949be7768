/*
 * Wraps a T3DRenderEngine and runs a background daemon thread that re-renders whenever a refresh
 * is requested, while camera, volume, property and segmentation calls are forwarded to the engine.
 * The first successful setSize or setOutput call allocates or registers the output buffers and
 * starts that thread. The thread waits on lock until changeDisplay is set, then renders each
 * output layer, either in progressive passes (ire) or once per layer. Each layer is copied between
 * the engine's pixel buffer and the caller's display arrays, and the thread fires RENDER_START,
 * SINGLE_LAYER_COMPLETE_PROPERTY, ALL_LAYERS_COMPLETE_PROPERTY and RENDER_FINISH. Engine events
 * trigger refreshes and are re-fired to this driver's listeners, and render() blocks on ireDone
 * until the requested frame is finished.
 */
package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.Capable;
import com.ge.med.idc.MultipassAlgorithm;
import com.ge.med.idc.T3DCapable;
import com.ge.med.idc.T3DRenderEngine;
import com.ge.med.idc.T3DRenderStyleCapable;
import com.ge.med.idc.TaskMonitor;
import com.ge.med.idc.XjVolumeInfo;
import com.ge.med.idc.XjVolumeModel;
import com.ge.med.terra.jami.XpLog;
import com.ge.med.terra.jami.capable.SegmentationCapable;

import java.awt.Color;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.StringTokenizer;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class T3DRenderEngineDriver implements T3DCapable, T3DRenderStyleCapable,
	PropertyChangeListener, ChangeListener, SegmentationCapable {

	/**
	 * Read and incremented by the t3ddriver_id initializer, once per constructed driver, so each
	 * render thread gets a distinct name.
	 */
	private static int t3ddriver_id_cnt = 0;
	public static final String VOLUME_PROPERTY = "VOLUME_PROPERTY";
	public static final String VOLUME_DOWNSAMPLEXY = "VOLUME_DOWNSAMPLEXY";
	public static final String VOLUME_DOWNSAMPLEZ = "VOLUME_DOWNSAMPLEZ";
	private T3DRenderEngine engine = null;
	private int t3ddriver_id = t3ddriver_id_cnt++;

	private int[] rgb_image = null;
	private short[] lum_image = null;

	private int imgWidth = 0;
	private int imgHeight = 0;

	private int nOutputs = 0;

	private short[] outoverlay = null;

	// Flags for rendering
	private boolean startIRE = true;
	/**
	 * Chooses between the progressive multipass loop (true) and one engine.render call per layer
	 * (false) on the next render.
	 */
	private boolean ire = true;
	/**
	 * True while no render is in progress. It is cleared and set only under ireDone, and
	 * waitForIRE waits on it.
	 */
	private boolean renderFinal = true;
	private boolean debug = false;
	/**
	 * refresh() does nothing while this is false, so render requests made before a volume or model
	 * has been handed to the engine are dropped.
	 */
	private boolean t3dReady = false;

	/**
	 * When true, engine events stop triggering refreshes, but propertyChange still re-fires engine
	 * property events.
	 */
	private boolean ignoreRenderEngineEvents = false;

	// Property change support
	private PropertyChangeSupport pcs = new PropertyChangeSupport(this);
	/**
	 * Set under lock by updateDisplay. If it is set while a multipass render is running, the pass
	 * loop ends after the current pass and the thread renders again.
	 */
	transient private boolean changeDisplay = false;
	/**
	 * Cleared by shutdown; the render thread checks it after each wakeup and exits when it is
	 * false.
	 */
	private boolean keeprunning = true;

	// Locks needed to control thread synchronization
	private Object lock = new Object(); // lock for setting the changeDisplay
	// flag
	private Object ireDone = new Object(); // lock for waiting for Final Part of
	// the IRE to be complete

	private MultipassAlgorithm[] mp_alg = new MultipassAlgorithm[16];

	/**
	 * Per-layer copies of the engine's pixel buffer, indexed by output layer and supplied through
	 * setDisplayBuffers. Each row's length is how many pixels are copied, so the pixel buffer must
	 * be at least that long.
	 */
	private short[][] lum_display = null;

	private int[][] rgb_display = null;

	public T3DRenderEngineDriver() {
		// Uses a J3DRenderEngine when no engine is supplied.
		this(new J3DRenderEngine());
	}

	public T3DRenderEngineDriver(T3DRenderEngine vre_) {
		engine = vre_;

		init();
	}

	/**
	 * Allocates buffers for w*h pixels. If neither setSize nor setOutput has started the render
	 * thread yet, this starts it and queues a first render.
	 */
	public void setSize(int w, int h) {
		resizeBuffers(w, h);

		if (startIRE) {
			startIRE = false;

			startRenderThread();
		}

	}

	public int getWidth() {
		// The size comes from the engine, so it reflects whatever setOutput or resizeBuffers last
		// gave it.
		return engine.getBufferWidth();
	}

	public int getHeight() {
		return engine.getBufferHeight();
	}

	/**
	 * Support for Bound Properties
	 */
	public void firePropertyChange(String propertyName, Object oldValue,
		Object newValue) {
		pcs.firePropertyChange(propertyName, oldValue, newValue);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(listener);
	}

	public void addPropertyChangeListener(String propertyName,
		PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(propertyName, listener);
	}

	public void removePropertyChangeListener(String propertyName,
		PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(propertyName, listener);
	}

	public boolean isAutoRepaint() {
		return false;
	}

	public void repaint() {
	}

	public void setAutoRepaint(boolean autoRepaint) {
	}

	private void init() {
		// Registering for both kinds of event routes engine changes into propertyChange and
		// stateChanged, which request re-renders.
		engine.addPropertyChangeListener(this);
		engine.addChangeListener(this);

		setInitialView(ViewResetAction.A_VECTOR.toArray());
		setInitialUp(ViewResetAction.A_UP_VECTOR.toArray());
	}

	/**
	 * Body of the worker thread. Each iteration waits for a request and checks for shutdown. It
	 * resizes buffers if the engine size changed, then renders all layers and marks the frame
	 * final. Requests that arrive while rendering set changeDisplay again, so they are handled by
	 * the next iteration rather than lost.
	 */
	private void renderThread() {
		while (true) {

			// Wait until a re-render is requested.
			synchronized (lock) {
				// The loop guards against spurious wakeups. Interrupts are swallowed, so the only
				// ways out are a refresh or shutdown.
				while (!changeDisplay) {
					try {
						lock.wait();
					} catch (InterruptedException e) {
					}
				}
			}
			// shutdown clears keeprunning before it sets changeDisplay, so the wakeup it causes
			// always lands here and ends the thread.
			if (!keeprunning) {
				XpLog.logger().fine("-- Goodbye T3DRenderEngineDriver thread.");
				break;
			}

			// Until output buffers exist the request is discarded. A later refresh is needed once
			// setSize or setOutput has run.
			if ((rgb_image == null) || (lum_image == null)) {
				changeDisplay = false;

				continue;
			}

			int imgWidth = getWidth();
			int imgHeight = getHeight();
			int num_layers = getNumOutputLayers();

			// check to see if the size changed
			if ((imgWidth != this.imgWidth) || (imgHeight != this.imgHeight)
				|| (num_layers != nOutputs)) {
				resizeBuffers(imgWidth, imgHeight);

			}

			engine.clearBuffers();
			// With no volume there is nothing to draw. The pending flag is cleared and ireDone
			// waiters are woken, and renderFinal is left as it was, so waitForIRE callers are
			// released.
			if (getVolume() == null) {
				synchronized (ireDone) {
					changeDisplay = false;
					ireDone.notifyAll();
				}

				repaint();
				continue;
			} else {
				// Cleared before rendering starts, so a refresh that arrives mid-render sets it
				// again. That ends the current pass early and triggers another loop.
				// renderFinal is cleared together with it, which holds waitForIRE callers until
				// the ireDone block below runs.
				synchronized (ireDone) {
					renderFinal = false;
					changeDisplay = false;
				}
			}
			int bit = 0x01;
			int numOutputs = engine.getNumOutputs();
			Rectangle bBox;
			int layerMask;
			boolean doneFinal;
			int number_of_passes;

			try {
				engine.initRender();

				firePropertyChange("RENDER_START", null, engine);

				if (ire) {
					bBox = new Rectangle(0, 0, imgWidth, imgHeight);
					// One mask bit per layer that still needs passes. For example, 3 outputs give
					// (1<<3)-1 = 7, binary 111.
					layerMask = (1 << numOutputs) - 1;
					doneFinal = false;
					number_of_passes = 0;

					// Retrieve multipass objects for each layer and clear
					// multi-pass part of zBuffer.
					for (int i = 0; i < numOutputs; i++) {
						mp_alg[i] = engine.getMultipassAlgorithm(i);
					}

					MultipassAlgorithm mpa = null;
					boolean exit_loop = false;

					// Each pass renders every layer whose mask bit is still set, passing the pass
					// number so the algorithm can refine its previous result.
					while (true) {
						doneFinal = false;

						for (int l = 0; l < numOutputs; l++) {
							// With several layers the engine shares one pixel buffer, so a layer's
							// stored result is copied back in before it is refined.
							if (numOutputs > 1) {
								restoreFromOutput(l);
							}

							bit = 0x01;
							// Layer 2 gives bit 100 binary.
							bit = bit << l;

							if ((layerMask & bit) != 0) {
								mpa = mp_alg[l];

								int res = mpa.render(bBox, l, number_of_passes);

								// A result of 0 means the layer needs no more passes. For example,
								// a mask of 7 with layer 1 done becomes 5, and fill still runs for
								// that final pass.
								if (res == 0) {
									layerMask = layerMask & ~bit;
								}
								mpa.fill(bBox, l, number_of_passes);

								// This result aborts rendering at once. This layer is not sent to
								// output and ALL_LAYERS_COMPLETE_PROPERTY is not fired.
								if (res == -99999) {
									exit_loop = true;
									break;

								}
								sendToOutput(l);

								// The remaining layers in this pass still render before the check
								// below breaks out.
								if (changeDisplay || (layerMask == 0)) {
									doneFinal = true;
								}
							}
						}

						if (exit_loop) {
							break;
						}

						// Fired once per pass, so listeners see progressively refined frames.
						firePropertyChange("ALL_LAYERS_COMPLETE_PROPERTY", null,
							engine.getPixelBuffer());

						if (doneFinal) {
							break;
						}
						++number_of_passes;
					}
				} else {
				// Non-progressive mode makes a single full render per layer, with no pass loop.
				for (int l = 0; l < numOutputs; l++) {
					engine.render(l);
					sendToOutput(l);
				}
				firePropertyChange("ALL_LAYERS_COMPLETE_PROPERTY", null, engine
					.getPixelBuffer());
				}
			} catch (Exception e) {
				// Rendering failures do not end the thread. renderFinal is still set below, so
				// waiters are released.
				handleRenderThreadException(e);
			}

			// Waiters in waitForIRE also need changeDisplay to be false, so a refresh that arrived
			// mid-render keeps them waiting for the next frame.
			synchronized (ireDone) {
				renderFinal = true;
				ireDone.notifyAll();
			}

			firePropertyChange("RENDER_FINISH", null, engine);

		}

	}

	// sub-classes should override this if necessary
	protected void handleRenderThreadException(Exception e) {
		e.printStackTrace();
	}

	/**
	 * Copies the stored layer back into the engine's pixel buffer, choosing the rgb or lum copy by
	 * the buffer's runtime type. lum_display must be non-null, because its length is read first.
	 */
	private void restoreFromOutput(int index) {
		Object buffer = engine.getPixelBuffer();
		int[][] rgb_buffer = rgb_display;
		short[][] lum_buffer = lum_display;

		// Layer indexes beyond the lum_display rows are skipped, leaving the pixel buffer as it
		// is.
		if (index >= lum_buffer.length) {
			return;
		}

		Object obj = buffer;

		// copy the layer buffer back into the pixel buffer.
		if (obj instanceof int[]) {
			System.arraycopy(rgb_buffer[index], 0, buffer, 0, rgb_buffer[index].length);
		} else {
			System.arraycopy(lum_buffer[index], 0, buffer, 0, lum_buffer[index].length);
		}
	}

	/**
	 * Stores the just-rendered pixel buffer as this layer's copy. The event carries the engine's
	 * pixel buffer object, not the display copy.
	 */
	private void sendToOutput(int index) {
		Object buffer = engine.getPixelBuffer();

		// copy New pixel buffer to the AppIntermediate layer buffer.
		if (buffer instanceof int[]) {
			System.arraycopy(buffer, 0, rgb_display[index], 0, rgb_display[index].length);
		} else {
			System.arraycopy(buffer, 0, lum_display[index], 0, lum_display[index].length);
		}

		firePropertyChange("SINGLE_LAYER_COMPLETE_PROPERTY", null, new Buffer(
			index, buffer));
	}

	/**
	 * Stores the references as given. Both arrays are indexed by output layer, and both are
	 * needed, because the copy direction picks one of them by pixel buffer type.
	 */
	public void setDisplayBuffers(short[][] lum, int[][] rgb) {
		lum_display = lum;
		rgb_display = rgb;
	}

	/**
	 * Synchronous render. If t3dReady is false, refresh does nothing and waitForIRE returns as
	 * soon as no earlier frame is pending.
	 */
	public void render() {
		refresh();
		waitForIRE();
	}

	public void waitForIRE() {
		synchronized (ireDone) {
			// This waits until the render thread has finished a frame and no newer request is
			// outstanding.
			while (!renderFinal || changeDisplay) {
				try {
					ireDone.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public int getNumOutputLayers() {
		return engine.getNumOutputs();
	}

	public boolean isRenderFinal() {
		return renderFinal;
	}

	// Used to tell the render thread to re-render the image.
	protected void updateDisplay() {
		synchronized (lock) {
			changeDisplay = true;
			lock.notify();
		}
	}

	/**
	 * Calls updateDisplay directly rather than refresh, so the thread is woken even when t3dReady
	 * is false.
	 */
	public void shutdown() {
		keeprunning = false;

		updateDisplay();
	}

	/**
	 * The worker is a daemon, so it never keeps the JVM alive. The refresh afterwards queues an
	 * initial frame if a volume is already loaded.
	 */
	private void startRenderThread() {
		Thread worker = new Thread() {
			@Override
			public void run() {
				renderThread();
			}
		};

		worker.setName("T3DRenderEngineDriver[" + t3ddriver_id
			+ "]_RenderThread");
		worker.setDaemon(true);
		worker.start();

		refresh();

	}

	public T3DRenderEngine getT3DRenderEngine() {
		return engine;
	}

	/**
	 * Returns this driver if it is an instance of the named class, otherwise
	 * asks the engine.
	 */
	public Capable getCapable(String classname) {
		Capable t3dcapable = null;

		try {
			// An unknown class name falls through to the engine rather than failing.
			if (Class.forName(classname).isInstance(this)) {
				t3dcapable = this;
			}
		} catch (ClassNotFoundException e) {
			t3dcapable = null;
		}

		if (t3dcapable == null) {
			t3dcapable = engine.getCapable(classname);
		}

		return t3dcapable;
	}

	public String[] getSupportedRenderStyles() {
		return engine.getSupportedRenderStyles();
	}

	/**
	 * Implements T3DCapable
	 */
	public XjVolumeInfo getVolume() {
		return engine.getVolume();
	}

	public XjVolumeModel getVolumeModel() {
		return engine.getVolumeModel();
	}

	public XjVolumeModel getVolumeModel(int index) {
		return engine.getVolumeModel(index);
	}

	public void setVolumeModel(XjVolumeModel vol) {
		t3dReady = false;
		engine.setVolumeModel(vol);
		t3dReady = true;
	}

	/**
	 * Implements T3DCapable
	 */
	public void setProperty(String name, Object obj) {
		engine.setProperty(name, obj);
	}

	public Object getProperty(String name) {
		return engine.getProperty(name);
	}

	/**
	 * Implements T3DRenderStyleCapable
	 */
	public void setRenderStyle(String render_style) {
		// Read before the change. It must be non-null, since equals is called on it.
		String oldRenderStyle = getRenderStyle();

		engine.setRenderStyle(render_style);

		// segmentation is only visible in fused reformat.
		if (oldRenderStyle.equals("FUSED_REFORMAT")) {
			setSegmentationVisible(false);
		}
		if (render_style.equals("FUSED_REFORMAT")) {
			setSegmentationVisible(true);
		}

	}

	public String getRenderStyle() {
		return engine.getRenderStyle();
	}

	/**
	 * Lets subclasses gate refresh while they reconfigure the engine.
	 */
	protected final void setT3DReady(boolean flag) {
		t3dReady = flag;
	}

	public final boolean isT3DReady() {
		return t3dReady;
	}

	public void refresh() {
		if (!isT3DReady()) {
			return;
		}

		updateDisplay();
	}

	/**
	 * Implements T3DCapable
	 */
	public void setVolume(XjVolumeInfo volume) {
		loadVolume(volume);
	}

	/**
	 * Clearing t3dReady while the engine loads makes refreshes caused by engine events during
	 * loading do nothing. The VOLUME_PROPERTY event carries the volume model, not the volume info.
	 */
	private void loadVolume(XjVolumeInfo new_vol) {
		t3dReady = false;

		engine.setVolume(new_vol);

		t3dReady = true;

		firePropertyChange(VOLUME_PROPERTY, null, getVolumeModel());
	}

	/**
	 * When the value for (8, 96), turned into a string, equals "PT", every slice's value is parsed
	 * and the largest is kept. For example, slices 1.0, 2.5 and 0.8 give 2.5, and zero slices
	 * leave 1.0. Otherwise a single volume-wide value is used, and an unparsable type keeps 1.0.
	 */
	protected static double calcVolumeRescaleSlope(XjVolumeInfo vol) {
		double slope = 1.0;
		// String concatenation turns a null value into "null", so this test cannot throw.
		if (("" + vol.getValue(8, 96)).equals("PT")) {
			int[] size = vol.getVolumeDimensions(null);
			int z = size[2];

			for (int i = 0; i < z; i++) {
				Object rslope = vol.getVSliceValue(i, 40, 4179);

				double fv = 1.0;
				// In the per-slice branch a value that is neither a String nor a Number reaches
				// the Number cast and throws.
				if (rslope instanceof String) {
					fv = (Double.parseDouble((String) rslope));
				} else {
					fv = (((Number) rslope).doubleValue());
				}

				if (i == 0) {
					slope = fv;
				} else {
					if (slope < fv) {
						slope = fv;
					}
				}
			}

		} else {

			Object rslope = vol.getValue(40, 4179);

			double fv = 1.0;
			if (rslope instanceof String) {
				fv = (Double.parseDouble((String) rslope));
			} else if (rslope instanceof Number) {
				fv = (((Number) rslope).doubleValue());
			}

			slope = fv;
		}

		return slope;
	}

	/**
	 * A String value is split on backslashes and only the first token is used, truncated to an
	 * int. For example, "-1024.7\5" gives -1024. A Number is used as is, and anything else gives
	 * 0.0.
	 */
	protected static double calcVolumeRescaleIntercept(XjVolumeInfo vol) {
		double intercept = 0.0;

		Object rintercept = vol.getValue(40, 4178);

		if (rintercept instanceof String) {
			StringTokenizer st = new StringTokenizer((String) rintercept, "\\");
			intercept = ((int) Double.parseDouble(st.nextToken()));
		} else if (rintercept instanceof Number) {
			intercept = (((Number) rintercept).doubleValue());
		}

		return intercept;
	}

	/**
	 * Same parsing as calcVolumeRescaleIntercept, applied to the value for key 4177.
	 */
	protected static double calcVolumeDefWW(XjVolumeInfo vol) {
		double wcenter = 0.0;

		Object rcenter = vol.getValue(40, 4177);
		if (rcenter instanceof String) {
			StringTokenizer st = new StringTokenizer((String) rcenter, "\\");
			wcenter = ((int) Double.parseDouble(st.nextToken()));
		} else if (rcenter instanceof Number) {
			wcenter = (((Number) rcenter).doubleValue());
		}

		return wcenter;
	}

	/**
	 * Same parsing as calcVolumeDefWW, applied to the value for key 4176.
	 */
	protected static double calcVolumeDefWL(XjVolumeInfo vol) {
		double wwidth = 0.0;

		Object rwidth = vol.getValue(40, 4176);
		if (rwidth instanceof String) {
			StringTokenizer st = new StringTokenizer((String) rwidth, "\\");
			wwidth = ((int) Double.parseDouble(st.nextToken()));
		} else if (rwidth instanceof Number) {
			wwidth = (((Number) rwidth).doubleValue());
		}

		return wwidth;
	}

	protected void resizeBuffers(int width, int height) {
		// -- allocate buffers
		int size = (width * height);

		// The three arrays are reallocated only when the pixel count changes. For example, going
		// from 512x512 to 256x1024 keeps the 262144-element arrays, but the engine is still given
		// the new dimensions.
		if ((rgb_image == null) || (rgb_image.length != size)) {
			rgb_image = new int[size];
			lum_image = new short[size];
			outoverlay = new short[size];

		}

		// tell float, clip java2D and others.
		engine.setOutput(rgb_image, lum_image, width, height);
		engine.setOverlay(outoverlay);

		imgWidth = width;
		imgHeight = height;
	}

	/**
	 * All three arrays must hold exactly width*height elements. Otherwise the call is silently
	 * ignored and the render thread is not started.
	 */
	public void setOutput(int[] rgb_, short[] lum_, short[] overlay_,
		int width, int height) {
		int size = (width * height);
		if (size != rgb_.length) {
			return;
		}

		if (size != lum_.length) {
			return;
		}

		if (size != overlay_.length) {
			return;
		}

		// imgWidth and imgHeight are not updated here, so the render thread calls resizeBuffers on
		// its next frame. Because the lengths already match, that keeps these caller arrays and
		// re-registers them.
		rgb_image = rgb_;
		lum_image = lum_;

		outoverlay = overlay_;

		engine.setOutput(rgb_image, lum_image, width, height);
		engine.setOverlay(outoverlay);

		if (startIRE) {
			startIRE = false;

			startRenderThread();
		}
	}

	public void getWorldBounds(double[] bounds, double[] max, double[] min,
		double[] size) {
		engine.getWorldBounds(bounds, max, min, size);
	}

	public void setLookPoint(double[] pt) {
		engine.setLookPoint(pt);
	}

	public double[] getLookPoint(double[] pt) {
		return engine.getLookPoint(pt);
	}

	public void setEyePoint(double[] pt) {
		engine.setEyePoint(pt);
	}

	public double[] getEyePoint(double[] pt) {
		return engine.getEyePoint(pt);
	}

	public void setUp(double[] up) {
		engine.setUp(up);
	}

	public double[] getUp(double[] up) {
		return engine.getUp(up);
	}

	public void setCamera(double[] pt, double[] lookat, double[] up) {
		engine.setCamera(pt, lookat, up);
	}

	public void setViewHeight(double viewheight) {
		engine.setViewHeight(viewheight);
	}

	public double getViewHeight() {
		return engine.getViewHeight();
	}

	public void setAspectRatio(double aspect) {
		engine.setAspectRatio(aspect);
	}

	public double getAspectRatio() {
		return engine.getAspectRatio();
	}

	public void setViewClip(double[] clip) {
		engine.setViewClip(clip);
	}

	public double[] getViewClip(double[] clip) {
		return engine.getViewClip(clip);
	}

	public void setPerspective(boolean perspective) {
		engine.setPerspective(perspective);
	}

	public boolean isPerspective() {
		return engine.isPerspective();
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public final boolean isDebug() {
		return debug;
	}

	public void addTaskMonitor(TaskMonitor tm) {
		engine.addTaskMonitor(tm);
	}

	public void removeTaskMonitor(TaskMonitor tm) {
		engine.removeTaskMonitor(tm);
	}

	/**
	 * This method should be implemented, if the renderer is using other
	 * resources that need to be cleaned up. Note that the program is responsible
	 * for getting rid of the memory stored in the engine.
	 */
	public void dispose() {
	}

	public void setBackground(Color color) {
		engine.setBackground(color.getRGB(), 0xff000000);
	}

	public double[] getInitialUp() {
		return engine.getInitialUp();
	}

	public void setInitialUp(double[] up_vector) {
		engine.setInitialUp(up_vector);
	}

	public double[] getInitialView() {
		return engine.getInitialView();
	}

	public void setInitialView(double[] view_vector) {
		engine.setInitialView(view_vector);
	}

	/**
	 * Only events from an engine are handled. Camera, view height, perspective, clip and
	 * render-style changes (matched case-insensitively) request a refresh. Every engine property
	 * event is re-fired to this driver's listeners, whether or not it refreshes.
	 */
	public void propertyChange(PropertyChangeEvent detail) {
		Object source = detail.getSource();
		String name = detail.getPropertyName();
		Object oldValue = detail.getOldValue();
		Object newValue = detail.getNewValue();

		if (source instanceof T3DRenderEngine) {
			boolean refresh = false;

			if (name.equalsIgnoreCase("camera")
				|| name.equalsIgnoreCase("viewHeight")
				|| name.equalsIgnoreCase("perspective")
				|| name.equalsIgnoreCase("viewClip")) {
				refresh = true;
			}

			if (name.equalsIgnoreCase("renderStyle")) {
				refresh = true;
			}

			if (refresh && !ignoreRenderEngineEvents) {
				refresh();
			}

			firePropertyChange(name, oldValue, newValue);
		}

	}

	/**
	 * Change events from any source refresh. ignoreRenderEngineEvents suppresses only those coming
	 * from an engine.
	 */
	public void stateChanged(ChangeEvent e) {
		boolean refresh = true;

		if (e.getSource() instanceof T3DRenderEngine) {
			if (ignoreRenderEngineEvents) {
				refresh = false;
			}
		}

		if (refresh) {
			refresh();
		}
	}

	public boolean isIre() {
		return ire;
	}

	public void setIre(boolean ire) {
		this.ire = ire;
	}

	/**
	 * Each segmentation method looks the capability up from the engine by class name and throws
	 * UnsupportedOperationException if the engine lacks it. The methods that change what is drawn
	 * request a refresh afterwards.
	 */
	public void setSegmentationVisible(boolean flag) {
		SegmentationCapable sc = (SegmentationCapable) engine
			.getCapable("com.ge.med.terra.jami.capable.SegmentationCapable");
		if (sc != null) {
			sc.setSegmentationVisible(flag);
			refresh();
		} else {
			throw new UnsupportedOperationException(
				"SegmentationCapable:: not supported");
		}
	}

	public boolean isSegmentationVisible() {
		SegmentationCapable sc = (SegmentationCapable) engine
			.getCapable("com.ge.med.terra.jami.capable.SegmentationCapable");
		boolean rc = false;
		if (sc != null) {
			rc = sc.isSegmentationVisible();
		} else {
			throw new UnsupportedOperationException(
				"SegmentationCapable:: not supported");
		}
		return rc;

	}

	/**
	 * Unlike the other setters, this does not request a refresh, so the new colors appear only on
	 * the next render.
	 */
	public void setSegmentationColorMap(int[] colormap) {
		SegmentationCapable sc = (SegmentationCapable) engine
			.getCapable("com.ge.med.terra.jami.capable.SegmentationCapable");
		if (sc != null) {
			sc.setSegmentationColorMap(colormap);
		} else {
			throw new UnsupportedOperationException(
				"SegmentationCapable:: not supported");
		}

	}

	public int[] getSegmentationColorMap() {
		SegmentationCapable sc = (SegmentationCapable) engine
			.getCapable("com.ge.med.terra.jami.capable.SegmentationCapable");
		int[] rc = null;
		if (sc != null) {
			rc = sc.getSegmentationColorMap();
		} else {
			throw new UnsupportedOperationException(
				"SegmentationCapable:: not supported");
		}

		return rc;
	}

	public boolean applySegmentation(short[] yvect, int yrate) {
		SegmentationCapable sc = (SegmentationCapable) engine
			.getCapable("com.ge.med.terra.jami.capable.SegmentationCapable");
		boolean rc = false;
		if (sc != null) {
			rc = sc.applySegmentation(yvect, yrate);

			refresh();
		} else {
			throw new UnsupportedOperationException(
				"SegmentationCapable:: not supported");
		}
		return rc;
	}

	public boolean applySegmentation(byte[] yvect) {
		SegmentationCapable sc = (SegmentationCapable) engine
			.getCapable("com.ge.med.terra.jami.capable.SegmentationCapable");
		boolean rc = false;
		if (sc != null) {
			rc = sc.applySegmentation(yvect);

			refresh();
		} else {
			throw new UnsupportedOperationException(
				"SegmentationCapable:: not supported");
		}
		return rc;
	}

	public boolean intersect(byte[] yvect) {
		SegmentationCapable sc = (SegmentationCapable) engine
			.getCapable("com.ge.med.terra.jami.capable.SegmentationCapable");
		boolean rc = false;
		if (sc != null) {
			rc = sc.intersect(yvect);
			refresh();
		} else {
			throw new UnsupportedOperationException(
				"SegmentationCapable:: not supported");
		}
		return rc;
	}

	public boolean union(byte[] yvect) {
		SegmentationCapable sc = (SegmentationCapable) engine
			.getCapable("com.ge.med.terra.jami.capable.SegmentationCapable");
		boolean rc = false;
		if (sc != null) {
			rc = sc.union(yvect);
			refresh();
		} else {
			throw new UnsupportedOperationException(
				"SegmentationCapable:: not supported");
		}
		return rc;
	}

	public boolean negation() {
		SegmentationCapable sc = (SegmentationCapable) engine
			.getCapable("com.ge.med.terra.jami.capable.SegmentationCapable");
		boolean rc = false;
		if (sc != null) {
			rc = sc.negation();
			refresh();
		} else {
			throw new UnsupportedOperationException(
				"SegmentationCapable:: not supported");
		}
		return rc;
	}

	public void clearSegmentation() {
		SegmentationCapable sc = (SegmentationCapable) engine
			.getCapable("com.ge.med.terra.jami.capable.SegmentationCapable");
		if (sc != null) {
			sc.clearSegmentation();
			refresh();
		} else {
			throw new UnsupportedOperationException(
				"SegmentationCapable:: not supported");
		}

	}

	public int addVolumeLayer(XjVolumeInfo vol) {
		return engine.addVolume(vol);
	}

	public int addVolumeLayer(XjVolumeModel vol) {
		return engine.addVolumeModel(vol);
	}

	public int removeVolumeLayer(int index) {
		return engine.removeVolumeModel(index);
	}

	public int getNumVolumeLayers() {
		return engine.getNumVolumes();
	}

	public void setIgnoreRenderEngineEvents(boolean ignoreRenderEngineEvents) {
		this.ignoreRenderEngineEvents = ignoreRenderEngineEvents;
	}

	/**
	 * Payload of SINGLE_LAYER_COMPLETE_PROPERTY, pairing the layer index with the pixel buffer
	 * object passed in.
	 */
	public static class Buffer {
		public int layerNo = 0;
		public Object buffer = null;

		public Buffer(int layer, Object o) {
			layerNo = layer;
			buffer = o;
		}
	}
}
