package com.alnolix.de.jlog;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * The <code>LevelRestorer</code> class can be used to restore 
 * the log level of a given logger with a call to restore().
 * </p>
 * 
 * <p>
 * This is useful in different debug situations and can be placed
 * in the finally block of a try-finally statement.
 * </p>
 * 
 * <p><pre>
 * LevelRestorer lr = new LevelRestorer(CommLogger.conn());
 * try {
 *      CommLogger.conn().setLevel(Level.ALL);
 *      //
 *      // do some explicit debugging here...
 *      // 
 * } finally {
 *    lr.restore();
 * }
 * </pre></p>
 */
public class LevelRestorer
{
	/**
	 * The saved logger.
	 */
    protected Logger logger_;
    
    /** 
    * Our log level.
    */
    protected Level level_;

	/**
	 * Constructs an instance that can be used to restore the log level of given logger.
	 * @param logger the given logger for which the log-level shall be saved.
	 */
    public LevelRestorer(Logger logger)
    {
        logger_ = logger;
        level_ = logger_.getLevel();
    }

	/**
	 * Restores the saved log-level for this logger.
	 */
    public void restore()
    {
        logger_.setLevel(level_);
    }
}
