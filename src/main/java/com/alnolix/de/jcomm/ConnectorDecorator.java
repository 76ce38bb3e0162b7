package com.alnolix.de.jcomm;

import java.util.Iterator;
import java.util.Vector;

/** 
 * The <b>ConnectorDecorator</b> class allows to add something to the
 * functionality of any Connector.
 * 
 * <p>Derived classes implement <b>createDecoratedConnection</b> to wrap
 * each connection created by the underlying connector.</p>
 */
public abstract class ConnectorDecorator extends Connector {
    
    /**
     * constructs a <b>ConnectorDecorator</b> from an underlying connector
     * object. 
     * 
     * <p>the name of this object will be "ConnectorDecorator(underlying)".</p>
     * 
     * @param connector   an underlying connector. This will be the
     *            message target. 
     * 
     * @param connectTimeout   the connect timeout; 4294967294 takes the
     *            timeout of the underlying connector.
     */
    protected ConnectorDecorator(Connector connector, long connectTimeout) 
	    throws CommException {
	// 4294967294 is replaced by the underlying timeout only when a connector exists; otherwise it
	// is passed on as given.
	super((connectTimeout == 4294967294L
		&& connector != null)
		? connector.getConnectTimeout() : connectTimeout);

	connector_ = connector;
	decorators_ = new Vector();
	
	name_ = "ConnectorDecorator("
	    + ((connector != null) ? (connector.getName()) : "null")
	    + ")";
	ctrlLogger_.finest(name_ + " constructed");
    }

    /**
     * constructs a <b>ConnectorDecorator</b> from an underlying connector
     * object. The ConnectorDecorator interface serves as an 
     * intermediary to control both, the ConnectorDecorator object `and` the
     * underlying connector.
     * 
     * @param connector   an underlying connector which will be decorated
     * 
     */
    protected ConnectorDecorator(Connector connector) 
    throws CommException {
        // With no connector, the "take the underlying timeout" value is passed on unchanged.
        super((connector != null) ? connector.getConnectTimeout() 
            : 4294967294L);

        decorators_ = new Vector();
        connector_ = connector;
        
        name_ = "ConnectorDecorator("
            + ((connector != null) ? (connector.getName()) : "null")
            + ")";
        
        ctrlLogger_.finest(name_ + " constructed");
    }

    /**
     * destroys this object and the underlying connector, unrecoverably.
     */
    public synchronized void destroy() throws CommException {
        ctrlLogger_.finest(name_ + " destroying owned connector");
        // The owned connector is destroyed first. If that throws, super.destroy() is skipped.
        getConnector().destroy();
        ctrlLogger_.finest(name_ + " destroyed");
        super.destroy();
    }

    /**
     * returns the name of this connector.
     * 
     * <p>Override this if your derived class stores an internal name</p>
     */
    public String getName() {
	return name_;
    }

    /**
     * returns the connection network info, assigned to a
     * certain connection.
     * 
     * <p>The address strings are returned in pointers to make sure, there
     * are no surprises during the exchange of addresses when they are
     * queried more often.</p>
     * 
     * <p>Derived Connectors should add something to them if possible.</p>
     * 
     * @param info      String Id of the connector variant
     * 
     * @param localAddr         my local address
     * 
     * @param remoteAddr        the address, I'm talking
     * 
     * @param extraInfo         if any, e.g VPN name, protocol, PAD, ..
     * 
     */
    public synchronized void getNetworkInfo(StringBuffer info, 
	StringBuffer localAddr, 
	StringBuffer remoteAddr, 
	StringBuffer extraInfo) throws CommException {
	// The address buffers are cleared so a null underlying connector leaves them empty. extraInfo
	// is only filled by the underlying connector.
	localAddr.replace(0, localAddr.length(), "");
	remoteAddr.replace(0, remoteAddr.length(), "");

	String underlyingInfo = "null";
	if (connector_ != null) {
	    getConnector().getNetworkInfo(info, localAddr, remoteAddr, extraInfo);
	    underlyingInfo = info.toString();
	}

	// For example, underlying info "tcp" becomes "decorator(tcp)".
	String newInfo = "decorator(" + underlyingInfo + ")";
	info.replace(0, info.length(), newInfo);
    }

