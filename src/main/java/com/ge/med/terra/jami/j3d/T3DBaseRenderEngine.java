/*
 * Keeps the shared state behind a volume render engine whose subclasses do the actual rendering.
 * That state is one VolumeContext per loaded volume model, a camera (eye, look point, up vector,
 * view height and a two-value clip range) and the output buffers supplied by the caller. Loading a
 * model through setVolumeModel replaces the context at its index, and loading the first volume
 * also resets the initial camera and the world bounds. Camera setters update the RAS camera matrix
 * and fire property changes. initRender then turns the current camera into per-volume voxel-space
 * stepping vectors, step counts, clip offsets and display/RAS/voxel transforms, which transform,
 * getTransform and the slice dirty-region logic rely on. The integer style code picked by
 * setRenderStyle decides whether the luminance or the RGB buffer is the output, and how many
 * outputs exist.
 */
package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.Capable;
import com.ge.med.idc.MultipassAlgorithm;
import com.ge.med.idc.T3DRenderEngine;
import com.ge.med.idc.TaskMonitor;
import com.ge.med.idc.XjVolumeInfo;
import com.ge.med.idc.XjVolumeModel;
import com.ge.med.jnu.JnMatrix3d;
import com.ge.med.jnu.JnMatrix4d;
import com.ge.med.jnu.JnVector3d;
import com.ge.med.jnu.geom.GeomUtils;
import com.ge.med.jnu.geom.VolumeUtils;
import com.ge.med.terra.jami.CTransform;
import com.ge.med.terra.jami.j3d.mprender.MultipassMap;
import com.ge.med.terra.jami.j3d.mprender.MultipassPolicy;

import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Subclasses must supply setVolume(volume, iVol) and getModality, and can override
 * cleanVolumeModel and newVolumeModel to release and build their own per-volume data around a
 * model swap.
 */
public abstract class T3DBaseRenderEngine implements T3DRenderEngine, T3DRenderEngineDefs, PropertyChangeListener, TaskMonitor {
    public static final int		MAX_VOLUMES	=8;

    /**
     * Monitors are called in registration order by the notifyTask methods; a plain list allows the
     * same monitor to appear twice.
     */
    private List				taskMonitors	=new ArrayList();

    /**
     * Backs every add/remove listener method and every firePropertyChange overload, with this
     * engine as the event source.
     */
    private PropertyChangeSupport	pcs	=new PropertyChangeSupport(this);
    /**
     * An insertion-ordered set, so each change listener is kept once and called in the order it
     * was added.
     */
    private Set					changeListeners	=new LinkedHashSet();

    private boolean				debug	=false;

    /**
     * Cleared while a volume model is being swapped and set again once the swap finishes; read
     * through isT3DReady.
     */
    private boolean				t3dReady	=false;

    private MultipassMap		mpassMap	=null;

    /**
     * Numeric code of renderStyle, -1 until setRenderStyle first receives a different name; the
     * switches that pick buffers and backgrounds match on it, and -1 matches none of their cases.
     */
    private int					rstyle		=-1;
    private String				renderStyle	="";

    /**
     * Part of the output buffer that needs redrawing; setOutput and every camera recalculation
     * reset it to the whole buffer, and VOLUME_SLICE events narrow it.
     */
    private Rectangle			dirtyRegion	=new Rectangle();

    /**
     * The output arrays come from the caller through setOutput; the engine writes into them but
     * does not allocate them.
     */
    private int[]				rgb_buff	=null;
    private short[]				lum_buff	=null;
    private short[]				outoverlay	=null;
    /**
     * Three floats per output pixel, allocated by setOutput only while depthbufferEnabled is true.
     */
    private float[]				depth_buffer	=null;
    private boolean				depthbufferEnabled	=false;
    /**
     * One short per output pixel, reallocated by setOutput whenever the pixel count changes.
     */
    private short[]				zbuffer	=null;
    private int				outWidth	=0;
    private int				outHeight	=0;

    /**
     * Free-form properties from setProperty, sorted by name.
     */
    private Map					props	=new TreeMap();

    private int				rgb_background	=0x00000000;

    /**
     * Base view and up directions that configureInitialCamera tilts; filled by the constructor and
     * replaceable through setInitialView and setInitialUp.
     */
    private double[]		  initialUp	=new double[3], initialView	=new double[3];

    // world-to-camera
    private double[]		  ulc = new double[3],        xside = new double[3];
    /**
     * ulc, xside, yside and zside describe the volume box in RAS as a corner plus three edge
     * vectors; refreshWorldBounds or setWorldBounds fills them and getWorldBounds copies them out.
     */
    private double[]		  yside = new double[3],      zside = new double[3];
    private double[]		  lookPoint =  new double[]{0.0d, 0.0d, 0.0d};
    private double[]		  eyePoint =   new double[]{0.0d, 0.0d, 100.0d};
    private double[]		  upVector =   new double[]{0.0d, 1.0d, 0.0d};
    /**
     * Near and far distances along the view direction, measured from the look point; their
     * difference is the slab thickness that sets the ray step count.
     */
    private double[]		  viewClip =   new double[2];
    /**
     * Height of the visible area in RAS units; together with the buffer size it fixes the RAS size
     * of one pixel.
     */
    private double				  viewHeight	=1.0d;
    private boolean			      perspective	=false;
    /**
     * Camera snapshots taken before a change, used as the old values of fired events; the
     * nine-element arrays pack eye, look point and up at offsets 0, 3 and 6.
     */
    private double[]		  oldEye_ =      new double[3];
    private double[]		  oldLook_ =     new double[3];
    private double[]		  oldUp_ =       new double[3];
    private double[]		  oldCamera_ =   new double[9];
    private double[]		  camera_ =      new double[9];

    /**
     * Its rows are the camera direction vectors that calc_cam derives from eye, look point and up.
     */
    private JnMatrix3d        rasCameraTx =     new JnMatrix3d();



    /**
     * Everything the engine derives for one volume; contexts sit in vctxt at the volume's index.
     */
    protected static class VolumeContext {
        public XjVolumeInfo      volume = null;
        public XjVolumeModel     vol_model = null;

        // per-volume viewing state in voxel space
        public double[]          vox_zdir = new double[3];
        /**
         * updateVoxelCamera refills these, first as RAS vectors scaled to one pixel (x, y) or one
         * ray step (z), then converted in place to voxel space.
         */
        public double[]          vox_ydir = new double[3];
        public double[]          vox_xdir = new double[3];
        public double[]          vox_lookpt = new double[3];
        /**
         * Signed voxel-space distances from the look point to the near and far clip planes.
         */
        public double[]          vox_clipoffsets = new double[2];

        /**
         * Ray steps needed to cross the clip slab, as computed by calcNumSteps.
         */
        public double            nsteps = 0.0d;

        /**
         * Filled from the volume geometry by calcVox2RAS during updateVoxelCamera.
         */
        public CTransform        jn_vox2ras = new CTransform();
        public CTransform        jn_ras2vox = new CTransform();

        // display-to-RAS transforms
        public CTransform        jn_disp2ras = new CTransform();
        /**
         * Rebuilt from the camera on each updateVoxelCamera; jn_ras2disp is set there as the
         * inverse of jn_disp2ras.
         */
        public CTransform        jn_ras2disp = new CTransform();


        // arbitrary per-volume data
        private Map data = new HashMap();

        /**
         * Empties only the data map; transforms and direction vectors keep their values.
         */
        public void clear() {
            this.data.clear();
        }

        public Object getData(String id) { return this.data.get(id); }
        /**
         * Lets subclasses attach their own objects to a volume; a repeated id replaces the earlier
         * object.
         */
        public void   setData(String id, Object obj) {
            this.data.put(id, obj);
        }

    }

    /**
     * The position in this list is the volume index used by every iVol parameter; removing a
     * context shifts all later volumes down by one.
     */
    private List         vctxt = new Vector();



    /**
     * Copies the default directions into this engine's own arrays, so edits made through
     * setInitialView and setInitialUp stay local to this engine.
     */
    public T3DBaseRenderEngine() {
        System.arraycopy( ViewResetAction.A_VECTOR.toArray(), 0, this.initialView, 0, 3);
        System.arraycopy( ViewResetAction.A_UP_VECTOR.toArray(), 0, this.initialUp,  0, 3);
    }

    protected void setMultipassMap(MultipassMap mpassMap) {
        // The new map gets the current style at once, so it agrees with the engine; the argument
        // must not be null.
        this.mpassMap=mpassMap;
        this.mpassMap.setRenderStyle(getRenderStyle());
    }

    protected MultipassMap getMultipassMap() {
        return this.mpassMap;
    }

    @Override
    public void setVolume(XjVolumeInfo volume) {
        this.setVolume(volume, 0);
    }

