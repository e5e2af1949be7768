package com.ge.med.cse.apps.cdviewer;

/**
 * Reports exceptions that no code of a thread caught, so that the viewer keeps running.
 */
public class ThreadExceptionHandler implements Thread.UncaughtExceptionHandler {

	public void uncaughtException(Thread t, Throwable e) {
		System.err.println("Uncaught exception in thread " + t.getName() + ":");
		e.printStackTrace();
	}
}
