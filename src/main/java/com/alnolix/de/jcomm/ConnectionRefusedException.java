package com.alnolix.de.jcomm;

/**
 * The ConnectionRefusedException is the CommException that is thrown to
 * signalize that the peer refused the connection.
 */
public class ConnectionRefusedException extends CommException
{

	/**
	 * construct ConnectionRefusedException with causal exception
	 */
	public ConnectionRefusedException(Throwable t, String s)
	{
		super(t, s);
	}

	/**
	 * The same hint text for every instance, whatever cause and string were passed in.
	 */
	protected String getClassHint()
	{
		return "The peer refused the connection";
	}

}