    /**
     * pairs of decorated and underlying connections
     */
    private Vector decorators_;
    
    /**
     * the underlying connector
     */
    private Connector connector_;

    /**
     * the name of this connector, to be returned by getName()
     */
    protected String name_;

    /** 
     * Connects the underlying connector, decorates the returned connection
     * and keeps the decoration in mind until we receive the corresponding
     * disconnect event.
     * 
     * @return the decorated connection
     **/
    protected Connection doConnect() throws CommException {
	ctrlLogger_.finest("ConnectorDecorator doConnect(), trying to connect lower "
	    + getConnector().getName() + " and then decorate connection"
	    + ", timeout = " + getConnectTimeout() + " ms...");

	// Connecting and decorating run outside the synchronized block, as createDecoratedConnection
	// requires; only the list update locks.
	Connection theConnection = getConnector().connect(getConnectTimeout());
	Connection theDecoratedConnection;
	try {
	    theDecoratedConnection = createDecoratedConnection(theConnection);
	} catch (CommException e) {
	    // A failed decoration releases the lower connection, which would otherwise stay open
	    // without being recorded.
	    getConnector().disconnect(theConnection);
	    throw e;
	}

	synchronized (this) {
	    decorators_.add(new Decorated(theDecoratedConnection, theConnection));
	}
	return theDecoratedConnection;
    }

    /**
     * If somebody wants to get rid of a connection, we also want to 
     * disconnect the underlying connection.
     * 
     * @param connection Is the decorated connection created by this 
     *      connector.
     */
    public synchronized void disconnect(Connection connection) 
    throws CommException {
        ctrlLogger_.finest("ConnectorDecorator overloaded disconnect()");

	for (Iterator i = decorators_.iterator(); i.hasNext();) {
	    Decorated deco = (Decorated)i.next();
	    // Matched by identity, so only a connection returned by doConnect is accepted; passing the
	    // lower connection throws.
	    if (deco.first == connection) {
                Connection decoratedConnection = deco.first;
                Connection lowerConnection = deco.second;
	
                // Names are read before disconnecting, for the log message.
                String connectionName = decoratedConnection.getName();
                String lowerConnectionName = lowerConnection.getName();
                
                // If this throws, the pair stays recorded and the lower connection stays open, so
                // a later call can still find it.
                super.disconnect(decoratedConnection);
                
                i.remove(); /* that's what iterator is for! */
                
                getConnector().disconnect(lowerConnection);
                
                ctrlLogger_.finest("OK, ConnectorDecorator disconnected lower connection ("
                    + lowerConnectionName + ") " + "used by ("
                    + connectionName + ")");
                return;
	    }
	}

        CommException caught = new CommException(connection.getName());
        String message = "The connection " + connection.getName()
            + " is not administrated by the ConnectorDecorator "
            + getName()
            + ". This is definitely an internal error";
        caught.appendInfo(message);
        ctrlLogger_.finest("ConnectorDecorator cannot disconnect because unknown"
            + " connection, throwing " + caught);

        throw caught;
    }

    /**
     * If somebody wants to get rid of a connection, we also want to reset the
     * underlying connector.
     * 
     * <p> It may be necessary to do something here.</p>
     * 
     * @param connection Is the object that represents an open connection 
     *      through the underlying connector.
     *      
     **/
    protected void doDisconnect(Connection connection)
    throws CommException {
	/* there is nothing to be done */
    }

    /**
     * Create a decorated connection and return it. It is up to 
     * the coder to decide how to decorate the net connection.
     *
     * The decoration has be done while decorators_ is unlocked.
     * 
     * @param connection an open connection that the underlying 
     *      connector was trying to establish.
     */ 
    protected abstract Connection createDecoratedConnection(Connection connection)
    throws CommException;

    protected Connector getConnector() {
	return connector_;
    }

    class Decorated {
	/**
	 * first is the decorated connection handed out, second the underlying connection it wraps.
	 */
	Decorated(Connection first, Connection second) {
	    this.first = first;
	    this.second = second;
	}
	
	Connection first,second;
    }
}
