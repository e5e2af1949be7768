/*
 * Renders one or more voxel volumes into the RGB and luminance buffers it inherits, with reformat,
 * thick-slab, curved and multi-volume styles plus ray-cast styles driven by a shared VrCamera.
 * Attaching a volume builds a J3DVolumeModel and, through newVolumeModel, binds it to the camera.
 * Each frame runs initRender, which prepares the camera, the curved reformats or the thick-MPR
 * views for the current style code. The pass algorithm then calls renderPixels or renderPixel per
 * tile or pixel, and these dispatch on the same code. Segmentation grids and colour maps change
 * state that the next initRender and the thick-MPR algorithm read.
 */
package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.IterativeRenderer;
import com.ge.med.idc.MultipassAlgorithm;
import com.ge.med.idc.XjVolumeInfo;
import com.ge.med.jnu.geom.ParametricCurve3D;
import com.ge.med.terra.jami.JVolume;
import com.ge.med.terra.jami.ParallelTaskManager;
import com.ge.med.terra.jami.XpLog;
import com.ge.med.terra.jami.XpPropertiesManager;
import com.ge.med.terra.jami.capable.CurvedReformatCapable;
import com.ge.med.terra.jami.capable.MultiVolumeCapable;
import com.ge.med.terra.jami.capable.VrCapable;
import com.ge.med.terra.jami.j3d.mpr.CurvedReformat;
import com.ge.med.terra.jami.j3d.mpr.majoraxisThickmpr;
import com.ge.med.terra.jami.j3d.mpr.thickmprMultiVolume;
import com.ge.med.terra.jami.j3d.mprender.DefaultMultipassMap;
import com.ge.med.terra.jami.j3d.mprender.MultipassMap;
import com.ge.med.terra.jami.j3d.mprender.MultipassPolicy;
import com.ge.med.terra.jami.j3d.mprender.OnepassAlgorithm;
import com.ge.med.terra.jami.j3d.vr.RayTracer;
import com.ge.med.terra.jami.j3d.vr.VrCamera;
import com.ge.med.terra.jami.j3d.vr.VrColor;
import com.ge.med.terra.jami.j3d.vr.VrColorLut;
import com.ge.med.terra.jami.j3d.vr.VrContext;
import com.ge.med.terra.jami.j3d.vr.VrPreset;
import com.ge.med.terra.jami.j3d.vr.vr;

import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.io.InputStream;
import java.util.Arrays;

