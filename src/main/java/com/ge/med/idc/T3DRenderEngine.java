package com.ge.med.idc;

import javax.swing.event.ChangeListener;

/**
 * This interface contains messages that control volume rendering in some form of 3D graphis environment such as
 * opengl, Java3D, or a software rendering context.
 */

public interface T3DRenderEngine extends RenderEngine, T3DCapable, T3DRenderStyleCapable, T3DDepthCapable, T3DDepthBufferCapable, ChangeListener {

    /**
     * constant used by
     * @see T3DRenderEngine#transform
     * for volume coordinates
     * 
     */
    public final static int VOLUME_COORDS = 1000;

    /**
     * constant used by
     * @see T3DRenderEngine#transform
     * for RAS coordinates
     */
    public final static int RAS_COORDS = 1001;

    /**
     * constant used by the render window
     * for display coordinates
     */
    public final static int DISPLAY_COORDS = 1002;

    /**
     * property used by the notifications
     * to set the volume
     * @see T3DRenderEngine#setVolume
     */
    public final static String VOLUME_PROPERTY = "VOLUME_PROPERTY";

    /**
     * property used by the T3DView
     * to register the outputbuffer
     * @see T3DRenderEngine#setOutput
     */
    public final static String OUTPUTBUFFER_PROPERTY = "OUTPUTBUFFER_PROPERTY";

    /**
     * The render process needs an instance of the XjVolume model it may work with. Once the volume is set the render
     * engine can be assumed to be in an initialized state and ready to render. No refresh message is sent with this
     * call.
     *
     * @param vol the volume to render
     */
    public void setVolume(XjVolumeInfo vol);

    /**
     * Returns a reference to the volume currently installed in this T3DRenderEngine instance. The idea here is to
     * allow an indirect means of controlling the volume currently loaded in a T3DRenderEngine. Objects that wish to
     * replace or modify the active volume can do so by indirection.
     *
     * @return reference to the current volume
     */
    public XjVolumeInfo getVolume();

    /**
     * Installs the volume model the T3DRenderEngine works with. Any follow-on processing needs to be handled by the
     * calling object.
     *
     * @param model the volume model
     */
    public void setVolumeModel(XjVolumeModel model);

    /**
     * T3DRenderEnginegets a reference to the VolumeModel it has by this method. Any referencing object receives a
     * reference to the same object, so sharing is possible among multipel T3DRenderEngine instances.
     *
     * @return XjVolumeModel
     */
    public XjVolumeModel getVolumeModel();

    /**
     * Installs a reference to a array of pixel data that the T3DRenderEngine can draw into as a raster buffer. This
     * buffer can be a cached image array or a raster obtained from acommand buffer and shared memory. The goal here
     * is to make a single buffer path that will work for all types of rendering operations. Note: The buffer
     * dimensions are given so that successive tests can ensure a desired buffer size is given.
     *
     * @param Addoff pixel array that the T3DRenderEngine may render into.
     * @param Zbuffr Z buffer array associated with Addoff.
     * @param aWidth 32 bit buffer width
     * @param aHeight 32 bit buffer height
     *
     */
    public void setOutput(int[] Addoff, short[] Zbuffr, int aWidth, int aHeight);

	 /**
 	 * setOverlay sets just the CLUT overlay buffer for the renderengine, if the overlay buffer is maintained in user memory.
 	 * It allows the overlay to be replaced without supplying the output buffer again.
 	 *
 	 * @param Clutbuff the clut buffer.
 	 * @see T3DRenderEngine#setOutput
 	 */
	 public void setOverlay(short[] Clutbuff);