    @Override
    public abstract void setVolume(XjVolumeInfo volume, int iVol);


    /**
     * Returns the volume captured when model 0 was loaded, or null when no model is loaded.
     */
    @Override
    public XjVolumeInfo getVolume() {
        XjVolumeInfo volume=null;
        VolumeContext ctxt=this.getVolumeContext(0);
        if (ctxt!=null) {
            volume=ctxt.volume;
        }

        return volume;
    }


    @Override
    public void setVolumeModel(XjVolumeModel volumeModel) {
        this.setVolumeModel(volumeModel, 0);
    }

    /**
     * Order matters: readiness is dropped, the subclass releases data for the old model, the
     * context is replaced, the subclass builds data for the new model, and only then is the engine
     * marked ready and VOLUME_PROPERTY fired. A null model removes the context, so the event then
     * carries whichever model has shifted into iVol, or null. iVol may be at most the current
     * volume count, because List.add rejects a larger index.
     */
    @Override
    public void setVolumeModel(XjVolumeModel volumeModel, int iVol) {
        this.setT3DReady(false);
        this.cleanVolumeModel(iVol);
        this.loadVolumeModel(iVol, volumeModel);
        this.newVolumeModel(iVol);
        this.setT3DReady(true);
        this.firePropertyChange("VOLUME_PROPERTY", null, this.getVolumeModel(iVol));
    }

    @Override
    public XjVolumeModel getVolumeModel() {
        // first volume model...
        return this.getVolumeModel(0);
    }

    /**
     * Passes the current volume count to the subclass's setVolume as the index, and returns that
     * same value.
     */
    @Override
    public int addVolume(XjVolumeInfo volume) {
        int iVol=this.vctxt.size();
        this.setVolume(volume, iVol);
        return iVol;
    }

    /**
     * With iVol equal to the count, no existing context is found, so the new context is appended
     * after all others and its index is returned.
     */
    @Override
    public int addVolumeModel(XjVolumeModel model) {
        int iVol=this.vctxt.size();
        this.setVolumeModel(model, iVol);
        return iVol;
    }

    /**
     * Out-of-range indices are ignored. A valid index is removed through setVolumeModel(null,
     * iVol), which shifts later volumes down. Returns the count afterwards, for example 2 after
     * removing index 0 of three volumes.
     */
    @Override
    public int removeVolumeModel(int iVol) {
        if (iVol>=0 && iVol<this.vctxt.size()) {
            this.setVolumeModel(null, iVol);
        }
        return this.vctxt.size();
    }

    @Override
    public int getNumVolumes() {
        return this.vctxt.size();
    }

    /**
     * Falls back to 1 when the index has no model or the model has no volume, giving an identity
     * scale.
     */
    public double getRescaleSlope(int iVol) {
        double dblRescaleSlope=1.0d;
        XjVolumeModel model=this.getVolumeModel(iVol);
        if (model!=null) {
            XjVolumeInfo volume=model.getVolume();
            if (volume!=null) {
                dblRescaleSlope=XjVolumeUtils.calcVolumeRescaleSlope(volume);
            }
        }
        return dblRescaleSlope;
    }

    /**
     * Falls back to 0 under the same conditions; together with a slope of 1 this leaves values
     * unchanged.
     */
    public double getRescaleIntercept(int iVol) {
        double dblRescaleIntercept=0.0d;
        XjVolumeModel model=this.getVolumeModel(iVol);
        if (model!=null) {
            XjVolumeInfo volume=model.getVolume();
            if (volume!=null) {
                dblRescaleIntercept=XjVolumeUtils.calcVolumeRescaleIntercept(volume);
            }
        }
        return dblRescaleIntercept;
    }

    /**
     * The listed style codes give one output per loaded volume, which is 0 when none is loaded;
     * every other code, including the unset -1, reports 1.
     */
    @Override
    public int getNumOutputs() {
        int nOutputs=1;
        switch(this.rstyle) {
        case 0:
        case 1:
        case 9:
        case 10:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
            nOutputs=this.getNumVolumes();
            break;
        default:
            // by default only one
        }
        return nOutputs;
    }

    public int getNumOutputLayers() {
        // this is typically used by other renderers
        // to handle the case where multiple visualization
        // modes are generated as one multilayer image.
        // default implementation just calls getNumOutputs()
        // which covers several multilayer visualization styles.
        // Subclasses can override.
        //

        return this.getNumOutputs();

    }

    /**
     * Null for an index with no context.
     */
    @Override
    public XjVolumeModel getVolumeModel(int iVol) {
        XjVolumeModel model=null;
        VolumeContext ctxt=this.getVolumeContext(iVol);
        if (ctxt!=null) {
            model=ctxt.vol_model;
        }
        return model;
    }

    /**
     * Central bounds check: any index outside 0..size-1 yields null rather than an exception.
     */
    protected VolumeContext getVolumeContext(int iVol) {
        VolumeContext ctxt=null;
        if ((iVol>=0)&&(iVol<this.vctxt.size())) {
            ctxt=(VolumeContext)this.vctxt.get(iVol);
        }
        return ctxt;
    }

    /**
     * Hook run before the model at iVol is replaced; empty here.
     */
    @Override
    public void cleanVolumeModel(int iVol) {  }

    /**
     * Hook run after the new context at iVol is in place and before the engine is marked ready;
     * empty here.
     */
    protected void newVolumeModel(int iVol) {  }

    /**
     * Detaches this engine from the old model's change and property events before dropping its
     * context. It then inserts a fresh context at the same index, so other volumes keep their
     * indices; with a null model the context is only removed. Camera and world bounds are reset
     * only for index 0. The new model is watched for general changes and, by name, for
     * VOLUME_SLICE events, which propertyChange turns into dirty regions.
     */
    private void loadVolumeModel(int iVol, XjVolumeModel volumeModel) {

        VolumeContext ctxt=this.getVolumeContext(iVol);
        XjVolumeInfo  volume=null;
        if (ctxt!=null) {
            XjVolumeModel old_volumeModel=ctxt.vol_model;
            if (old_volumeModel!=null) {
                old_volumeModel.removeChangeListener(this);
                old_volumeModel.removePropertyChangeListener(this);
            }
            this.vctxt.remove(iVol);
        }
        if (volumeModel!=null) {
            ctxt=new VolumeContext();
            ctxt.vol_model=volumeModel;
            volume = volumeModel.getVolume();
            ctxt.volume=volume;
            this.vctxt.add(iVol, ctxt);
            if (iVol == 0) {
                // override the initial scene setup for the first volume
                this.configureInitialCamera(volume);   //  initial camera position for the base renderer
                this.refreshWorldBounds(volume);
            }
            volumeModel.addChangeListener(this);
            volumeModel.addPropertyChangeListener("VOLUME_SLICE", this);
        }
    }

    // sets up a nominal viewpoint for the volume
    protected void configureInitialCamera( XjVolumeInfo v) {

        // Puts the eye in front of the volume centre along the tilted initial view direction, and
        // sizes the view to the largest extent. Each extent is voxel spacing times voxel count.
        // For 512x512x100 voxels of 0.5, 0.5 and 2.0, xsize and ysize are 256 and zsize is 200.
        // The eye then sits 256*1.05=268.8 units back from the centre, and the view height is
        // max(256, max(256, 200))=256. The local named view holds the eye point, not a direction.
        int[] dims = new int[3];

        double[] origin = new double[3];
        double[] vx = new double[3];
        double[] vy = new double[3];
        double[] vz = new double[3];

        v.getRASOfOrigin(origin);
        v.getXDirectionRAS(vx);
        v.getYDirectionRAS(vy);
        v.getZDirectionRAS(vz);
        v.getVolumeDimensions(dims);

        double dx = JnVector3d.length(vx);
        double dy = JnVector3d.length(vy);
        double dz = JnVector3d.length(vz);

        double xsize = dx*dims[0];
        double ysize = dy*dims[1];
        double zsize = dz*dims[2];




        // Tilt read from the volume in degrees and turned into radians; the up and view directions
        // are then rotated by its negative about the volume's x direction.
        double tilt = XjVolumeUtils.calculateTilt(v);

        tilt =  Math.toRadians(tilt);

        JnMatrix4d tilt_mtx = new JnMatrix4d();
        tilt_mtx.setRotate(-tilt,vx[0],vx[1],vx[2]);



        double[] center = new double[3];
        VolumeUtils.getVolumeCenterRAS( origin, vx, vy, vz, dims, center);

        double[] view = new double[3];

        // the view  and up vectors of our renderer are in RAS coords
        double[] initialUp = this.getInitialUp();
        // getInitialUp and getInitialView return copies, so rotating them here leaves the stored
        // initial directions unchanged.
        tilt_mtx.transform( initialUp  );
        double horizontal_size = xsize;
        double vertical_size   =  ysize;

        double[] initialView = this.getInitialView();

        tilt_mtx.transform( initialView );

        // Only the x extent sets the eye distance, plus a 5% margin.
        double dist = horizontal_size*1.05d;
        view[0] = center[0] - dist*initialView[0];
        view[1] = center[1] - dist*initialView[1];
        view[2] = center[2] - dist*initialView[2];


        if (vertical_size < zsize) {
            vertical_size = zsize;
        }



        this.setViewHeight(Math.max(horizontal_size, vertical_size)  );

        // setCamera fires events only for the parts that actually move.
        this.setCamera(view, center, initialUp);


    }

