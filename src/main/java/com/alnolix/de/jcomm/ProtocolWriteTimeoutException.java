package com.alnolix.de.jcomm;

/**
 * Writing operation timed out at protocol level.
 * That is: write(size) is invoked but less data written.
 */
public class ProtocolWriteTimeoutException
  extends TimeoutException
{
	public ProtocolWriteTimeoutException (String connectionName)
	{
	  super(connectionName);
  }


  public ProtocolWriteTimeoutException (Throwable throwable,
                                        String connectionName)
  {
    super(throwable,connectionName);
  }


  // Override hook
  protected String occuredWhen()
  {
    return "writing (protocol)";
  }
}
