package com.alnolix.de.jcomm;

import com.alnolix.de.jlog.InstanceCounter;
import com.alnolix.de.jlog.LogUtil;
import com.alnolix.de.jutils.ByteBuffer;

import java.util.logging.Logger;

public abstract class Connection {
  protected Connection() {
    ic_.constructed();

    Logger.getLogger("com.alnolix.de.jcomm.ctrl").finest("Connection constructed (" + getNonDestroyed() + " total)");
  }

  protected boolean isEstablished() throws CommException {
    return this.established_;
  }

  protected void setEstablished(boolean established) throws CommException {
    this.established_ = established;
  }

  protected void checkEstablished() throws CommException {
    if (isEstablished() == false) {
      logger_.finest("throwing CommNotEstablishedException");
      throw new CommNotEstablishedException (getName());
    }
  }

  public void destroy() throws CommException {
    try {
      setEstablished(false); //Connection not established
    } catch (CommException e) {
      //the exception is logged and ignored
      logger_.warning("CommException in setEstablished called by Connection.destroy()" + e);
      logger_.warning("CommException: will be ignored!");
    } finally {
      ic_.destroyed(); 
      Logger.getLogger("com.alnolix.de.jcomm.ctrl").finest("Connection destroyed (" + getNonDestroyed() + " total)");
    }
  }

  /** returns statistics about instance counts, currently <I>not destroyed</I>
   * and <I>not finalised</I> objects.
   */
  public static String getInstanceInfo() {
    return ic_.getInfoString();
  }  

  /**@return the number of currently <B>non</B> destroyed objects*/
  public static int getNonDestroyed() {
    return ic_.getNonDestroyed();
  }

  /**@return the number of currently <B>non</B> finalised objects*/
  public static int getNonFinalised() {
    return ic_.getNonFinalised();
  }



  protected void finalize() {
    Logger.getLogger("com.alnolix.de.jcomm.ctrl").finest("Connection finalized");
    ic_.finalised();
  }

  /** Gets the name of a connection.
   */
  public abstract String getName() throws CommException;

  /** Handles communication-specific messages.
   * <P>
   * For example, <code>handleMessage("concreteconnection", "log_read_nothing", buffer, ...)</code>
   * passes the command "log_read_nothing" to the component "concreteconnection"
   * with the parameter <I>{buffer}</I>. The meaning of <I>{buffer}</I> depends on the 
   * receiver.
   * <P>
   * <PRE>
   * Receiver:          Possible Message               Parameter                  User Data                        
   * ---------------------------------------------------------------------------------------------------------
   * "CONCRETECONNECTION" "LOG_READ_NOTHING"           {0, _, _, _, _}            <B>not used</B>   
   *                                                  (0: read nothing not logged), _ means don't care.
   * </PRE>
   * @param component: the receiver of the message (connection layer)
   * @param command: the command to send to the layer.
   * @param parameter: command-specific parameters
   * @param reply: command-specific reply */
  public abstract void handleMessage(String component, String command, ByteBuffer parameter, ByteBuffer reply)
    throws CommException;

  /* Handles the Connection establishment.*/
  public void establish() throws CommException {
    setEstablished(true);
  }

  /** writes data into the connection (excluding the read part of full
   * duplex connections).<BR>
   *
   * @return the number of written bytes <I>n</I>.
   * @exception NullPointerException if the buffer is <B>null</B>.
   *
   */  
  public int write(byte[] buffer) 
    throws CommException
  {
    checkEstablished(); 

    return doWrite(buffer);    
  }

  /*see {@link #write(byte[]) write(byte[])}.<BR>
   Sets the given timeouts, writes, and restores the previous timeouts.*/
  public int write(byte[] buffer, long totalTimeout, long byteTimeout)
    throws CommException
  {
    checkEstablished(); 

    long oldTotal = getTotalWriteTimeout();
    long oldByte = getByteWriteTimeout(); 
    setWriteTimeouts(totalTimeout, byteTimeout); //set timeout
    try {
      return doWrite(buffer);
    } finally {
      setWriteTimeouts(oldTotal, oldByte);
    }
  }

  /*Writes with the given total timeout, keeping the byte timeout.
   If the timeout combination is invalid and the total timeout equals the
   buffer length, a hint about a likely mix-up of the parameters is added.*/        
  
