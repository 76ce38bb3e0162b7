package com.alnolix.de.jlog;

import java.util.logging.Filter;
import java.util.logging.LogRecord;

/**
 * A class that contains an implementation of a java.util.logging Filter.
 * It can filter by logging name or by thread id of the record
 * 
 * <p>It will output all records being logged by names
 * starting with the name being given.</p>
 */
public class ThreadNameFilter implements Filter
{
	/**
	 * Integer (getThreadID) to filter.
	 */
	private int threadId_;

	/**
	 * If true the threadId_ is used to let records pass.
	 */
	private boolean filterThreadId_;

	/**
	 * The name of the logger to filter.
	 * All logger children will also output.
	 */
	private String loggerName_;

	/**
	 * Construction without specifying a name will cause it
	 * to throw away all records.
	 */
	public ThreadNameFilter(String loggerName) {
		this.loggerName_ = loggerName;
		threadId_ = 0;
		filterThreadId_ = false;
	}

	/**
	 * If specifying the thread id as well, records of this thread
	 * are logged additionally.
	 */
	public ThreadNameFilter(String loggerName, int threadId) {
		this.loggerName_ = loggerName;
		this.threadId_ = threadId;
		filterThreadId_ = true;
	}

	/**
	 * Determine if a given log record should be published.
	 */
	public boolean isLoggable(LogRecord record) {
		if (record == null) return false;
		
		if(filterThreadId_  &&  (record.getThreadID() == threadId_)) {
			return true;
		} else {
			// if the given name or the record's logger name is null, we never log
			if ((loggerName_==null)  ||  (record.getLoggerName()==null)) return false;
			// if the record's logger name starts with the given name -> true
			if (record.getLoggerName().startsWith(loggerName_))  {
				return true;
			}
		}
		// otherwise false
		return false;
	}

}