    /**
     * Fills a sub-rectangle of the active output buffer with the background, visiting every o-th
     * column and every s-th row. With outWidth 10, x=2, y=1, w=4, h=2, o=2 and s=1, it writes
     * offsets 12 and 14, then 22 and 24. The luminance buffer serves the listed 16-bit styles and
     * the RGB buffer serves style 8; any other code writes nothing. The rectangle must lie inside
     * the buffer, and o and s must be positive.
     */
    @Override
    public void clearPixels(int x, int y, int w, int h, int o, int s) {
        int outWidth=this.getBufferWidth();
        int lum_background=this.getLuminanceBackground();
        switch (this.rstyle) {
        // MIP and MIP-like
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
            int offset;

            for (int j=y; j<y+h; j+=s) {
                offset=j*outWidth+x;
                for (int i=x; i<x+w; i+=o, offset+=o) {
                    this.lum_buff[offset]=(short)lum_background;
                }
            }
            break;
        // 24-bit colored renderers
        case 8:
            offset=0;

            for (int j=y; j<y+h; j+=s) {
                offset=j*outWidth+x;
                for (int i=x; i<x+w; i+=o, offset+=o) {
                    this.rgb_buff[offset]=this.rgb_background;
                }
            }
            break;

        }
    }


    /**
     * Adopts the caller's output arrays and their size, then sizes the engine's own buffers to
     * match: 3*w*h floats for depth (only when enabled) and w*h shorts for z, for example 786432
     * and 262144 at 512x512. A buffer whose length already matches is kept along with its
     * contents. The whole buffer becomes the dirty region. Call this before initRender, whose
     * pixel scaling uses this size.
     */
    public void setOutput(int[] rgb_buff, short[] lum_buff, int outWidth, int outHeight) {
        this.outWidth=outWidth;
        this.outHeight=outHeight;
        this.rgb_buff=rgb_buff;
        this.lum_buff=lum_buff;
        int ndeeps=3*outWidth*outHeight;
        if (this.depthbufferEnabled && (this.depth_buffer==null || this.depth_buffer.length!=ndeeps)) {
            depth_buffer=new float[ndeeps];
        }
        ndeeps=outWidth*outHeight;
        if (this.zbuffer==null || this.zbuffer.length!=ndeeps) {
            this.zbuffer=new short[ndeeps];
        }
        dirtyRegion.setBounds(0,0,outWidth, outHeight);
    }

    /**
     * The overlay plane belongs to the caller; clearBuffers fills it when one is set.
     */
    public void setOverlay(short[] bitplabe) {
        this.outoverlay=bitplabe;
    }

    protected short[] getOverlay() {
        return this.outoverlay;
    }

    protected short[] getLuminanceBuffer() {
        return this.lum_buff;
    }

    protected int[] getRGBBuffer() {
        return this.rgb_buff;
    }

    /**
     * Resets every buffer that exists: luminance to the modality background, RGB to the RGB
     * background, and the overlay and z buffer to fixed fill values. Null buffers are skipped, and
     * the depth buffer is left alone.
     */
    public void clearBuffers() {
        int background=this.getLuminanceBackground();
        if (this.lum_buff!=null) Arrays.fill(this.lum_buff, (short) background);
        if (this.rgb_buff!=null) Arrays.fill(this.rgb_buff, this.rgb_background);
        if (this.outoverlay!=null) Arrays.fill(this.outoverlay, (short)0xffff);
        if (this.zbuffer!=null) Arrays.fill(this.zbuffer, (short)0xe000);
    }

    /**
     * Picks the output array that matches the style code: luminance for the 16-bit styles, RGB for
     * style 8, and null when the style is unset or not listed.
     */
    @Override
    public Object getPixelBuffer() {
        Object pixbuff=null;
        switch (this.rstyle) {
            // output is 16-bit
            case 0:

            case 1:

            case 2:

            case 3:

            case 4:

            case 5:

            case 6:

            case 7:

            case 9:

            case 10:

            case 11:

            case 12:

            case 13:

            case 14:

            case 15:

            case 16:

            case 17:

            case 18:

            case 19:

                pixbuff=this.lum_buff;
                break;
                // output is 24-bit
            case 8:
                pixbuff=this.rgb_buff;
                break;
        }
        return pixbuff;
    }

    /**
     * Returns 0 when getPixelBuffer gives null. The modality test compares the text of a volume
     * header value, so a null value becomes the string null and yields 16.
     */
    @Override
    public int getBPP() {
        // Bits-per-pixel test based on the type of the output pixel buffer;
        // 16-bit output from CT volumes is reported as 12 bits.
        Object pixbuff = this.getPixelBuffer();
        int bpp = 0;
        if (pixbuff instanceof int[]) {
            bpp = 8;

        }      else if (pixbuff instanceof short[]) {

            XjVolumeInfo vol = this.getVolume();

            if (vol!=null) {
                if ((("" + vol.getValue(8, 96)).toUpperCase()).equals("CT")) {
                    bpp = 12;
                }      else {
                    bpp = 16;
                }
            }   else {
                bpp = 16;
            }
        }      else if (pixbuff instanceof byte[]) {
            bpp = 8;     // handle the 8-bit image case explicitly
        }
        return bpp;
    }

    public int getNumChannels() {
        // Sample the class of the pixel buffer to determine
        // the number of channels.  int[] = 3, short[] = 1
        //
        int nc = 1;
        // A null buffer also yields one channel.
        Object pixbuff = this.getPixelBuffer();
        if (pixbuff instanceof int[])  nc = 3;
        return nc;
    }

    @Override
    public int getBufferWidth() {
        return this.outWidth;
    }

    @Override
    public int getBufferHeight() {
        return this.outHeight;
    }

    /**
     * Returned by reference; it is the array that setOutput allocated and clearBuffers fills.
     */
    @Override
    public short[] getZBuffer() {
        return this.zbuffer;
    }

    /**
     * Must run before a render pass, because it turns the current camera and buffer size into the
     * per-volume vectors, step counts and transforms that transform, getTransform and getNumSteps
     * read.
     */
    @Override
    public void initRender() {
        this.updateVoxelCamera();
    }

    //
    // Space codes: 1000 = voxel, 1001 = RAS, 1002 = display.
    //
    @Override
    public double[] getTransform(int fromSpace, int toSpace, double[] m) {
        // Writes a 4x4 matrix into m as 16 doubles, allocating m when it is null, and returns it.
        // Equal spaces give identity. Other pairs copy or compose volume 0's transforms only. With
        // no volume loaded, or an unknown space code, m comes back unchanged. The matrices reflect
        // the camera as of the last initRender.
        if (m==null) {
            m=new double[16];
        }
        if (fromSpace!=toSpace) {
            VolumeContext ctxt=this.getVolumeContext(0);
            if (ctxt==null) {
                // no volume model
                return m;
            }
            switch (fromSpace) {
            case 1000:
                switch (toSpace) {
                case 1001:
                    System.arraycopy(ctxt.jn_vox2ras.m, 0, m, 0, 16);
                    break;
                case 1002:
                    // Voxel to display goes through RAS by combining the two matrices with
                    // multiplyBy in this order; display to voxel mirrors this below.
                    System.arraycopy(ctxt.jn_vox2ras.multiplyBy(ctxt.jn_ras2disp).m, 0, m, 0, 16);
                    break;
                }
                break;
            case 1001:
                switch (toSpace) {
                case 1000:
                    System.arraycopy(ctxt.jn_ras2vox.m, 0, m, 0, 16);
                    break;
                case 1002:
                    System.arraycopy(ctxt.jn_ras2disp.m, 0, m, 0, 16);
                    break;
                }
                break;
            case 1002:
                switch (toSpace) {
                case 1000:
                    System.arraycopy(ctxt.jn_disp2ras.multiplyBy(ctxt.jn_ras2vox).m, 0, m, 0, 16);
                    break;
                case 1001:
                    System.arraycopy(ctxt.jn_disp2ras.m, 0, m, 0, 16);
                    break;
                }
                break;
            }
        } else {
            // initialize to identity
            java.util.Arrays.fill(m, 0.0d);
            m[15]=1.0d;
            m[10]=1.0d;
            m[5]=1.0d;
            m[0]=1.0d;
        }
        return m;
    }