  public int write(byte[] buffer, long totalTimeout)
      throws CommException{
    checkEstablished(); 

    long oldTotal = getTotalWriteTimeout();
    setWriteTimeouts(totalTimeout, getByteWriteTimeout());
    try {
      return doWrite(buffer);
    } catch (InvalidTimeoutException ite) {
      if (totalTimeout == buffer.length) {
        logger_.fine("Invalid timeout combination " + ite);
        logger_.fine("Accidently (?) the totalTimeout equals buffer.length" + LogUtil.getLineSeparator() + 
                     "  -- Maybe you called write(buf, buf.length)?" + LogUtil.getLineSeparator() +
                     "     This is incorrect - the second parameter is" + 
                     " the total timeout!" + LogUtil.getLineSeparator() +
                     "     Simply call write(buf) instead.");

        ite.appendInfo("(totalTimeout == buffer.length: " + 
                       "called write(buf, buf.length)?" +
                       " 2nd para is timeout, not length!");
      }
      throw ite;
    } finally {
      setWriteTimeouts(oldTotal, getByteWriteTimeout());
    }
  }

  /**
   * Writes with the given total timeout, keeping the byte timeout.
   * If the timeout combination is invalid and the total timeout equals the
   * buffer length, a hint about a likely mix-up of the parameters is added.
   */
  public int write(ByteBuffer buffer, long totalTimeout)
    throws CommException
  {
    checkEstablished(); 

    long oldTotal = getTotalWriteTimeout();
    setWriteTimeouts(totalTimeout, getByteWriteTimeout());
    try {       

      return doWrite(buffer.getArray());
    } catch (InvalidTimeoutException ite) {
      if (totalTimeout == buffer.getLength()) {
        logger_.fine("Invalid timeout combination " + ite);
        logger_.fine("Accidently (?) the totalTimeout equals buffer.length" + LogUtil.getLineSeparator() + 
                     "  -- Maybe you called write(buf, buf.length)?" + LogUtil.getLineSeparator() +
                     "     This is incorrect - the second parameter is" + 
                     " the total timeout!" + LogUtil.getLineSeparator() +
                     "     Simply call write(buf) instead.");

        ite.appendInfo("(totalTimeout == buffer.length: " + 
                       "called write(buf, buf.length)?" +
                       " 2nd para is timeout, not length!");
      }
      throw ite;            
    } finally {
      setWriteTimeouts(oldTotal, getByteWriteTimeout());
    }
  }

  /**see {@link #write(byte[]) write(byte[])}.<BR>
   Sets the given timeouts, writes, and restores the previous timeouts.*/
  public int write(ByteBuffer buffer, long totalTimeout, long byteTimeout) 
    throws CommException
  {
    checkEstablished(); 

    long oldTotal = getTotalWriteTimeout();
    long oldByte = getByteWriteTimeout(); 
    setWriteTimeouts(totalTimeout, byteTimeout); //set timeout
    try {

      return doWrite(buffer.getArray());

    } finally {
      setWriteTimeouts(oldTotal, oldByte);
    }      
  }

  /**see {@link #write(byte[]) write(byte[])}.*/
  public int write(ByteBuffer buffer)
    throws CommException
  {
    checkEstablished();      

    return doWrite(buffer.getArray());
  }    


  public void pedanticWrite(byte[] buffer, long totalTimeout, long byteTimeout) 
    throws CommException
  {
    checkEstablished();      

    long oldTotal = getTotalWriteTimeout();
    long oldByte = getByteWriteTimeout(); 
    setWriteTimeouts(totalTimeout, byteTimeout);
    try {
      doPedanticWrite(buffer); 
    } finally {
      setWriteTimeouts(oldTotal, oldByte);
    }      
  }  

  /**                   
   * See write(byte[],totalTimeout) for details
   */
  public void pedanticWrite(byte[] buffer, long totalTimeout)
    throws CommException
  {
    checkEstablished();      

    long oldTotal = getTotalWriteTimeout();
    setWriteTimeouts(totalTimeout, getByteWriteTimeout());
    try {
      doPedanticWrite(buffer);
    } finally {
      setWriteTimeouts(oldTotal, getByteWriteTimeout());
    }
  }

  public void pedanticWrite(byte[] buffer)
    throws CommException
  {
    checkEstablished();      

    doPedanticWrite(buffer);
  }

  public void pedanticWrite(ByteBuffer buffer, long totalTimeout, long byteTimeout) 
    throws CommException
  {
    checkEstablished();      

    long oldTotal = getTotalWriteTimeout();
    long oldByte = getByteWriteTimeout(); 
    setWriteTimeouts(totalTimeout, byteTimeout);
    try {
      doPedanticWrite(buffer.getArray()); 
    } finally {
      setWriteTimeouts(oldTotal, oldByte);
    }      
  }  

  /**
   * See pedanticWrite(byte[]) for details
   */
  public void pedanticWrite(ByteBuffer buffer)
    throws CommException
  {
    checkEstablished();      

    doPedanticWrite(buffer.getArray());
  }



