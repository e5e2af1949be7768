package com.ge.med.idc;

/**
 * A renderer that a MultipassAlgorithm drives pixel by pixel: the algorithm picks the pixels of
 * each pass and asks the renderer to render them, each worker thread with its own thread data.
 */
public interface IterativeRenderer extends RenderBufferOwner {

    /** @return data that one render thread keeps for itself, handed back on every call */
    public Object createThreadData();

    /** @return true while the render parameters have changed since the pass began */
    public boolean isRenderChange();

    public int getNumOutputLayers();

    /**
     * Renders the pixel (x, y) of the pixel buffer.
     *
     * @return the rendered pixel value
     */
    public int renderPixel(int zStep, int volumeIndex, int x, int y, Object threadData);

    /**
     * Renders every xStep-th pixel of every yStep-th row of the width x height block at (x, y)
     * into the pixel buffer.
     */
    public void renderPixels(int zStep, int volumeIndex, int x, int y, int width, int height, int xStep, int yStep,
            Object threadData);
}