    /**
     * Maps the first three coordinates of pin between spaces using volume 0's transforms. When pin
     * and pout are the same array, a temporary holds the result so the input is not overwritten
     * part way through. Pairs involving voxel and display pass through a four-element RAS point.
     * With no volume loaded, pout is left as it was. An unknown space pair writes nothing when the
     * arrays differ, and writes zeros when they are the same array.
     */
    @Override
    public void transform(double[] pin, int fromSpace, double[] pout, int toSpace) {
        double[] result=pout;
        if (pin==pout) {
            result=new double[3];
        }

        VolumeContext ctxt=this.getVolumeContext(0);
        if (ctxt==null) {
            // bail out if there is no base volume
            return;
        }

        if (fromSpace!=toSpace) {
            switch (fromSpace) {
            case 1000:
                switch (toSpace) {
                case 1001:
                    ctxt.jn_vox2ras.transform(pin, result);
                    break;
                case 1002:
                    double[] pras = new double[4];
                    ctxt.jn_vox2ras.transform(pin, pras);
                    ctxt.jn_ras2disp.transform(pras, result);
                    break;
                }
                break;
            case 1001:
                switch (toSpace) {
                case 1000:
                    ctxt.jn_ras2vox.transform(pin, result);
                    break;
                case 1002:
                    ctxt.jn_ras2disp.transform(pin, result);
                    break;
                }
                break;
            case 1002:
                switch (toSpace) {
                case 1000:
                    double[] pras = new double[4];
                    ctxt.jn_disp2ras.transform(pin, pras);
                    ctxt.jn_ras2vox.transform(pras, result);
                    break;
                case 1001:
                    ctxt.jn_disp2ras.transform(pin, result);
                    break;
                }
                break;
            }
        } else {
            // Same space: a plain copy of three values.
            System.arraycopy(pin, 0, result, 0, 3);
        }
        // Only true when a temporary was used, that is when pin and pout are the same array.
        if (result!=pout) {
            System.arraycopy(result, 0, pout, 0, 3);
        }
    }



    /**
     * stageno is not used. The map picks an algorithm from the buffer size and the step count of
     * volume 0, so volume 0 must exist and should have been through initRender. Returns null when
     * no map is set.
     */
    @Override
    public MultipassAlgorithm getMultipassAlgorithm(int stageno) {
        this.getRenderStyleCode();
        int outWidth=this.getBufferWidth();
        int outHeight=this.getBufferHeight();
        double nsteps=this.getNumSteps(0);
        MultipassAlgorithm algorithm=null;
        if (this.mpassMap!=null) {
            algorithm=this.mpassMap.getMultipassAlgorithm(outWidth, outHeight, nsteps);
        }
        return algorithm;
    }

    /**
     * Null when no multipass map has been set.
     */
    @Override
    public MultipassAlgorithm[] getSupportedMultipassAlgorithms() {
        MultipassAlgorithm[] list=null;
        if (this.mpassMap!=null) {
            list=this.mpassMap.getSupportedMultipassAlgorithms();
        }
        return list;
    }

    
    /**
     * Stored as given; a null value is accepted, but a null name is not, because the backing map
     * is a TreeMap.
     */
    @Override
    public void setProperty(String propName, Object obj) {
        this.props.put(propName, obj);
    }

    @Override
    public Object getProperty(String propName) {
        return this.props.get(propName);
    }

    /**
     * Stores only the RGB background and does not use iVL; the luminance background comes from the
     * modality instead. Change listeners are told, not property listeners.
     */
    @Override
    public void setBackground(int c, int iVL) {
        this.rgb_background=c;
        this.notifyChange();
    }

    /**
     * Subclasses report the modality name of volume iVL; getLuminanceBackground asks about volume
     * 0.
     */
    public abstract String getModality(int iVL);

    /**
     * The luminance background is the modality's no-content pixel value, so it follows volume 0's
     * modality.
     */
    public int getLuminanceBackground() {
        return Commons3D.noContentPixel( getModality(0) );
    }

    public int getRGBBackground() {
        return this.rgb_background;
    }

    /**
     * Same style split as getPixelBuffer: luminance background for the 16-bit styles, RGB
     * background for style 8, and 0 otherwise.
     */
    public int getBackgroundColor() {
        int background=0;
        switch (this.rstyle) {
        // MIP and MIP-like
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
            background=this.getLuminanceBackground();
            break;
        // 24-bit color handling
        case 8:
            background=this.getRGBBackground();
            break;
        }
        return background;
    }

    /**
     * Sets the rendering style string.
     * The rendering style string provides a high level description of the rendering style
     * using terms like MIP, AIP, RSXRAYCT, etc...
     * 
     * @param renderStyle the rendering style name string
     */
    @Override
    public void setRenderStyle(String renderStyle) {
        // The multipass map receives the name on every call, while the style code and the
        // renderStyle event change only when the name differs from the stored one.
        if (this.mpassMap!=null) this.mpassMap.setRenderStyle(renderStyle);
        if (!this.renderStyle.equals(renderStyle)) {
            String oldRenderStyle=this.renderStyle;
            this.renderStyle=renderStyle;
            // The cached code is what getPixelBuffer, clearPixels, getNumOutputs and
            // getBackgroundColor switch on.
            rstyle=this.getRenderStyleCode(this.renderStyle);
            firePropertyChange("renderStyle", oldRenderStyle, renderStyle);
        }
    }

    /**
     * Gets the rendering style string.
     * The rendering style string provides a high level description of the rendering style
     * using terms like MIP, AIP, RSXRAYCT, etc...
     * 
     * @return the rendering style name string
     */
    @Override
    public String getRenderStyle() {
        return this.renderStyle;
    }

    /**
     * Gets the rendering style code (RSTYLE_XXXX) of the current
     * rendering style.
     * 
     * @return the rendering style code
     */
    protected int getRenderStyleCode() {
        return this.rstyle;
    }

    /**
     * Gets the rendering style code (RSTYLE_XXXX)
     * from the high-level name string.
     * 
     * @param renderStyle the rendering style
     * @return the rendering style code
     */
    protected int getRenderStyleCode(String renderStyle) {
        // Call the static method from Commons3D.
        return Commons3D.getRenderStyleCode(renderStyle);
    }

    /**
     * Copies out the world box; each target array must hold at least three values.
     */
    @Override
    public void getWorldBounds(double[] Oworld, double[] Iworld, double[] Jworld, double[] Kworld) {
        System.arraycopy(this.ulc, 0, Oworld, 0, this.ulc.length);
        System.arraycopy(this.xside, 0, Iworld, 0, this.xside.length);
        System.arraycopy(this.yside, 0, Jworld, 0, this.yside.length);
        System.arraycopy(this.zside, 0, Kworld, 0, this.zside.length);
    }


    /**
     * Builds the box that getWorldBounds reports. The origin is moved back half a voxel along the
     * x and y directions only, then each direction vector is multiplied by its voxel count. With
     * an x step of (0.5, 0, 0) and 512 columns, ulc moves by -0.25 in x and xside becomes (256, 0,
     * 0). A null volume changes nothing and only notifies change listeners.
     */
    protected void refreshWorldBounds(XjVolumeInfo volume) {
        if (volume!=null) {

            volume.getRASOfOrigin(this.ulc);
            volume.getXDirectionRAS(this.xside);
            volume.getYDirectionRAS(this.yside);
            volume.getZDirectionRAS(this.zside);
            int[] volSize = volume.getVolumeDimensions(null);

            // Shift the origin back by half a voxel in x and y.
            //
            this.ulc[0] -= 0.5d*this.xside[0];
            this.ulc[1] -= 0.5d*this.xside[1];
            this.ulc[2] -= 0.5d*this.xside[2];
            this.ulc[0] -= 0.5d*this.yside[0];
            this.ulc[1] -= 0.5d*this.yside[1];
            this.ulc[2] -= 0.5d*this.yside[2];


            this.xside[0] *= volSize[0];
            this.xside[1] *= volSize[0];
            this.xside[2] *= volSize[0];
            this.yside[0] *= volSize[1];
            this.yside[1] *= volSize[1];
            this.yside[2] *= volSize[1];
            this.zside[0] *= volSize[2];
            this.zside[1] *= volSize[2];
            this.zside[2] *= volSize[2];
        }      else {
            this.repaint();
        }
    }

