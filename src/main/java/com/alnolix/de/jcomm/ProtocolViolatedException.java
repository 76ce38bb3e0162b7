package com.alnolix.de.jcomm;

/**
 * Applies to all kinds of protocol-induced errors.
 * This includes failure of an established protocol
 * to receive an ACK byte for example.
 */
public class ProtocolViolatedException 
  extends CommException
{
	public ProtocolViolatedException (String connectionName)
	{
		super (connectionName);
  }


  public ProtocolViolatedException (Throwable throwable,
                                    String connectionName)
  {
    super(throwable,connectionName);
  }


  /** What type? */
  protected String getClassHint()
  {
    return "The protocol was violated";
  }
  

  /** Add extra info */
  protected String appendSpecialToInfoStream()
  {
    // Follows the same format as NotConnectedException: a leading ": " and the name between ` and
    // '. This message ends with a period.
    return ": Protocol violated in connection `"
         + getConnectionName() +"'.";
  }
}
