/*
 * Formats log records as a timestamped line of level, logger name and message, followed by the
 * full stack trace when the record carries a throwable.
 */
package com.ge.med.terra.tap.util.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line per record: time, level, logger and message, then the stack trace of a thrown
 * exception.
 */
public class TapLogFormatter extends Formatter {

    private final SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Synchronized because the shared SimpleDateFormat is not thread-safe.
     */
    public synchronized String format(LogRecord record) {
        StringBuilder sb = new StringBuilder();
        sb.append(time.format(new Date(record.getMillis()))).append(' ')
                .append(record.getLevel().getName()).append(' ')
                .append(record.getLoggerName()).append(": ")
                .append(formatMessage(record)).append(System.lineSeparator());
        if (null != record.getThrown()) {
            StringWriter sw = new StringWriter();
            // printStackTrace ends each line itself, so no separator is appended after it.
            record.getThrown().printStackTrace(new PrintWriter(sw));
            sb.append(sw);
        }
        return sb.toString();
    }
}
