/*
 * Serves XmSession clients over TCP, one thread per accepted socket. A client's requests arrive as
 * an op byte plus operands and are answered in order with a status byte followed by a
 * length-prefixed answer or an error text. Each connection keeps its own table of installed
 * service objects keyed by ids counted from zero. Registered listeners hear when a connection
 * opens and when it ends.
 */
package com.ge.med.terra.tap.util.clientServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Serves XmSession clients: each client gets a thread that creates the services it installs and
 * runs its calls in order. A call that fails is answered with an error, never left unanswered.
 */
public class XmServer {

    private static Logger log = Logger.getLogger("com.ge.med.terra.tap");

    private ServerSocket serverSocket;
    /**
     * Guarded by this instance's lock; read only through getListeners.
     */
    private List listeners = new ArrayList();

    /**
     * The port is bound before the constructor returns, so a busy port fails here as a
     * RuntimeException and no accept thread is started.
     */
    public XmServer(int port) {
        try {
            serverSocket = new ServerSocket(port);
        }
        catch (IOException e) {
            throw new RuntimeException("XmServer: cannot listen on port " + port, e);
        }
        Thread t = new Thread(new Runnable() {
            public void run() {
                acceptClients();
            }
        });
        t.setName("XmServer[" + port + "]");
        t.start();
        log.info("XmServer listening on port " + port);
    }

    public synchronized void addClientListener(XmClientListener l) {
        listeners.add(l);
    }

    /**
     * Returns a copy, so callbacks run outside the lock; a listener added while a client is
     * connected gets neither event for that client.
     */
    private synchronized XmClientListener[] getListeners() {
        return (XmClientListener[]) listeners.toArray(new XmClientListener[listeners.size()]);
    }

    /**
     * Runs on the accept thread until accept throws, then returns and no more clients are taken.
     */
    private void acceptClients() {
        while (true) {
            try {
                final Socket s = serverSocket.accept();
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        serveClient(s);
                    }
                });
                t.setName("XmServer client " + s.getRemoteSocketAddress());
                t.start();
            }
            catch (IOException e) {
                log.log(Level.WARNING, "XmServer: accept failed", e);
                return;
            }
        }
    }

    private void serveClient(Socket s) {
        String client = String.valueOf(s.getRemoteSocketAddress());
        XmClientListener[] ls = getListeners();
        for (int i = 0; i < ls.length; i++)
            ls[i].clientConnected(client);
        Map services = new HashMap();
        // Ids are per connection, so two clients can both hold service 0.
        int nextId = 0;
        try {
            s.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            while (true) {
                byte op = in.readByte();
                if (op == XmSession.OP_CLOSE)
                    break;
                byte[] answer = null;
                String error = null;
                try {
                    switch (op) {
                        case XmSession.OP_INSTALL:
                            String className = in.readUTF();
                            // Loads the class without initializing it, so no static initializer
                            // runs before the XmBasicService check.
                            Class serviceClass = Class.forName(className, false, XmServer.class.getClassLoader());
                            if (!XmBasicService.class.isAssignableFrom(serviceClass))
                                throw new IllegalArgumentException("not a service: " + className);
                            Object service = serviceClass.getConstructor(new Class[0]).newInstance(new Object[0]);
                            int id = nextId++;
                            services.put(new Integer(id), service);
                            // Big-endian, the order XmSession.install reads back; id 258 is sent
                            // as {0, 0, 1, 2}.
                            answer = new byte[] {(byte) (id >>> 24), (byte) (id >>> 16), (byte) (id >>> 8), (byte) id};
                            break;
                        case XmSession.OP_CALL:
                            int sid = in.readInt();
                            byte method = in.readByte();
                            byte[] args = XmSession.readBytes(in);
                            XmBasicService target = (XmBasicService) services.get(new Integer(sid));
                            if (target == null)
                                throw new IllegalArgumentException("no service " + sid);
                            answer = target.invoke(method, args);
                            break;
                        case XmSession.OP_REMOVE:
                            // Removing an unknown id is not an error and is answered OK with a
                            // null answer.
                            services.remove(new Integer(in.readInt()));
                            break;
                        default:
                            // An unknown op is an IOException, which ends the connection, since
                            // the rest of the request cannot be parsed.
                            throw new IOException("unknown request " + op);
                    }
                }
                catch (IOException e) {
                    // Stream failures bypass the error reply and end the loop.
                    throw e;
                }
                catch (Throwable e) {
                    // Unwraps reflective wrapping so the client sees the service method's own
                    // exception.
                    while (e instanceof InvocationTargetException)
                        e = ((InvocationTargetException) e).getTargetException();
                    log.log(Level.WARNING, "XmServer: request failed", e);
                    error = e.toString();
                }
                if (error == null) {
                    out.writeByte(XmSession.STATUS_OK);
                    XmSession.writeBytes(out, answer);
                }
                else {
                    out.writeByte(XmSession.STATUS_ERROR);
                    out.writeUTF(error);
                }
                // Output is buffered, so each answer must be flushed before the next request is
                // read.
                out.flush();
            }
        }
        catch (EOFException e) {
        }
        catch (IOException e) {
            log.log(Level.FINE, "XmServer: client " + client + " lost", e);
        }
        try {
            s.close();
        }
        catch (IOException e) {
        }
        for (int i = 0; i < ls.length; i++)
            ls[i].clientDisconnected(client);
    }

    /**
     * Starts a server on the port given as argument, 7483 when none.
     */
    public static void main(String[] args) {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 7483;
        new XmServer(port);
    }
}
