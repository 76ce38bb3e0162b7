/*
 * Signals a timeout during reading: both constructors pass the connection name, and optionally a
 * cause, to TimeoutException, and occuredWhen returns "reading".
 */
package com.alnolix.de.jcomm;

/**
 * A timeout occured while reading. 
 */
public class ReadTimeoutException
  extends TimeoutException
{
	public ReadTimeoutException (String connectionName)
	{
	  super(connectionName);
  }


  public ReadTimeoutException (Throwable throwable,
                               String connectionName)
  {
    super(throwable,connectionName);
  }


  // Override hook
  protected String occuredWhen()
  {
    return "reading";
  }
}
