package com.alnolix.de.jcomm;

import com.alnolix.de.jlog.InstanceCounter;

import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * This is a factory for Connection instances. It knows which network parameters
 * (e.g. IP address and port number) are used according to his configuration.
 * The connect() methods does not have attributes and so are equal to each
 * other for all Connector instances that represents the same network
 * configuration.
 *
 * Timeout Overview (in ms):
 *
 * Connect timeout -> Set with Connector.connect(timeout)-method
 *
 * Read timeout -> Defined through Connection.set[Total|Byte]ReadTimeout()
 * :Byte timeout -> Defined through Connection.set[Total|Byte]ReadTimeout()
 * Write timeout -> Defined through Connection.set[Total|Byte]WriteTimeout()
 * :Byte timeout -> Defined through Connection.set[Total|Byte]WriteTimeout()
 */
public abstract class Connector
{
  /**
   * Warns about a missing disconnectAll() and about connections still registered. The finally
   * block records the destruction in the instance counter even if the check above throws.
   */
  public synchronized void destroy() throws CommException {
    if ( !disconnectAllCalled_ ) {
      connectorLogger_.warning(
          "Internal error: Connector::disconnectAll() was not called, see source." );
      connectorLogger_.finest(
          "The child class of Connector that implements doDisconnect" +
          " should call disconnectAll() in the destructor. This cannot be" +
          " done by the Connector destructor, because the overloaded doDisconnect" +
          " method could not be called, because this child instance would already" +
          " be destroyed." );
    }
    try {
      if ( connections_.size() != 0 ) {
        connectorLogger_.warning(
            "Internal error: "+connections_.size()+
            " connection(s) were not cleanly closed" );
      }
    } finally {
      ic_.destroyed();
      ctrlLogger_.finest( "Connector `"+getName()+"' destroyed ("+getNonDestroyed()+" total)" );
    }
  }

  /** the finalize Method */
  protected void finalize() {
	  // Finalisation is counted separately from destroy(), so getNonDestroyed() and
	  // getNonFinalised() can differ.
	  ctrlLogger_.finest( "Connector finalized" );
	  ic_.finalised();
  }

  /**
   * <p>Connect to the target device.
   *
   * <p>If the connection was established, all timeouts
   * (like intercharacter timeout, read timeout), which were set before 
   * connect()-call, will be forwarded to the new connection instance.
   * If that fails, the new connection is disconnected again and the
   * exception is rethrown.
   *
   * @param timeout connect timeout in ms, used only for this call
   * @return If the connection was established successfully, a reference to the
   * 		new connection will be returned
   * @throws CommException if establishing connection fails
   */
  public Connection connect( long timeout ) throws CommException
  {
    // The connector-wide connect timeout is replaced for the duration of doConnect(). The finally
    // block restores it even when doConnect() throws, so the argument affects only this call.
    long timeout_cache = getConnectTimeout();
    // use the given timeout for this connect only
    setConnectTimeout( timeout );
    // If doConnect() throws, the exception leaves the method through the finally block, so conn is
    // never used unassigned.
    Connection conn;

    try {

      conn = doConnect();

      // connect() itself is not synchronized, so doConnect() runs without holding the lock. Only
      // the list update is guarded, because disconnect() and disconnectAll() iterate connections_
      // under the same lock.
      synchronized(this) {
        connections_.add( conn );
        connectorLogger_.finest(
          "Connector `"+getName()+"' connect("+timeout+" ms) OK, " +
          "now having "+connections_.size()+" connection(s) active" );
      }

    } finally {
      setConnectTimeout(timeout_cache);
    }

    // The connection is already in connections_ at this point. That is required, because
    // disconnect(conn) below throws for connections it does not hold.
    if (conn != null) {
        try {

            // inherit all existing timeout configurations to the new connection
            conn.setReadTimeouts( getTotalReadTimeout(), getByteReadTimeout() );
            conn.setWriteTimeouts( getTotalWriteTimeout(), getByteWriteTimeout() );


        } catch (com.alnolix.de.jcomm.CommException e) {
            connectorLogger_.fine("CommException while setting timeouts " + e);
            this.disconnect(conn);
            throw e;
        } catch (RuntimeException e) {
            connectorLogger_.fine("RuntimeException while setting timeouts " + e);
            this.disconnect(conn);
            throw e;
        }
        ctrlLogger_.finest(
          "Connector `"+getName()+"' created new connection "+conn.getName() );
    } else {
        // A null result was still added to connections_ above. disconnectAll() skips null entries
        // when disconnecting but removes them.
        connectorLogger_.warning("doConnect() returned null - should throw!");
    }

    return conn;

  }

  /**
   * Same as #connect(long), but with the timeout value given by
   * #setConnectTimeout(long) method.
   *
   * @return The newly created connection object
   * @throws CommException when connection cannot be established
   * @see #connect(long)
   */
  public Connection connect() throws CommException {
    // Passes the current connect timeout, so the save and restore in connect(long) leave it
    // unchanged.
    return this.connect( getConnectTimeout() );
  }




