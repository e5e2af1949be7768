/*
 * Client and server halves of a remote 3D engine in one class. The client constructor asks the
 * server to create the engine, execute forwards commands as a serialized {id, args} pair, and
 * render asks for the bytes of one pass and decodes them. On the server, createEngine must run
 * first, because execute and render use the engine and threadRender it creates. render also uses
 * the key stored by the begin render command (6), which stays 0 until that command runs.
 */
package com.ge.med.terra.jami.remote.session;

import com.ge.med.idc.MultipassAlgorithm;
import com.ge.med.idc.XjVolumeInfo;
import com.ge.med.terra.jami.CodecUtils;
import com.ge.med.terra.jami.j3d.J3DRenderEngine;
import com.ge.med.terra.jami.j3d.remote.RmServer3DEngine;
import com.ge.med.terra.jami.remote.RmCommand;
import com.ge.med.terra.jami.remote.RmPixelBuffer;
import com.ge.med.terra.jami.remote.RmPixelBufferCodec;
import com.ge.med.terra.jami.remote.RmRenderConnection;
import com.ge.med.terra.jami.remote.RmServerDataManager;
import com.ge.med.terra.jami.remote.RmServerThreadRender;
import com.ge.med.terra.jami.remote.codec.PassThruPBCodec;
import com.ge.med.terra.tap.util.clientServer.XmBasicService;
import com.ge.med.terra.tap.util.clientServer.XmSession;

/**
 * A 3D render connection run through an XmSession. Commands travel serialized; the server twin
 * runs them on an RmServer3DEngine whose passes an RmServerThreadRender renders and encodes.
 *
 * @see com.ge.med.terra.jami.j3d.remote.RmClient3DEngine
 */
public class XmRender3DConnection extends XmBasicService implements RmRenderConnection {

  private static final byte CREATE_CMD = 0;
  private static final byte EXECUTE_CMD = 1;
  private static final byte RENDER_CMD = 2;

  private RmPixelBufferCodec codec = new PassThruPBCodec();
  /**
   * One buffer is decoded into on every render, so each call returns the same object and
   * overwrites the pixels of the previous answer.
   */
  private RmPixelBuffer pixbuff = new RmPixelBuffer();

  // server side
  private RmServer3DEngine engine = null;
  private RmServerThreadRender threadRender = null;
  private int renderKey = 0;

  public XmRender3DConnection() {
    setMethods(new String[] {"createEngine", "execute", "render"});
  }

  /**
   * Creates the server engine named by args[0].
   */
  public XmRender3DConnection(XmSession session, String[] args) {
    this();
    installInto(session);
    byte[] b = new byte[CodecUtils.getStringLengthInBytes(args[0])];
    CodecUtils.putString(b, 0, args[0]);
    try {
      // When the server refuses the engine, the service is uninstalled before the exception is
      // rethrown, so a failed constructor leaves nothing installed in the session.
      callSync(CREATE_CMD, b);
    } catch (RuntimeException e) {
      uninstall();
      throw e;
    }
  }

  public Object execute(RmCommand cmd) {
    byte[] ret = callSync(EXECUTE_CMD, CodecUtils.objectToBytes(
        new Object[] {new Byte(cmd.getCommandId()), cmd.getArgs()}));
    return CodecUtils.bytesToObject(ret);
  }

  /**
   * Fetches the pixels of a pass of the current server render (renderType is not used: the
   * server renders progressively). Null when the server rendered nothing for the pass.
   */
  public RmPixelBuffer render(int output, int pass, byte renderType) {
    // Two ints, output at offset 0 and pass at offset 4, which the server's render reads back.
    byte[] args = new byte[8];
    CodecUtils.putInt(args, 0, output);
    CodecUtils.putInt(args, 4, pass);
    byte[] ret = callSync(RENDER_CMD, args);
    if (ret == null)
      return null;
    codec.decode(ret, 0, pixbuff);
    return pixbuff;
  }

  public void close() {
    uninstall();
  }

  // server side

  public byte[] createEngine(byte[] args) {
    String name = CodecUtils.getString(args, 0);
    // Only the J3DRenderEngine class name is accepted; any other name makes the create command
    // fail.
    if (!J3DRenderEngine.class.getName().equals(name))
      throw new IllegalArgumentException("no remote engine " + name);
    engine = new RmServer3DEngine();
    threadRender = new RmServerThreadRender(engine);
    return null;
  }

  public byte[] execute(byte[] args) {
    Object[] cmd = (Object[]) CodecUtils.bytesToObject(args);
    Object[] a = (Object[]) cmd[1];
    Object result = null;
    switch (((Byte) cmd[0]).byteValue()) {
      case 1: // supported multipass algorithms
        MultipassAlgorithm[] supported = engine.getSupportedMultipassAlgorithms();
        // The classes of the algorithms are returned rather than the algorithm objects themselves.
        Class[] classes = new Class[supported.length];
        for (int i = 0; i < supported.length; i++)
          classes[i] = supported[i].getClass();
        result = classes;
        break;
      case 2: // render styles
        result = engine.getSupportedRenderStyles();
        break;
      case 3: // output size
        int w = ((Integer) a[0]).intValue();
        int h = ((Integer) a[1]).intValue();
        // New colour and luminance arrays of w*h pixels are allocated on every size change.
        engine.setOutput(new int[w * h], new short[w * h], w, h);
        break;
      case 4: // volume by server data id, -1 removes
        int id = ((Integer) a[0]).intValue();
        int iVol = ((Integer) a[1]).intValue();
        // A negative data id removes volume model iVol instead of setting one.
        if (id < 0)
          engine.removeVolumeModel(iVol);
        else
          engine.setVolume((XjVolumeInfo) RmServerDataManager.instance().getDataObject(id), iVol);
        break;
      case 5: // view
        engine.setView(a);
        break;
      case 6: // begin render
        // Kept so that later render requests ask threadRender about this render.
        renderKey = threadRender.beginRender();
        break;
      case 7: // current render style
        result = engine.getRenderStyle();
        break;
      case 8: // RAS coordinates of a display point
        result = engine.getRASCoords(((Integer) a[0]).intValue(), ((Integer) a[1]).intValue(), null);
        break;
      default:
        // Unlisted ids, including 0, fail here.
        throw new IllegalArgumentException("unknown 3D command " + cmd[0]);
    }
    return CodecUtils.objectToBytes(result);
  }

  public byte[] render(byte[] args) {
    // info[0] is the offset and info[1] the length of the encoded pass in threadRender's buffer. A
    // length of 0 means there is nothing to send, which the client turns into a null pixel buffer.
    int[] info = threadRender.requestBufferInfo(renderKey, CodecUtils.getInt(args, 0), CodecUtils.getInt(args, 4));
    if (info[1] == 0)
      return null;
    byte[] ret = new byte[info[1]];
    // Copying makes the answer independent of later writes to the shared buffer.
    System.arraycopy(threadRender.getBuffer(), info[0], ret, 0, info[1]);
    return ret;
  }
}