  /**
   * Reads data from the connection (excluding the write part of full
   * duplex connections like TCP/IP).<BR>
   *
   * @param length the maximum number of bytes to read
   * @return n, the number of bytes actually read.
   * @exception NullPointerException if the buffer is <B>null</B>.
   */  
  public int read(byte[] buffer, int length) 
    throws CommException
  {
    checkEstablished();      

    return doRead(buffer, length);
  }

  /*see {@link #read(byte[], int) read(byte[], int)}.<BR>
   Sets the given timeouts, reads, and restores the previous timeouts.*/
  public int read(byte[] buffer, int length, long totalTimeout,
                  long byteTimeout) 
    throws CommException
  {
    checkEstablished();      

    long oldTotal = getTotalReadTimeout();
    long oldByte = getByteReadTimeout();
    setReadTimeouts(totalTimeout, byteTimeout);
    try {
      return doRead(buffer, length);
    } finally {
      setReadTimeouts(oldTotal, oldByte);
    }
  }  

  /*Reads with the given total timeout, keeping the byte timeout.*/        
  public int read(byte[] buffer, int length, long totalTimeout)
    throws CommException
  {
    checkEstablished(); 

    long oldTotal = getTotalReadTimeout();
    setReadTimeouts(totalTimeout, getByteReadTimeout()); 
    try {       
      return doRead(buffer, length);
    } finally {
      setReadTimeouts(oldTotal, getByteReadTimeout());
    }
  }

  /*Reads up to <I>length</I> bytes and appends them to the
   end of <I>buffer</I>.*/
  public int read(ByteBuffer buffer, int length)
    throws CommException
  {
    checkEstablished(); 

    byte[] read_buffer;
  
    //do the read into another buffer and then append to this one
    read_buffer = new byte[length];

    int bytes_read = doRead(read_buffer, length);

    //append to the given buffer (ByteBuffer)
    buffer.append(read_buffer, 0, bytes_read);

    return bytes_read;
  }      

  /*see {@link #read(ByteBuffer, int) read(ByteBuffer, int)}.<BR>
   Sets the given timeouts, reads, and restores the previous timeouts.*/
  public int read(ByteBuffer buffer, int length, long totalTimeout, long byteTimeout)
    throws CommException
  {
    checkEstablished();       

    long oldTotal = getTotalReadTimeout();
    long oldByte = getByteReadTimeout(); 
    setReadTimeouts(totalTimeout, byteTimeout); //set timeout
    try {
      return read(buffer, length);
    } finally {
      setReadTimeouts(oldTotal, oldByte);
    }
  }      

  /*see {@link #read(ByteBuffer, int) read(ByteBuffer, int)}.<BR>        
   *Reads with the given total timeout, keeping the byte timeout.*/        
  public int read(ByteBuffer buffer, int length, long totalTimeout)      
    throws CommException
  {
    checkEstablished(); 

    long oldTotal = getTotalReadTimeout(); 
    setReadTimeouts(totalTimeout, getByteReadTimeout());
    try {
      return read(buffer, length);
    } finally {
      setReadTimeouts(oldTotal, getByteReadTimeout()); 
    }
  }

  /*see {@link #read(byte[], int) read(byte[], int)}.<BR>
   Sets the given timeouts, reads pedantically, and restores the previous timeouts.*/
  public void pedanticRead(byte[] buffer, int length, long totalTimeout, long byte_timeout)
    throws CommException
  {
    checkEstablished(); 

    long oldTotal = getTotalReadTimeout(); 
    long oldByte = getByteReadTimeout(); 
    setReadTimeouts(totalTimeout, byte_timeout); //set timeout
    try {
      doPedanticRead(buffer, length);
    } finally {
      setReadTimeouts(oldTotal, oldByte);
    }
  }

  /**
   * See pedanticRead(byte[], length, totalTimeout, byte_timeout) for details
   */
  public void pedanticRead(byte[] buffer, int length)
    throws CommException 
  {
    checkEstablished(); 

    doPedanticRead(buffer, length);
  }

  public void pedanticRead(ByteBuffer buffer, int length, long totalTimeout, 
                           long byteTimeout)
    throws CommException
  {
    checkEstablished(); 

    long oldTotal = getTotalReadTimeout(); 
    long oldByte = getByteReadTimeout(); 
    setReadTimeouts(totalTimeout, byteTimeout); //set timeout
    try {
      pedanticRead(buffer, length);
    } finally {
      setReadTimeouts(oldTotal, oldByte);
    }
  }

  /**
   * See pedanticRead(byte[], length, totalTimeout, byte_timeout) for details
   */
  public void pedanticRead(ByteBuffer data, int length)
    throws CommException
  {   
    checkEstablished(); 

    byte[] tmp;
    tmp = new byte[length];
    data.append(tmp, 0, doPedanticRead(tmp, length));
  }      

