/*
 * Mirrors a render engine that runs on the server. Camera, style, volume and output settings are
 * kept locally through the base engine and are also sent over one connection as command codes.
 * Each render pass is fetched from the server as a pixel buffer and decoded into the local output.
 * Construction asks the server for its fill algorithm classes, its render styles and its current
 * style. initRender sends the view and starts the server render, and after that renderPass is
 * called pass by pass. The per-pixel render methods do nothing, since no pixels are computed on
 * the client.
 */
package com.ge.med.terra.jami.j3d.remote;

import com.ge.med.idc.IterativeRenderer;
import com.ge.med.idc.MultipassAlgorithm;
import com.ge.med.idc.XjVolumeInfo;
import com.ge.med.idc.XjVolumeModel;
import com.ge.med.terra.jami.ParallelTaskManager;
import com.ge.med.terra.jami.j3d.T3DBaseRenderEngine;
import com.ge.med.terra.jami.remote.RmCommand;
import com.ge.med.terra.jami.remote.RmPixelBuffer;
import com.ge.med.terra.jami.remote.RmRenderConnection;
import com.ge.med.terra.jami.remote.RmRenderSession;
import com.ge.med.terra.jami.remote.session.XmRemoteVolume;

import java.awt.Rectangle;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Client-side 3D engine: camera, style and volumes are kept here as in any T3D engine, while the
 * rendering runs on the server (an RmServer3DEngine) and the passes come back as pixel buffers.
 * Volumes must live on the server (RmRenderSession.getRemoteData("volume", path)).
 */
public class RmClient3DEngine extends T3DBaseRenderEngine implements IterativeRenderer {

  /**
   * Each request to the server engine is identified by one of these codes.
   */
  private static final byte SUPPORTED_MPASS_CMD = 1;
  private static final byte RENDER_STYLES_CMD = 2;
  private static final byte SET_OUTPUT_CMD = 3;
  private static final byte SET_VOLUME_CMD = 4;
  private static final byte SET_VIEW_CMD = 5;
  private static final byte BEGIN_RENDER_CMD = 6;
  private static final byte RENDER_STYLE_CMD = 7;
  private static final byte RAS_COORDS_CMD = 8;

  private RmRenderConnection rconnection = null;
  /**
   * This task manager is only handed to the fill algorithms that take one; the engine itself does
   * not render with it.
   */
  private ParallelTaskManager tp = new ParallelTaskManager();
  private ClientMultipass client_mp = null;
  private String[] renderStyles = null;

  public RmClient3DEngine(RmRenderSession session, String engineClass) {
    rconnection = session.createConnection("3D", new String[] {engineClass});
    if (rconnection == null)
      throw new RuntimeException("Invalid 3D-remote engine: " + engineClass + ", cannot create connection.");
    // The commands flagged true return a reply, used here in turn: the fill algorithm classes,
    // then the style names, then the current style.
    client_mp = new ClientMultipass((Class[]) rconnection.execute(
        new RmCommand(SUPPORTED_MPASS_CMD, null, true)));
    renderStyles = (String[]) rconnection.execute(new RmCommand(RENDER_STYLES_CMD, null, true));
    // starts in the server engine's style
    setRenderStyle((String) rconnection.execute(new RmCommand(RENDER_STYLE_CMD, null, true)));
  }

  public void dispose() {
    rconnection.close();
  }

  public void setVolume(XjVolumeInfo volume, int iVol) {
    setVolumeModel((volume == null) ? null : new VolumeModel(volume), iVol);
  }

  /**
   * The server engine gets the same volume, by its server data id.
   */
  public void setVolumeModel(XjVolumeModel model, int iVol) {
    // Stays -1 for a null model, so a null model is still sent to the server, as id -1.
    int id = -1;
    if (model != null) {
      // The check comes before any command is sent, so a volume not held on the server leaves both
      // the server and the local state unchanged.
      if (!(model.getVolume() instanceof XmRemoteVolume))
        throw new IllegalArgumentException("RmClient3DEngine renders volumes loaded on the server only");
      id = ((XmRemoteVolume) model.getVolume()).getDataId();
    }
    rconnection.execute(new RmCommand(SET_VOLUME_CMD, new Object[] {new Integer(id), new Integer(iVol)}));
    super.setVolumeModel(model, iVol);
  }

  public String getModality(int iVol) {
    XjVolumeModel model = getVolumeModel(iVol);
    Object modality = (model != null) ? model.getVolume().getValue(0x8, 0x60) : null;
    // A missing model, a missing value or a non-string value all give "XX".
    return (modality instanceof String) ? ((String) modality).trim() : "XX";
  }

  public String[] getSupportedRenderStyles() {
    return renderStyles;
  }

  public void setOutput(int[] rgb_buff, short[] lum_buff, int outWidth, int outHeight) {
    super.setOutput(rgb_buff, lum_buff, outWidth, outHeight);
    rconnection.execute(new RmCommand(SET_OUTPUT_CMD,
        new Object[] {new Integer(outWidth), new Integer(outHeight)}));
  }

  public double[] getRASCoords(int x, int y, double[] ras) {
    double[] r = (double[]) rconnection.execute(new RmCommand(RAS_COORDS_CMD,
        new Object[] {new Integer(x), new Integer(y)}, true));
    // A null reply returns null without touching ras; otherwise only the first three values of the
    // reply are copied.
    if (r == null)
      return null;
    if (ras == null)
      ras = new double[3];
    System.arraycopy(r, 0, ras, 0, 3);
    return ras;
  }