    /**
     * Performs 3D point transformations. Transforms a 3D point supplied in some coordinate system(volume or display)
     * to a specified target coordinate system. This is useful when converting points to some world coordinate space
     * to be displayed in some other modality context.It can also be used to locate points in a volume that correspond
     * to selection operations performed in screen space. The destination point can legitimately be the same as the
     * supplied one. Note: All coordinates are assumed to contain (X,Y,Z) values - the function always transforms
     * 3-element vectors.
     *
     * @param srcpnts array of source coordinates in an array, where (X,Y,Z) order is assumed.
     * @param srccoordsys source coord. system: #VOLUME_COORDS, #RAS_COORDS or #DISPLAY_COORDS
     * @param destpnts a pre-allocated array where the destination coordinate values should be deposited. Indexed in (X,Y,Z) order.
     * @param dstcoordsys destination coord. system: #VOLUME_COORDS, #RAS_COORDS or #DISPLAY_COORDS
     */
    public void transform(double[] srcpnts, int srccoordsys, double[] destpnts, int dstcoordsys);

    /**
     * Returns a reference to to a matrix that can perform coordinate transformations between the given coordinate
     * systems. The matrix that is returned from one call can be supplied as an argument to a subsequent call.  This
     * allows matrices to be imported and exported from the renderer.
     *
     * @param srccoordsys source coordinate system
     * @param dstcoordsys destination coordinate system
     * @param xform matrix to use for the result
     * @return the transformation matrix
     */
    public double[] getTransform(int srccoordsys, int dstcoordsys, double[] xform);

    /**
     * Incorporates a new volume into the existing rendering operation, so that multiple volumes can be composited into
     * a single rendered view. Note: When the volume is added the rendering is initialized, but not refreshed.  A
     * separate call to setRenderStyle() is required to make the volume dislplayed. Note also that the renderstyle
     * currently in effect has a distinct multiple volume mode.  This needs to be configured separately.
     *
     * @param vol the volume to add
     * @return int
     */
    public int addVolume(XjVolumeInfo vol);
	     
    /**
     * addVolumeModel
     *
     * @param vmod VolumeModel
     * @return int
     */
    public int addVolumeModel(XjVolumeModel vmod);

    /**
     * setVolume
     *
     * @param vol XjVolumeInfo
     * @param i int
     */
    public void setVolume(XjVolumeInfo vol, int i);

    /**
     * setVolumeModel
     *
     * @param vmod VolumeModel
     * @param i int
     */
    public void setVolumeModel(XjVolumeModel vmod, int i);

    /**
     * removeVolumeModel
     *
     * @param i int
     * @return int
     */
    public int removeVolumeModel(int i);

    /**
     * getVolumeModel
     *
     * @param i int
     * @return VolumeModel
     */
    public XjVolumeModel getVolumeModel(int i);

    /**
     * getNumVolumes
     *
     * @return int
     */
    public int getNumVolumes();

	 	 /**
     * Clears a volume (3D) sized region of pixels.
     * 
     * @param x X-index of the origin of the volume region.
     * @param y Y-index of the origin of the volume region.
     * @param z Z-index of the origin of the volume region.
     * @param dimx X dimension of the region to be cleared.
     * @param dimy Y dimension of the region to be cleared.
     * @param dimz Z dimension of the region to be cleared.
     */
	 public void clearPixels(int x, int y, int z, int dimx, int dimy, int dimz);
	 	 

	 /**
 	  * Returns the initial up vector used for the volume when no other up vector is known.
 	  * @return initial up vector
 	  */
	 double [] getInitialUp();

	 /**
 	  * Sets the initial up vector used for the volume when no other up vector is known.
 	  * @param upvec initial up vector
 	  */   
	 void setInitialUp(double [] upvec);

	 /**
 	  * Returns the initial view vector used for the volume when no other view vector is known.
 	  * @return initial view vector
 	  */
	 double [] getInitialView();

	 /**
 	  * Sets the initial view vector used for the volume when no other view vector is known.
 	  * @param viewvec initial view vector
 	  */
 	  void setInitialView(double [] viewvec);

	 /**
 	  * Returns the color the output buffer is cleared to.
 	  * @return background pixel value
 	  */
	 int getBackgroundColor();

	 /**
 	  * Tells whether a volume is installed and the engine can render.
 	  * @return true when ready to render
 	  */
	 boolean isT3DReady();

	 /**
 	  * Releases what the engine keeps for the volume model at the given index before it is replaced.
 	  * @param i int
 	  */
	 void cleanVolumeModel(int i);
  }
