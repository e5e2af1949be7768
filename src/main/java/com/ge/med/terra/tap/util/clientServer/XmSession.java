package com.ge.med.terra.tap.util.clientServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * The client end of a connection to an XmServer. Services installed into the session get a
 * server-side twin; calls are sent one at a time and each waits for its answer.
 */
public class XmSession {

    static final byte OP_INSTALL = 0;
    static final byte OP_CALL = 1;
    static final byte OP_REMOVE = 2;
    static final byte OP_CLOSE = 3;

    static final byte STATUS_OK = 0;
    static final byte STATUS_ERROR = 1;

    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;

    public XmSession(String host, int port) {
        try {
            socket = new Socket(host, port);
            socket.setTcpNoDelay(true);
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }
        catch (IOException e) {
            throw new RuntimeException("XmSession: cannot connect to " + host + ":" + port, e);
        }
    }

    /**
     * Has the server create an instance of the named service class; returns its id.
     */
    synchronized int install(String className) {
        try {
            out.writeByte(OP_INSTALL);
            out.writeUTF(className);
            out.flush();
            byte[] ret = readReply();
            return ((ret[0] & 0xFF) << 24) | ((ret[1] & 0xFF) << 16) | ((ret[2] & 0xFF) << 8) | (ret[3] & 0xFF);
        }
        catch (IOException e) {
            throw new RuntimeException("XmSession: install of " + className + " failed", e);
        }
    }

    /**
     * Calls method number method of the service on the server and returns its answer.
     */
    synchronized byte[] call(int serviceId, byte method, byte[] args) {
        try {
            out.writeByte(OP_CALL);
            out.writeInt(serviceId);
            out.writeByte(method);
            writeBytes(out, args);
            out.flush();
            return readReply();
        }
        catch (IOException e) {
            throw new RuntimeException("XmSession: call failed", e);
        }
    }

    synchronized void remove(int serviceId) {
        try {
            out.writeByte(OP_REMOVE);
            out.writeInt(serviceId);
            out.flush();
            readReply();
        }
        catch (IOException e) {
            throw new RuntimeException("XmSession: remove failed", e);
        }
    }

    public synchronized void close() {
        if (socket == null)
            return;
        try {
            out.writeByte(OP_CLOSE);
            out.flush();
        }
        catch (IOException e) {
        }
        try {
            socket.close();
        }
        catch (IOException e) {
        }
        socket = null;
    }

    /**
     * A server-side failure comes back as a RuntimeException carrying the server's message.
     */
    private byte[] readReply() throws IOException {
        byte status = in.readByte();
        if (status == STATUS_ERROR)
            throw new RuntimeException("Server error: " + in.readUTF());
        return readBytes(in);
    }

    static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
        if (b == null) {
            out.writeInt(-1);
        }
        else {
            out.writeInt(b.length);
            out.write(b);
        }
    }

    static byte[] readBytes(DataInputStream in) throws IOException {
        int len = in.readInt();
        if (len < 0)
            return null;
        byte[] b = new byte[len];
        in.readFully(b);
        return b;
    }
}
