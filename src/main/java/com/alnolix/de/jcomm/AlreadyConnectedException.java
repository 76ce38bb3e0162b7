/*
 * Signals that a peer is already connected. Both constructors hand the connection name, and
 * optionally a cause, to CommException. The two overrides supply a fixed hint and a suffix that
 * quotes that name.
 */
package com.alnolix.de.jcomm;

//------------------------------------------------------------------------------

/**
 * Exception: Peer is already connected.
 *
 */

public class AlreadyConnectedException extends CommException
{

//------------------------------------------------------------------------------

    public AlreadyConnectedException(String connectionName)
    {
        // CommException stores the name, and getConnectionName later returns it to build the
        // suffix.
        super(connectionName);
    }

//------------------------------------------------------------------------------

    public AlreadyConnectedException(Throwable cause, String connectionName)
    {
        super(cause, connectionName);
    }

//------------------------------------------------------------------------------

    protected String getClassHint()
        { return "Peer is already connected."; }

//------------------------------------------------------------------------------

    protected String appendSpecialToInfoStream()
        { return ": `"+ getConnectionName() +"' already connected"; }

}

//------------------------------------------------------------------------------