    /**
     * Lets subclasses replace the box; each source array needs at least three values.
     */
    protected final void setWorldBounds(double[] Oworld, double[] Iworld, double[] Jworld, double[] Kworld) {
        System.arraycopy(Oworld, 0, this.ulc, 0, this.ulc.length);
        System.arraycopy(Iworld, 0, this.xside, 0, this.xside.length);
        System.arraycopy(Jworld, 0, this.yside, 0, this.yside.length);
        System.arraycopy(Kworld, 0, this.zside, 0, this.zside.length);
    }

    /**
     * Recomputes the camera matrix from the current eye, look point and up, and marks the whole
     * output as dirty. The per-volume voxel vectors are not touched; they wait for initRender.
     */
    private void calc_cam() {
        // calculate the RAS frame
        JnVector3d i = new JnVector3d();
        JnVector3d j = new JnVector3d();
        JnVector3d k = new JnVector3d();

        GeomUtils.calcDirectionVectors( this.getLookPoint(null), this.getEyePoint(null), this.getUp(null), i, j, k);

        this.rasCameraTx.set( i.x, i.y, i.z,   j.x, j.y, j.z,  k.x, k.y, k.z  );




        this.dirtyRegion.setBounds(0,0,this.getBufferWidth(), this.getBufferHeight());
    }

    /**
     * Returned by reference and rewritten on every camera change.
     */
    protected JnMatrix3d getRASCameraMatrix() {
        return this.rasCameraTx;
    }

    /**
     * Does nothing when the context has no model or its model has no volume, so the previous
     * matrices stay in place.
     */
    private void calcVox2RAS( VolumeContext ctxt) {

        if (ctxt.vol_model!=null) {

            XjVolumeInfo volume=ctxt.vol_model.getVolume();

            if ( volume == null ) {
                return;   //  bail out if there is no volume
            }

            // compute the voxel-to-RAS and RAS-to-voxel transformation matrices
            // of the current volume
            //
            XjVolumeUtils.calculateVoxelRASTransform(volume, ctxt.jn_vox2ras, ctxt.jn_ras2vox);
        }
    }

    /**
     * Steps needed to cross the clip slab: thickness divided by the length of one step. A slab of
     * 100 with a step length of 0.5 gives 200 steps; a zero-length step gives an infinite count.
     */
    private double calcNumSteps(double[] znorm_vox) {
        double nsteps;
        double dot=JnVector3d.length(znorm_vox);
        nsteps=this.getThickness()/ (dot);
        return nsteps;
    }

    /**
     * Converts the camera into a voxel-space ray setup for each loaded volume. The pixel width w =
     * vh*ar/outWidth equals vh/outHeight, so pixels are square: with vh 256 and a 512x256 buffer,
     * ar is 2 and both w and h are 1.0 RAS unit. A view height of zero or less skips every volume
     * and keeps the earlier values. Every context must have a model, since its volume is read from
     * the model directly.
     */
    protected void updateVoxelCamera() {
        int outWidth=this.getBufferWidth();
        int outHeight=this.getBufferHeight();
        double vh=this.viewHeight;
        double ar=(double)outWidth/outHeight;
        double[] ras_pt=new double[3];
        double[] vdir=new double[3];
        double[] temp=new double[3];
        JnVector3d jn_xdir = new JnVector3d();
        JnVector3d jn_ydir = new JnVector3d();
        JnVector3d jn_zdir = new JnVector3d();

        // Camera axes in RAS from the current eye, look point and up, shared by all volumes.
        GeomUtils.calcDirectionVectors( this.getLookPoint(null), this.getEyePoint(null), this.getUp(null), jn_xdir, jn_ydir, jn_zdir);

        if (vh>0.0d) {
            for (int i=0; i<this.vctxt.size(); ++i) {
                VolumeContext ctxt=this.getVolumeContext(i);
                XjVolumeInfo volume = ctxt.vol_model.getVolume();
                if (volume != null) {

                    this.calcVox2RAS(ctxt); // compute the XJ voxel-to-RAS transform

                    double[] xdir = volume.getXDirectionRAS(null);
                    double[] ydir = volume.getYDirectionRAS(null);
                    double[] zdir = volume.getZDirectionRAS(null);

                    double xdim = JnVector3d.length(xdir);
                    double ydim = JnVector3d.length(ydir);
                    double zdim = JnVector3d.length(zdir);



                    // the view  and up vectors of our renderer are in RAS coords
                    double  w = vh*ar    /  (double)  outWidth ;
                    double  h = vh         /  (double)  outHeight;


                    // Length of one ray step along the view axis, derived from the volume's voxel
                    // spacing and orientation.
                    double zScale = XjVolumeUtils.getViewStepSize(ctxt.jn_ras2vox,  jn_zdir, xdim, ydim, zdim ) ;

                    // create the scaled direction vectors
                    ctxt.vox_xdir[0] = jn_xdir.x*w;
                    ctxt.vox_xdir[1] = jn_xdir.y*w;
                    ctxt.vox_xdir[2] = jn_xdir.z*w;

                    ctxt.vox_ydir[0] = jn_ydir.x*h;
                    ctxt.vox_ydir[1] = jn_ydir.y*h;
                    ctxt.vox_ydir[2] = jn_ydir.z*h;

                    ctxt.vox_zdir[0] = jn_zdir.x*zScale;
                    ctxt.vox_zdir[1] = jn_zdir.y*zScale;
                    ctxt.vox_zdir[2] = jn_zdir.z*zScale;

                    // number of steps along the stepping vector
                    double len=this.calcNumSteps(ctxt.vox_zdir);
                    ctxt.nsteps=len;

                    // start from the look point in RAS space
                    ras_pt[0] = ctxt.vox_lookpt[0]=this.lookPoint[0];
                    ras_pt[1] = ctxt.vox_lookpt[1]=this.lookPoint[1];
                    ras_pt[2] = ctxt.vox_lookpt[2]=this.lookPoint[2];

                    // display-to-RAS matrix mapping screen pixels to RAS points
                    ctxt.jn_disp2ras.set( ctxt.vox_xdir[0], ctxt.vox_ydir[0],  ctxt.vox_zdir[0],
                            (ctxt.vox_lookpt[0]-ctxt.vox_xdir[0]*outWidth*0.5d-ctxt.vox_ydir[0]*outHeight*0.5d),
                            ctxt.vox_xdir[1], ctxt.vox_ydir[1], ctxt.vox_zdir[1],
                            (ctxt.vox_lookpt[1]-ctxt.vox_xdir[1]*outWidth*0.5d-ctxt.vox_ydir[1]*outHeight*0.5d),
                            ctxt.vox_xdir[2],  ctxt.vox_ydir[2], ctxt.vox_zdir[2],
                            (ctxt.vox_lookpt[2]-ctxt.vox_xdir[2]*outWidth*0.5d-ctxt.vox_ydir[2]*outHeight*0.5d), 0.0d, 0.0d, 0.0d,1.0d);
                    // The columns of jn_disp2ras, just built, are the pixel and step vectors, and
                    // its translation is the look point minus half the buffer in each direction.
                    // Display point (outWidth/2, outHeight/2, 0) therefore maps to the look point,
                    // and (0, 0, 0) maps to the corner half a buffer away. The inverse gives RAS
                    // to display.
                    ctxt.jn_disp2ras.inverse(ctxt.jn_ras2disp);

                    // convert the look point and direction vectors to voxel space
                    this.rasToVoxels(i, ctxt.vox_lookpt, ctxt.vox_xdir, ctxt.vox_ydir, ctxt.vox_zdir);


                    // view direction in RAS space

                    JnVector3d.sub(this.lookPoint,this.eyePoint,temp);
                    JnVector3d.normalize(temp);



                    // Each clip value is applied along the unit view direction from the RAS look
                    // point. The resulting point is mapped to voxel space and measured from the
                    // snapped voxel look point, keeping the clip value's sign, so a clip of -50
                    // becomes a negative voxel distance.
                    JnVector3d.scaleAdd(ras_pt, temp, this.viewClip[0], vdir);
                    ctxt.jn_ras2vox.transform(vdir);
                    ctxt.vox_clipoffsets[0]=JnVector3d.distance(ctxt.vox_lookpt, vdir)*(this.viewClip[0]<0.0d?-1:1);

                    JnVector3d.scaleAdd(ras_pt, temp, this.viewClip[1], vdir);
                    ctxt.jn_ras2vox.transform(vdir);
                    ctxt.vox_clipoffsets[1]=JnVector3d.distance(ctxt.vox_lookpt, vdir)*(this.viewClip[1]<0.0d?-1:1);

                }
            }
        }
    }

    /**
     * These shortcuts all refer to volume 0.
     */
    protected double[] getVoxLookPoint() {
        return this.getVoxLookPoint(0);
    }

    protected double[] getVoxXDir() {
        return this.getVoxXDir(0);
    }

