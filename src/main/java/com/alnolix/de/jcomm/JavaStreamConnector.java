package com.alnolix.de.jcomm;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Logger;

/**
 * A Connector for JavaStreamConnections. 
 */
public class JavaStreamConnector 
  extends Connector
{
  /** 
   * Constructor. This sets default timeouts of 6 sec for lookup time,
   * 60 sec total timeout and 6 sec intercharacter timeout
   * for each and every connection created by this connector.
   */
  public JavaStreamConnector (InputStream input, OutputStream output)
    throws CommException
  {
    super(6000);
    input_ = input;
    output_ = output;
    defaultTotalReadTimeout_ = 60000;
    defaultByteReadTimeout_ = 6000;
    defaultTotalWriteTimeout_ = 60000;
    defaultByteWriteTimeout_ = 6000;
	Logger.getLogger("com.alnolix.de.jcomm.ctrl").finest(
      "JavaStreamConnector constructed");
  }


  /** 
   * Advanced constructor. 
   * @param lookupTimeout The timeout for a device lookup in milliseconds
   * @param defaultTotalReadTimeout The default value for a connection's total read timeout in milliseconds
   * @param defaultByteReadTimeout The default value for a connection's intercharacter read timeout in milliseconds
   * @param defaultTotalWriteTimeout The default value for a connection's total write timeout in milliseconds
   * @param defaultByteWriteTimeout The default value for a connection's intercharacter write timeout in milliseconds
   */
  public JavaStreamConnector (InputStream input, OutputStream output,
                              long lookupTimeout,
                              long defaultTotalReadTimeout,
                              long defaultByteReadTimeout,
                              long defaultTotalWriteTimeout,
                              long defaultByteWriteTimeout)
    throws CommException
  {
    super(lookupTimeout);
    input_ = input;
    output_ = output;
    defaultTotalReadTimeout_ = defaultTotalReadTimeout;
    defaultByteReadTimeout_ = defaultByteReadTimeout;
    defaultTotalWriteTimeout_ = defaultTotalWriteTimeout;
    defaultByteWriteTimeout_ = defaultByteWriteTimeout;
    
	Logger.getLogger("com.alnolix.de.jcomm.ctrl").finest(
      "JavaStreamConnector constructed");
  }


  /**
   * Disconnects all connections of this connector, then destroys it.
   */
  public void destroy()
    throws CommException
  {
    ctrlLogger_.finest("~JavaStreamConnector...");
    disconnectAll();
	ctrlLogger_.finest("JavaStreamConnector destroyed");
    super.destroy();
  }


  /**
   * Get network info about the connection. The local address and
   * remote address fields are always set to be empty strings.
   * The type field is set to "javastream".
   */
  public void getNetworkInfo (StringBuffer type,
                              StringBuffer localAddress,
                              StringBuffer remoteAddress,
                              StringBuffer extraInfo)
    throws CommException
  {
    type.replace(0,type.length(),"javastream");
    localAddress.replace(0,localAddress.length(),"");
    remoteAddress.replace(0,remoteAddress.length(),"");
  }


  /**
   * Get name of this connector. The name of the connector is always
   * "JavaStreamConnector".
   * @return The connector name string `JavaStreamConnector'
   */
  public String getName()
  {
    return "JavaStreamConnector";
  }
  

  protected void doDisconnect (Connection connection)
    throws CommException
  {
  }


  protected Connection doConnect()
    throws CommException
  {
    Connection connection;
    connection = new JavaStreamConnection(input_,
                                          output_,
                                          defaultTotalReadTimeout_,
                                          defaultByteReadTimeout_,
                                          defaultTotalWriteTimeout_,
                                          defaultByteWriteTimeout_);
    
    return connection;
  }


  private InputStream input_;
  private OutputStream output_;
  

  private long defaultTotalReadTimeout_;
  private long defaultByteReadTimeout_;
  private long defaultTotalWriteTimeout_;
  private long defaultByteWriteTimeout_;
}
