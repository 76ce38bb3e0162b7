/*
 * Wraps one TCP link between a local and a remote address. It sets up the link either by
 * connecting out or by taking an accepted connection, depending on whether the parameters mark it
 * active. A connector builds it and then calls doConnect with its master descriptor. The TCP-typed
 * fields are handed out through the IP-level getters that doConnect uses.
 */
package com.alnolix.de.jcomm;

import com.alnolix.de.jutils.ByteBuffer;

import java.util.logging.Logger;

class TcpConnection extends IpConnection
{
	private TcpSocketAddr    socket_ ;
	private TcpSocketAddr    mySocket_ ;
	private TcpParameters    params_ ;

	public TcpConnection( final TcpSocketAddr     socket,
						  final TcpSocketAddr     mysocket,
						  final TcpParameters     params )
					throws CommException
	{
		super() ;
		socket_ = socket ;
		mySocket_ = mysocket ;
		params_ = params ;
		String delim = " <-- " ;
		// The arrow shows the direction in the log: out to the peer when active, in from it when
		// passive.
		if( params_.getActive() )
		{
			delim = " --> " ;
		}
		Logger.getLogger( "com.alnolix.de.jcomm.ctrl" ).finest( "TcpConnection constructed for " + mySocket_ + delim + socket_ ) ;

	} // constructor

	public void destroy() throws CommException
	{
		Logger.getLogger( "com.alnolix.de.jcomm.ctrl" ).finest( "TcpConnection destroyed" ) ;
		super.destroy() ;

	} // destroy

	public void handleMessage( String component, String command, final ByteBuffer in, ByteBuffer out ) throws CommException
	{
		super.handleMessage( component, command, in, out ) ;

		// The base class handles the message first; no commands exist here for the "tcp"
		// component, so any such command, matched ignoring case, ends in an exception.
		if( component.compareToIgnoreCase( "tcp" ) == 0 )
		{
			CommException exc = new CommException( getName() ) ;
			String info = "handleMessage" + "(\"" + component + "\", " + "\"" + command + "\", ...)" +
						": command is invalid (not supported)" ;
			exc.appendInfo( info ) ;
			throw exc ;
		}

	} // handleMessage

	/**
	 * Connect.
	 */
	public void doConnect( SocketDescriptor master, long timeout ) throws CommException
	{
		ipLogger_.finest( "TCP doConnect() entered: socket=" + getSocket() + ", " +
						  "mysocket=" + getMySocket() + ", " +
						  "timeout=" + timeout + " ms" ) ;

		String tmp = "TCP:" ;

		// When active, the master descriptor itself becomes this connection's socket and connects
		// to the remote address within the timeout. When passive, the local socket hands out a
		// connection taken from the master, and the name shows the actual peer instead of the
		// configured address.
		if( getParameters().getActive() )
		{
			setMySockFd( master ) ;
			getMySocket().connectto( getMySockFd(), getSocket(), timeout ) ;
			tmp += getMySocket().getName() + " --> " + getSocket().getName() ;
		}
		else
		{
			setMySockFd( getMySocket().getConnection( master ) ) ;
			tmp += getMySocket().getName() + " <-- " + getMySocket().getPeerSocket( getMySockFd() ).getName() ;
		}
		setName( tmp ) ;

		ipLogger_.finest( "TCP doConnect() got connection: " + getName() ) ;
		ipLogger_.finest( "TCP doConnect() leaving: master: " + master + ", mysock: " + getMySockFd() ) ;

	} // doConnect

	protected IpSocketAddr getSocket()
	{
		return socket_ ;

	} // getSocket

	protected IpSocketAddr getMySocket()
	{
		return mySocket_ ;

	} // getMySocket

	protected IpParameters getParameters()
	{
		return params_ ;

	} // getParameters

} // TcpConnection
