/*
 * Reports an internal failure of the communication subsystem on a named connection. Both
 * constructors defer to CommException, one with a cause. The overrides swap the generic hint and
 * suffix for internal-error wording that still quotes the connection name.
 */
package com.alnolix.de.jcomm;

//------------------------------------------------------------------------------
/**
 * Exception: Communication problem in subsystem.
 *
 *
 */

public class CommInternalException extends CommException
{
//------------------------------------------------------------------------------
    public CommInternalException (String connectionName)
    {
        super(connectionName);
    }

//------------------------------------------------------------------------------

    public CommInternalException (Throwable cause, String connectionName)
    {
        // The cause goes to CommException together with the connection name.
        super(cause, connectionName);
    }

//------------------------------------------------------------------------------

    protected String getClassHint()
        { return "Internal error in the communication subsystem"; }

//------------------------------------------------------------------------------

    protected String appendSpecialToInfoStream()
        { return ": internal error in connection `"+ getConnectionName() +"'"; }

}

//------------------------------------------------------------------------------
