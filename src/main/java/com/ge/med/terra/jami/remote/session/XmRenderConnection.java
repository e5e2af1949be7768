/*
 * Carries 2D render commands between a client and a server instance of this service over an
 * XmSession. The client constructor installs the service and asks the server to create an engine.
 * It then routes every command from its Rm2DDispatcher through a synchronous call. The server
 * instance answers through createEngine and processCommand, which run the commands on its own
 * dispatcher.
 */
package com.ge.med.terra.jami.remote.session;

import com.ge.med.terra.jami.CodecUtils;
import com.ge.med.terra.jami.remote.RmCommand;
import com.ge.med.terra.jami.remote.RmPixelBuffer;
import com.ge.med.terra.jami.remote.RmPixelBufferCodec;
import com.ge.med.terra.jami.remote.RmRenderConnection;
import com.ge.med.terra.jami.remote.codec.PassThruPBCodec;
import com.ge.med.terra.jami.render.remote.Rm2DDispatcher;
import com.ge.med.terra.tap.util.clientServer.XmBasicService;
import com.ge.med.terra.tap.util.clientServer.XmSession;

import java.nio.ByteBuffer;

/**
 * A 2D render connection run through an XmSession: the client-side Rm2DDispatcher encodes the
 * commands, this service carries them to its server-side twin, whose Rm2DDispatcher runs them on
 * an RmServer2DEngine.
 */
public class XmRenderConnection extends XmBasicService implements RmRenderConnection {

  /**
   * Indices into the method names set by the no-argument constructor: 0 selects createEngine and 1
   * selects processCommand, so the two orders must stay matched.
   */
  private static final byte CREATE_CMD = 0;
  private static final byte PROCESS_CMD = 1;

  private Rm2DDispatcher dispatcher = null;
  private RmPixelBufferCodec codec = new PassThruPBCodec();
  private RmPixelBuffer pixbuff = new RmPixelBuffer();

  public XmRenderConnection() {
    setMethods(new String[] {"createEngine", "processCommand"});
  }

  /**
   * Creates the server-side engine for the renderer named by args[0].
   */
  public XmRenderConnection(XmSession session, String[] args) {
    this();
    installInto(session);
    // A null or empty args array, or a null args[0], sends an empty renderer name.
    String renderer = (args != null && args.length > 0 && args[0] != null) ? args[0] : "";
    byte[] b = new byte[CodecUtils.getStringLengthInBytes(renderer)];
    CodecUtils.putString(b, 0, renderer);
    try {
      callSync(CREATE_CMD, b);
    } catch (RuntimeException e) {
      // When engine creation fails, the service is removed from the session again before the
      // exception propagates.
      uninstall();
      throw e;
    }
    dispatcher = new Rm2DDispatcher(new Rm2DDispatcher.RemoteCaller() {
      public byte[] call(byte[] buffer, int offset, int length) {
        // Copies only the encoded range, since the buffer may extend beyond the command.
        byte[] cmd = new byte[length];
        System.arraycopy(buffer, offset, cmd, 0, length);
        return callSync(PROCESS_CMD, cmd);
      }
    });
  }

  public Object execute(RmCommand cmd) {
    return dispatcher.remoteCommand(cmd);
  }

  public RmPixelBuffer render(int passId, int layerId, byte renderType) {
    byte[] b = (byte[]) dispatcher.remoteCommand(new RmCommand((byte) 1,
        new Object[] {new Integer(passId), new Integer(layerId), new Byte(renderType)}));
    // Decodes into the single pixbuff field, so each render returns the same object and overwrites
    // the previous pixels.
    codec.decode(b, 0, pixbuff);
    return pixbuff;
  }

  public void close() {
    uninstall();
  }

  // server side

  public byte[] createEngine(byte[] args) {
    // The dispatcher has no remote caller and runs commands on this side; the engine id goes back
    // as a 4-byte int.
    dispatcher = new Rm2DDispatcher(null);
    byte[] ret = new byte[4];
    CodecUtils.putInt(ret, 0, dispatcher.createEngine(CodecUtils.getString(args, 0)));
    return ret;
  }

  public byte[] processCommand(byte[] cmd) {
    ByteBuffer ans = dispatcher.processCommand(cmd);
    if (ans == null)
      return null;
    // Copies from the buffer's position to its limit.
    byte[] ret = new byte[ans.remaining()];
    ans.get(ret);
    return ret;
  }
}