  /**
   * Matches the connection by identity, not equals(). The order is doDisconnect(), then destroy(),
   * then removal. If either call throws, the connection stays registered.
   */
  public synchronized void disconnect(Connection connection)
  throws CommException
  {
    // Null is rejected with a NullPointerException, not a CommException.
    if ( connection == null ) {
      String reason;
      reason = "disconnect(null) called on connector `"+getName()+"'";
      connectorLogger_.finest( reason );
      throw new NullPointerException( reason );
    }
    String connectionName;
    // A failing getName() is taken as a sign the connection was already destroyed. It is rethrown
    // as a CommException.
    try {
      connectionName = connection.getName();
    } catch (Exception e) {
      connectorLogger_.severe(
          "connection.getName() failed in disconnect(), "+
          "maybe you called disconnect() twice and "+
          " connection is already destroyed?" );
      throw new CommException( e, "[unknown]");
    }

    ctrlLogger_.finest( "Connector `"+getName()+
        "' being disconnecting connection "+
        "("+connectionName+")..." );

    for ( Iterator i=connections_.iterator(); i.hasNext(); /**/ ) {
      Object o = i.next();
      if ( o == connection ) {
        doDisconnect( connection );
        connection.destroy();
        i.remove();             // ONLY modification operation allowed on i
        ctrlLogger_.finest(
            "OK, Connector `"+getName()+"' disconnected ("+connectionName+
            "). Now having "+connections_.size()+" connection(s) active" );
        return;

      }
    }
    // Reached when the connection is not registered, including a second disconnect() of the same
    // connection.
    CommException ex = new CommException(connectionName);
    ex.appendInfo( "The connection ("+connectionName+") is not" +
        " administrated (or already disconnected)"+
        " by the connector "+getName()+"." +
        " This is definitely an internal error" );
    ctrlLogger_.finest(
        "Connector cannot disconnect because unknown connection, "+
        "throwing "+ex );
    throw(ex);

  }
  /**
   * @param info NetworkInfo to be filled out
   * Throws if some paramter could not be retrieved or if the connector does
   * not know the methods values and therefore chooses to not overload this
   * method.
   */
  public void getNetworkInfo(NetworkInfo info) throws CommException {
    // The buffers start with the current values in info. The finally block copies them back even
    // when the call throws, so info keeps whatever was written before the failure.
    StringBuffer typeBuf      = new StringBuffer(info.type_     );
    StringBuffer localAddrBuf = new StringBuffer(info.localAddr_);
    StringBuffer remoteAddrBuf = new StringBuffer(info.remoteAddr_);
    StringBuffer extraBuf     = new StringBuffer(info.extraInfo_);
    try {
      getNetworkInfo(typeBuf, localAddrBuf, remoteAddrBuf, extraBuf);
    } finally {
      info.type_ = typeBuf.toString();
      info.localAddr_ = localAddrBuf.toString();
      info.remoteAddr_ = remoteAddrBuf.toString();
      info.extraInfo_ = extraBuf.toString();
    }
  }
  public abstract void getNetworkInfo( StringBuffer type
      , StringBuffer localAddress
      , StringBuffer remoteAddress
      , StringBuffer extraInfo
      ) throws CommException;
  /**
   * Marks this connector as detached.
   * This method does return immediately.
   */
  public synchronized void detach() throws CommException {
      // Only sets the flag; no connection is closed.
      detached_ = true;
  }


  public abstract String getName() throws CommException;

  long getConnectTimeout() throws CommException {
    return connectTimeout_;
  }
  long getTotalReadTimeout() throws CommException {
    return totalReadTimeout_;
  }
  long getByteReadTimeout() throws CommException {
    return byteReadTimeout_;
  }
  long getTotalWriteTimeout() throws CommException {
    return totalWriteTimeout_;
  }
  long getByteWriteTimeout() throws CommException {
    return byteWriteTimeout_;
  }




  void setConnectTimeout( long milliseconds ) throws CommException {
    connectTimeout_ = milliseconds;
  }
  /**
   * Sets the read timeouts that connect() passes on to each new connection.
   */
  void setReadTimeouts( long totalMilliseconds,
      long byteIntervalMilliseconds ) throws CommException{
    totalReadTimeout_ = totalMilliseconds;
    byteReadTimeout_ = byteIntervalMilliseconds;

  }
  /**
   * @see #setReadTimeouts
   */
  void setWriteTimeouts( long totalMilliseconds,
      long byteIntervalMilliseconds  ) throws CommException{
    totalWriteTimeout_ = totalMilliseconds;
    byteWriteTimeout_ = byteIntervalMilliseconds;
  }



