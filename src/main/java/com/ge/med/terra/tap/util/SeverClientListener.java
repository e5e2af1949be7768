package com.ge.med.terra.tap.util;

import com.ge.med.terra.tap.Tap;
import com.ge.med.terra.tap.util.clientServer.XmClientListener;

/**
 * Logs the clients that connect to and leave the server started by SimpleUtilities.
 */
public class SeverClientListener implements XmClientListener {

    public void clientConnected(String client) {
        Tap.log.info("Client connected: " + client);
    }

    public void clientDisconnected(String client) {
        Tap.log.info("Client disconnected: " + client);
    }
}
