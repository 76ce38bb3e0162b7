package com.alnolix.de.jcomm;

/**
 * This exception is thrown if a Connection is aborted by its peer.
 */
public class ConnectionAbortedByPeerException extends CommException
{
  //package-private constructor
  ConnectionAbortedByPeerException(String connectionName)
  {
    //pass connectionName on to parent class
    super(connectionName); 
  }    
}
