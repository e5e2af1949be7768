package com.ge.med.idc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Simple class to send email over SMTP. Issue sendHTML to send email that is interpreted as HTML.
 * 
 */
public class XJTMailer {

  private Socket socket;

  private BufferedReader reader;

  private PrintWriter writer;

  private String smtp;

  private String sender;

  private int port;

  public XJTMailer(String aSmtp, int aPort, String aSender) {
    smtp = aSmtp;
    sender = aSender;
    port = aPort;
  }

  /**
   * Opens the connection and reads the server greeting before any command is sent. A greeting
   * outside the 2xx class closes the socket at once. An empty reply also fails here, because
   * getResponse returns 0 and 0 / 100 is 0.
   */
  private void init(String server, int portnum) throws IOException {
    socket = new Socket(server, portnum);
    int r;
    try {
      reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
      writer = new PrintWriter(socket.getOutputStream());

      r = getResponse();
    }
    catch (IOException | RuntimeException e) {
      socket.close();
      throw e;
    }
    // Integer division yields the reply class, e.g. 220 / 100 = 2.
    if (r / 100 != 2) { // check for 2xx message
      socket.close();
      throw new ConnectException("invalid smtp server " + server);
    }
  }

  private void close() throws IOException {
    socket.close();
  }

  /**
   * send the message to the receiving server
   * 
   * @param receiver recipient address
   * @param subject message subject
   * @param message message body
   * @exception UnknownHostException
   * @exception IOException
   */
  public void send(String receiver, String subject, String message) throws UnknownHostException, IOException {
    // SMTP requires this command order. DATA is answered with an intermediate 3xx reply, e.g. 354,
    // while the other commands expect 2xx.
    init(smtp, port);

    try {
      sendCommand("HELO " + InetAddress.getLocalHost().getHostName(), 2);
      sendCommand("MAIL From:<" + sender + ">", 2);
      sendCommand("RCPT TO:<" + receiver + ">", 2);
      sendCommand("DATA", 3);
      sendMessage(sender, receiver, subject, message);
      sendCommand("QUIT", 2);
    }
    finally {
      close();
    }
  }

  /**
   * Same as send but the message is sent with an HTML content type.
   */
  public void sendHTML(String receiver, String subject, String message) throws UnknownHostException, IOException {
    init(smtp, port);

    try {
      sendCommand("HELO " + InetAddress.getLocalHost().getHostName(), 2);
      sendCommand("MAIL From:<" + sender + ">", 2);
      sendCommand("RCPT TO:<" + receiver + ">", 2);
      sendCommand("DATA", 3);
      sendHTMLMessage(sender, receiver, subject, message);
      sendCommand("QUIT", 2);
    }
    finally {
      close();
    }
  }

  /**
   * send the command line to the server, terminated by CRLF
   * 
   * @param line the command line
   */
  protected void sendCommand(String line) {
    writer.write(line);
    writer.write("\r\n");
    writer.flush();
  }

  /**
   * send the command to the server and check the class of the reply
   * 
   * @param line the command line
   * @param wait expected first digit of the reply code, between 1 to 5
   * @exception ConnectException
   * @exception IOException
   */
  protected void sendCommand(String line, int wait) throws IOException {
    sendCommand(line);

    int r = getResponse();

    // The wait parameter is compared with the reply class, e.g. 250 / 100 = 2 and 354 / 100 = 3.
    // The exception text is the command followed by the code the server returned.
    if (r / 100 != wait) {
      throw new ConnectException(line + r);
    }
  }

