package com.alnolix.de.jcomm;

import com.alnolix.de.jlog.LogUtil;
import com.alnolix.de.jutils.ByteBuffer;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is the base class of all <B>concrete</B> connections, as opposed to
 * <I>decorated</I> connections.<BR>
 * It implements timeout handling, the io logger initialisation
 * and the handling of the jComm commands that concern concrete connections.<BR>
 * 
 * @see Connection
 */
public abstract class 
ConcreteConnectionBase extends Connection
{		
  //
  // Concrete Connections support total read/write timeouts as well as byte (ic) read/write timeouts.
  //

  /*Gets the total timeout for read(...) operations.<BR>
   @see #getByteReadTimeout()
   @see #setReadTimeouts(long,long)*/
  public long 
  getTotalReadTimeout() throws CommException
  {
    return readTimeouts_.getTotalTimeout();
  }  
  
  /*Gets the ic timeout for read(...) operations.<BR>
   @see #getTotalReadTimeout()
   @see #setReadTimeouts(long,long)*/
  public long 
  getByteReadTimeout() throws CommException
  {
    return readTimeouts_.getByteTimeout();
  }
  
  /*Gets the total timeout for write(...) operations.<BR>
   @see #getByteWriteTimeout()
   @see #setWriteTimeouts(long,long)*/
  public long 
  getTotalWriteTimeout() throws CommException
  {
    return writeTimeouts_.getTotalTimeout();
  }
  /*Gets the ic timeout for write(...) operations.<BR>
   @see #getTotalWriteTimeout()
   @see #setWriteTimeouts(long,long)*/
  public long 
  getByteWriteTimeout() throws CommException
  {
    return writeTimeouts_.getByteTimeout();
  }

  /*Sets the read timeouts.<BR>
   @see #getTotalReadTimeout()
   @see #getByteReadTimeout()*/
  public void 
  setReadTimeouts(long totalTimeout, long byte_timeout) throws CommException
  {    
    readTimeouts_.setTimeout(totalTimeout, byte_timeout);
  }

  /*Sets the write timeouts.<BR>
   @see #getTotalWriteTimeout()
   @see #getByteWriteTimeout()*/
  public void 
  setWriteTimeouts(long totalTimeout, long byte_timeout) throws CommException
  {
    writeTimeouts_.setTimeout(totalTimeout, byte_timeout);
  }

  //
  //Message handling for ConcreteConnection
  //
  /*Handles communication-specific messages and commands.
   <I>ConcreteConnection</I> related messages are handled here; messages for
   other components are ignored.<BR>
   Currently, the following message/command combinations are supported:<BR>
   <PRE>
     Message                     | Possible commands      
     ------------------------------------------------------------------------
     "CONCRETECONNECTION" (CC)   | "LOG_READ_NOTHING":
                                 |   void hand_msg("CC", "LOG_READ_NOTHING", 
                                 |                 {0, _, _, _, _}, ...);
                                 |   void hand_msg("CC", "LOG_READ_NOTHING", 
                                 |                 {n, _, _, _, _}, ...);  // n != 0
   </PRE>
   
   If command <I>LOG_READ_NOTHING</I> is received and the first parameter byte 
   equals <I>{0, _, _, _, _}</I>, then <I>read</I> operations that didn't read 
   any data will <B>not</B> be logged. If the first parameter byte 
   is <I>n</I>, then <I>read</I> operations resulting in nothing will be logged.<BR>
   <P>
   
   @param component the <I>component</I>, see {@linkPlain Connection#handleMessage(String,String,ByteBuffer,ByteBuffer) handleMessage(String, String, ByteBuffer, ByteBuffer) } for details. <B>Must not be null</B>.
   @param command the <I>command</I> part of the message, see {@linkPlain Connection#handleMessage(String,String,ByteBuffer,ByteBuffer) handleMessage(String, String, ByteBuffer, ByteBuffer) } for details. <B>Must not be null</B>.
   @param parameter: command-specific parameters
   @param reply: command-specific reply <B>(not used here)</B>
   
   @see #getName()*/
  public void 
  handleMessage(String component, String command, ByteBuffer parameter, 
                ByteBuffer reply) 
    throws CommException
  {
    //
    //note: CONCRETECONNECTION messages are handled here, 
    //      messages for other components are ignored.

    if (component.compareToIgnoreCase("concreteconnection") == 0) {                            
      if (command.compareToIgnoreCase("log_read_nothing") == 0) { //0-byte read via read(...) must be logged? 
        //
        //log_read_nothing received: check if parameter byte is 0 or nonzero
        if (parameter.getLength() > 0 && parameter.getArray()[0] != 0x00) {
          logReadNothing_ = true; 
          ioLogger_.finer(getName() + ": logs if no data read");
        } else if (parameter.getLength() > 0) {
          logReadNothing_ = false;
          ioLogger_.finer(getName() + ": DOES NOT log if no data read");
        } else {                 
          CommException ce = new CommException(getName());
          ce.appendInfo("handleMessage(\"" + component + "\", \"" + 
                        command + "\", ...)" +
                        ": no query parameter given");
          throw ce;                                                                                                 
        }                 
      } else {                                 
        CommException ce = new CommException(getName());
        ce.appendInfo("handleMessage(\"" + component + "\", \"" + 
                      command + "\", ...)" +
                      ": command is invalid (not supported)");
        throw ce;                         
      }
    }
  }


  /** Writes data into the connection via doConcreteWrite(byte[]).<BR>
    * This method is called from write(byte[]).<BR>  
    * Writes are logged on FINER level to the io logger.<BR> 
    * @return the number of written bytes <I>n</I>.
    */  
  protected int 
  doWrite(byte[] buffer) throws CommException
  {
    //Note: the logger is never used without checking its level before.
    if (ioLogger_.isLoggable(Level.FINEST)) {
      ioLogger_.finest(getName() + ": trying to write " + buffer.length + 
                     " Bytes" + 
                     " (totalTimeout = " + getTotalWriteTimeout() + 
                     ", byteTimeout = " + getByteWriteTimeout() + ")...");    
    }
    int written_total = doConcreteWrite(buffer); 

      //
      //log what was written
    String filler = "";
    if (written_total > 0) {
      filler = ":" + LogUtil.getBinaryToHexDump(buffer, 0, written_total);
    }    

    if (ioLogger_.isLoggable(Level.FINER)) {
      ioLogger_.finer(getName() + ": wrote " + written_total + 
            "/" + buffer.length + 
            " Bytes" + 
            filler);      
    }
    return written_total;
  }


  /** Reads data from the connection via doConcreteRead(byte[], int).<BR>
    * This method is called from read(byte[], int).<BR>
    * Reads are logged on FINER level; reads of nothing only if
    * log_read_nothing is set.<BR>
    * @param length_guess - the maximum number of bytes to read. It is <B>not</B>
    *             checked here whether this number is less or equal to the buffer size.
    * @return the number of read bytes <I>n</I>.
    */
  protected int 
  doRead(byte[] buffer, int length_guess) throws CommException
  {   
    int read_total;
    String warning = "";
    if (buffer.length < length_guess) {
      warning += "will throw cause buffer.length is only " + 
                 buffer.length + " bytes; ";  
    }
    if (ioLogger_.isLoggable(Level.FINEST)) {
      ioLogger_.finest(getName() + ": trying to read " + length_guess + 
                     " Bytes" + 
                     " (" + warning + "totalTimeout = " + getTotalReadTimeout() + 
                     ", byteTimeout = " + getByteReadTimeout() + ")...");
    }

    read_total = 
      doConcreteRead(buffer, length_guess);

    if (read_total > 0 || isLogReadNothing()) { //only log if data read or log_read_nothing was set
      if (ioLogger_.isLoggable(Level.FINER)) {
        String filler = "";
        if (read_total > 0) {
          filler = ":" + LogUtil.getBinaryToHexDump(buffer, 0, read_total);
        } 
        ioLogger_.finer(getName() + ": read " + read_total + "/" + 
                        length_guess + 
                        " Bytes" + 
                        filler);
      }
    }

    return read_total;
  }

  /** Clears the connection. That means read whatever can be read and discard
    * it, until nothing is left to read.<BR>
    * Note that only <I>this</I> connection, not the lower layers are
    * cleared. In order to clear a decorated connection, clear the topmost
    * decorator and it will pass on the call.
    * The discarded data is logged, too.<BR>
    *
    * @exception CommException thrown up to the caller.
    */   
  public void 
  clear() throws CommException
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
      if (amount > 0) {
        ioLogger_.finer(getName() + ": cleared " + amount + " Bytes:" + 
                        LogUtil.getBinaryToHexDump(buffer, 0, amount));
      }
    } while (amount > 0);
  } 

  /** Destroys the connection, see {@link Connection#destroy()}.
    */  
  public void 
  destroy() throws CommException
  {
    Logger.getLogger("com.alnolix.de.jcomm.ctrl").finest("ConcreteConnectionBase destroyed");         
    super.destroy(); 
  }



  protected ConcreteConnectionBase(
      long readTotalTimeout, long readByteTimeout, long writeTotalTimeout, long writeByteTimeout, String loggerName) throws CommException {
    super();

    if( loggerName == null) loggerName = "com.alnolix.de.jcomm.io";
    readTimeouts_ = new ConnectionTimeouts(readTotalTimeout, readByteTimeout);
    writeTimeouts_ = new ConnectionTimeouts(writeTotalTimeout, writeByteTimeout);
    ioLogger_ = Logger.getLogger(loggerName);
    
    logReadNothing_ = true;       
    Logger.getLogger("com.alnolix.de.jcomm.ctrl").finest("ConcreteConnectionBase constructed");
  }



  /** Writes data into the concrete connection.<BR>
    * Called by {@link #doWrite(byte[])}, which does the logging.
    * @param buffer the buffer to write into the connection.
    * @return the number of written bytes.
    */  
  protected abstract int doConcreteWrite(byte[] buffer)
    throws CommException;

  /** Reads data from the concrete connection.<BR>
    * Called by {@link #doRead(byte[],int)}, which does the logging.
    */
  protected abstract int doConcreteRead(byte[] buffer, int length_guess)
    throws CommException;


  protected boolean isLogReadNothing()
  {
    return logReadNothing_;
  }

  protected ConnectionTimeouts getReadTimeouts() {  
    //
    //reset the left total timeout before handing the timeouts out
    readTimeouts_.resetLeftTotalTimeout();

    return readTimeouts_;
  }
  protected ConnectionTimeouts getWriteTimeouts() {

    //reset the left total timeout before handing the timeouts out
    writeTimeouts_.resetLeftTotalTimeout();

    return writeTimeouts_;
  }

  protected ConnectionTimeouts readTimeouts_; 
  protected ConnectionTimeouts writeTimeouts_; 
  protected Logger ioLogger_;
  protected boolean logReadNothing_; //log "read nothing" or not
}