    protected double[] getVoxYDir() {
        return this.getVoxYDir(0);
    }

    protected double[] getVoxZDir() {
        return this.getVoxZDir(0);
    }

    protected double[] getVoxClipOffsets() {
        return this.getVoxClipOffsets(0);
    }

    protected double getNumSteps() {
        return this.getNumSteps(0);
    }



    /**
     * The indexed getters return the context's own arrays, so callers see, and can alter, the
     * values from the last initRender; iVol must name a loaded volume.
     */
    protected double[] getVoxLookPoint(int iVol) {
        VolumeContext ctxt=this.getVolumeContext(iVol);
        return ctxt.vox_lookpt;
    }

    protected double[] getVoxXDir(int iVol) {
        VolumeContext ctxt=this.getVolumeContext(iVol);
        return ctxt.vox_xdir;
    }

    protected double[] getVoxYDir(int iVol) {
        VolumeContext ctxt=this.getVolumeContext(iVol);
        return ctxt.vox_ydir;
    }

    protected double[] getVoxZDir(int iVol) {
        VolumeContext ctxt=this.getVolumeContext(iVol);
        return ctxt.vox_zdir;
    }

    protected double[] getVoxClipOffsets(int iVol) {
        VolumeContext ctxt=this.getVolumeContext(iVol);
        return ctxt.vox_clipoffsets;
    }

    protected double getNumSteps(int iVol) {
        VolumeContext ctxt=this.getVolumeContext(iVol);
        return ctxt.nsteps;
    }


    /**
     * snap_voxelcoord:  rounds each input voxel coordinate up to the next
     * integer if it lies within a small epsilon below it.
     * Using this method permits more correct hypothesis testing based on floor()
     * operations or exact equality due to floating point rounding error.
     *
     * @param vox_coord
     */
    protected static void snap_voxelcoord(double[] vox_coord) {
        //
        // NOTE:
        // the conversion into voxel space introduces rounding errors
        // into the computation of the look point and direction vectors.
        // At this point, it is convenient to round the coordinate if the
        // error is below a small threshold.
        //
        final double vcoord_epsilon = 1e-10d;

        // Only values just below an integer are snapped. 2.99999999999995 has ceiling 3 and a gap
        // of 5e-14, so it becomes 3.0; 3.0000000001 has ceiling 4 and a gap near 1, so it is kept.
        double z = Math.ceil(vox_coord[0]);
        if (z - vox_coord[0] < vcoord_epsilon)
            vox_coord[0] = z;
        z = Math.ceil(vox_coord[1]);
        if (z - vox_coord[1] < vcoord_epsilon)
            vox_coord[1] = z;
        z = Math.ceil(vox_coord[2]);
        if (z - vox_coord[2] < vcoord_epsilon)
            vox_coord[2] = z;
    }

    /**
     * Converts a RAS point and RAS direction vectors into voxel space, in place.
     * It should be rewritten to use the homogeneous transformation
     * directly.
     * 
     * @param iVol
     * @param xorig_ras
     * @param xdir_ras
     * @param ydir_ras
     * @param zdir_ras
     */
    protected void rasToVoxels(int iVol, double[] xorig_ras, double[] xdir_ras, double[] ydir_ras, double[] zdir_ras) {
        // Overwrites all four arrays. The point and the direction tips go through the full
        // RAS-to-voxel transform. The image of the RAS origin is then subtracted from each
        // direction, which cancels the translation part and leaves a pure voxel-space direction.
        // Only the origin point is snapped to integers.
        VolumeContext ctxt=this.getVolumeContext(iVol);
        double[] orig_ras = {0,0,0};

        ctxt.jn_ras2vox.transform(xorig_ras);
        ctxt.jn_ras2vox.transform(orig_ras);

        // adjust for rounding outliers
        snap_voxelcoord(xorig_ras);

        // xform the local direction vector space into voxel space,
        // remembering to mask the translational component to keep it as
        // a homogeneous direction.

        ctxt.jn_ras2vox.transform(xdir_ras);
        JnVector3d.sub(xdir_ras, orig_ras, xdir_ras);


        ctxt.jn_ras2vox.transform(ydir_ras);
        JnVector3d.sub(ydir_ras,orig_ras, ydir_ras);

        ctxt.jn_ras2vox.transform(zdir_ras);
        JnVector3d.sub(zdir_ras,orig_ras, zdir_ras);
    }


    @Override
    public void setLookPoint(double[] look_pt) {

        // Changes whose summed absolute difference is under 1e-10 are ignored, so repeated calls
        // with the same point fire nothing.
        if (T3DBaseRenderEngine.diffvec(look_pt, this.lookPoint) > 1E-10d) {
            // A snapshot of the whole camera before the change supplies the old values for both
            // events.
            System.arraycopy(this.eyePoint, 0, this.oldEye_, 0, 3);
            System.arraycopy(this.lookPoint, 0, this.oldLook_, 0, 3);
            System.arraycopy(this.upVector, 0, this.oldUp_, 0, 3);
            System.arraycopy(this.oldEye_, 0, this.oldCamera_, 0, 3);
            System.arraycopy(this.oldLook_, 0, this.oldCamera_, 3, 3);
            System.arraycopy(this.oldUp_, 0, this.oldCamera_, 6, 3);

            System.arraycopy(look_pt, 0, this.lookPoint, 0, 3);

            System.arraycopy(this.eyePoint, 0, this.camera_, 0, 3);
            System.arraycopy(this.lookPoint, 0, this.camera_, 3, 3);
            System.arraycopy(this.upVector, 0, this.camera_, 6, 3);

            // The camera matrix and dirty region are up to date before listeners hear of the
            // change.
            this.calc_cam();

            // The events carry the engine's own arrays, which later camera changes overwrite.
            this.firePropertyChange("lookPoint", this.oldLook_, this.lookPoint);
            this.firePropertyChange("camera", this.oldCamera_, this.camera_);
        }

    }

    /**
     * Copies into the caller's array, or into a new one when null; this getter does not hand out
     * the internal array.
     */
    @Override
    public double[] getLookPoint(double[] look_pt) {
        if (look_pt == null) {
            look_pt = new double[3];
        }
        System.arraycopy(this.lookPoint, 0, look_pt, 0, 3);
        return look_pt;
    }

    /**
     * Same pattern as setLookPoint, firing eyePoint and then camera.
     */
    @Override
    public void setEyePoint(double[] eye_pt) {

        if (T3DBaseRenderEngine.diffvec(eye_pt, this.eyePoint)>1.0E-10d) {
            System.arraycopy(this.eyePoint, 0, this.oldEye_, 0, 3);
            System.arraycopy(this.lookPoint, 0, this.oldLook_, 0, 3);
            System.arraycopy(this.upVector, 0, this.oldUp_, 0, 3);
            System.arraycopy(this.oldEye_, 0, this.oldCamera_, 0, 3);
            System.arraycopy(this.oldLook_, 0, this.oldCamera_, 3, 3);
            System.arraycopy(this.oldUp_, 0, this.oldCamera_, 6, 3);

            System.arraycopy(eye_pt, 0, this.eyePoint, 0, 3);


            System.arraycopy(this.eyePoint, 0, this.camera_, 0, 3);
            System.arraycopy(this.lookPoint, 0, this.camera_, 3, 3);
            System.arraycopy(this.upVector, 0, this.camera_, 6, 3);

            this.calc_cam();

            this.firePropertyChange("eyePoint", this.oldEye_, this.eyePoint);
            this.firePropertyChange("camera", this.oldCamera_, this.camera_);
        }
    }

    @Override
    public double[] getEyePoint(double[] eye_pt) {
        if (eye_pt==null) {
            eye_pt=new double[3];
        }
        System.arraycopy(this.eyePoint, 0, eye_pt, 0, 3);
        return eye_pt;
    }

    /**
     * Same pattern again, firing up and then camera; the vector is stored as given, without
     * normalising.
     */
    @Override
    public void setUp(double[] up) {

        if (T3DBaseRenderEngine.diffvec(up, this.upVector)>1.0E-10d) {
            System.arraycopy(this.eyePoint, 0, this.oldEye_, 0, 3);
            System.arraycopy(this.lookPoint, 0, this.oldLook_, 0, 3);
            System.arraycopy(this.upVector, 0, this.oldUp_, 0, 3);
            System.arraycopy(this.oldEye_, 0, this.oldCamera_, 0, 3);
            System.arraycopy(this.oldLook_, 0, this.oldCamera_, 3, 3);
            System.arraycopy(this.oldUp_, 0, this.oldCamera_, 6, 3);

            System.arraycopy(up, 0, this.upVector, 0, 3);

            System.arraycopy(this.eyePoint, 0, this.camera_, 0, 3);
            System.arraycopy(this.lookPoint, 0, this.camera_, 3, 3);
            System.arraycopy(this.upVector, 0, this.camera_, 6, 3);

            this.calc_cam();
            this.firePropertyChange("up", this.oldUp_, this.upVector);
            this.firePropertyChange("camera", this.oldCamera_, this.camera_);
        }

    }

