/*
 * Creates TcpConnection objects from one remote address, one local address and a parameter set,
 * which it also passes to the IP-level base connector. doConnect builds each connection on the
 * master socket descriptor and returns it only after the connection's own doConnect has succeeded.
 * destroy disconnects everything before the base class is torn down.
 */
package com.alnolix.de.jcomm;

class TcpConnector extends IpConnector
{
	protected TcpSocketAddr         socket_ ;
	protected TcpSocketAddr         mysocket_ ;
	protected TcpParameters         params_ ;
	protected String                name_ ;

	public TcpConnector( final TcpSocketAddr       socket,
						 final TcpSocketAddr       mysocket,
						 final TcpParameters       params )
				  throws CommException
	{
		super( socket, mysocket, params ) ;
		socket_ = socket ;
		mysocket_ = mysocket ;
		params_ = params ;
		name_ = "TcpConnector" ;
		connectorLogger_.finest( "TcpConnector constructed" ) ;

	} // constructor

	/**
	 * Destructor
	 */
	public void destroy() throws CommException
	{
		connectorLogger_.finest( "destroying TcpConnector..." ) ;

		// A failure here is only logged, so that super.destroy still runs.
		try { disconnectAll() ; }
		catch( CommException exc )
		{
			connectorLogger_.fine( "Exception on disconnectAll in destructor: " + exc ) ;
		}
		connectorLogger_.finest( "TcpConnector destroyed" ) ;

		super.destroy() ;

	} // destroy

	/**
	 * Actually create connection.
	 */
	protected Connection doConnect() throws CommException
	{
		connectorLogger_.finest( "TcpConnector doConnect(), timeout = " + getConnectTimeout() + " ms..." ) ;

		/* connect: */
		if( ! getTcpParameters().getActive() )
		{
			getMasterSockFd().connect( getConnectTimeout() ) ;
		}
		TcpConnection con = new TcpConnection( getTcpSocket(),
											   getMyTcpSocket(),
											   getTcpParameters() ) ;
		// On failure the half-built connection is destroyed before the exception is passed on, so
		// the caller gets either a connected object or the exception.
		try { con.doConnect( getMasterSockFd(), getConnectTimeout() ) ; }
		catch( CommException exc )
		{
			con.destroy() ;
			throw exc ;
		}

		return con ;

	} // doConnect

	protected void doDisconnect( Connection con ) throws CommException
	{
	} // doDisconnect

	/**
	 * Name-Getter.
	 */
	public String getName() { return name_ ; }

	/**
	 * Parameter-Getter.
	 */
	public IpParameters getIpParameters() { return params_ ; }
	public TcpParameters getTcpParameters() { return params_ ; }

	/**
	 * Socket-Getter.
	 */
	public IpSocketAddr getSocket() { return socket_ ; }
	public TcpSocketAddr getTcpSocket() { return socket_ ; }

	/**
	 * Socket-Getter (internal).
	 */
	public IpSocketAddr getMySocket() { return mysocket_ ; }
	public TcpSocketAddr getMyTcpSocket() { return mysocket_ ; }

} // TcpConnector