  /**
   * Sends the view to the server and starts its render of all outputs.
   */
  public void initRender() {
    super.initRender();
    // The view goes in one command after super.initRender, so the server gets the camera and style
    // that the base engine holds at that moment.
    rconnection.execute(new RmCommand(SET_VIEW_CMD, new Object[] {getEyePoint(null),
        getLookPoint(null), getUp(null), new Double(getViewHeight()), getViewClip(null),
        new Boolean(isPerspective()), getRenderStyle()}));
    // The server render is started only after the view command.
    rconnection.execute(new RmCommand(BEGIN_RENDER_CMD, null, true));
  }

  /**
   * Fetches the pixels of a pass of the server render. Returns the passes left, or
   * T3D_RENDERCANCEL when the server rendered nothing.
   */
  public int renderPass(int output, int pass) {
    RmPixelBuffer rpb = rconnection.render(output, pass, (byte) 55);
    if (rpb == null)
      return MultipassAlgorithm.T3D_RENDERCANCEL;
    // The id of the algorithm the server used for this pass selects the local filler, so fill
    // repeats the server's gap filling on the decoded pixels.
    client_mp.fillerIdx = rpb.mpAlgorithmId;
    rpb.decodeMultipass(this);
    return rpb.remainingPasses;
  }

  public void render(int output) {
    this.initRender();
    // renderPass does all the work; the loop stops once it returns no more than 0.
    for (int pass = 0; renderPass(output, pass) > 0; pass++)
      ;
  }

  public MultipassAlgorithm getMultipassAlgorithm(int id) {
    // Every id maps to the one client multipass, which forwards passes to the server.
    return client_mp;
  }

  public MultipassAlgorithm[] getSupportedMultipassAlgorithms() {
    return new MultipassAlgorithm[] {client_mp};
  }

  public Object createThreadData() {
    return null;
  }

  public boolean isRenderChange() {
    return false;
  }

  /**
   * Pixels are computed on the server, so the per-pixel entry points return 0 or do nothing.
   */
  public int renderPixel(int zStep, int volumeIndex, int x, int y, Object threadData) {
    return 0;
  }

  public void renderPixels(int zStep, int volumeIndex, int x, int y, int width, int height, int xStep, int yStep,
      Object threadData) {
  }

  /**
   * Runs the passes on the server and fills the gaps of each pass here, with the fill algorithm
   * the server used.
   */
  private class ClientMultipass implements MultipassAlgorithm {
    /**
     * Starts as the outer engine; setT3DIRenderer only changes what getT3DIRenderer returns.
     */
    private IterativeRenderer renderer = RmClient3DEngine.this;
    private MultipassAlgorithm[] filler;
    /**
     * Stays -1 until the first pass is fetched, so fill does nothing before then.
     */
    private int fillerIdx = -1;

    ClientMultipass(Class[] fillers) {
      filler = new MultipassAlgorithm[fillers.length];
      // Slots keep the order of the server's class list, because the algorithm id of each pass
      // buffer indexes into it.
      for (int i = 0; i < fillers.length; i++) {
        try {
          try {
            // A filler gets the shared task manager when its class has such a constructor,
            // otherwise the no-argument one. A class that cannot be made is reported and leaves a
            // null slot, which fill skips.
            filler[i] = (MultipassAlgorithm) fillers[i].getConstructor(new Class[] {ParallelTaskManager.class})
                .newInstance(new Object[] {tp});
          }
          catch (NoSuchMethodException ex) {
            filler[i] = (MultipassAlgorithm) fillers[i].getConstructor(new Class[0]).newInstance(new Object[0]);
          }
          filler[i].setT3DIRenderer(RmClient3DEngine.this);
        }
        catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }

    public int render(Rectangle area, int output, int pass) {
      // The area is not passed on; only the output and the pass go to the server.
      return renderPass(output, pass);
    }

    public void fill(Rectangle area, int output, int pass) {
      if (fillerIdx >= 0 && filler[fillerIdx] != null)
        filler[fillerIdx].fill(area, output, pass);
    }

    public void setT3DIRenderer(IterativeRenderer renderer) {
      this.renderer = renderer;
    }

    public IterativeRenderer getT3DIRenderer() {
      return renderer;
    }

    public String getDescriptor() {
      return getClass().getName();
    }
  }

  /**
   * The client's model of a server volume.
   */
  private static class VolumeModel implements XjVolumeModel {
    private XjVolumeInfo volume;
    private PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    /**
     * A linked set keeps listeners in the order they were added and ignores a listener added
     * twice.
     */
    private Set changeListeners = new LinkedHashSet();
    private Map clientProperties = new HashMap();

    VolumeModel(XjVolumeInfo volume) {
      this.volume = volume;
    }

    public XjVolumeInfo getVolume() {
      return volume;
    }

    public void addChangeListener(ChangeListener l) {
      changeListeners.add(l);
    }

    public void removeChangeListener(ChangeListener l) {
      changeListeners.remove(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
      pcs.removePropertyChangeListener(l);
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
      pcs.addPropertyChangeListener(l);
    }

    public void addPropertyChangeListener(String name, PropertyChangeListener l) {
      pcs.addPropertyChangeListener(name, l);
    }

    public void voxelsChanged() {
      // The old value is null, so PropertyChangeSupport fires even though the volume object is
      // unchanged. The change listeners then run in the order they were added.
      pcs.firePropertyChange(VOXELS_PROPERTY, null, volume);
      ChangeEvent e = new ChangeEvent(this);
      for (Iterator it = changeListeners.iterator(); it.hasNext(); )
        ((ChangeListener) it.next()).stateChanged(e);
    }

    public void putClientProperty(Object key, Object value) {
      clientProperties.put(key, value);
    }

    public Object getClientProperty(Object key) {
      return clientProperties.get(key);
    }
  }
}
