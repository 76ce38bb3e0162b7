package com.alnolix.de.jcomm;

public class TcpParameters extends IpParameters
{
	/**
	 * Defaults are: no keep-alive, address reuse on, no inline out-of-band data, linger time 0.
	 */
	public TcpParameters( boolean active )
	{
		super( active, false, true, false, 0 ) ;

	} // constructor

	public TcpParameters( boolean active, boolean keepAlive, boolean reuseAddr )
	{
		super( active, keepAlive, reuseAddr, false, 0 ) ;

	} // constructor

	public TcpParameters( boolean active, boolean keepAlive, boolean reuseAddr, boolean oobInline, int lingerTime )
	{
		super( active, keepAlive, reuseAddr, oobInline, lingerTime ) ;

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