    @Override
    public double[] getUp(double[] up) {
        if (up==null) {
            up=new double[3];
        }
        System.arraycopy(this.upVector, 0, up, 0, 3);
        return up;
    }

    /**
     * Sum of absolute component differences; for example (1,2,3) against (1,2.5,2) gives 1.5.
     */
    private static double diffvec(double[] a, double[] b) {
        return Math.abs(a[0]-b[0])+Math.abs(a[1]-b[1])+Math.abs(a[2]-b[2]);
    }

    /**
     * Applies eye, look point and up together, so calc_cam runs only once. Each part that moved
     * fires its own event straight away, before the camera matrix is recalculated. A single camera
     * event follows once all parts are stored. If nothing moved, no event fires, but the old
     * snapshot is still taken.
     */
    @Override
    public void setCamera(double[] eye_pt, double[] look_pt, double[] up) {
        double eye_diff=T3DBaseRenderEngine.diffvec(eye_pt, this.eyePoint);
        double look_diff=T3DBaseRenderEngine.diffvec(look_pt, this.lookPoint);
        double up_diff=T3DBaseRenderEngine.diffvec(up, this.upVector);
        System.arraycopy(this.eyePoint, 0, this.oldEye_, 0, 3);
        System.arraycopy(this.lookPoint, 0, this.oldLook_, 0, 3);
        System.arraycopy(this.upVector, 0, this.oldUp_, 0, 3);
        System.arraycopy(this.oldEye_, 0, this.oldCamera_, 0, 3);
        System.arraycopy(this.oldLook_, 0, this.oldCamera_, 3, 3);
        System.arraycopy(this.oldUp_, 0, this.oldCamera_, 6, 3);

        boolean updated=false;
        if (eye_diff>1.0E-10d) {
            updated=true;
            System.arraycopy(eye_pt, 0, this.eyePoint, 0, 3);
            this.firePropertyChange("eyePoint", this.oldEye_, this.eyePoint);

        }
        if (look_diff>1.0E-10d) {
            updated=true;
            System.arraycopy(look_pt, 0, this.lookPoint, 0, 3);
            this.firePropertyChange("lookPoint", this.oldLook_, this.lookPoint);

        }
        if (up_diff>1.0E-10d) {
            updated=true;
            System.arraycopy(up, 0, this.upVector, 0, 3);
            this.firePropertyChange("up", this.oldUp_, this.upVector);
        }

        if (updated) {
            System.arraycopy(this.eyePoint, 0, this.camera_, 0, 3);
            System.arraycopy(this.lookPoint, 0, this.camera_, 3, 3);
            System.arraycopy(this.upVector, 0, this.camera_, 6, 3);


            this.calc_cam();

            this.firePropertyChange("camera", this.oldCamera_, this.camera_);
        }
    }

    /**
     * Exact comparison, so any different value recalculates the camera and fires viewHeight; the
     * voxel vectors pick up the new height at the next initRender.
     */
    @Override
    public void setViewHeight(double vh) {
        if (vh!=this.viewHeight) {
            double oldviewHeight=this.viewHeight;
            this.viewHeight=vh;


            this.calc_cam();


            this.firePropertyChange("viewHeight", oldviewHeight, this.viewHeight);
        }
    }

    @Override
    public double getViewHeight() {
        return this.viewHeight;
    }

    /**
     * Always throws; the ratio follows from the buffer size given to setOutput.
     */
    @Override
    public void setAspectRatio(double ar) {
        // the aspect ratio is just a derived property of the buffer dimensions
        throw new UnsupportedOperationException("setAspectRatio not supported");
    }

    /**
     * Width over height in floating point, for example 2.0 for 512x256; a zero height gives
     * infinity or NaN.
     */
    @Override
    public double getAspectRatio() {
        return (double)this.getBufferWidth()/this.getBufferHeight();
    }

    /**
     * Fires with a null old value, so listeners are notified, and the new value is the engine's
     * own array. clip must hold at least two values.
     */
    @Override
    public void setViewClip(double[] clip) {

        if ((clip[0]!=this.viewClip[0])||(clip[1]!=this.viewClip[1])) {
            System.arraycopy(clip, 0, this.viewClip, 0, 2);
            this.firePropertyChange("viewClip", null, this.viewClip);
        }

    }

    /**
     * Far clip minus near clip; [-50, 50] gives 100, and a reversed range gives a negative
     * thickness.
     */
    public double getThickness() {
        return this.viewClip[1]-this.viewClip[0];      //   this is the current distance
    }

    @Override
    public double[] getViewClip(double[] clip) {
        if (clip==null) {
            clip=new double[2];
        }
        System.arraycopy(this.viewClip, 0, clip, 0, 2);
        return clip;
    }

    /**
     * Fired on every call; PropertyChangeSupport drops the event when the boxed old and new values
     * are equal.
     */
    @Override
    public void setPerspective(boolean perspective) {
        boolean oldPerspective=this.perspective;
        this.perspective=perspective;
        this.firePropertyChange("perspective", oldPerspective, this.perspective);
    }

    public void setDebug(boolean flag) {
        this.debug=flag;
    }

    @Override
    public boolean isPerspective() {
        return this.perspective;
    }

    public final boolean isDebug() {
        return this.debug;
    }

    /**
     * Adding a monitor twice makes it receive every notification twice; removal drops one
     * occurrence.
     */
    @Override
    public void addTaskMonitor(TaskMonitor tm) {
        this.taskMonitors.add(tm);
    }

    @Override
    public void removeTaskMonitor(TaskMonitor tm) {
        this.taskMonitors.remove(tm);
    }

    /**
     * Monitors are called in registration order on the caller's thread.
     */
    protected void notifyTaskBegin(String taskName, int nsteps) {
        TaskMonitor tm;
        int n=this.taskMonitors.size();
        for (int i=0; i<n; ++i) {
            tm=(TaskMonitor)this.taskMonitors.get(i);
            tm.taskBegin(taskName, nsteps);
        }
    }

    protected void notifyTaskDone(String taskName) {
        TaskMonitor tm;
        int n=this.taskMonitors.size();
        for (int i=0; i<n; ++i) {
            tm=(TaskMonitor)this.taskMonitors.get(i);
            tm.taskDone(taskName);
        }
    }

    protected void notifyTaskProgress(String taskName, int step) {
        TaskMonitor tm;
        int n=this.taskMonitors.size();
        for (int i=0; i<n; ++i) {
            tm=(TaskMonitor)this.taskMonitors.get(i);
            tm.taskProgress(taskName, step);
        }
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        this.pcs.removePropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(String property, PropertyChangeListener listener) {
        this.pcs.removePropertyChangeListener(property, listener);
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        this.pcs.addPropertyChangeListener(listener);
    }

    @Override
    public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
        this.pcs.addPropertyChangeListener(property, listener);
    }

