package com.alnolix.de.jcomm;

import com.alnolix.de.jcomm.StxProtocolParameters.DleEscapingMode;
import com.alnolix.de.jcomm.StxProtocolParameters.ReadingPolicy;
import com.alnolix.de.jcomm.StxProtocolParameters.SynchronisationMode;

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
   * @param syncMode The synchronisation mode, see StxProtocolParameters.SynchronisationMode.
   * @param readingPolicy The reading policy, see StxProtocolParameters.ReadingPolicy.
   */
  public LdpProtocolConnection (Connection partner,
                                int syncMode,
                                int readingPolicy)
    throws CommException
  {
    // Only syncMode and readingPolicy come from the caller. DLE escaping (InverseDle) and the
    // other arguments are the same for every LDP connection.
    super(partner,new StxProtocolParameters(syncMode,
                                            DleEscapingMode.InverseDle, 
                                            true,  
                                            3,
                                            110,
                                            true,
                                            readingPolicy));
    
    // Built after super() has run, so getParameters() and getConnectionName() can be used here.
    // This assignment replaces any decoratorName_ set earlier.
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
    // true selects ActiveSOHENQ and false selects PassiveSOHENQ. The reading policy is always
    // ReadSize.
    this(partner,
         (syncmode ? SynchronisationMode.ActiveSOHENQ : SynchronisationMode.PassiveSOHENQ),
         ReadingPolicy.ReadSize);
  }
  

  /**
   * Configure connection for establishing a connection
   * (override with desired timeout settings).
   */
  protected void configureEstablishTimeouts()
    throws CommException
  {
    // Any sync mode other than these two leaves the read timeouts unchanged.
    if (getParameters().getSyncMode() == SynchronisationMode.ActiveSOHENQ)  // sync mode
    {
      // Override e.g. with 20, 20 for short timeouts on initial enq/ack
      setReadTimeouts(200,200);
    }
    else if (getParameters().getSyncMode() == SynchronisationMode.PassiveSOHENQ) // async mode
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
    // Applied whatever the sync mode is, unlike configureEstablishTimeouts.
    setReadTimeouts(10000,1000);
  }
}
