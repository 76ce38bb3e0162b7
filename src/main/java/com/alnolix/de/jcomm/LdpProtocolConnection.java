package com.alnolix.de.jcomm;

/**
 * A DLE-STx-framed LDP protocol.
 */
public class LdpProtocolConnection
  extends StxProtocolConnection
{
  /**
   * Constructor for an LDP Protocol Connection.
   * Instantiate a StxProtocolConnection with parameters for LDP.
   *
   * @param partner The inner connection (protocol underlying this connection).
   * @param framesize Parameter for maximum length of protocol frames the tested device or protocol entity can handle.
   *     Specify zero (0) for not applicable.
   */
  public LdpProtocolConnection (Connection partner,
                                int framesize,
                                int mode)
    throws CommException
  {
    super(partner,new StxProtocolParameters(framesize,
                                            0, 
                                            true,  
                                            3,
                                            110,
                                            true,
                                            mode));
    
    decoratorName_ = "LdpProtocolConnection(";
    decoratorName_ += getParameters().getName();
    decoratorName_ += ", ";
    decoratorName_ += getConnectionName();
    decoratorName_ += ")";
  }
  

  /**
   * Constructor for an LDP Protocol Connection.
   * Instantiate with a flag for sync/async mode.
   *
   * @param partner The inner connection (protocol underlying this connection).
   * @param syncmode If true, instantiate in synchronous
   *     mode.  If false, instantiate in asynchronous
   *     mode.
   */
  public LdpProtocolConnection (Connection partner, boolean syncmode)
    throws CommException
  {
    this(partner,(syncmode ? 0 : 1),1);
  }
  

  /**
   * Configure connection for establishing a connection
   * (override with desired timeout settings).
   */
  protected void configureEstablishTimeouts()
    throws CommException
  {
    if (getParameters().getSyncMode() == 0)  // 0 means sync mode
    {
      // Override e.g. with 20, 20 for short timeouts on initial enq/ack
      setReadTimeouts(200,200);
    }
    else if (getParameters().getSyncMode() == 1) // 1 means async mode
    {
      // Override e.g. with 30, 30 for short timeouts on initial enq/ack
      setReadTimeouts(300,300);
    }
  }
  

  /**
   * Configure connection for waiting for an ACK
   * (override with desired timeout settings).
   */
  protected void configureAckwaitTimeouts()
    throws CommException
  {
    setReadTimeouts(10000,1000);
  }
}
