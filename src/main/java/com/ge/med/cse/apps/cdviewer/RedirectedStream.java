/*
 * Tees System.out and System.err. initRedirect opens one log file, truncating any earlier one, and
 * wraps each console stream in a RedirectedStream that writes every byte first to the console and
 * then to the log. Both wrappers share the same log stream and lock on it, so the bytes of one
 * write call are not mixed with those of the other stream.
 */
package com.ge.med.cse.apps.cdviewer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Copies what the viewer writes to System.out and System.err into the log file MediaViewer.log
 * (in the directory of the system property "java.io.tmpdir"), besides the console.
 */
public class RedirectedStream extends OutputStream {

	/**
	 * Keeps a second initRedirect call from opening the log again and wrapping the wrappers.
	 */
	private static boolean redirected = false;

	private OutputStream console;
	private OutputStream log;

	RedirectedStream(OutputStream console, OutputStream log) {
		this.console = console;
		this.log = log;
	}

	public static synchronized void initRedirect() {
		if (redirected)
			return;
		try {
			File logFile = new File(System.getProperty("java.io.tmpdir"), "MediaViewer.log");
			FileOutputStream log = new FileOutputStream(logFile, false);
			System.setOut(new PrintStream(new RedirectedStream(System.out, log), true));
			System.setErr(new PrintStream(new RedirectedStream(System.err, log), true));
			redirected = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void write(int b) throws IOException {
		console.write(b);
		synchronized (log) {
			log.write(b);
		}
	}

	public void write(byte[] b, int off, int len) throws IOException {
		console.write(b, off, len);
		synchronized (log) {
			log.write(b, off, len);
		}
	}

	public void flush() throws IOException {
		console.flush();
		log.flush();
	}
}
