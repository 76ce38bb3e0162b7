/*
 * Represents one UDP pseudo-connection on top of IpConnection. The constructor stores the remote
 * address, local address and parameters. doConnect then either connects actively to the remote
 * address or stays passive with no peer. In passive mode, doConcreteRead renames the connection
 * from the sender of each non-empty read. handleMessage passes every command to the base class
 * first, then refuses the "udp" target.
 */
package com.alnolix.de.jcomm;

import com.alnolix.de.jutils.ByteBuffer;

import java.util.logging.Logger;

class UdpConnection extends IpConnection {


	private UdpSocketAddr socket_;
	private UdpSocketAddr mySocket_;
	private UdpParameters params_;

	/**
	 * Set only by a passive doConnect and never cleared; when set, doConcreteRead renames the
	 * connection after each non-empty read.
	 */
	private boolean passive_udp_;


	/**
	 * Constructor for udp active and passive connect
	 */
	public UdpConnection(UdpSocketAddr socket, UdpSocketAddr mysocket, UdpParameters params) throws CommException {
		super();

		socket_ = socket;
		mySocket_ = mysocket;
		params_ = params;

		// Arrow in the log line: " --> " for active parameters, " <-- " for passive ones.
		String direction = (params.getActive() ? " --> " : " <-- "); 

		Logger.getLogger("com.alnolix.de.jcomm.ctrl").finest("UdpConnection constructed for "+mysocket+direction+socket);
	}


	/**
	* destructor
	*/
	public void	destroy()  throws CommException
	{
		Logger.getLogger("com.alnolix.de.jcomm.ctrl").finest("UdpConnection destroyed");
		super.destroy();
	}


	/**
	 * Override message handler, the "udp" command is refused
	 * 
	 * @throws CommException refuse udp querying
	 */
	public void	handleMessage(String	target_name,
							String	what,
							ByteBuffer	param,
							ByteBuffer	result) throws CommException	{

		// The base handler runs before the "udp" check, so its effects on result remain even when
		// the exception follows.
		super.handleMessage(target_name, what, param, result);

		// The match ignores case, so "UDP" and "Udp" are refused as well.
		if (target_name.compareToIgnoreCase("udp") == 0) {
			CommException ce = new CommException(getName());
			ce.appendInfo("handleMessage(\""+target_name+"\", \""+what+"\", ...)"+
			": command is invalid (not supported)"); 
			throw ce;
		}
	}

	
	public void	doConnect(SocketDescriptor mysockfd, long timeout) throws CommException
	{
    /**
     * Active UDP connect when CT socket active and passive udp connect when CT socket is passive
     */

    ipLogger_.finest("UDP doConnect() entered: socket = "+getSocket()+
		", mysocket = "+getMySocket()+", timeout = "+timeout+" ms");

    String name; /* to be finally set */

    {
	String prefix = "UDP:";
	// The descriptor is stored before the branch, because both connectto and the later peer lookup
	// in doConcreteRead read it back through getMySockFd.
	setMySockFd(mysockfd);

	if(getParameters().getActive()){
		// Only the active side connects, within the given timeout in ms; any CommException leaves
		// the name unset.
		getMySocket().connectto(getMySockFd(), getSocket(), timeout);

		name  = prefix + getMySocket().getName();
		name += " --> ";
		name += getSocket().getName();

	}else{
		name  = prefix + getMySocket().getName();
		name += " <-- ";
		// The peer is unknown until data arrives; doConcreteRead then replaces this placeholder.
		name += "peer not known yet";

		passive_udp_ = true;
	}
    }
    setName(name);
    ipLogger_.finest("UDP doConnect() got pseudo connection: "+getName());
  }


	protected int doConcreteRead(byte[] buffer, int len) throws CommException {
		int readLen = super.doConcreteRead(buffer, len);

		// Zero or negative read lengths keep the current name; a passive connection is renamed on
		// every successful read.
		if (readLen > 0 && passive_udp_)	{
			// for passive udp, the peer name is known after a read
			String prefix = "UDP:";
			String name  = prefix + getMySocket().getName();
			name += " <-- ";
			name += getMySocket().getPeerSocket(getMySockFd()).getName();

			setName(name);
			ipLogger_.finest("UDP connection name updated to "+getName());
		}

		return readLen;
	}


	/**
	 * doConnect and doConcreteRead reach the stored addresses and parameters through these
	 * accessors.
	 */
	protected IpSocketAddr getSocket() { return socket_; }
	protected IpSocketAddr getMySocket() { return mySocket_; }
	protected IpParameters getParameters() { return params_; }

}
