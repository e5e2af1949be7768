package com.ge.med.idc;

/**
 * A per-pixel program run over the rendered layers of a view before display.
 */
public interface XjFragmentProgram {

    /**
     * @param inputs the input buffers, one per layer
     * @param width buffer width
     * @param height buffer height
     * @param output the buffer to write the result into
     */
    public void execute(Object[] inputs, int width, int height, Object output);
}
