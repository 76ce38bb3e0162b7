/*
 * Specializes the IP socket address for TCP by passing "tcp" as the protocol to the superclass; it
 * picks a client or server socket descriptor, accepts incoming connections on a server descriptor
 * and builds the peer's address from an accepted one.
 */
package com.alnolix.de.jcomm;

import com.alnolix.de.jbase.InvalidValueException;

/**
 * A TCP socket address, consisting of a host name or
 * IP address and a port.
 */
public class TcpSocketAddr extends IpSocketAddr
{
	public TcpSocketAddr( String hostname, String portname ) throws InvalidValueException
	{
		super( hostname, portname, "tcp" ) ;
		
	} // constructor

	public TcpSocketAddr() throws InvalidValueException
	{
		super( null, null, "tcp" ) ;

	} // constructor

	public SocketDescriptor create_descriptor( boolean client ) throws CommException
	{
		if( client )
		{
			return new SocketDescriptorClient() ;
		}
		return new SocketDescriptorServer() ;

	} // create_descriptor

	protected SocketDescriptor getConnection( SocketDescriptor fd ) throws CommException
	{
		SocketDescriptor retfd = fd.accept() ;
		// A null from accept() becomes a CommException, so callers never receive a null
		// descriptor.
		if( retfd == null )
		{
			CommException exc = new CommException( getName() ) ;
			exc.appendInfo( "accept() returned null pointer" ) ;
			throw exc ;
		}
		
		return retfd ;
		
	} // getConnection
	
	protected IpSocketAddr getPeerSocket( SocketDescriptor fd ) throws CommException
	{
		try
		{
			// The peer is given as numeric host address and decimal port string, so port 502
			// becomes "502".
			IpSocketAddr peersock = new TcpSocketAddr( fd.getInetAddress().getHostAddress(), Integer.toString( fd.getPort() ) ) ;
			return peersock ;
		}
		catch( InvalidValueException exc )
		{
			exc.appendInfo( "Failed to build TCP Peer Socket Address" ) ;
			throw new CommException( exc, getName() ) ;
		}
	} // getPeerSocket

} // TcpSocketAddr
