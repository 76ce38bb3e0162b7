package com.alnolix.de.jcomm;

import java.util.logging.Logger;

public abstract class IpConnector extends Connector {

		public IpConnector(IpSocketAddr address, IpSocketAddr mysocket, IpParameters parameters) throws CommException {
			super(4294967295L);

			// The descriptor is created outside the try. If naming or applying parameters fails,
			// the master socket is closed before the exception is rethrown, so a half-configured
			// socket is not left open.
			setMasterSockFd(mysocket.create_descriptor(parameters.getActive()));
			try {
				mysocket.give_name(getMasterSockFd());
				parameters.applyto(getMasterSockFd());
			}
			catch ( CommException e) {
				close();
				throw e;
			}
			// Address descriptions are stored only after socket setup succeeded; a failed
			// constructor never reaches this point.
			typeInfo_ = address.getProtoName();
	    	localAddressInfo_ = mysocket.getAddrName() + ":" + mysocket.getPortName();
	    	remoteAddressInfo_ = address.getAddrName() + ":" +address.getPortName();
	    	Logger.getLogger("com.alnolix.de.jcomm.ctrl").finest
	    		( "IpConnector constructed, local:" + localAddressInfo_ +
	    		   						" remote:" + remoteAddressInfo_ );
		}
		
		/**
		 * A failure while closing the master socket is only logged, so super.destroy() still runs
		 * and the base class teardown is not skipped.
		 */
		public void destroy() throws CommException {
			try {
				connectorLogger_.finest("Destroying IpConnector...");
				close();
			}
			catch ( CommException e) {		
				connectorLogger_.warning ("Exception while closing master socket: " + e);
			}

			Logger.getLogger("com.alnolix.de.jcomm.ctrl").finest("IpConnector destroyed");
			super.destroy();
		}

	/**
	 * Description: Provides information about the Connector.
	 * Informs about the protocol, the local address and the
	 * remote address. The previous content of the buffers is
	 * overwritten; extraInformation is left unchanged.
	 *
	 * @param protocolInfo StringBuffer to hold a text describing
	 *           the protocol of the connection
	 * @param localAddressInfo StringBuffer to hold a text
	 *           describing the local address
	 * @param remoteAddressInfo StringBuffer to hold a text
	 *           describing the remote address
	 * @param extraInformation StringBuffer for additional
	 *           information
	 */

	public void getNetworkInfo(StringBuffer protocolInfo, StringBuffer localAddressInfo, StringBuffer remoteAddressInfo, StringBuffer extraInformation) throws CommException {

    	protocolInfo.replace(0, protocolInfo.length(), typeInfo_);
    	localAddressInfo.replace(0, localAddressInfo.length(), localAddressInfo_);
    	remoteAddressInfo.replace(0, remoteAddressInfo.length(), remoteAddressInfo_);
    }
	
	protected abstract Connection doConnect() throws CommException;

	protected abstract void doDisconnect(Connection commEntity) throws CommException;

	protected void close() throws CommException {
		close(getMasterSockFd());
	}

	protected void close(SocketDescriptor theSocket)
		throws CommException {
			// A null descriptor is ignored, so close() is harmless when no master socket was ever
			// set.
			if (theSocket != null) {
				connectorLogger_.finest
					("closing down socket " + theSocket + "...");
				theSocket.close();
			}
		}

	public String getName() {
		return name_;
	}

		
	/** Provides access to the class member (object) of the master socket.
	 *
	 * @return Class member holding the master socket
	 */
	protected SocketDescriptor getMasterSockFd() {
		return mastersockfd_;
	}

	protected void setMasterSockFd(SocketDescriptor s) {
		mastersockfd_ = s;
	}

	protected abstract IpSocketAddr getSocket();

	protected abstract IpSocketAddr getMySocket();

	protected abstract IpParameters getIpParameters(); 

	protected String name_ = "IpConnector";
	protected String typeInfo_; // connector info (protocol type)
	protected String localAddressInfo_; // my address information
	protected String remoteAddressInfo_; // remote address information

	protected SocketDescriptor mastersockfd_; // master socket

}
