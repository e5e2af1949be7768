package com.ge.med.terra.jami.remote;

import com.ge.med.idc.RenderEngine;

/**
 * A render engine run by the server for a remote client.
 */
public interface RmServerEngine extends RenderEngine {

  /**
   * The codec that encodes this engine's pixel buffers for the client.
   */
  public RmPixelBufferCodec getPixelBufferCodec();

  /**
   * Brings the engine's state up to date before a render starts.
   */
  public void syncRender();
}
