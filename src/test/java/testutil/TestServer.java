package testutil;

import com.ge.med.terra.tap.util.clientServer.XmServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Starts an XmServer (remote image sets and rendering) in this JVM on a free port.
 */
public final class TestServer {

    /** The loopback address, for clients of the test server. */
    public static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();

    private TestServer() {
    }

    /** Starts a server and returns its port. */
    public static int start() throws IOException {
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        new XmServer(port);
        return port;
    }
}
