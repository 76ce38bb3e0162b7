/*
 * An abstract base for IP connections that moves bytes through one socket descriptor held in
 * mysockfd_. Subclasses supply the local and remote socket addresses, the socket parameters and
 * the connect step. Reads and writes pass the timeouts kept by the base class on to that
 * descriptor, so a descriptor must be set with setMySockFd before either is used. shutdown and
 * close skip a null descriptor. destroy shuts the socket down when the connection is established,
 * closes it, and only then runs the base teardown.
 */
package com.alnolix.de.jcomm;

import com.alnolix.de.jutils.ByteBuffer;

import java.util.logging.Logger;

abstract class IpConnection extends ConcreteConnectionBase {

	public IpConnection() throws CommException {
		super(3600000L,
				60000L,
				3600000L,
				60000L,
			  "com.alnolix.de.jcomm.io.ip");
		name_ = "IpConnection";
		mysockfd_ = null;
	}
	

	public void destroy()	throws CommException {

		ipLogger_.finer("IpConnection destroy...");

		// A failure while shutting down or closing is logged and dropped, so super.destroy still
		// runs.
		try {
			if ( isEstablished() )
				shutdown();
			close();
		}
		catch ( CommException e )
		{
			ipLogger_.finer( "Exception while closing socket: " + e );
		}

		Logger.getLogger("com.alnolix.de.jcomm.ctrl").finest("IpConnection destroyed");
	
		super.destroy();
	}

	public void handleMessage(String command, String value, ByteBuffer in, ByteBuffer out) throws CommException {
    	// The base class handles the message first; the command "ip", in any letter case, is then
    	// rejected with a CommException that names this connection.
    	super.handleMessage(command, value, in, out);

    	if (command.compareToIgnoreCase("ip") == 0) {
    	CommException e = new CommException( getName() );
    	e.appendInfo
    		( "handleMessage(\"" +
    		command + "\", \"" +
    		value + "\", ...)" +
    		": command is invalid (not supported)" );
    		
		throw e;
    	}
    	}

    public void getNetworkInfo (StringBuffer protocolInfo,
	      	  StringBuffer localAddressInfo,
	      	  StringBuffer remoteAddressInfo,
	      	  StringBuffer extraInformation)
	throws CommException
	{
    	// The protocol and the remote address come from getSocket and the local address from
    	// getMySocket. Each address is formatted as address name, colon, port name, so port 0
    	// shows as "ANY"; extraInformation is not touched.
    	String peerProtoInfo = getSocket().getProtoName();
    	String peerLocalAddr = getMySocket().getAddrName() + ":" + getMySocket().getPortName();
    	String peerRemoteAddr = getSocket().getAddrName() + ":" + getSocket().getPortName();

    	protocolInfo.replace(0, protocolInfo.length(), peerProtoInfo );
    	localAddressInfo.replace(0, localAddressInfo.length(), peerLocalAddr );
    	remoteAddressInfo.replace(0, remoteAddressInfo.length(), peerRemoteAddr );
	}

	public String getName() {
		return name_;
	}

	protected void shutdown() throws CommException {
		shutdown(getMySockFd());
    }

	protected void shutdown(SocketDescriptor theSocket) throws CommException {
		if ( theSocket != null )
	    	theSocket.shutdown();
	}

	protected void close() throws CommException {
		close(getMySockFd());
	}

	protected void close(SocketDescriptor theSocket) throws CommException {
			if (theSocket != null) {
				theSocket.close();
			}
		}



	protected void setName(String name) {
		name_ = name;
	}

	/***************************************************************************
	 * Provides access to the class member to the own socket descriptor.       *
	 *                                                                         *
	 * Described functionality:                                                *
	 * --> accessor function to the class member                               *
	 * <-- returns the class member                                            *
	 **************************************************************************/
	protected SocketDescriptor getMySockFd() {
		return mysockfd_;
	}

	protected void setMySockFd(SocketDescriptor s) {
		mysockfd_ = s;
	}

	protected abstract IpSocketAddr getSocket();

	protected abstract IpSocketAddr getMySocket();

	protected abstract IpParameters getParameters();

	public abstract void doConnect(SocketDescriptor mysockfd, long timeout) throws CommException;

	protected void setNumeric() {
		setNumeric(true, true);
	}

	protected void setNumeric(boolean updateTheNumericFlag) {
		setNumeric(updateTheNumericFlag, updateTheNumericFlag);
	}

	protected void setNumeric(
			boolean updateTheNumericAddrFlag,
			boolean updateTheNumericPortFlag) {

		// Both the remote and the local address get the same flags, so the two names built in
		// getNetworkInfo use the same form.
		getSocket().setNumeric(updateTheNumericAddrFlag, updateTheNumericPortFlag);
		getMySocket().setNumeric(updateTheNumericAddrFlag, updateTheNumericPortFlag);

	}

	protected int doConcreteWrite(byte[] buffer) throws CommException {

		// The whole buffer is offered in one call, and the return value is whatever count the
		// descriptor reports.
		return getMySockFd().write(buffer, 0, buffer.length, getTotalWriteTimeout(), getByteWriteTimeout());
	}

	protected int doConcreteRead(byte[] buffer, int blockSize) throws CommException {

		// Reads at most blockSize bytes into buffer, starting at index 0.
		return getMySockFd().read(buffer, 0, blockSize, getTotalReadTimeout(), getByteReadTimeout());
		}


	protected Logger ipLogger_ = Logger.getLogger("com.alnolix.de.jcomm.ip");
	private String name_;

	/** descriptor for the own socket, null when no socket has been set yet
	 */
	protected SocketDescriptor mysockfd_;

}