  /*
   Clears the connection. That means read whatever can be read and discard
   it, until nothing is left to read.
   The discarded data is logged.*/
  public void clear()
    throws CommException
  {
    int length = 1024;

    checkEstablished(); //<-- must be established
    byte[] buffer = new byte[length];
    int amount = 0;     
    do {
      //read whatever is in the connection into the buffer, with
      //100 ms total and byte timeouts, so the loop ends once
      //nothing more arrives.
      amount = read(buffer, length, 100, 100);
      //log what was discarded
      if (amount > 0) {
        logger_.fine(getName() + ": cleared " + amount + " Bytes: " + LogUtil.getBinaryToHexStr(buffer, 0, amount));
      }
    } while (amount > 0);
  } 


  /** Gets the total timeout for read(...) operations.<BR>*/
  public abstract long getTotalReadTimeout()
    throws CommException;

  /** Gets the ic timeout for read(...) operations.<BR>*/
  public abstract long getByteReadTimeout()
    throws CommException;

  /** Gets the total timeout for write(...) operations.<BR>*/
  public abstract long getTotalWriteTimeout()
    throws CommException;

  /** Gets the ic timeout for write(...) operations.<BR>*/
  public abstract long getByteWriteTimeout()
    throws CommException;

  /** Sets the read timeouts.<BR> */
  public abstract void setReadTimeouts(long totalTimeout, long byte_timeout)
    throws CommException;

  /** Sets the write timeouts.<BR> */
  public abstract void setWriteTimeouts(long totalTimeout, long byte_timeout)
    throws CommException;

  /** Gets info about the network (type, local and remote address, extra info)
    * into the given NetworkInfo.<BR> 
    * see {@link #getNetworkInfo(StringBuffer,StringBuffer,StringBuffer,StringBuffer)}
    * for details.
    */
  public void getNetworkInfo(NetworkInfo info)
    throws CommException
  {
    //the info is written back even if an exception is thrown
    StringBuffer type = new StringBuffer(info.type_), local = new StringBuffer(info.localAddr_),
                        remote = new StringBuffer(info.remoteAddr_), extra = new StringBuffer(info.extraInfo_);
    try {
      getNetworkInfo(type, local, remote, extra);
    } finally {
      info.type_ = type.toString();
      info.localAddr_ = local.toString();
      info.remoteAddr_ = remote.toString();
      info.extraInfo_ = extra.toString();
    }
  }

  /** Gets info about the network the connection handles.
    *
    * @param type                The type of the connected channel.
    * @param localAddress        information about the local side.
    * @param remoteAddress       information about the remote side.
    * @param extra               extra info.
    */
  public abstract void getNetworkInfo(StringBuffer type, StringBuffer localAddress, 
                                      StringBuffer remoteAddress, StringBuffer extra)
    throws CommException;


  /** Writes data into the connection. Called by the write(...) overloads
   * after checking that the connection is established.
   */

  protected abstract int doWrite(byte[] buffer)
    throws CommException;

  /** reads data from the connection (excluding the write part
   * for full duplex connections like TCP/IP).<BR>
   *
   * @see #read(byte[], int)
   */
  protected abstract int doRead(byte[] buffer, int length_guess)
    throws CommException;

  
  /** doPedanticWrite tries to write all data in the buffer passed. If not all
   * data could be written, a WriteTimeoutException is thrown.<BR>
   * @param buffer the data to be written.
   */
  protected void doPedanticWrite(byte[] buffer) throws CommException {
    if (doWrite(buffer) != buffer.length) {
      CommException ce = new WriteTimeoutException(getName());
      ce.appendInfo("Timeout " + getTotalWriteTimeout() + ", ic " + getByteWriteTimeout() + " ms");
      logger_.finest("throw WriteTimeout: " + ce);
      throw ce;
    }   
  }

  /** doPedanticRead behaves like doRead but throws a ReadTimeoutException
   * if fewer than <I>length</I> bytes were read.
   * @param buffer the buffer data are written into
   * @param length the number of bytes to read
   * @return the number of read bytes, always <I>length</I>.
   * @exception ReadTimeoutException if not all bytes could be read
   */
  protected int doPedanticRead(byte[] buffer, int length) 
    throws CommException {
    int res = doRead(buffer, length);
    if (res != length) {
      CommException ce = new ReadTimeoutException(getName());
      ce.appendInfo("Timeout " + getTotalReadTimeout() + ", ic " + getByteReadTimeout() + " ms");
      logger_.finest("throw ReadTimeout: " + ce);
      throw ce;
    }
    return res;
  }

  //private members
  //
  private boolean established_; //connection established between peers yes or not
  private static InstanceCounter ic_ = new InstanceCounter("Connection");
  private Logger logger_ = Logger.getLogger("com.alnolix.de.jcomm.connection");
}
