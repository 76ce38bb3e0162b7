package com.alnolix.de.jcomm;

import com.alnolix.de.jutils.ByteBuffer;

//------------------------------------------------------------------------------
/**
 * If you want to handle command messages from the peer
 * register a command handler for a connection.
 * (See Connection interface.)
 */

public interface CommandHandler
{

//------------------------------------------------------------------------------

/**
 * Handle a received command request sent by the peer
 * and return a response buffer.
 *
 * @param requestData A buffer containing data sent by the peer.
 *
 * @return A buffer containing the response data.
 *
 * @throws Exception if the command could not be handled.
 *
 */

public
abstract
ByteBuffer handleCommand (ByteBuffer requestData)
    throws Exception
;

}

//------------------------------------------------------------------------------
