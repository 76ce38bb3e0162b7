package com.alnolix.de.jcomm;

/**
 * CommException derivative that
 * is thrown if a timeout is detected during
 * some i/o operation.
 */
public class TimeoutException extends CommException
{
	/**
	 * Constructor.
	 */
	public TimeoutException( final String connectionName )
	{
		super( connectionName ) ;

	} // constructor

	/**
	 * Constructor.
	 */
	public TimeoutException( final Throwable cause, final String connectionName )
	{
		super( cause, connectionName ) ;

	} // constructor

	protected String getClassHint()
	{
		String msg = "A timeout occured" ;
		if( occuredWhen() != null )
		{
			msg += " during " + occuredWhen() ;
		}
		
		return msg ;

	} // getClassHint
	
	protected String appendSpecialToInfoStream()
	{
		String retstr = ": in connection `" + getConnectionName() + "': Timeout" ;
		if( occuredWhen() != null )
		{
			retstr += " while " + occuredWhen() ;
		}
		return retstr ;

	} // appendSpecialToInfoStream

	protected String occuredWhen()
	{
		return null ;

	} // occuredWhen
	
} // TimeoutException
