/*
 * Reports use of a connection that was never established. It adds nothing beyond CommException
 * except its hint and a longer suffix telling the caller to call establish first.
 */
package com.alnolix.de.jcomm;

//------------------------------------------------------------------------------
/**
 * Exception: Communication was not established (often a program bug).
 *
 */

public class CommNotEstablishedException extends CommException
{

//------------------------------------------------------------------------------

    public CommNotEstablishedException(String connectionName)
    {
        super(connectionName);
    }

//------------------------------------------------------------------------------

    public CommNotEstablishedException(Throwable cause, String connectionName)
    {
        super(cause, connectionName);
    }

//------------------------------------------------------------------------------

    protected String getClassHint()
        { return "Communication was not established (often a program bug)"; }

//------------------------------------------------------------------------------

    protected String appendSpecialToInfoStream()
    {
        // The suffix names the connection and points to connection.establish(), so the message
        // itself states the order of calls the connection requires.
        return ": on connection `"+ getConnectionName()+ "': "
             + "Connection not established"
             + " (call connection.establish() first)";
    }
}

//------------------------------------------------------------------------------
