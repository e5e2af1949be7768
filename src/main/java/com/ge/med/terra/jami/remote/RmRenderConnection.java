package com.ge.med.terra.jami.remote;

/**
 * The client end of one server-side render engine.
 */
public interface RmRenderConnection {

  /**
   * Executes the command on the server engine and returns its answer (null when it has none).
   */
  public Object execute(RmCommand cmd);

  /**
   * Renders on the server and returns the decoded pixel buffer. The two ids become, in this
   * order, the output buffer id and the pass number of the server engine's render command.
   *
   * @param renderType 55 for a progressive (round robin) pass, otherwise a single full pass
   */
  public RmPixelBuffer render(int passId, int layerId, byte renderType);

  public void close();
}
