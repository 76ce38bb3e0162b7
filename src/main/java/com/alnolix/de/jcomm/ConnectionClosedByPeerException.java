package com.alnolix.de.jcomm;

/**
 * This exception is thrown if a Connection is closed by its peer.
 */
public class ConnectionClosedByPeerException extends CommException
{
  public ConnectionClosedByPeerException(String connectionName)
  {
    //pass connectionName on to parent class
    super(connectionName); 
  }   


  protected String 
  appendSpecialToInfoStream()
  {
    // Appended to the base info text; the quoted name is whatever getConnectionName() returns.
    return ": Connection `" + getConnectionName() + "' closed by peer";
  }

  public ConnectionClosedByPeerException(Throwable cause, String connectionName)
  {    
    super(cause, connectionName);
  }    
}
