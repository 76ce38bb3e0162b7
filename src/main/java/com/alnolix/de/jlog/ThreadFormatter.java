package com.alnolix.de.jlog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * <p>
 * The class <code>ThreadFormatter</code> defines a format used for logging
 * records related to an internal Thread and its ID.
 * </p>
 * 
 * <p>
 * <pre>
 * X HH:mm:ss.SSS [ID] class method
 * Message on the next line
 * </pre>
 * </p>
 */
public class ThreadFormatter extends Formatter
{
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * SimpleDateFormat is not thread-safe and this instance is shared by all formatters. The
     * synchronized format() only locks one formatter, so uses must lock SDF.
     */
    private static SimpleDateFormat SDF = new SimpleDateFormat("HH:mm:ss.SSS");


    /**
     * Constructs a formatter with fixed format.
     */
    public ThreadFormatter()
    {
    }


    /**
     * Formats a record. The format for a log record
     * is:
     * <pre>
     * X HH:mm:ss.SSS [thread-id] class method
     * message text
     * </pre>
     */
    public synchronized String format(final LogRecord r)
    {
    	StringBuffer b = new StringBuffer();

		// Priority, level
		b.append(OneLineFormatter.getLevelToChar(r.getLevel()));
        b.append(" ");

        // Date
		Date d = new Date(r.getMillis());
		synchronized (SDF) { b.append(SDF.format(d)); }
        b.append(" ");
		
		// [id]
		b.append("[").append(r.getThreadID()).append("] ");
 
		// class method
		String str = r.getSourceClassName();
		// Records without a source class show the logger name instead.
		if(str == null) str = r.getLoggerName();
		b.append(str);

		if(r.getSourceMethodName() != null)
        {
			b.append(" ");
			b.append(r.getSourceMethodName());
        }

        b.append(LINE_SEPARATOR);

		// formatMessage applies localization and parameter substitution before the text is
		// appended.
		b.append(formatMessage(r));
		b.append(LINE_SEPARATOR);
	
		return b.toString();
    }
}
