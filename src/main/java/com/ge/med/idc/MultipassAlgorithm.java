package com.ge.med.idc;

import java.awt.Rectangle;

/**
 * Interface that allows arbitrary algorithms to be connected to an
 * IterativeRenderer instance. The IterativeRenderer is linked to the
 * algorithm through a call to setT3DIRenderer(), and at the appropriate time
 * during the render loop a call to {@link #render render} in this interface
 * performs the actual work.
 */

public interface MultipassAlgorithm {
    /**
     * Status value that render returns to report a cancelled render rather than a completed one.
     * It is a shared public constant, so every implementation and every caller checking the result
     * must use this exact value. Any other negative number is not defined here to mean
     * cancellation. Changing the value changes the contract for all implementations at once.
     */
    public static final int T3D_RENDERCANCEL = -99999;

    /**
     * Performs the render operation for this user-supplied multipass algorithm.
     * 
     * @param rect
     *            Region to be rendered. This method is called several times
     *            with varying render rectangle para meters, and the overall
     *            bounds of the render operation is the union bounding box of
     *            all the rectangles over all the passes.
     * @param pass
     *            Render pass for which the rendering operation is being
     *            performed.
     * @param maxpass
     *            Total number of render passes into which the whole rendering
     *            operation has been broken up.
     * @return the render status; {@link #T3D_RENDERCANCEL} signals a
     *         cancelled render
     */
    public int render(Rectangle rect, int pass, int maxpass);

    /**
     * Instructs the RenderingPlugin to provide a solid end of pass fill for the
     * rectangular region specified. The region specified is purely in terms of
     * pixels, so implementations can set the value of the pixels directly in
     * memory. This method is called at the end of each render pass.
     * 
     * @param rect
     *            Rectangle describing the region to be filled
     * @param pass
     *            current render pass
     * @param maxpass
     *            total number of render passes
     */
    public void fill(Rectangle rect, int pass, int maxpass);

    /**
     * Provides access semantics for the IterativeRenderer instance associated
     * with this MultipassRenderer. This allows on to access the capabilities of
     * the multipass image renderer without having to be specific about the type
     * of object for which the multipass renderer is being ocnfigured.
     * 
     * @param r the IterativeRenderer to associate with this algorithm
     */

    public void setT3DIRenderer(IterativeRenderer r);

    /**
     * Returns the currently installed IterativeRenderer instance. This method
     * will return null if no renderer has yet been supplied.
     * 
     * @return the installed IterativeRenderer
     */

    public IterativeRenderer getT3DIRenderer();

    /**
     * Provides a textual description of the multipass algorithm supported by
     * this instance. Used to allow instances to be shown and the appropriate
     * one selected/identified by name in GUI situations.
     * 
     * @return the descriptive name of the algorithm
     */
    public String getDescriptor();

}
