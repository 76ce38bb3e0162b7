/*
 * Describes one IP endpoint: a protocol name, a port and a resolved InetAddress, plus a cached
 * display name of the form address:port[protocol]. Subclasses create descriptors and accept peers;
 * give_name binds a descriptor to this endpoint, and connectto connects one to a peer. Addresses
 * print either as literals or as reverse-resolved host names. That choice is made automatically
 * from the host string until setNumeric fixes it.
 */
package com.alnolix.de.jcomm;

import com.alnolix.de.jbase.InvalidValueException;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.logging.Logger;

abstract class IpSocketAddr {

    public abstract SocketDescriptor create_descriptor( boolean isActive)
		throws CommException;

    void give_name( com.alnolix.de.jcomm.SocketDescriptor sc)
	throws CommException
    {
		sc.bind( new InetSocketAddress( getAddr(), getPort()) );
    }

    void connectto (com.alnolix.de.jcomm.SocketDescriptor sc,
    	com.alnolix.de.jcomm.IpSocketAddr peer,
    	long connect_timeout)
		throws CommException
	{
		sc.connect( new InetSocketAddress( peer.getAddr(), peer.getPort()), connect_timeout);
    	// Port 0 let the system choose the local port. The chosen port is copied back after
    	// connecting and the cached name is rebuilt, so it no longer shows "ANY".
    	if ( getPort() == 0) {
    		setPort(sc.getLocalPort());
    	
    		updateName();
    		ipLogger_.finest
    			("System assigned ephemeral TCP port '" + getPortName() + "' for this connection");
    	}
    }

    protected abstract SocketDescriptor
		getConnection(com.alnolix.de.jcomm.SocketDescriptor sc)
	throws CommException;

    protected abstract IpSocketAddr
    	getPeerSocket(com.alnolix.de.jcomm.SocketDescriptor sc)
	throws CommException;
	
	
	void setNumeric() { setNumeric(true);}
	
	void setNumeric(boolean updateTheNumericFlag)
	{
		setNumeric(updateTheNumericFlag, updateTheNumericFlag);
	}
	
	void setNumeric(	boolean updateTheNumericAddrFlag, boolean updateNumericPortFlag)
	{	
		// Clearing numericAuto_ stops a later IpUpdateHostAddress from overriding these flags.
		numericAuto_ = false;
		numericAddr_ = updateTheNumericAddrFlag;
		numericPort_ = updateNumericPortFlag;
	}
	
	/** Provides access to the IP address.
     * 
     * This method provides access to the IP address, already resolved
	 * if there was a host name specified. To get the address in human
	 * readable form the method getAddrName() should be called.
     * 
     * @return The IP address, as the member variable 'addr_' specifies
     */
	InetAddress getAddr() {
		return addr_;
	}


	String getProto() {
		return proto_;
	}


	String getAddrName() {
		// The wildcard address always prints as "INADDR_ANY". Any other address prints in literal
		// form, or, when numericAddr_ is false, as the result of a reverse lookup through
		// getHostName.
		if (!getAddr().isAnyLocalAddress()) {
			if (numericAddr_)
				return getAddr().getHostAddress();
			else
			{
				String addrName = getAddr().getHostName();
				ipLogger_.finest
					("Reverse lookup for '" + getAddr().getHostAddress() + "' returned '" + addrName + "'");
				return addrName;
			}
		}
		else return "INADDR_ANY";
	}


	String getProtoName() {
		return proto_;
	}


	int getPort() {
		return port_;
	}

	String getPortName() {
		if ( getPort() == 0 ) return "ANY";
		return Integer.toString( getPort());
	}


	String getName() {
		return name_;
	}

	void setAddr(InetAddress address) {
    	addr_ = address;
    }

    void setPort(int port) {
    	port_ = port;
    }

	void setProto(String protocol) {
		proto_ = protocol;
	}

