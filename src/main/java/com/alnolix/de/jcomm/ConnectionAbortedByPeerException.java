package com.alnolix.de.jcomm;

/**
 * This exception is thrown if a Connection is aborted by its peer.
 */
public class ConnectionAbortedByPeerException extends CommException
{
  //package-private constructor
  ConnectionAbortedByPeerException(String connName_info)
  {
    //pass connName_info on to parent class
    super(connName_info); 
  }    
}
