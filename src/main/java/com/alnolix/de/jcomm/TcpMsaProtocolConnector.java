package com.alnolix.de.jcomm;

import com.alnolix.de.jlog.LogUtil;

/**
 * The TcpMsaProtocolConnector merely wraps connections
 * of any Connector in a TcpMsaProtocolConnection object.
 * Thus, it offers a bridge for any Connector to act like
 * the MSA HSC TCP variant.
 */
public class TcpMsaProtocolConnector extends ConnectorDecorator
{
	protected byte    hscModuleAddress_ ;

	/**
	 * Constructor.
	 *
	 * @param conn the decorated connector.
	 * @param module_addr the one byte MSA module address.
	 */
	public TcpMsaProtocolConnector( Connector conn, byte module_addr )
								throws CommException
	{
		super( conn ) ;
		
		hscModuleAddress_ = module_addr ;
		name_ = "TcpMsaProtocolConnector(" + conn.getName() ;
		name_ += ", 0x" ;
		name_ += LogUtil.getByteToHexStr( hscModuleAddress_ ) ;
		name_ += ")" ;
		ctrlLogger_.finest( name_ + " constructed" ) ;

	} // constructor

	public synchronized void destroy() throws CommException
	{
		disconnectAll() ;
		super.destroy() ;

	} // destroy

	protected Connection createDecoratedConnection( Connection con ) throws CommException
	{
		return new TcpMsaProtocolConnection( con, hscModuleAddress_ ) ;

	} // createDecoratedConnection

} // TcpMsaProtocolConnector