	protected void IpUpdateHostAddress(String host) throws InvalidValueException {

    	try {
    		// A null or empty host selects the wildcard address, and the name then logged is
    		// "INADDR_ANY".
    		if (host == null || host.length() == 0)
    		{
    			setAddr( InetAddress.getByAddress( new byte[] { 0, 0, 0, 0 } ));
    			if ( getAddr().isAnyLocalAddress() == false ) {
					throw new InvalidValueException
						( "InetAddress.getByAddress(any)", getAddr().toString());
    			}
    				
				host = "INADDR_ANY";
				
			} else {
			
				setAddr( InetAddress.getByName(host));
				
				// The host counts as a literal when its resolved text form equals the input
				// exactly. A host name resolves to different text, which clears numericAddr_ while
				// numericAuto_ is set.
				if ( getAddr().getHostAddress().compareTo(host) == 0 ) {
					ipLogger_.finest
						( "Provided address '" + host + "' " +
						   "numeric, no lookup was performed");
					if(numericAuto_)
						numericAddr_ = true;
				}
				else {
					ipLogger_.finest
						( "Provided address '" + host + "' " +
						   "not numeric, lookup was performed");
					   if(numericAuto_)
							numericAddr_ = false;
				}
			}
		}
		catch ( UnknownHostException e) {
			// Resolution failed inside getByName, before setAddr ran, so addr_ keeps its earlier
			// value.
			InvalidValueException e2 = new InvalidValueException( e, "InetAddress.getByName(addr)", host);
	    	e2.appendInfo("Host `" + host + "' not known");
	    	throw e2;
		}
		
		ipLogger_.finest
			( "Resolved InetAddress '" + host + "' to '" + getAddr().toString() + "'");

    }


    protected void IpUpdateServicePort(String service)
    	throws InvalidValueException {

    	// A null or empty service means port 0, which is shown as "ANY". A decimal string such as
    	// "8080" gives 8080, while "http" or "70000" is rejected with an InvalidValueException.
    	if ( service == null || service.length() == 0) {
    		setPort(0);
    	}
    	else {
	    	try {
				setPort(Integer.parseInt(service));
    		}
    		catch ( NumberFormatException e ) {
				throw new InvalidValueException
					( "Integer.parseInt(service)", service);
    		}
			if (getPort() < 0 || getPort() > 65535)
			{
				throw new InvalidValueException
					( "Parameter error (port < 0 || port > 65535)", service);
			}
    	}

		ipLogger_.finest( "Resolved Port to '" + getPortName() + "'");

	}


	protected void IpUpdateServiceProto (String proto)
		throws InvalidValueException {

		if (proto == null || proto.length() == 0)
		{
			throw new InvalidValueException
				( "Parameter error (proto)", "null/empty");
		}

		proto_ = proto;
	}

    protected void updateName() {
    	// For example, the wildcard address, port 0 and protocol "tcp" give "INADDR_ANY:ANY[tcp]";
    	// building the name may trigger a reverse lookup.
    	name_ = getAddrName();
		name_ += ":";
		name_ += getPortName();
		name_ += "[";
		name_ += getProtoName();
		name_ += "]";
	}

    protected Logger ipLogger_ = Logger.getLogger("com.alnolix.de.jcomm.ip");

	protected IpSocketAddr(String myaddr, String myport, String protocol)
	throws InvalidValueException {
		// The protocol, port and host must all be stored before updateName builds the name from
		// them.
		IpUpdateServiceProto (protocol);
		IpUpdateServicePort(myport);
		IpUpdateHostAddress(myaddr);
		updateName();
	}
	
    public String toString () { return getName(); }
    
    protected InetAddress addr_;
	protected String proto_;
	protected int port_;
	protected IpSocketAddr peer_socket_;
	/**
	 * Stays true until setNumeric is called; while it is true, each host update sets numericAddr_
	 * according to whether the host was a literal.
	 */
	protected boolean numericAuto_ = true;
    protected boolean numericPort_ = false;
    protected boolean numericAddr_ = false;
	
private String name_;
}
