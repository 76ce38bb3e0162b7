package com.alnolix.de.jcomm;

/** 
 * Thrown when a peer-connection related operation is attempted
 * that requires a connected state but the peer-connection
 * is not yet connected.
 */
public class NotConnectedException 
  extends CommException
{
	public NotConnectedException (String connectionName)
	{
		super (connectionName);
  }


  public NotConnectedException (Throwable throwable,
                                String connectionName)
  {
    super(throwable,connectionName);
  }
  

  /**
   * Generic text for this exception type. The connection-specific detail comes from
   * appendSpecialToInfoStream.
   */
  protected String getClassHint()
  {
    return "Peer is not connected (anymore)";
  }
  

  /**
   * Starts with ": " and quotes the name between ` and '.
   */
  protected String appendSpecialToInfoStream()
  {
    return ": `"+ getConnectionName() +"'"
         + " not connected (anymore)";
  }
}
