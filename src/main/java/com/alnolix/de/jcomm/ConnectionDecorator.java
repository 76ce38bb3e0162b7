package com.alnolix.de.jcomm;

import com.alnolix.de.jutils.ByteBuffer;

import java.util.logging.Logger;

/**
 * This class extends Connection and decorates another Connection.
 * Messages sent via handleMessage(...) are first passed to
 * <I>doHandleMessage(...)</I> and then forwarded to the decorated connection.<BR>
 */
public abstract class ConnectionDecorator extends Connection
{
  /**
   * The hook runs before the decoratee is checked or called, so it may alter parameter or reply
   * first and runs even when no decoratee is set.
   */
  public void 
  handleMessage(String component, String command, ByteBuffer parameter, ByteBuffer reply)
    throws CommException
  {               
    //call the hook function first
    doHandleMessage(component, command, parameter, reply);     

    assertConnection();

    //forward the message to the decorated connection
    getConnection().handleMessage(component, command, parameter, reply);
  }

  public void 
  clear()
    throws CommException
  {
    // Decoratee is cleared first, so doClear() runs after the lower layer; if that clear throws,
    // doClear() is skipped.
    assertConnection();

    //forward the call to the decorated connection first...
    getConnection().clear();

    //... and then to the self (this)
    doClear();    
  }

  public void 
  getNetworkInfo(StringBuffer type, StringBuffer localAddress, 
                 StringBuffer remoteAddress, StringBuffer extra)
    throws CommException
  {
    assertConnection();

    getConnection().getNetworkInfo(type, localAddress, remoteAddress, extra);

    // Wraps the inner type, e.g. decorator "crc" over "tcp" gives "crc(tcp)"; stacked decorators
    // nest further. Replaced in place because type is the caller's output buffer.
    String newType = getDecoratorName() + "(" + type + ")";

    type.replace(0, type.length(), newType);
  } 


  /**
   * Lower layer must be up before this layer; on failure the same exception is rethrown with added
   * context and super.establish() is not reached.
   */
  public void  establish() throws CommException {
    assertConnection();
    try {
      getConnection().establish(); //establish the decorated connection    
    } catch (CommException e) {
      e.appendInfo("while establishing lower layer for " + getDecoratorName());
      throw e;
    }
    super.establish();
  }

  /** Hook method for handleMessage(...), called before the message is
   * forwarded to the decorated connection.<BR>
   */
  protected abstract void 
  doHandleMessage(String component, String command, ByteBuffer parameter, 
                  ByteBuffer reply)
    throws CommException;

  /** Creates a decorator around the given connection. */
  protected ConnectionDecorator(Connection connection) {
    super();

    // A null decoratee is accepted here and only rejected later, by assertConnection() on each
    // call.
    this.connection_ = connection;
    Logger.getLogger("com.alnolix.de.jcomm.ctrl").finest("ConnectionDecorator constructed");
  }

  /**
   * The decorated connection is not destroyed here.
   */
  public void 
  destroy() throws CommException
  {
    //calls Connection.destroy()
    super.destroy(); 

    Logger.getLogger("com.alnolix.de.jcomm.ctrl").finest("ConnectionDecorator destroyed");
  }      


  //
  public String 
  getDecoratorName()
  {
    return decoratorName_;
  }

  public String 
  getConnectionName() throws CommException
  {
    assertConnection();

    // Returns the decoratee's name, whereas getName() returns the decorator's own name.
    return getConnection().getName();
  }

  protected abstract void 
  doClear()
    throws CommException;


  /** Gets the decorator's name, <B>no matter what name the decorated
   * connection has</B>.
   */
  public String 
  getName()
    throws CommException
  {
    assertConnection();

    //returns the *decorator* name
    return getDecoratorName();
  }


  //
  // Timeout accessors delegate to the decorated connection.
  //
  public long 
  getTotalReadTimeout() throws CommException
  {
    assertConnection();

    return getConnection().getTotalReadTimeout();
  }  

  public long 
  getByteReadTimeout() throws CommException
  {
    assertConnection();

    return getConnection().getByteReadTimeout();
  }

  public long 
  getTotalWriteTimeout() throws CommException
  {
    assertConnection();

    return getConnection().getTotalWriteTimeout();
  }

  public long 
  getByteWriteTimeout() throws CommException
  {    
    assertConnection();

    return getConnection().getByteWriteTimeout();
  }

  public void 
  setReadTimeouts(long totalTimeout, long byte_timeout) 
    throws CommException
  {
    assertConnection();

    getConnection().setReadTimeouts(totalTimeout, byte_timeout);
  }

  public void 
  setWriteTimeouts(long totalTimeout, long byte_timeout)
    throws CommException
  {    
    assertConnection();

    getConnection().setWriteTimeouts(totalTimeout, byte_timeout);
  }



  //
  // read and write delegate to the decorated connection.
  //
  protected int 
  doWrite(byte[] buffer)
    throws CommException
  {
    assertConnection();

    return getConnection().write(buffer);
  }  

  protected int 
  doRead(byte[] buffer, int length_guess)
    throws CommException
  {
    assertConnection();

    return getConnection().read(buffer, length_guess);      
  }

  // Accessors for the decorated Connection.
  protected Connection 
  getConnection()
  {
    return connection_;
  }

  /** Simple "setter" for decoratee (<I>connection_</I>).
   */
  protected void 
  setConnection(Connection connection)
  {
    this.connection_ = connection;
  }

  protected void 
  assertConnection()
  {
    if (getConnection() == null) {
      // Unchecked, so it passes through handlers that catch only CommException, such as the one in
      // establish().
      throw new RuntimeException("Internal error: ConnectionDecorator decorating null.");
    }
  }

  //
  // Decoratee
  //
  private Connection connection_;
  /**
   * Empty unless a subclass assigns it; getName() and the getNetworkInfo() type prefix use it.
   */
  protected String decoratorName_ = "";
}