  /**
   * sendHTMLMessage - sends a message with a text/html content type
   * 
   * @param sendr sender address
   * @param reciever recipient address
   * @param subject message subject
   * @param msg message body
   * @exception IOException
   * @exception ConnectException
   */
  protected void sendHTMLMessage(String sendr, String reciever, String subject, String msg) throws IOException {
    writer.write("From: " + sendr + "\r\n");
    writer.write("To: " + reciever + "\r\n");
    writer.write("Subject: " + subject + "\r\n");
    // This header makes the client render the body as HTML. It must come before the blank line
    // that ends the headers.
    writer.write("Content-Type: text/html; charset=\"us-ascii\"\r\n"); // header for html
    // The empty line separates the headers from the body. Any header written after it would be
    // sent as body text.
    writer.write("\r\n");

    String ncmsg = createMessage(msg);
    writer.write(ncmsg);

    // createMessage leaves the last line without CRLF, so the leading CRLF completes it. The
    // following "." line then ends the DATA section.
    writer.write("\r\n.\r\n");
    writer.flush();

    int r = getResponse();
    if (r / 100 != 2) {
      throw new ConnectException("send HTML email failed");
    }
  }

  /**
   * sendMessage - sends a message
   * 
   * @param sendr sender address
   * @param reciever recipient address
   * @param subject message subject
   * @param msg message body
   * @exception IOException
   * @exception ConnectException
   */
  protected void sendMessage(String sendr, String reciever, String subject, String msg) throws IOException {
    writer.write("From: " + sendr + "\r\n");
    writer.write("To: " + reciever + "\r\n");
    writer.write("Subject: " + subject + "\r\n");
    writer.write("\r\n");

    String ncmsg = createMessage(msg);

    writer.write(ncmsg);

    writer.write("\r\n.\r\n");
    writer.flush();

    int r = getResponse();
    if (r / 100 != 2) {
      throw new ConnectException("send email failed");
    }
  }

  /**
   * Prepares the body for the DATA phase. Each LF becomes CRLF, and a line that starts with '.'
   * gets a second dot, so a body line holding a lone "." cannot end the message early. Example:
   * "a\n.b" becomes "a\r\n..b". A null body yields an empty string.
   */
  protected String createMessage(String msg) {
    StringBuffer ncmsg = new StringBuffer();
    int offset = 0;
    int nextoffset = 0;
    int offdev;

    if (msg != null) {
      ncmsg.ensureCapacity(msg.length() + 100);
      do {
        offdev = msg.indexOf('\n', offset);
        String line;
        if (offdev == -1) {
          line = msg.substring(offset);
        }
        else {
          line = msg.substring(offset, offdev);
          nextoffset = offdev + 1;
        }

        // protect dot
        if (line.length() > 0 && line.charAt(0) == '.') {
          ncmsg.append('.');
        }

        ncmsg.append(line);

        // 0D0A for newline
        if (offdev != -1) {
          ncmsg.append("\r\n");
        }

        // nextoffset only advances when a newline was found. On the final segment the loop exits
        // before this value is used again.
        offset = nextoffset;
      } while (offdev != -1);
    }

    return ncmsg.toString();
  }

  /**
   * Reads one whole reply. A '-' in column 4 marks a continuation line, as in "250-...". The loop
   * stops at the first line with any other character there. The code is parsed from that last
   * line. The text after the code is collected but not returned.
   */
  protected int getResponse() throws IOException {
    String line;

    int rc = 0;
    StringBuffer msgBuf = new StringBuffer();
    boolean multiline = false;

    do {
      line = reader.readLine();

      if (null != line) {
        multiline = (line.length() > 3 && line.charAt(3) == '-');
        msgBuf.append(line.length() > 3 ? line.substring(4, line.length()) : "");
      }
      else {
        multiline = false;
      }
    } while (multiline);

    if (null != line) {
      rc = Integer.parseInt(line.substring(0, 3));
    }

    return rc; // 0 if the server sent no reply
  }

  public static void main(String args[]) {
    XJTMailer tester;
    try {
      tester = new XJTMailer("smtp.example", 25, "mailer@mail.example");
      tester.send("recipient@mail.example", "title", "message");
      tester.sendHTML("recipient@mail.example", "title", "message");
    }
    catch (Exception t) {
      t.printStackTrace();
    }
  }

}
