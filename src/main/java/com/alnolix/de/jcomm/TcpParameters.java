package com.alnolix.de.jcomm;

public class TcpParameters extends IpParameters
{
	public TcpParameters( boolean active )
	{
		super( active, false, true, false, 0 ) ;

	} // constructor

	public TcpParameters( boolean active, boolean reuseAddr, boolean keepAlive )
	{
		super( active, reuseAddr, keepAlive, false, 0 ) ;

	} // constructor

	public TcpParameters( boolean active, boolean reuseAddr, boolean keepAlive, boolean noDelay, int lingerTimeout )
	{
		super( active, reuseAddr, keepAlive, noDelay, lingerTimeout ) ;

	} // constructor

	/**
	 * Applies the parameters to the given socket (descriptor)
	 * by chaining to IpParameters.
	 */
	public void applyto( SocketDescriptor s ) throws CommException
	{
		super.applyto( s ) ;

	} // applyto

} // TcpParameters
