package com.ge.med.terra.jami.remote;

/**
 * A session with a render server: it opens connections to server-side render engines and
 * fetches data objects that live on the server.
 */
public interface RmRenderSession {

  /**
   * Opens a connection to a new server-side engine of the given type ("2D", "3D").
   *
   * @param type the engine type
   * @param args the engine arguments, e.g. the renderer name
   * @return the connection, or null if the server cannot create the engine
   */
  public RmRenderConnection createConnection(String type, String[] args);

  /**
   * Returns a data object loaded on the server, e.g. {"volume", path}.
   */
  public Object getRemoteData(String[] args);

  public void close();
}
