package com.alnolix.de.jcomm;

/**
 * Reading operation timed out at protocol level.
 * That is: read(size) is invoked but less data
 * (for example less acknolwedge characters) is worked out.
 */
public class ProtocolReadTimeoutException
  extends ReadTimeoutException
{
	public ProtocolReadTimeoutException (String connectionName)
	{
	  super(connectionName);
  }


  public ProtocolReadTimeoutException (Throwable throwable,
                                       String connectionName)
  {
    super(throwable,connectionName);
  }


  // Override a hook
  protected String occuredWhen()
  {
    return "reading (protocol)";
  }
}
