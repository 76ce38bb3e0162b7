package com.alnolix.de.jcomm;

/**
 * This exception is thrown if a Connection is closed by its peer.
 */
public class ConnectionClosedByPeerException extends CommException
{
  public ConnectionClosedByPeerException(String connName_info)
  {
    //pass connName_info on to parent class
    super(connName_info); 
  }   


  protected String 
  appendSpecialToInfoStream()
  {
    return ": Connection `" + getConnectionName() + "' closed by peer";
  }

  public ConnectionClosedByPeerException(Throwable toCopy_rethrow, String objName)
  {    
    super(toCopy_rethrow, objName);
  }    
}