    /**
     * Listeners run on the calling thread; PropertyChangeSupport skips the event when old and new
     * are non-null and equal.
     */
    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        this.pcs.firePropertyChange(propertyName, oldValue, newValue);
    }

    /**
     * The primitive overloads box their values so that equality check applies, and an unchanged
     * boolean fires nothing.
     */
    protected void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {
        this.firePropertyChange(propertyName, new Boolean(oldValue), new Boolean(newValue));
    }

    protected void firePropertyChange(String propertyName, int oldValue, int newValue) {
        this.firePropertyChange(propertyName, new Integer(oldValue), new Integer(newValue));
    }

    protected void firePropertyChange(String propName, double oldVal, double newVal) {
        firePropertyChange(propName, new Double(oldVal), new Double(newVal));
    }

    public void addChangeListener(ChangeListener cl) {
        // A listener is stored only once; listeners are notified in the order they were added.
        this.changeListeners.add(cl);
    }

    public void removeChangeListener(ChangeListener cl) {
        this.changeListeners.remove(cl);
    }

    /**
     * Listeners are called synchronously in insertion order. Adding or removing a change listener
     * from inside stateChanged makes the set's iterator throw ConcurrentModificationException.
     */
    protected final void notifyChange() {
        ChangeEvent ce=new ChangeEvent(this);
        for (Iterator i=this.changeListeners.iterator(); i.hasNext(); ) {
            ((ChangeListener)i.next()).stateChanged(ce);
        }
    }

    /**
     * Here repainting is only a change notification; listeners decide what to redraw.
     */
    @Override
    public void repaint() {
        this.notifyChange();
    }

    /**
     * Auto repaint is always reported as off, and setAutoRepaint ignores its flag.
     */
    @Override
    public boolean isAutoRepaint() {
        return false;
    }

    @Override
    public void setAutoRepaint(boolean flag) {
        // no implementation required
    }

    /**
     * Returns this engine when the named class or interface is one of its supertypes, otherwise
     * null; an unknown class name also gives null.
     */
    @Override
    public Capable getCapable(String className) {
        Capable capable=null;
        try {
            Class thisClass=this.getClass();
            Class capableClass=Class.forName(className);
            if (capableClass.isAssignableFrom(thisClass) && capableClass.isInstance(this)) {
                capable=this;
            }
        } catch (ClassNotFoundException e) {
            capable=null;
        }
        return capable;
    }

    /**
     * Set by subclasses and by setVolumeModel around a model swap.
     */
    protected final void setT3DReady(boolean ready) {
        this.t3dReady=ready;
    }

    @Override
    public final boolean isT3DReady() {
        return this.t3dReady;
    }

    /**
     * Relays change events from watched volume models to this engine's own change listeners.
     */
    @Override
    public void stateChanged(ChangeEvent ce) {
        this.notifyChange();
    }

    /**
     * Returns a copy, so callers such as configureInitialCamera can rotate it freely.
     */
    public double[] getInitialUp(){
        double[] dupinit=new double[3];
        System.arraycopy(this.initialUp, 0, dupinit, 0, 3);
        return dupinit;
    }

    /**
     * Copies the first three values; they take effect the next time volume 0 is loaded.
     */
    public void setInitialUp(double[] upinit){
        System.arraycopy(upinit, 0, this.initialUp, 0, 3);
    }

    public double[] getInitialView(){
        double[] viewinit=new double[3];
        System.arraycopy(this.initialView, 0, viewinit, 0, 3);
        return viewinit;
    }

    public void setInitialView(double[] viewinit){
        System.arraycopy(viewinit, 0, this.initialView, 0, 3);
    }

    /**
     * The internal depth array for subclasses, null until setOutput allocates it.
     */
    protected final float[] getDepthBuffer() {
        return this.depth_buffer;
    }
    
    /**
     * Copies output.length floats from the start, so output must not be longer than the depth
     * buffer; nothing is written when there is no depth buffer.
     */
    @Override
    public void getDepthBuffer(float[] output) {
        if (this.depth_buffer!=null) {
            System.arraycopy(this.depth_buffer, 0, output, 0, output.length);
        }
    }
    /**
     * Copies a region of three-float depth entries, row by row, into a packed output of rw*rh*3
     * floats. With outWidth 512, rx 10, ry 20 and rw 4, source row 20 starts at 20*3*512=30720,
     * its first copied pixel starts at 30750, and output row k starts at k*12.
     */
    @Override
    public void getDepthBuffer(float[] output, int rx, int ry, int rw, int rh) {
        if (this.depth_buffer!=null) {
            for (int j=ry,k=0; j<(ry+rh); ++j,++k) {
                int source_base=j*3*this.outWidth;
                int output_base=k*3*rw;
                for (int i=rx,l=0; i<(rx+rw); ++i,++l) {
                    output[output_base+3*l]=this.depth_buffer[source_base+3*i];
                    output[output_base+3*l+1]=this.depth_buffer[source_base+3*i+1];
                    output[output_base+3*l+2]=this.depth_buffer[source_base+3*i+2];
                }
            }
        }
    }

    /**
     * Handled only when the event is VOLUME_SLICE, the slice list is non-empty and volume 0 is
     * loaded; everything else is ignored.
     */
    @Override
    public void propertyChange(PropertyChangeEvent pce) {
        // the base render engine listens to certain events from the volumeModel
        if (pce.getPropertyName().equals("VOLUME_SLICE")) {
            int[] newSlices=(int[])pce.getNewValue();
            XjVolumeInfo volume=this.getVolume();
            if (newSlices!=null && newSlices.length>0 && volume!=null) {
                // find the affected region of the render buffer
                int outW=this.getBufferWidth();
                int outH=this.getBufferHeight();

                // Only the first and last slices are used to compute the
                // dirty region.  This code takes the BBOX affected by the
                // slice range in voxel space and maps it to a bounding
                // rectangle in display space.
                //
                int zmin = newSlices[0];
                // The first and last entries are taken as the low and high slice of the changed
                // range.
                int zmax = newSlices[newSlices.length-1];
                int[] volSize = volume.getVolumeDimensions(null);


                // Obtain the screen bounding rectangle by
                // running the slice region corners through the
                // transformation.
                //
                double[] c0 = new double[]{0.0d,0.0d,(double)zmin,1.0d};
                // Opposite corners of the slab, (0,0,zmin) and (dimX,dimY,zmax) in voxel units,
                // with a 1 in the fourth slot; transform reads and writes only the first three
                // values.
                double[] c1 = new double[]{(double)volSize[0],(double)volSize[1],(double)zmax,1.0d};
                double[] c0_disp = new double[4];
                double[] c1_disp = new double[4];
                // compute the corners in the display space screen (voxel 1000 -> display 1002)
                this.transform(c0, 1000, c0_disp,  1002);
                this.transform(c1, 1000, c1_disp,  1002);

                double xmin = Math.min(c0_disp[0], c1_disp[0]);
                double ymin = Math.min(c0_disp[1], c1_disp[1]);
                double xmax = Math.max(c0_disp[0], c1_disp[0]);
                double ymax = Math.max(c0_disp[1], c1_disp[1]);

                this.dirtyRegion.x = (int)Math.floor(xmin);
                this.dirtyRegion.y = (int)Math.floor(ymin);
                // Four pixels of padding are added, then the rectangle is clipped at the right and
                // bottom edges of the buffer. Display x 100.3..300.7 and y 50.2..250.9 give x 100,
                // y 50, and width and height 205. In a 256-pixel-wide buffer the width becomes
                // 256-100=156.
                int w = (int) Math.ceil(xmax-xmin+4.0d);
                int h = (int) Math.ceil(ymax-ymin+4.0d);
                // adjust to avoid overflowing the
                // confines of the output screen.
                int xe = Math.min(this.dirtyRegion.x+w, outW);
                int ye = Math.min(this.dirtyRegion.y+h, outH);
                this.dirtyRegion.width = xe-this.dirtyRegion.x;
                this.dirtyRegion.height = ye-this.dirtyRegion.y;

                // The event carries the engine's own rectangle, which later updates overwrite.
                this.firePropertyChange("OUTPUTBUFFER_PROPERTY", null, this.dirtyRegion);


            }
        }
    }

    /**
     * Returned by reference; setOutput, calc_cam and slice events all overwrite it.
     */
    protected Rectangle getDirtyRegion() {
        return this.dirtyRegion;
    }

    /**
     * The engine is a TaskMonitor but ignores these callbacks.
     */
    @Override
    public void taskBegin(String taskName, int steps) {
    }

    @Override
    public void taskDone(String taskName) {
    }

    @Override
    public void taskProgress(String taskName, int step) {
    }

    @Override
    public void taskFailed(String taskName, String msg, Exception ex) {
    }

    /**
     * Parses a policy of the form hw,sw. With profile, sw picks one of three bundled XML resources
     * found beside MultipassPolicy; with file, sw is a file path. Unknown values or a missing file
     * give null. Fewer than two comma-separated tokens make StringTokenizer throw
     * NoSuchElementException. The caller owns the returned stream and must close it.
     */
    protected static InputStream mpassInputStream(String mpassPolicy) {
        String hwPolicy, swPolicy;
        StringTokenizer policy=new StringTokenizer(mpassPolicy, ",");
        hwPolicy=policy.nextToken();
        swPolicy=policy.nextToken();
        InputStream mpass=null;
        // Logs the chosen policy to standard error on every call.
        System.err.println("T3DBaseRenderEngine: Loading multipass policy=["+hwPolicy+","+swPolicy+"]");
        if (hwPolicy.equalsIgnoreCase("profile")) {
            if (swPolicy.equalsIgnoreCase("local")) {
                mpass=MultipassPolicy.class.getResourceAsStream("local_mpass.xml");
            }      else if (swPolicy.equalsIgnoreCase("remotefast")) {
                mpass=MultipassPolicy.class.getResourceAsStream("remotefast_mpass.xml");
            }      else if (swPolicy.equalsIgnoreCase("remoteslow")) {
                mpass=MultipassPolicy.class.getResourceAsStream("remoteslow_mpass.xml");
            }
        }      else if (hwPolicy.equalsIgnoreCase("file")) {
            try {
                mpass=new FileInputStream(swPolicy);
            } catch (FileNotFoundException e) {
                mpass=null;
            }
        }
        return mpass;
    }
}
