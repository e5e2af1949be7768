package com.ge.med.terra.tap.util.clientServer;

/**
 * Told by an XmServer when a client connects or goes away.
 */
public interface XmClientListener {

    public void clientConnected(String client);

    public void clientDisconnected(String client);
}
