/*
 * Checks the SMTP dialogue of XJTMailer against a scripted peer on a loopback port by reading back
 * every line the client wrote. Each test builds an SmtpPeer, which binds a free port and starts
 * its thread. The mailer is then pointed at that port, and received() waits for the peer and
 * returns the recorded lines. The peer answers DATA with 354 and takes a lone dot as the end of
 * the message. It stops after QUIT, so a final QUIT shows the mailer closed the session itself.
 */
package com.ge.med.idc;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class XJTMailerTest {

  /** A one-connection SMTP peer on loopback that records what the client sends. */
  static class SmtpPeer extends Thread {
    /**
     * Port 0 asks the system for a free port, and tests read it back through getLocalPort.
     */
    final ServerSocket server;
    /**
     * Written by the peer thread and read by the test after join, so each add is made under the
     * list's lock.
     */
    final List<String> lines = new ArrayList<String>();
    final String greeting;

    SmtpPeer(String greeting) throws Exception {
      this.greeting = greeting;
      // With a backlog of 1 and loopback only, the client's connection waits in the queue even if
      // accept has not been reached yet.
      server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
      start();
    }

    public void run() {
      try (Socket s = server.accept()) {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
        PrintWriter out = new PrintWriter(s.getOutputStream(), true);
        // The greeting goes out before any client line is read, so a refusing code such as 421
        // reaches the client first.
        out.print(greeting + "\r\n");
        out.flush();
        // While true, lines are message content: they are recorded without a reply until the lone
        // dot.
        boolean data = false;
        String line;
        while ((line = in.readLine()) != null) {
          synchronized (lines) { lines.add(line); }
          if (data) {
            if (line.equals(".")) { data = false; out.print("250 queued\r\n"); out.flush(); }
          } else if (line.equals("DATA")) {
            data = true; out.print("354 go ahead\r\n"); out.flush();
          } else if (line.startsWith("HELO")) {
            // A two-line reply checks that the client reads past continuation lines marked with a
            // dash.
            out.print("250-hello\r\n250 ok\r\n"); out.flush();
          } else if (line.equals("QUIT")) {
            // The peer stops reading after QUIT, which ends run and closes the socket.
            out.print("221 bye\r\n"); out.flush(); break;
          } else {
            out.print("250 ok\r\n"); out.flush();
          }
        }
      } catch (Exception e) {
        // the peer ends with the connection
      }
    }

    /**
     * Waits up to 5 s for the peer thread, then closes the listening socket so it cannot keep
     * accepting.
     */
    List<String> received() throws Exception {
      join(5000);
      server.close();
      return lines;
    }
  }

  @Test
  public void sendsPlainAndHtmlMessages() throws Exception {
    SmtpPeer plain = new SmtpPeer("220 loopback");
    new XJTMailer("127.0.0.1", plain.server.getLocalPort(), "from@test")
        .send("to@test", "title", "line one\n.dotted");
    List<String> got = plain.received();
    assertTrue(got.contains("MAIL From:<from@test>"));
    assertTrue(got.contains("RCPT TO:<to@test>"));
    assertTrue(got.contains("Subject: title"));
    // The body line ".dotted" must go out as "..dotted", or the peer would read its leading dot as
    // the end of the message.
    assertTrue(got.contains("..dotted"));
    // Only sendHTML adds the HTML content type; a plain send must not.
    assertFalse(got.contains("Content-Type: text/html; charset=\"us-ascii\""));
    assertEquals("QUIT", got.get(got.size() - 1));

    SmtpPeer html = new SmtpPeer("220 loopback");
    new XJTMailer("127.0.0.1", html.server.getLocalPort(), "from@test")
        .sendHTML("to@test", "page", "<b>hi</b>");
    got = html.received();
    assertTrue(got.contains("Content-Type: text/html; charset=\"us-ascii\""));
    assertTrue(got.contains("<b>hi</b>"));
  }

  @Test
  public void codeOnlyGreetingIsAccepted() throws Exception {
    SmtpPeer bare = new SmtpPeer("220");
    new XJTMailer("127.0.0.1", bare.server.getLocalPort(), "from@test").send("to@test", "t", "m");
    List<String> got = bare.received();
    assertEquals("QUIT", got.get(got.size() - 1));
  }

  @Test
  public void refusingGreetingFails() throws Exception {
    SmtpPeer busy = new SmtpPeer("421 busy");
    try {
      new XJTMailer("127.0.0.1", busy.server.getLocalPort(), "from@test").send("to@test", "t", "m");
      fail("a 4xx greeting must fail");
    } catch (ConnectException expected) {
      assertTrue(expected.getMessage().startsWith("invalid smtp server"));
    }
    busy.received();
  }
}
