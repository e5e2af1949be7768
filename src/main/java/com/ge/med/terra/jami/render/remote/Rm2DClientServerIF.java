package com.ge.med.terra.jami.render.remote;

import com.ge.med.terra.jami.remote.RmCommand;

import java.nio.ByteBuffer;

/**
 * The two ends of a 2D remote render link: the client encodes commands and sends them, the
 * server decodes, executes and answers them.
 */
public interface Rm2DClientServerIF {

    /**
     * Server side: creates the 2D engine and returns its id.
     */
    public int createEngine( String id );

    /**
     * Server side: executes an encoded command and returns its encoded answer (null for none).
     */
    public ByteBuffer processCommand( byte[] cmd );

    /**
     * Client side: encodes a command, sends it to the server and decodes the answer.
     */
    public Object remoteCommand( RmCommand cmd );
}
