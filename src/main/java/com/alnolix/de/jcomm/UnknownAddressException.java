package com.alnolix.de.jcomm;

/**
 * The UnknownAddressException is the CommExceptioms that is thrown to signalize
 * that the name cant be translated into an ip address.
 */
public class UnknownAddressException extends CommException
{

	/**
	 * construct UnknownAddressException with string
	 */
	public UnknownAddressException(String s)
	{
		super(s);
	}

	/**
	 * construct UnknownAddressException with causal exception
	 */
	public UnknownAddressException(Throwable t, String s)
	{
		super(t, s);
	}

	/**
	 * Fixed description for every instance; per-case detail comes from the string passed to the
	 * constructor.
	 */
	protected String getClassHint()
	{
		return "The network address is unknown";
	}

}
