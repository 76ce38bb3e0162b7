/*
 * Builds UDP connections from a stored remote address, local address and parameters, which the
 * constructor also hands to the base class. doConnect creates a UdpConnection and connects it with
 * the master socket descriptor and the connect timeout. If that fails, it destroys the new
 * connection and rethrows. destroy disconnects everything before base teardown, and disconnecting
 * a single connection does nothing.
 */
package com.alnolix.de.jcomm;

import java.util.logging.Logger;

/**
 * UdpConnector
 */

class UdpConnector extends IpConnector
{		
	/**
	 * Kept with UDP types so the getters below return UdpSocketAddr and UdpParameters without
	 * casts.
	 */
	protected UdpSocketAddr socket_;
	protected UdpSocketAddr mysocket_;
	protected UdpParameters params_;
	protected String name_;


	// Constructor
	public UdpConnector(	UdpSocketAddr socket_addr, 
				UdpSocketAddr mysocket_addr, 
				UdpParameters parameter) throws CommException
	{
		super(socket_addr,mysocket_addr,parameter);

		socket_	= socket_addr;
		mysocket_ = mysocket_addr;
		params_ = parameter;
		name_ = "UdpConnector";

		Logger.getLogger("com.alnolix.de.jcomm.ctrl").finest("UdpConnector constructed");
	}


	// Destructor
	public void destroy() throws CommException {

       		ctrlLogger_.finest("~UdpConnector...");
       		connectorLogger_.finer("shutting down UdpConnector.");

       		try	{
           		// A failure here is only logged, so super.destroy() still runs.
           		disconnectAll();
       		} catch (CommException ce)	{
           		connectorLogger_.fine("Exception on disconnectAll in destructor: "+ce);
       		}

       		connectorLogger_.finest("UdpConnector DESTROY.");
		ctrlLogger_.finest("UdpConnector destroyed");

		super.destroy();
	}


	protected Connection doConnect() throws CommException
	{
		connectorLogger_.finest("UdpConnector::doConnect(), timeout = "+getConnectTimeout()+" ms");
	
		Connection conn;
		connectorLogger_.finest("Creating UdpConnection...");


		conn = new UdpConnection(getUdpSocket(), getMyUdpSocket(), getUdpParameters());

		try
		{
			((IpConnection)conn).doConnect(getMasterSockFd(), getConnectTimeout());
		}
		catch (CommException ce)
		{
			// Destroyed before rethrowing so a half-connected UdpConnection is not left behind,
			// since the caller never receives it.
			conn.destroy();
			throw ce;
		}
		return conn;
	}


	protected void doDisconnect(Connection conn) throws CommException {
		// Do nothing as UDP connection has no real socket
		// to close.
	}


	/*
	 * Public query methods
	 */

	public String getName()	{ return name_; }
	/**
	 * Both parameter getters return the same params_ object.
	 */
	public IpParameters getIpParameters() { return params_; }
	public UdpParameters getUdpParameters() { return params_; }
	public IpSocketAddr getSocket() { return socket_; }
	public UdpSocketAddr getUdpSocket() { return socket_; }
	public IpSocketAddr getMySocket() { return mysocket_; }
	public UdpSocketAddr getMyUdpSocket() { return mysocket_; }
}
