package com.ge.med.terra.jami.j3d.remote;

import com.ge.med.terra.jami.j3d.J3DRenderEngine;
import com.ge.med.terra.jami.remote.RmPixelBufferCodec;
import com.ge.med.terra.jami.remote.RmServerEngine;
import com.ge.med.terra.jami.remote.codec.PassThruPBCodec;

/**
 * The server-side 3D engine of a remote client. The client's view arrives while a render may
 * still run; it is kept and put in place by syncRender, which the render thread calls before
 * each render.
 *
 * @see RmClient3DEngine
 */
public class RmServer3DEngine extends J3DRenderEngine implements RmServerEngine {

  private RmPixelBufferCodec pbcodec = new PassThruPBCodec();

  /**
   * eye, look, up, view height, view clip, perspective, render style.
   */
  private Object[] view = null;

  public RmPixelBufferCodec getPixelBufferCodec() {
    return pbcodec;
  }

  public synchronized void setView(Object[] view) {
    this.view = view;
  }

  public synchronized void syncRender() {
    if (view == null)
      return;
    setCamera((double[]) view[0], (double[]) view[1], (double[]) view[2]);
    setViewHeight(((Double) view[3]).doubleValue());
    setViewClip((double[]) view[4]);
    setPerspective(((Boolean) view[5]).booleanValue());
    setRenderStyle((String) view[6]);
    view = null;
  }
}
