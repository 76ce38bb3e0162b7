package com.alnolix.de.jcomm;

import com.alnolix.de.jlog.LogUtil;
import com.alnolix.de.jutils.ByteBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/** 
 * An implementation of Connection which uses the Java I/O streams
 * InputStream and OutputStream for the real I/O.
 */
public class JavaStreamConnection
  extends ConcreteConnectionBase
{
  /// The logger (FINEST will poll-log)
  protected Logger streamLogger_;
  

  /**
   * Construct with arguments wrapping input and output streams,
   * and defaults for all timeouts (60 sec total, 6 sec intercharacter).
   * @param input An InputStream to read from the device
   * @param output An OutputStream to write to the device
   */
  public JavaStreamConnection(InputStream input, OutputStream output)
    throws CommException
  {
    super(60000,6000,60000,6000,null);
    construct(input,output);
  }
  

  /** 
   * Construct with arguments wrapping input and output streams,
   * and timeout values.
   * 
   * @param input An InputStream to read from the device
   * @param output An OutputStream to write to the device
   * @param totalReadTimeout  total timeout in milliseconds for reading
   * @param byteReadTimeout intercharacter timeout in milliseconds for reading
   * @param totalWriteTimeout total timeout in milliseconds for writing
   * @param byteWriteTimeout intercharacter timeout in milliseconds for writing
   */
  public JavaStreamConnection(InputStream input,
                              OutputStream output,
                              long totalReadTimeout,
                              long byteReadTimeout,
                              long totalWriteTimeout,
                              long byteWriteTimeout)
    throws CommException
  {
    super(totalReadTimeout,byteReadTimeout,
          totalWriteTimeout,byteWriteTimeout,
          null);
    construct(input,output);
  }


  /** Common construction code (also computes delays and deviations) */
  protected void construct (InputStream input, OutputStream output)
  {
    input_ = input;
    output_ = output;
    streamLogger_ = Logger.getLogger("com.alnolix.de.jcomm.stream");
    streamLogger_.finest(
      "*** It is recommended to set the logger `com.alnolix.de.jcomm.stream'"
      + " to level `Fine' or at least `Finer' to avoid poll-logging.");
    
    name_ = "javastream";
    
    eofRead_ = false;
    maxDeviation_ = 0;
    // estimatePollBase() also sets maxDeviation_
    pollBase_ = 10;
    estimatePollBase();
    if (maxDeviation_ < 0 || maxDeviation_ > 100)
    {
      streamLogger_.info(
        "warning, strange maxDeviation_ (" + maxDeviation_ + " ms)"
        + ", probably this won't work well");
    }
    if (pollBase_ < 2 || pollBase_ > 100)
    {
      streamLogger_.info(
        "warning, strange pollBase_ (" + pollBase_ + " ms)"
        + ", probably this won't work well");
    }
    if (10 * pollBase_ < maxDeviation_)
    {
      streamLogger_.info(
        "warning, 10 * pollBase_ ("+ (10 * pollBase_) +" ms)"
        + " is less than maxDeviation_ (" + maxDeviation_ + " ms)"
        + ", probably this won't work well");
    }
    
    Logger.getLogger("com.alnolix.de.jcomm.ctrl").finest(
      "JavaStreamConnection " + name_ + " constructed"
      + " (" + " poll base = " + pollBase_ + " ms" + ")");
  }


  /**
   * Estimate base-delay value to use for poll-loops
   * and `real' (effective) timing deviation while sleeping.
   */
  protected void estimatePollBase()
  {
    int loops = 3; // number of loops to be used
    long last = System.currentTimeMillis();
    try
    {
      for (int j = 0; j < loops; ++j)
      {
        Thread.sleep(1);
      }
    }
    catch (InterruptedException e)
    {
      // ignored, the measurement is just shorter
    }
    long cur = System.currentTimeMillis();
    long delta = ((cur - last) / loops);
    if (delta < 10)
    {
      pollBase_ = 5;
    }
    else if (delta < 50)
    {
      pollBase_ = 10;
    }
    else
    {
      pollBase_ = 20;
    }
    maxDeviation_ = ((cur - last) / loops) - 1;
    if (maxDeviation_ < 0)
    {
      streamLogger_.info(
        "calculated negative timing deviation (" + maxDeviation_ + ")"
        + " - this should be"
        + " impossible! Using zero deviation instead.");
      maxDeviation_ = 0;
    }
    if (maxDeviation_ > 100)
    {
      streamLogger_.info(
        "calculated timing deviation (" + maxDeviation_ + ")"
        + " is larger that 100 ms."
        + " This looks strange. For safety the value is limited"
        + " to 100 ms.");
      maxDeviation_ = 100;
    }
    streamLogger_.finest(
                         " poll base = " + pollBase_ + " ms"
                         + " (elapsed = " + (cur-last) + " ms)"
                         + " --> poll delay between "
                         + (2*pollBase_) + " and "
                         + (25*pollBase_) + " ms"
                         + " (timing deviation = " + maxDeviation_ + " ms)");
  }
  

  /** 
   * Destroy this instance (i.e. close the connection).
   */
  public void destroy()   
    throws CommException
  {
    super.destroy();

    Logger.getLogger("com.alnolix.de.jcomm.ctrl").finest(
      "JavaStreamConnection destroyed");
  }
  

  /** 
   * Passes the message to the base class; the command "stream"
   * is rejected as not supported.
   */
  public void handleMessage (String cmd, String arg,
                             ByteBuffer datain, ByteBuffer dataout)
    throws CommException
  {
    super.handleMessage(cmd,arg,datain,dataout);
    
    // the `stream' command is not supported by this connection
    if (cmd.compareToIgnoreCase("stream") == 0)
    {
      CommException e = new CommException(getName());
      e.appendInfo("handleMessage(\"" + cmd + "\", \"" + arg + "\", ...)"
        + ": command is invalid (not supported)");
      throw e;
    }
  }


  public String getName()
    throws CommException
  {
    return name_;
  }


  public void getNetworkInfo (StringBuffer type,
                              StringBuffer localAddress,
                              StringBuffer remoteAddress,
                              StringBuffer extraInfo)
    throws CommException
  {
    type.replace(0, type.length(), "javastream");
    localAddress.replace(0, localAddress.length(), "");
    remoteAddress.replace(0, remoteAddress.length(), "");
  }


  /** 
   * Determine write strategy for doConcreteWrite().
   * Current implementation uses all-at-once mode for long buffers or long timeouts.
   * May be overridden to modify the decision.
   * 
   * @param buffer The data buffer to write.
   * @param timeouts The write timeouts in use.
   * @return true for loop mode, false for all-at-once mode
   */
  protected boolean getWriteMode (byte[] buffer, ConnectionTimeouts timeouts)
  {
    boolean mode = true;
    if (buffer.length > 12)
    {
      streamLogger_.fine(
        "getWriteMode long buffer (" + buffer.length + " > 12 bytes)"
        + " will "
        + " write in one chunk!");
      mode = false;
    }
    if (timeouts.getCurrentTimeout() > 10000)
    {
      streamLogger_.fine(
        "getWriteMode long timeouts (" + timeouts.getCurrentTimeout()
        + " > 10 sec)" + ": will"
        + " write in one chunk!");
      mode = false;
    }
    return mode;
  }
  

  /** Write method, must write one datablock to the device */
  protected int doConcreteWrite (byte[] buffer)
    throws CommException
  {
    ConnectionTimeouts timeouts = getWriteTimeouts();
    boolean writemode = getWriteMode(buffer,timeouts);
    long writestart = System.currentTimeMillis();

    // If we write in loop-mode, loop until all data is written or timed out.
    //
    // If we are in all-at-once write mode, use the OutputStreams
    // write(buf) method.
    //
    // Always return if an exception occurs while writing
    if (writemode) // i.e. write in a loop
    {
      int loop = 0;
      int written = 0;
      if (buffer.length == 0)
      {
        // nothing to write
        return 0;
      }
      do
      {
        try
        {
          long loopstart = System.currentTimeMillis();
          output_.write(buffer[written]);
          output_.flush();
          ++written;
          
          long loopend = System.currentTimeMillis();
          long loopdelta = loopend - loopstart;
          long allmoredelta = loopend - writestart;
          timeouts.reduceLeftTotalTimeoutBy(loopdelta);
          
          if (streamLogger_.isLoggable(Level.FINEST))
          {
            streamLogger_.finest(
              "doConcreteWrite in loop " + loop + ": wrote a byte"
              + " (" + LogUtil.getBinaryToHexStr(buffer,written-1,1) + ")"
              + ", elapsed = " + loopdelta + " ms"
              + " (left intercharacter timeout = "
              + timeouts.getCurrentTimeout() + " ms"
              + ", elapsed total = " + allmoredelta + "ms"
              + ")");
          }
        }
        catch (IOException exce)
        {
          streamLogger_.finest(
            "doConcreteWrite: IOException: " + exce);
          
          throw new CommException(exce,getName());
        }
        ++loop;
      }
      while (timeouts.isTimedout() == false &&
             written < buffer.length);
        
      if (written == buffer.length)
      {
        streamLogger_.finest("buffer written completely --> done.");
      }
      return written;
    }
    else // i.e. in all-at-once write mode
    {
      try
      {
        output_.write(buffer);
        output_.flush();
        long writeend = System.currentTimeMillis();
        long writedelta = writeend - writestart;
        
        if (streamLogger_.isLoggable(Level.FINEST))
        {
          streamLogger_.finest(
            "doConcreteWrite in one chunk: "
            + "wrote all " + buffer.length + " bytes"
            + " (" +LogUtil.getBinaryToHexStr(buffer,0,buffer.length) + ")"
            + ", elapsed = " + writedelta + "ms");
        }
        return buffer.length;
      }
      catch (IOException exce)
      {
        streamLogger_.finest(
          "doConcreteWrite: IOException: " + exce);
        throw new CommException(exce,getName());
      }
    }
  }


  /** Read method, must read at most one datablock from the device */
  protected int doConcreteRead (byte[] buffer, int size)
    throws CommException
  {
    // Returns the number of bytes read; stops when the buffer is full,
    // on timeout, or when InputStream.read() returned -1 (EOF).
    int i, j;
    // latch at EOF return:
    if (eofRead_)
    {
      streamLogger_.finest(
        "doConcreteRead already read EOF --> throwing"
        + " ConnectionClosedByPeerException ");
      CommException e = new ConnectionClosedByPeerException(getName());
      e.appendInfo("Read EOF, closed by peer.");
      throw e;
    }
    j=0;
    ConnectionTimeouts timeouts = getReadTimeouts();
    // loop until at end, eof read or timeout:
    do{
      long loopstart = System.currentTimeMillis();
      if (streamLogger_.isLoggable(Level.FINEST))
      {
        streamLogger_.finest(
          "doConcreteRead (at pos = "+ j + " of "+ size + "): "
          + "left "
          + (j == 0 ? "total" : "intercharacter")
          + " timeout = "+ timeouts.getCurrentTimeout()
          + " ms");
      }
      // now poll until timeout or data present:
      int available = 0;
      try
      {
        i = 0;
        available = input_.available();
        long calculated = 0;
        long sleepTime = timeouts.getCurrentTimeout();
        // loop until data or timeout
        while (available == 0 && calculated < sleepTime)
        {
          int pollTime;
          if (sleepTime - calculated < 4*pollBase_ + maxDeviation_)
          {
            // lower bound case:
            pollTime = (int)(sleepTime - calculated);
            if (maxDeviation_ != 0)
            {
              pollTime -= maxDeviation_/2;
              pollTime++;
            }
            if (pollTime < 1)
            {
              pollTime = 1;
            }
          }
          else if (sleepTime - calculated < 10*pollBase_)
          {
            pollTime = 2*pollBase_;
          }
          else if (sleepTime - calculated < 25*pollBase_)
          {
            pollTime = 5*pollBase_;
          }
          else if (sleepTime - calculated >= 100*pollBase_ && i >= 5)
          {
            pollTime = 25*pollBase_;
          }
          else
          {
            pollTime = 10*pollBase_; // default case
          }
          
          if (streamLogger_.isLoggable(Level.FINEST))
          {
            streamLogger_.finest(
              "doConcreteRead poll in loop " + i +  ": "
              + "delayed "
              + calculated + " ms is less than "
              + sleepTime + " ms"
              + ", "
              + (sleepTime - calculated) + " ms left"
              + " --> "
              + "sleep(" + pollTime + ")");
          }
          try
          {
            Thread.sleep(pollTime);
            calculated += pollTime + maxDeviation_/2;
          }
          catch (InterruptedException e)
          {
            // ignored, poll again
          }
          
          available = input_.available();
          ++i;
          if (i % 10 == 0 || (sleepTime - calculated) < 250)
          {
            // sync every 10 polls or if
            // near end of timeout to improve timing accuracy
            // note: `near' is 250 ms
            long now = System.currentTimeMillis();
            long interval = now - loopstart;

            if (streamLogger_.isLoggable(Level.FINEST))
            {
              streamLogger_.finest(
                "doConcreteRead clock sync: "
                + " calculated = " + calculated + " ms"
                + ", measured = " + interval + " ms"
                + " (deviation since last sync = "
                + (interval - calculated) + " ms)");
            }
              
            calculated = interval; // resync on every n-th loop
          }
        }
      }
      catch (IOException exce)
      {
        streamLogger_.finest(
          "doConcreteRead input_.available(): IOException: " + exce);
        
        throw new CommException(exce,getName());
      }
      
      int toread = available; // can't read more than available
      // may only read until end of buffer
      if (toread > (size-j))
      {
        toread = (size-j);
      }
      
      if (streamLogger_.isLoggable(Level.FINEST))
      {
        streamLogger_.finest(
          "doConcreteRead (at pos = "+ j + " of "+ size + "): "
          + "toRead = " + toread
          + " of " + available + " bytes available");
      }

      if (toread == 0)
      {
        if (available == 0)
        {
          streamLogger_.finest(
            "doConcreteRead: timed out --> done.");
        }
        if (j == size)
        {
          streamLogger_.finest(
            "doConcreteRead: buffer full --> done.");
        }
        return j;
      }
      if (toread < 0)
      {
        streamLogger_.warning(
          "Bug in JavaStreamConnection: calculated negative toRead!");
      }
      if (j >= size && toread > 0)
      {
        streamLogger_.warning(
          "Bug in JavaStreamConnection: pos >= bufsize but toRead!");
      }
      
      // at least one byte may be read
      // try to read the maximum number of bytes
      try
      {
        
        i = input_.read(buffer,j,toread);
        if (i == -1)
        {
          streamLogger_.finest(
            "doConcreteRead input_.read() "
            + " returned -1 --> EOF");
          i = 0;     
          eofRead_ = true;
        }
      }
      catch (IOException exce)
      {
        streamLogger_.finest(
          "doConcreteRead input_.read(): IOException: " + exce);
        throw new CommException(exce,getName());
      }
      j += i;

      if (streamLogger_.isLoggable(Level.FINER))
      {
        streamLogger_.finer(
          "doConcreteRead: read = " + i + " of " + toread + " to read"
          + "; now at pos = " + j + " of " + size + " (had " + available + " available"
          + ", left "
          + (j == 0 ? "total" : "intercharacter")
          + " timeout = " + timeouts.getCurrentTimeout()
          + "ms), bytes "
          + LogUtil.getBinaryToHexStr(buffer,j-i,i)
          + (eofRead_ ? "EOF" : "")
          );
      }

      long loopend = System.currentTimeMillis();
      long loopdelta = loopend - loopstart;
      timeouts.reduceLeftTotalTimeoutBy(loopdelta);
      
      if (streamLogger_.isLoggable(Level.FINEST))
      {
        streamLogger_.finest(
          "doConcreteRead after poll (took " + loopdelta + " ms)"
          + ": "
          + "left "
          + (j == 0 ? "total" : "intercharacter")
          + " timeout = " + timeouts.getCurrentTimeout() + " ms"
          + (eofRead_ ? " EOF!" : "")
          );

      }
        
    } while(timeouts.isTimedout() == false &&
            j < size &&
            eofRead_ == false);
    if (j == size)
    {
      streamLogger_.finest(
        "doConcreteRead: buffer full --> done.");
    }
    return j;
  }


  /// Set to true when EOF was read. Never set back to false
  private boolean eofRead_;

  /// Estimated poll-loop delay inbetween poll loop checks
  private int pollBase_;

  /// Estimated average value for maxDeviation (effective sleep time minus delay asked)
  private long maxDeviation_;

  /// The name of this instance
  private String name_;

  /// The wrapped input stream
  private InputStream input_;

  /// The wrapped output stream
  private OutputStream output_;
}
