package com.ge.med.cse.cvf.log;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Log handler, installed on the root logger, that shows the log messages to the user
 * through the active one of the registered message UIs.
 */
public class UserMessageHandler extends Handler {

	private List<UserMsgUI> callBacks = new ArrayList<UserMsgUI>();
	private UserMsgUI active = null;

	public synchronized void registerCallBack(UserMsgUI ui) {
		if (!callBacks.contains(ui))
			callBacks.add(ui);
	}

	/** The active UI becomes the last registered one when it is removed. */
	public synchronized void removeCallBack(UserMsgUI ui) {
		callBacks.remove(ui);
		if (active == ui)
			active = callBacks.isEmpty() ? null : callBacks.get(callBacks.size() - 1);
	}

	public synchronized void setActiveCallBack(UserMsgUI ui) {
		registerCallBack(ui);
		active = ui;
	}

	public void publish(LogRecord record) {
		UserMsgUI ui;
		synchronized (this) {
			ui = active;
		}
		if (ui != null && isLoggable(record))
			ui.publish(record);
	}

	public void flush() {
	}

	public void close() {
		synchronized (this) {
			callBacks.clear();
			active = null;
		}
	}
}
