package com.alnolix.de.jcomm;

/** This exception is thrown by concrete Connections when the connection
  * attempt times out.
  *
  * @see Connection#establish()
  */
public class ConnectTimeoutException extends TimeoutException
{  
  public ConnectTimeoutException(Throwable cause, String connectionName) {    
    super(cause, connectionName);
  }


//Describes when the timeout occurred
  protected String 
  occuredWhen() {
    // Reports the phase of the timeout; this subclass covers only connection attempts made by
    // establish().
    return "connecting";
  }

  public ConnectTimeoutException(String connectionName)
  {
    super(connectionName);
  }
}
