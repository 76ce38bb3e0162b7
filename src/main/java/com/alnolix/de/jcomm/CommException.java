/*
 * Base exception for the communication package. It records the name of the connection where the
 * failure happened, optionally chains a cause through JBaseException, and logs its own stack trace
 * at finest level when it is built. Subclasses override getClassHint and appendSpecialToInfoStream
 * to replace the generic hint and the connection-specific suffix that follows it.
 */
package com.alnolix.de.jcomm;

import com.alnolix.de.jbase.JBaseException;
import com.alnolix.de.jlog.LogUtil;

import java.util.logging.Logger;

//------------------------------------------------------------------------------
/**
 * base class for all jcomm specific exceptions
 */

public class CommException extends JBaseException {

//------------------------------------------------------------------------------

    public CommException (String connectionName)
    {
        super();

        // Kept for getConnectionName and the message suffix; a null name is stored as is and shows
        // up as "null" in the text.
        connectionName_ = connectionName;

        // The trace is captured from this new instance at construction, so the log record points
        // to where the exception was created; info appended afterwards cannot be part of this
        // record.
        String stackTrace = LogUtil.getStackTrace(this);
        Logger.getLogger("com.alnolix.de.jcomm").finest(
            "CommException("+ connectionName_ +") constructed:"
            + LogUtil.getLineSeparator() + "    yet incomplete --> "+ stackTrace
        );
    }

//------------------------------------------------------------------------------

    public CommException (Throwable cause, String connectionName)
    {
        super(cause);

        connectionName_ = connectionName;

        String stackTrace = LogUtil.getStackTrace(this);
        // Same finest-level record as the other constructor, but labelled as chained because a
        // cause is attached.
        Logger.getLogger("com.alnolix.de.jcomm").finest(
            "CommException("+ connectionName_ +") chained:"
            + LogUtil.getLineSeparator() + "    yet incomplete --> "+ stackTrace
        );
    }

//------------------------------------------------------------------------------

    public String getConnectionName()
        { return connectionName_; }

//------------------------------------------------------------------------------

    protected String getClassHint()
        { return "Communication error"; }

//------------------------------------------------------------------------------

    protected String appendSpecialToInfoStream()
        { return ": on connection `"+ getConnectionName() +"'"; }

//------------------------------------------------------------------------------

    private String connectionName_;

}
//------------------------------------------------------------------------------
