package com.ge.med.terra.jami.remote.session;

import com.ge.med.terra.jami.XpLog;
import com.ge.med.terra.jami.remote.RmRenderConnection;
import com.ge.med.terra.jami.remote.RmRenderSession;
import com.ge.med.terra.tap.util.clientServer.XmSession;

import java.util.logging.Level;

/**
 * A render session with an XmServer.
 */
public class XmRenderSession implements RmRenderSession {

  private XmSession session = null;

  public XmRenderSession(String host, int port) {
    session = new XmSession(host, port);
  }

  /**
   * "2D" and "3D" engines are served; a failure on the server gives null.
   */
  public RmRenderConnection createConnection(String type, String[] args) {
    try {
      if ("2D".equals(type))
        return new XmRenderConnection(session, args);
      if ("3D".equals(type))
        return new XmRender3DConnection(session, args);
      return null;
    }
    catch (RuntimeException e) {
      XpLog.logger().log(Level.WARNING, "XmRenderSession: cannot create " + type + " engine", e);
      return null;
    }
  }

  /**
   * {"volume", folder} loads the first series of a folder on the server as a volume.
   */
  public Object getRemoteData(String[] args) {
    if ("volume".equals(args[0]))
      return new XmRemoteVolume(session, args[1]);
    return null;
  }

  public void close() {
    session.close();
  }
}
