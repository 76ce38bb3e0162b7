package com.alnolix.de.jcomm;

import com.alnolix.de.jbase.InvalidValueException;

/**
 * UDP Socket
 */

class UdpSocketAddr extends IpSocketAddr
{

       /**
       * Constructor
       *
       * @param  host  internet host name or address
       * @param  port  name or number of an udp-protocol port
       */
  	public UdpSocketAddr(String host, String port) throws InvalidValueException {
		super(host, port, "udp");
	}

       /**
       * Constructor for immediate init by passive udp connection
       *                 
       */
	public UdpSocketAddr() throws InvalidValueException	{ 
		super(null, null, "udp"); 
	}


	/**
	* create socket descriptor for current ip object
	*
	* @return SocketDescriptor
	*/
	public SocketDescriptor create_descriptor(boolean active) throws CommException	{
		return new SocketDescriptorDatagram();
	}

	/**
	 * Explicit hide Connection information (TCP specific)
	 *
	 * @return always null
	 */
	protected SocketDescriptor getConnection(SocketDescriptor sockfd) throws CommException {
		return null;
	}

	
	/**
	 * Builds the peer address from the remote address and port of the descriptor
	 *
	 * @return peer-address
	 */
 
	protected IpSocketAddr getPeerSocket(SocketDescriptor sockfd) throws CommException {
		try	{
			return new UdpSocketAddr(sockfd.getInetAddress().getHostAddress(), Integer.toString(sockfd.getPort()));
		}	catch (InvalidValueException ive) {
			ive.appendInfo("Failed to build UDP Peer Socket Address");
			throw new CommException(ive, getName());
		}
	}
}
