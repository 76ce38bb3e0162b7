package com.alnolix.de.jcomm;

/** This exception is thrown by concrete Connections when the connection
  * attempt times out.
  *
  * @see Connection#establish()
  */
public class ConnectTimeoutException extends TimeoutException
{  
  public ConnectTimeoutException(Throwable toCopy_rethrow, String objName) {    
    super(toCopy_rethrow, objName);
  }


//Describes when the timeout occurred
  protected String 
  occuredWhen() {
    return "connecting";
  }

  public ConnectTimeoutException(String objName)
  {
    super(objName);
  }
}