  /** Initialises timeouts, loggers & Co
   *
   * @throws InvalidTimeoutException if connectTimeout_ == DEFAULT_MILLISECS
   * @see #setConnectTimeout(long)
   * @see #setReadTimeouts(long, long)
   * @see #setWriteTimeouts(long, long)
   */
  protected Connector(long connectTimeout) throws CommException {
    // 4294967294L is the DEFAULT_MILLISECS value (no timeout set)
    if (connectTimeout == 4294967294L) {
      throw new InvalidTimeoutException (
          "Connector(DEFAULT_MILLISECS)", 4294967294L, 4294967294L);
    }

    // All read and write timeouts start as DEFAULT_MILLISECS. New connections inherit that value
    // unless setReadTimeouts()/setWriteTimeouts() were called before connect().
    connectTimeout_   = connectTimeout;
    totalReadTimeout_ = 4294967294L;
    byteReadTimeout_  = 4294967294L;
    totalWriteTimeout_ = 4294967294L;
    byteWriteTimeout_ = 4294967294L;
    detached_      = false;
    disconnectAllCalled_ = false;

    connections_      = new Vector();

    connectorLogger_ =
        Logger.getLogger("com.alnolix.de.jcomm.connector");
    ctrlLogger_ =
        Logger.getLogger("com.alnolix.de.jcomm.ctrl");

    // The logged total is read before this instance is counted.
    ctrlLogger_.finest( "Connector constructed ("+getNonDestroyed()+" total)" );
    ic_.constructed();
  }

  /** Is this connection detached at the moment?
  */
  protected synchronized boolean isDetached() throws CommException {
      return detached_;
  }

  /** Second part of destructor:
   * The method doDisconnect of the derived class is called for all
   * existing connections.
   * The overloaded virtual destructor of the derived class should
   * just call disconnectAll(). This is the reason for not doing
   * this here already in the parent destructor,
   * because the right connection object knows its corresponding
   * disconnect implementation only then if it is not fully destructed
   * yet. Note that CommExceptions are simply ignored in the case of
   * failure.
   */
  protected synchronized void disconnectAll() throws CommException {
    ctrlLogger_.finest( "Connector::disconnectAll()" );
    // A repeated call only warns and then runs the cleanup again.
    if ( disconnectAllCalled_ ) {
      connectorLogger_.warning(
          "Connector::disconnectAll() was already called before!");
    }
    disconnectAllCalled_ = true;
    if ( connections_.size() > 0 ) {
      connectorLogger_.info(
          "The connector `"+getName()+"' has "
          +connections_.size()+" connection(s)"
          +" in disconnectAll(). Please call"
          +" connector->disconnect(connection)"
          +" for all connections."
          +" I will try to clean up." );
    }
    // A CommException from doDisconnect() or destroy() is logged and ignored, and the entry is
    // removed in every case. Any other exception escapes and leaves the remaining entries in the
    // list.
    for ( Iterator i=connections_.iterator(); i.hasNext(); /**/ ) {
        Connection c = ((Connection)i.next());    
        if ( c != null ) {
            try {
                doDisconnect(c );
                c.destroy();
            }
            catch ( CommException e ) {
                connectorLogger_.warning(
                        "CommException in doDisconnect called by disconnectAll()"
                        +e.toString() );
                connectorLogger_.warning(
                "CommException: will be ignored!" );
            }
        }
        
        i.remove(); 

    }
    ctrlLogger_.finest( "Connector::disconnectAll() OK" );
  }

  /**
   * Derived class should check if timeout_ is set even after creating a
   * connection
   * Derived class must set timeouts when connection is created
   * @throws InvalidTimeoutException if appropriate */
  protected abstract Connection doConnect() throws CommException;

  /** Derived class must destroy all internal resources of the connection.
   * aux->destroy() will be called after exiting doDisconnect. */
  protected abstract void doDisconnect (Connection aux) throws CommException;

  protected Logger connectorLogger_;
  protected Logger ctrlLogger_;

  /** Connecting timeout for #connect method */
  long connectTimeout_;

  /** Timeout for whole read from the device as long as one character has
   * already been received */
  long totalReadTimeout_;
  /** Timeout value to recognise an already ended read operation as long as
   * no more character has been received during that time
   * (intercharacter timeout) */
  long byteReadTimeout_;
  /** Timeout for writing operation (PostMessage) */
  long totalWriteTimeout_;
  /** Timeout value to recognise an already ended write operation as long as
   * no more character has been received during that time
   * (intercharacter timeout) */
  long byteWriteTimeout_;

  /** Set by detach() */
  boolean detached_;

  /** Flag for disconnectAll() called */
  boolean disconnectAllCalled_;

  
  /** Connections that were created by current incarnation of Connector */
  Vector connections_;
 
  
  /**
   * Static, so one count is shared by all Connector subclasses.
   */
  private static InstanceCounter ic_ = new InstanceCounter( "Connector" );

  
  public static String getInstanceInfo() {
    return ic_.getInfoString();
  }

  public static int getNonDestroyed() {
    return ic_.getNonDestroyed();
  }

  public static int getNonFinalised() {
    return ic_.getNonFinalised();
  }
  
} // ----- Connector