public class J3DRenderEngine extends T3DBaseRenderEngine implements
		CurvedReformatCapable, IterativeRenderer, VrCapable,
		MultiVolumeCapable {

	/**
	 * Property name that setProperty handles by ANDing the given byte mask into volume 0's
	 * segmentation grid.
	 */
	public static final String SEGMENTATION_MASK = "SEGMENTATION_MASK";
	/**
	 * Owned by the engine: finalize destroys it, even when the caller passed it in.
	 */
	private ParallelTaskManager ptm = null;
	private MultipassAlgorithm onepass = null;
	private VrCamera vrcam = null;
	/**
	 * Set by every segmentation change so the next ray-cast initRender recomputes the camera's
	 * volume bounds once, then cleared.
	 */
	private boolean voiDirty = true;
	private vr vr_engine = new vr();
	private RayTracer mipRayTracer = new vr.RayLuminanceMIP();
	private RayTracer minipRayTracer = new vr.RayLuminanceMINIP();
	private RayTracer colorRayTracer = new vr.RaySplitColorLut_i();
	private RayTracer byte_mipRayTracer = new vr.ByteRayLuminanceMIP();
	private RayTracer byte_minipRayTracer = new vr.ByteRayLuminanceMINIP();
	/**
	 * The per-volume algorithm tables are filled lazily by their getters; a volume index of 8 or
	 * more is outside them and throws.
	 */
	private CurvedReformat[] cr = new CurvedReformat[8];
	private majoraxisThickmpr[] mipmpr = new majoraxisThickmpr[8];
	private thickmprMultiVolume[] mv_mipmpr = new thickmprMultiVolume[8];
	private VoxelCombiner vox_combiner = null;
	private Object voxCombinerData = null;
	/**
	 * Segmentation colour map whose entries 0 and 1 sync_mipmpr_seg turns into thick-MPR
	 * segmentation indices; an entry whose top byte is zero counts as hidden.
	 */
	private int[] seg_cmap = new int[4096];

	public J3DRenderEngine() {
		ptm = new ParallelTaskManager();
		// Same setup for both constructors, so the pass map and the one-pass algorithm share this
		// engine's task manager.
		init();
	}

	public J3DRenderEngine(ParallelTaskManager ptm) {
		this.ptm = ptm;
		init();
	}

	private void init() {
		// The multipass map is built before the one-pass algorithm, and both run on the same task
		// manager.
		this.setMultipassMap(createMultipassMap(ptm));
		this.onepass = new OnepassAlgorithm(ptm);
		onepass.setT3DIRenderer(this);
		// Entry 0 has a zero top byte, so index 0 starts hidden; entries 1 to 4 have a nonzero top
		// byte and count as visible.
		seg_cmap[0] = 0;
		seg_cmap[1] = 0x8000ff00;
		seg_cmap[2] = 0x80ff0000;
		seg_cmap[3] = 0x800000ff;
		seg_cmap[4] = 0x80ffff00;
		this.setRenderStyle("REFORMAT");
		// With argb1 = 0 and argb2 non-transparent, this sets the thick-MPR segmentation index to
		// (-1, 0).
		this.setSegmentationColors(0, 0x8000ff00);
	}

	/**
	 * Reads the class-wide policy loaded by the static block at the end of the class; when there
	 * is no policy, or it returns null, the default map is used.
	 */
	protected MultipassMap createMultipassMap(ParallelTaskManager ptm) {
		if (mpassPolicy != null) {
			MultipassMap mpassMap = 
				mpassPolicy.createMultipassMap(this, ptm);
			if (mpassMap != null)
				return mpassMap;
		}	
		return new DefaultMultipassMap(this, ptm);
	}
	
	protected majoraxisThickmpr[] getThickMPRAlgorithms() {
		return mipmpr;
	}

	protected thickmprMultiVolume[] getMultiVolumeThickMPRAlgorithms() {
		return mv_mipmpr;
	}
	
	protected majoraxisThickmpr getThickMPRAlgorithm(int v_idx) {
		if (mipmpr[v_idx] == null) {
			mipmpr[v_idx] = new majoraxisThickmpr();
		}
		return mipmpr[v_idx];
	}

	protected thickmprMultiVolume getMultiVolumeThickMPRAlgorithm(int v_idx) {
		if (mv_mipmpr[v_idx] == null) {
			mv_mipmpr[v_idx] = new thickmprMultiVolume();
		}
		return mv_mipmpr[v_idx];
	}

	protected CurvedReformat getCurvedReformat(int v_idx) {
		if (cr[v_idx] == null) {
			cr[v_idx] = new CurvedReformat();
		}
		return cr[v_idx];
	}

	protected ParallelTaskManager getParallelTaskManager() {
		return ptm;
	}

	/**
	 * Tears down the task manager, including one supplied through the constructor, before the
	 * superclass cleanup.
	 */
	protected void finalize() throws Throwable {
		ptm.destroy();
		super.finalize();
	}

	/**
	 * A null volume clears the slot: setVolumeModel receives null and no monitors are attached.
	 */
	public void setVolume(XjVolumeInfo voldata, int v_idx) {
		J3DVolumeModel vol_model = null;

		if (voldata != null) {
			vol_model = new J3DVolumeModel(voldata);
		}

		setVolumeModel(vol_model, v_idx);
		if (vol_model != null) {
			if (vol_model.vr_context != null) {
				// The engine registers as task monitor on both the VR context and the voxel
				// volume, so their progress is passed on to this engine's listeners.
				vol_model.vr_context.addTaskMonitor(this);
			}

			if (vol_model.getJVolume() != null) {
				vol_model.getJVolume().addTaskMonitor(this);
			}

			// Ray-cast styles need the model initialised straight away; other styles defer that
			// until a ray-cast style or a segmentation call needs it.
			this.syncVolumeModel(v_idx);
		}
	}

	private void syncVolumeModel(int v_idx) {
		int render_code = getRenderStyleCode();

		// ray-cast styles need an initialized volume model
		switch (render_code) {
		case 5:
		case 6:
		case 7:
		case 8:
			// Fall-through to default is harmless because default only breaks.
			this.volumeModelInit(v_idx);
		default:
			break;
		}
	}

	private void initAllVolumeModels() {
		for (int i = 0; i < this.getNumVolumes(); i++) {
			volumeModelInit(i);
		}
	}

	/**
	 * Initialises a model at most once. A stored preset is used only when its modality matches the
	 * volume's. Otherwise the default init runs only when the context has no preset curves yet. If
	 * neither holds, the model stays uninitialised.
	 */
	private void volumeModelInit(int v_idx) {
		VolumeContext vol_ctxt = getVolumeContext(v_idx);

		if (vol_ctxt != null) {
			J3DVolumeModel vol_model = (J3DVolumeModel) vol_ctxt.vol_model;
			if (vol_model != null) {
				if (!vol_model.isInitialized()) {
					XpLog.config(">>>> Initializing volume model...");
					
					VrPreset preset = (VrPreset) vol_ctxt.getData("PRESET_PROPERTY");
					if (preset != null && preset.modality.equals(this.getModality(v_idx))) {
						vol_model.init(preset);
					} else if (vol_model.vr_context.presetCurves == null) {
						vol_model.init();
					}
					
				}
			}
		}
	}

	/**
	 * Names returned to callers as the supported styles; the dispatch below switches on the
	 * numeric style code from the superclass.
	 */
	static private String[] renderStyles = { "VOLUME", "REFORMAT",
			"FUSED_REFORMAT", "REFORMAT.TC", "REFORMAT.NN",
			"MIP", "MINIP", "AVERAGE", "FULLBODY_MIP", "FULLBODY_MINIP",
			"MAJOR_AXIS_MIP", "MAJOR_AXIS_MINIP", "MAJOR_AXIS_AVERAGE",
			"CURVED_REFORMAT", "LUMEN_REFORMAT", "MULTIVOLUME_REFORMAT",
			"MULTIVOLUME_MIP", "MULTIVOLUME_MINIP", "MULTIVOLUME_AVG" };

	public String[] getSupportedRenderStyles() {
		return renderStyles;
	}

	/**
	 * Undoes newVolumeModel: it detaches the monitors and the listener and removes the volume from
	 * the camera. For volume 0 it also drops the camera's context when that context belongs to
	 * this model, and it unbinds all five ray tracers.
	 */
	public void cleanVolumeModel(int volume_id) {
		super.cleanVolumeModel(volume_id);
		J3DVolumeModel vol_model = (J3DVolumeModel) this
				.getVolumeModel(volume_id);

		if (vol_model != null) {
			JVolume.LinearVolume jvolume = vol_model.getJVolume();

			if (vol_model.vr_context != null) {
				vol_model.vr_context.removeTaskMonitor(this);
				jvolume.removeTaskMonitor(this);
				jvolume.removePropertyChangeListener(this);

				if (volume_id == 0) {
					if (vol_model.vr_context == vrcam.vr_ctxt) {
						vrcam.vr_ctxt = null;
					}
				}

				vrcam.removeVolume(volume_id);

				if (volume_id == 0) {
					this.colorRayTracer.setVrSession(null);
					this.mipRayTracer.setVrSession(null);
					this.minipRayTracer.setVrSession(null);
					this.byte_mipRayTracer.setVrSession(null);
					this.byte_minipRayTracer.setVrSession(null);
				}
			}
		}
	}

	/**
	 * Volume 0 creates the camera or re-targets it to its own VR context. Any other volume is
	 * added to that camera, so volume 0's model must exist before the others.
	 */
	protected void newVolumeModel(int volume_id) {
		super.newVolumeModel(volume_id);
		J3DVolumeModel vol_model = (J3DVolumeModel) this
				.getVolumeModel(volume_id);

		if (vol_model != null) {
			if (volume_id == 0) {
				if (vrcam != null) {
					vrcam.initVrCamera(vol_model.vr_context, null);
				} else {
					vrcam = new VrCamera(vol_model.vr_context, null);
				}
			} else {
				JVolume.LinearVolume jvolume = vol_model
						.getJVolume();
				vrcam.addVolume(jvolume);
			}
			// The projection mode is reapplied each time, so a rebuilt or re-targeted camera keeps
			// the engine's current perspective setting.
			vrcam.setPerspective(this.isPerspective());
			vol_model.addChangeListener(this);
		}
	}

	/**
	 * Only the two full-body styles and VOLUME switch the ray tracer and VOI use. Every other
	 * style keeps the tracer already chosen, then updates the style in the superclass and notifies
	 * listeners.
	 */
	public void setRenderStyle(String style) {
		if (style.equals("FULLBODY_MIP")) {
			initAllVolumeModels();

			RayTracer tracer = mipRayTracer;
			if (vrcam != null) {
				vrcam.setUseVoi(false);
				VrContext vol_ctxt = vrcam.vr_ctxt;

				if (vol_ctxt != null) {
					// Short volumes take the luminance tracer and any other volume type takes the
					// byte variant. Without a camera context the short tracer is the default.
					tracer = (vol_ctxt.vol instanceof JVolume.LinearShort) ? mipRayTracer
							: byte_mipRayTracer;
				}
			}
			vr_engine.setRayTracer(tracer);

			vr_engine.setVxColorEnhance(false);
		} else if (style.equals("FULLBODY_MINIP")) {
			initAllVolumeModels();
			RayTracer tracer = minipRayTracer;
			if (vrcam != null) {
				vrcam.setUseVoi(false);
				VrContext vol_ctxt = vrcam.vr_ctxt;

				if (vol_ctxt != null) {
					tracer = (vol_ctxt.vol instanceof JVolume.LinearShort) ? minipRayTracer
							: byte_minipRayTracer;
				}
			}
			vr_engine.setRayTracer(tracer);

			vr_engine.setVxColorEnhance(false);
		} else if (style.equals("VOLUME")) {
			initAllVolumeModels();
			if (vrcam != null) {
				// VOLUME restricts rays to the volume of interest; the full-body styles above turn
				// it off so the whole volume is traced.
				vrcam.setUseVoi(true);
			}

			vr_engine.setRayTracer(colorRayTracer);
			vr_engine.setVxColorEnhance(true);
		}

		super.setRenderStyle(style);
		this.notifyChange();
	}

	protected boolean isMajorAxisThickStyle() {
		int render_code = getRenderStyleCode();
		switch (render_code) {
		case 11:
		case 12:
		case 13:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Pushes the current view geometry and depth buffer into every volume's thick-MPR and
	 * multi-volume algorithms; it runs from initRender for the styles not handled by the camera or
	 * by curved reformat.
	 */
	private void newView() {
		int w = this.getBufferWidth();
		int h = this.getBufferHeight();
		int nv = getNumVolumes();
		short[] z = getZBuffer();

		// Combiner data is applied only when both the combiner and its data are set;
		// setVoxelCombiner clears the data, so it must be set again afterwards.
		if (vox_combiner != null && this.voxCombinerData != null) {
			vox_combiner.setData(voxCombinerData);
		}

		for (int i = 0; i < nv; i++) {
			JVolume.LinearVolume jvol = ((J3DVolumeModel) getVolumeModel(i))
					.getJVolume();
			int dx = jvol.dx;
			int dy = jvol.dy;
			int dz = jvol.dz;
			double[] look_pt = this.getVoxLookPoint(i);
			double[] x_dir = this.getVoxXDir(i);
			double[] y_dir = this.getVoxYDir(i);
			double[] z_dir = this.getVoxZDir(i);
			double step = this.getNumSteps(i);

			// View mode passed to the MPR algorithms: code 1 gives 0, codes 9 and 11 to 13 give 2,
			// every other code gives 1.
			int view = 1;
			switch (getRenderStyleCode()) {
			case 1:
				view = 0;
				break;
			case 9:
			case 11:
			case 12:
			case 13:
				view = 2;
				break;
			}

			// Each volume gets the empty-pixel value for its own modality.
			short pad = Commons3D.noContentPixel(this.getModality(i));

			majoraxisThickmpr mipmpr = getThickMPRAlgorithm(i);
			mipmpr.setView(look_pt, x_dir, y_dir, z_dir, step, w, h, dx, dy,
					dz, view, pad);
			mipmpr.setDepthBuffer(z);

			thickmprMultiVolume mpr_multi = getMultiVolumeThickMPRAlgorithm(i);
			mpr_multi.setCombiner(vox_combiner);
			mpr_multi.setView(look_pt, x_dir, y_dir, z_dir, step, w, h, dx, dy,
					dz, view, pad);
			mpr_multi.setDepthBuffer(z);

		}
	}

	public void setOutput(int[] rgb_buffer, short[] lum_buffer, int w, int h) {
		super.setOutput(rgb_buffer, lum_buffer, w, h);
	}

	public String getModality(int v_idx) {
		J3DVolumeModel vol_model = (J3DVolumeModel) getVolumeModel(v_idx);
		if (vol_model != null) {
			JVolume.LinearVolume jvolume = vol_model.getJVolume();
			return jvolume.modality;
		}
		// Returned when no model is attached at that index.
		return "XX";
	}

	/**
	 * Must run before any pixels are rendered: it clears the buffers and prepares the state that
	 * renderPixels reads for the current style. Nothing is prepared when volume 0 has no model.
	 */
	public void initRender() {
		super.initRender();
		clearBuffers();

		J3DVolumeModel vol_model = (J3DVolumeModel) getVolumeModel();

		if (vol_model != null) {
			int render_code = getRenderStyleCode();
			short pad = Commons3D.noContentPixel(getModality(0));
			switch (render_code) {
			case 5:
			case 6:
			case 7:
			case 8:
				int w = this.getBufferWidth();
				int h = this.getBufferHeight();
				// Window width in view units keeps the buffer's aspect ratio. For example, w=512,
				// h=256 and a view height of 200 give ww=400.
				double ww = this.getViewHeight() * ((double) w / h);

				double[] eye_pt = this.getEyePoint(null);
				double[] look_pt = this.getLookPoint(null);
				int[] rgb_buffer = getRGBBuffer();
				// The camera is bound to new output only when the RGB buffer object has changed,
				// which avoids rebinding on every frame.
				if (rgb_buffer != null && vrcam.output != rgb_buffer) {
					short[] lum_buffer = getLuminanceBuffer();
					vrcam.setDisplaySession(rgb_buffer, lum_buffer, w, h);
				}
				if (voiDirty) {
					vrcam.updateVolumeBounds();
				}
				voiDirty = false;

				vrcam.setVRView(this.getRASCameraMatrix(), eye_pt, look_pt, ww,
						this.getViewHeight());
				vrcam.user_data = vol_model.user_data;
				vrcam.setAirValue(pad);
				vrcam.setBackground(this.getRGBBackground());
				// Whichever tracer setRenderStyle or setRayTracer last chose is given the camera
				// to trace with.
				vr_engine.getRayTracer().setVrSession(vrcam);
				break;

			case 14:
			case 15:

				double[] l_pt = this.getLookPoint(null);
				double[] e_pt = this.getEyePoint(null);

				int width = this.getBufferWidth();
				int height = this.getBufferHeight();
				short noval = pad;

				int n_vol = this.getNumVolumes();
				// Every volume's curved reformat starts from the same look and eye points and the
				// same buffer size.
				for (int i = 0; i < n_vol; i++) {
					getCurvedReformat(i).initCurveReformat(
							(J3DVolumeModel) this.getVolumeModel(i), l_pt, e_pt,
							width, height, noval);
				}
				break;

			default:
				newView();
			}
		}
	}

	public void setPerspective(boolean a_bool) {
		if (vrcam != null)
			vrcam.setPerspective(a_bool);
		super.setPerspective(a_bool);
	}

	/**
	 * Prepares the frame, then renders the whole buffer as one rectangle in a single call with a z
	 * offset of 0.
	 */
	public void render(int pass) {
		this.initRender();

		int canvas_w = this.getBufferWidth();
		int canvas_h = this.getBufferHeight();
		Rectangle rect = new Rectangle(0, 0, canvas_w, canvas_h);
		
		onepass.render(rect, pass, 0);		
	}

	/**
	 * 128 random values shared by every engine instance; renderPixel uses one value per ray-cast
	 * pixel and steps cyclically through the table.
	 */
	static private double[] jitter = new double[128];
	static {
		for (int i = 0; i < jitter.length; i++) {
			jitter[i] = Math.random();
		}
	}
	private int jitter_idx = 0;

	/**
	 * Per-thread scratch colour, so concurrent ray casts do not share a VrColor.
	 */
	private static class J3DThreadData {
		public VrColor color = new VrColor();
	}

	public Object createThreadData() {
		return new J3DThreadData();
	}

	public boolean isRenderChange() {
		return false;
	}

	/**
	 * Single-pixel path. It always reads volume 0 and ignores v_idx. It returns the background
	 * colour for any style without a case below, and also when the thick styles find no short
	 * volume data.
	 */
	public int renderPixel(int zz, int v_idx, int xx, int yy,
			Object thread_data) {

		int pixel = getBackgroundColor();
		J3DThreadData tdata = (J3DThreadData) thread_data;
		int render_code = getRenderStyleCode();
		int w = this.getBufferWidth();
		int h = this.getBufferHeight();

		J3DVolumeModel vol_model = (J3DVolumeModel) getVolumeModel();
		JVolume.LinearVolume jvolume = vol_model.getJVolume();
		short[] sdata = null;
		Object data = jvolume.getVolumeData();
		int pad = jvolume.PAD;
		byte[] seg_data = null;
		if (this.isSegmentationVisible()) {
			seg_data = vol_model.vr_context.getSegBingrid();
		}
		if (data instanceof short[]) {
			sdata = ((JVolume.LinearShort) jvolume).volume;
		}

		switch (render_code) {
		case 2:
		case 11:
			if (sdata != null) {
				pixel = getThickMPRAlgorithm(0).castray_thickmip_tl(xx,
						yy, sdata, seg_data, pad, w, h);
			}
			break;
		case 3:
		case 12:
			if (sdata != null) {
				pixel = getThickMPRAlgorithm(0)
						.castray_thickminip_tl(xx, yy, sdata, pad, w, h);
			}
			break;
		case 4:
		case 13:
			if (sdata != null) {
				pixel = getThickMPRAlgorithm(0)
						.castray_thickavg_tl(xx, yy, sdata, pad, w, h);
			}
			break;
		case 5:
		case 6:
		case 7:
		case 8:
			pixel = vr_engine.cast_ray(xx, yy, jitter[jitter_idx], vrcam,
					tdata.color);
			// Wraps at the table length, e.g. index 127 moves on to 0.
			jitter_idx = (jitter_idx + 1) % jitter.length;
			break;
		default:
			break;
		}
		return pixel;
	}

	/**
	 * Tile path. The tile is clipped to the buffer, e.g. xx=480, ww=64 and w=512 give x1=512, and
	 * it is cleared before drawing. Short or byte data is detected from the volume's data array. A
	 * byte volume also brings its colour map.
	 */
	public void renderPixels(int z_step, int v_idx, int xx, int yy, int ww,
			int wh, int xs, int ys, Object thread_data) {
		J3DThreadData tdata = (J3DThreadData) thread_data;
		int render_code = getRenderStyleCode();

		int w = this.getBufferWidth();
		int h = this.getBufferHeight();

		int x1 = Math.min(xx + ww, w);
		int y1 = Math.min(yy + wh, h);

		J3DVolumeModel vol_model = (J3DVolumeModel) getVolumeModel(v_idx);
		if (vol_model == null)
			return;

		JVolume.LinearVolume jvolume = (JVolume.LinearVolume) vol_model
				.getJVolume();
		short[] sdata = null;
		byte[] bdata = null;
		short[] overlay_data = getOverlay();
		int[] cmap = null;

		short[] z = null;
		byte[] seg_data = null;
		Object data = jvolume.getVolumeData();
		int pad = jvolume.PAD;
		if (this.isSegmentationVisible()) {
			seg_data = vol_model.vr_context.getSegBingrid();
		}
		if (data instanceof short[]) {
			sdata = ((JVolume.LinearShort) jvolume).volume;
		} else if (data instanceof byte[]) {
			bdata = ((JVolume.LinearByte) jvolume).volume;
			cmap = ((JVolume.LinearByte) jvolume).cmap;
		}
		int depth_buffer_id = 0;
		short[] lum_buffer = getLuminanceBuffer();
		int[] rgb_buffer = getRGBBuffer();
		clearPixels(xx, yy, ww, wh, xs, ys);

		switch (render_code) {
		case 0:
			if (sdata != null) {
				getThickMPRAlgorithm(v_idx).mpr_tl(xx, yy, x1, y1, xs, ys,
						sdata, seg_data, pad, lum_buffer, overlay_data, w, h);
			} else if (bdata != null) {
				getThickMPRAlgorithm(v_idx).mpr_tl(xx, yy, x1, y1, xs, ys,
						bdata, seg_data, pad, lum_buffer, overlay_data,
						w, h);
			}
			break;
		case 10:
			if (sdata != null) {
				// The fused style draws labels stored by applySegmentation(short[], int). Short
				// labels take the short overload; anything else is cast to byte[].
				Object o_ldata = vol_model.getData("LABEL_VOLUME");

				if (o_ldata instanceof short[]) {
					short[] ldata = (short[]) o_ldata;
					getThickMPRAlgorithm(v_idx)
							.mpr_fused_tl(xx, yy, x1, y1, xs, ys, sdata, ldata,
									pad, lum_buffer, overlay_data, w, h);
				} else {
					byte[] ldata = (byte[]) o_ldata;
					getThickMPRAlgorithm(v_idx)
							.mpr_fused_tl(xx, yy, x1, y1, xs, ys, sdata, ldata,
									pad, lum_buffer, overlay_data, w, h);
				}
			} else if (bdata != null) {
				getThickMPRAlgorithm(v_idx).mpr_tl(xx, yy, x1, y1, xs, ys,
						bdata, seg_data, pad, lum_buffer, overlay_data, 
						w, h);
			}
			break;
		case 1:
			if (sdata != null) {
				getThickMPRAlgorithm(v_idx).mpr_nn(xx, yy, x1, y1, xs, ys,
						sdata, seg_data, pad, lum_buffer, overlay_data, w, h);
			}
			break;
		case 9:
			if (sdata != null) {
				getThickMPRAlgorithm(v_idx).mpr_tc(xx, yy, x1, y1, xs, ys,
						sdata, pad, lum_buffer, w, h);
			}
			break;
		case 5:
		case 6:
		case 7:
		case 8:
			vr_engine.render_vr(xx, yy, xx + ww, yy + wh, xs, ys, vrcam,
					tdata.color);
			break;
		case 2:
		case 11:
			if (sdata != null) {
				// The major-axis and thick styles always use volume 0's algorithm, whatever v_idx
				// is.
				getThickMPRAlgorithm(0).ma_mip(z_step, xx, yy, ww, wh, xs,
						ys, sdata, pad, lum_buffer, w, h);
			}
			break;
		case 3:
		case 12:
			if (sdata != null) {
				getThickMPRAlgorithm(0).ma_minip(z_step, xx, yy, ww, wh,
						xs, ys, sdata, pad, lum_buffer, w, h);
			}
			break;
		case 4:
		case 13:
			if (sdata != null) {
				getThickMPRAlgorithm(0).ma_avg(z_step, xx, yy, ww, wh, xs,
						ys, sdata, pad, lum_buffer, w, h);
			}
			break;
		case 14:
			if (sdata != null) {
				// The curved styles read curve reformat 0; depth_buffer_id is always 0 here.
				getCurvedReformat(depth_buffer_id).curveReformat(yy, ys, ww, wh,
						sdata, pad, lum_buffer, jvolume.dx, jvolume.dy,
						jvolume.dz);
			}
			break;
		case 15:
			if (sdata != null) {
				getCurvedReformat(depth_buffer_id).lumenReformat(yy, ys, ww,
						wh, sdata, pad, lum_buffer, jvolume.dx, jvolume.dy,
						jvolume.dz);
			}
			break;
		case 16:
			// Multi-volume styles need both short data and a combiner; the model's volume data is
			// then treated as one short array per volume.
			if (sdata != null && vox_combiner != null) {
				short[][] sdata_multi = (short[][]) vol_model.getVolumeData();
				getMultiVolumeThickMPRAlgorithm(v_idx).mprMultiVolume_tl(
						z_step, xx, yy, ww, wh, xs, ys, sdata_multi, pad,
						lum_buffer, w, h);
			}
			break;
		case 17:
			if (sdata != null && vox_combiner != null) {
				short[][] sdata_multi = (short[][]) vol_model.getVolumeData();
				getMultiVolumeThickMPRAlgorithm(0).thick_mipMultiVolume(
						z_step, xx, yy, ww, wh, xs, ys, sdata_multi, pad,
						lum_buffer, overlay_data, w, h);
			}
			break;
		case 18:
			if (sdata != null && vox_combiner != null) {
				short[][] sdata_multi = (short[][]) vol_model.getVolumeData();
				getMultiVolumeThickMPRAlgorithm(0).thick_minipMultiVolume(
						z_step, xx, yy, ww, wh, xs, ys, sdata_multi, pad,
						lum_buffer, overlay_data, w, h);
			}
			break;
		case 19:
			if (sdata != null && vox_combiner != null) {
				short[][] sdata_multi = (short[][]) vol_model.getVolumeData();
				getMultiVolumeThickMPRAlgorithm(0).thick_avgMultiVolume(
						z_step, xx, yy, ww, wh, xs, ys, sdata_multi, pad,
						lum_buffer, overlay_data, w, h);
			}
			break;
		}
	}

	/**
	 * The superclass stores every property first. Three names have extra effects on volume 0 here,
	 * and each notifies listeners even when no model is attached.
	 */
	public void setProperty(String name, Object data) {
		super.setProperty(name, data);
		J3DVolumeModel vol_model = (J3DVolumeModel) this.getVolumeModel();
		if (name.equals("PRESET_PROPERTY")) {
			VrPreset preset = (VrPreset) data;
			if (vol_model != null) {
				vol_model.setPreset(preset);
			}
			VolumeContext vol_ctxt = this.getVolumeContext(0);
			if (vol_ctxt != null) {
				// The preset is also stored in volume 0's context, where volumeModelInit looks for
				// it when the model is initialised later.
				vol_ctxt.setData("PRESET_PROPERTY", preset);
			}
			this.notifyChange();
		} else if (name.equals(SEGMENTATION_MASK)) {
			byte[] mask = (byte[]) data;
			if (vol_model != null) {
				vol_model.vr_context.bingridAnd(mask);
				voiDirty = true;
			}
			this.notifyChange();
		} else if (name.equals("COLORLUT_PROPERTY")) {
			VrColorLut lut = (VrColorLut) data;
			if (vol_model != null) {
				vol_model.vr_context.setColorLut(lut);
			}
			this.notifyChange();
		}
	}

	/**
	 * Returns -9999999 when there is no model or nothing was hit. The algorithms' -8192 result is
	 * mapped to that value. Ray depth is computed only for codes 5 and 8. The curved styles report
	 * depth 0.
	 */
	public int getDepthStep(int x, int y) {
		int render_code = this.getRenderStyleCode();
		int depth = -9999999;
		if (this.getVolumeModel() != null) {
			switch (render_code) {
			case 5:
			case 8:
				if (vrcam != null) {
					// Fresh scratch data because this call runs outside the per-thread render
					// data.
					J3DThreadData tdata = new J3DThreadData();
					int z = vr_engine
							.cast_ray_depth(x, y, 0, vrcam, tdata.color);
					if (z != -8192) {
						depth = z;
					}
				}
				break;
			case 14:
			case 15:
				depth = 0;
				break;
			default:
				depth = getThickMPRAlgorithm(0).getDepthStep(x, y);
				if (depth == -8192) {
					depth = -9999999;
				}
			}
		}
		return depth;
	}

	/**
	 * Returns null when the ray-cast depth lookup finds nothing. A null voxl is replaced by a new
	 * 3-element array.
	 */
	public double[] getVolumeCoords(int x, int y, double[] voxl) {
		double[] voxl1 = voxl;
		if (voxl1 == null) {
			voxl1 = new double[3];
		}

		int render_code = this.getRenderStyleCode();
		switch (render_code) {
		case 5:
		case 8:
			int z = this.getDepthStep(x, y);
			if (z == -9999999) {
				voxl1 = null;
			} else {
				double[] ul = vrcam.ul;
				double[] xstep = vrcam.xstep;
				double[] ystep = vrcam.ystep;
				// The voxel is the camera's upper-left origin plus x and y steps across the screen
				// plus z steps into depth. For example, x=2, y=0 and z=3 give ul + 2*xstep +
				// 3*zstep.
				double xv = ul[0] + x * xstep[0] + y * ystep[0];
				double yv = ul[1] + x * xstep[1] + y * ystep[1];
				double zv = ul[2] + x * xstep[2] + y * ystep[2];

				voxl1[0] = xv + z * vrcam.zstep[0];
				voxl1[1] = yv + z * vrcam.zstep[1];
				voxl1[2] = zv + z * vrcam.zstep[2];
			}
			break;
		case 14:
		case 15:
			voxl1 = getCurvedReformat(0).getVolumeCoords(x, y, voxl);
			break;
		default:
			voxl1 = getThickMPRAlgorithm(0).getVolumeCoords(x, y, voxl1);
			break;
		}

		return voxl1;
	}

	/**
	 * Converts the voxel point to RAS in place in the same array; null when getVolumeCoords finds
	 * no point.
	 */
	public double[] getRASCoords(int x, int y, double[] ras) {
		double[] rras = ras;
		if (rras == null) {
			rras = new double[3];
		}

		J3DVolumeModel vol_model = (J3DVolumeModel) getVolumeModel();
		if (this.getVolumeCoords(x, y, rras) == null) {
			return null;
		}
		vol_model.voxelToRas(rras, rras);

		return rras;
	}

	/**
	 * Returns -9999999 when no voxel point exists. Codes 2 to 5 and 8 sample the volume at that
	 * point. Other styles read the rendered luminance at x + y*w, and 0 when the pixel is outside
	 * the buffer.
	 */
	public double getValue(int x, int y) {
		int render_code = this.getRenderStyleCode();
		J3DVolumeModel vol_model = (J3DVolumeModel) getVolumeModel();
		double[] vxl = new double[3];

		if (this.getVolumeCoords(x, y, vxl) == null) {
			return -9999999;
		}

		double rvalue = 0;

		switch (render_code) {
		case 2:
		case 3:
		case 4:
		case 5:
		case 8:
			rvalue = vol_model.getVolumeValue(vxl[0], vxl[1], vxl[2]);
			break;
		default:
			int w = this.getBufferWidth();
			int h = this.getBufferHeight();
			if (x >= 0 && x < w && y >= 0 && y < h) {
				rvalue = this.getLuminanceBuffer()[x + y * w];
			}
		}

		return rvalue;
	}

	public VrCamera getVrCamera() {
		return this.vrcam;
	}

	/**
	 * For the multi-volume codes the combined data's rescale applies, falling back to slope 1 and
	 * intercept 0 when no combiner is set.
	 */
	public double getRescaleSlope(int volume_id) {
		int render_code = this.getRenderStyleCode();
		switch (render_code) {
		case 16:
		case 17:
		case 18:
		case 19:
			return vox_combiner != null ? vox_combiner.getRescaleSlope() : 1.0;
		default:
			return super.getRescaleSlope(volume_id);
		}
	}

	public double getRescaleIntercept(int volume_id) {
		int render_code = this.getRenderStyleCode();
		switch (render_code) {
		case 16:
		case 17:
		case 18:
		case 19:
			return vox_combiner != null ? vox_combiner
					.getRescaleIntercept() : 0.0;
		default:
			return super.getRescaleIntercept(volume_id);
		}
	}

	/**
	 * Every volume's reformat gets the same curve; getCurve reads it back from volume 0.
	 */
	public void setCurve(ParametricCurve3D curve) {
		int n_vol = this.getNumVolumes();
		for (int i = 0; i < n_vol; i++) {
			getCurvedReformat(i).setCurve(curve);
		}
	}

	public ParametricCurve3D getCurve() {
		return getCurvedReformat(0).getCurve();
	}

	public VoxelCombiner getVoxelCombiner() {
		return this.vox_combiner;
	}

	/**
	 * The thread count is set to the CPU count, and old combiner data is dropped so it is not
	 * applied to the new combiner.
	 */
	public void setVoxelCombiner(VoxelCombiner combiner) {
		vox_combiner = combiner;
		if (vox_combiner != null) {
			vox_combiner.setNumberOfThreads(ParallelTaskManager.NCPUS);
		}
		this.voxCombinerData = null;
	}

	public void setVoxelCombinerData(Object node) {
		this.voxCombinerData = node;
	}

	public Object getVoxelCombinerData() {
		return this.voxCombinerData;
	}

	public void setPreset(VrPreset preset) {
		J3DVolumeModel vol_model = (J3DVolumeModel) this.getVolumeModel();
		vol_model.setPreset(preset);
		this.notifyChange();
	}

	public VrPreset getPreset() {
		J3DVolumeModel vol_model = (J3DVolumeModel) this.getVolumeModel();
		return vol_model.vr_context.preset;
	}

	/**
	 * Also replaces the tracer the VOLUME style selects, so a later switch back to VOLUME keeps
	 * this tracer.
	 */
	public void setRayTracer(RayTracer tracer) {
		this.colorRayTracer = tracer;
		vr_engine.setRayTracer(tracer);
		this.notifyChange();
	}

	public RayTracer getRayTracer() {
		return vr_engine.getRayTracer();
	}

	public void setColorLut(VrColorLut lut) {
		J3DVolumeModel vol_model = (J3DVolumeModel) this.getVolumeModel();
		vol_model.vr_context.setColorLut(lut);
		this.notifyChange();
	}

	////////////////////// Segmentation Implementation //////////////////////
	private boolean segVisible = false;

	public boolean applySegmentation(byte[] bingrid) {
		return this.intersect(bingrid);
	}

	public void clearSegmentation() {
		J3DVolumeModel vol_model = (J3DVolumeModel) this.getVolumeModel();
		vol_model.resetBingrid();
		voiDirty = true;
		this.notifyChange();
	}

	public void setSegmentationVisible(boolean flag) {
		segVisible = flag;
		
		sync_mipmpr_seg();
		
		this.notifyChange();
	}

	public boolean isSegmentationVisible() {
		return segVisible;
	}

	/**
	 * When visible, colour map entries 0 and 1 become segmentation indices 0 and 1; a zero top
	 * byte, or hidden segmentation, gives -1. For example, the initial map yields (-1, 1).
	 */
	private void sync_mipmpr_seg() {
		int code1 = -1;
		int code2 = -1;
		if (isSegmentationVisible()) {
			int c1 = seg_cmap[0];
			int c2 = seg_cmap[1];
			code1 = (c1 & 0xff000000) == 0 ? -1 : 0x00;
			code2 = (c2 & 0xff000000) == 0 ? -1 : 0x01;
		}
		this.getThickMPRAlgorithm(0).setSegmentationIndex(code1, code2);
		
	}
	
	/**
	 * The map grows when the new one is longer but never shrinks. It is zero-filled first, so a
	 * 2-entry map into 4096 slots leaves entries 2 to 4095 at 0. A null map is ignored.
	 */
	public void setSegmentationColorMap(int[] cmap) {
		if(cmap==null) {
			return;
		}
		if (cmap.length > seg_cmap.length) {
			this.seg_cmap = new int[cmap.length];
		}
		Arrays.fill(seg_cmap, 0);
		System.arraycopy(cmap, 0, seg_cmap, 0, cmap.length);
		
		sync_mipmpr_seg();

		this.notifyChange();
	}
	
	public int[] getSegmentationColorMap() {
		return this.seg_cmap;
	}

	/**
	 * Labels are stored under the key that the fused reformat style reads; volume 0's model is
	 * initialised first.
	 */
	public boolean applySegmentation(short[] labels, int set_on_mask) {
		J3DVolumeModel vol_model = (J3DVolumeModel) this.getVolumeModel();
		this.volumeModelInit(0);
		vol_model.setData("LABEL_VOLUME", labels);
		return true;
	}

	/**
	 * argb1 controls index 1 and argb2 controls index 0; a zero top byte gives -1. This does not
	 * touch seg_cmap or the visibility flag.
	 */
	public void setSegmentationColors(int argb1, int argb2) {
		int code1 = (argb1 & 0xff000000) == 0 ? -1 : 0x01;
		int code2 = (argb2 & 0xff000000) == 0 ? -1 : 0x00;
		this.getThickMPRAlgorithm(0).setSegmentationIndex(code1, code2);
		this.notifyChange();
	}

	/**
	 * The grid must hold one byte per eight voxels: a 64x64x64 volume needs 32768 bytes. Any other
	 * length is rejected with false and nothing changes.
	 */
	public boolean intersect(byte[] bingrid) {
		J3DVolumeModel vol_model = (J3DVolumeModel) this.getVolumeModel();
		JVolume.LinearVolume jvolume = vol_model.getJVolume();

		int size = (jvolume.dx * jvolume.dy * jvolume.dz) >> 3;

		if (bingrid.length == size) {
			this.volumeModelInit(0);
			vol_model.bingridAnd(bingrid);
			voiDirty = true;
			return true;
		}
		return false;
	}

	public boolean union(byte[] bingrid) {
		J3DVolumeModel vol_model = (J3DVolumeModel) this.getVolumeModel();
		JVolume.LinearVolume jvolume = vol_model.getJVolume();

		int size = (jvolume.dx * jvolume.dy * jvolume.dz) >> 3;

		if (bingrid.length == size) {
			this.volumeModelInit(0);
			vol_model.bingridOr(bingrid);
			voiDirty = true;
			return true;
		}
		return false;
	}

	/**
	 * Inverts volume 0's segmentation grid with no size check and always reports success.
	 */
	public boolean negation() {
		J3DVolumeModel vol_model = (J3DVolumeModel) this.getVolumeModel();
		this.volumeModelInit(0);
		vol_model.bingridNot();
		voiDirty = true;
		return true;
	}

	// /////////////////////// PROPERTY CHANGE //////////////////////
	public void propertyChange(PropertyChangeEvent pce) {
		super.propertyChange(pce);
	}

	// /////////////////////// TASK MONITOR //////////////////////
	public void taskBegin(String name, int max) {
		// Each task event goes to the superclass first and then to this engine's listeners;
		// failures are passed only to the superclass.
		super.taskBegin(name, max);
		notifyTaskBegin(name, max);
	}

	public void taskDone(String name) {
		super.taskDone(name);
		notifyTaskDone(name);
	}

	public void taskProgress(String name, int value) {
		super.taskProgress(name, value);
		notifyTaskProgress(name, value);
	}

	public void taskFailed(String name, String msg, Exception ex) {
		super.taskFailed(name, msg, ex);
	}

	public void setRayJitter(boolean a_bool) {
		this.vr_engine.setRayJitter(a_bool);
	}

	public boolean isRayJitter() {
		return vr_engine.isRayJitter();
	}
	
	/**
	 * Filled by the static block below: the engine-specific property is tried first, then the
	 * generic one with default "profile,local". A policy is built only when a stream exists for
	 * that value.
	 */
	static private MultipassPolicy mpassPolicy = null;
	static {
        String value =
            XpPropertiesManager.getProperty("com.ge.med.terra.jami.j3d.J3DRenderEngine.MultipassPolicy", null);
        if(value==null) {
        	value =
                XpPropertiesManager.getProperty(
                		"com.ge.med.idc.mprender.MultipassPolicy", 
                		"profile,local");
        }
        InputStream is = mpassInputStream(value);
        if(is!=null) {
        	mpassPolicy = new MultipassPolicy(is);
        }
        
	}
}
