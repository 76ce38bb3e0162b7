package com.alnolix.de.jcomm;

import com.alnolix.de.jutils.ByteBuffer;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The SslTcpConnector keeps a TcpConnector and turns each of its
 * connections into a TLS connection over the same socket.
 * Keys and trust come from the standard javax.net.ssl.* system properties.
 */
public class SslTcpConnector extends ConnectorDecorator
{
	protected boolean    active_ ;

	/**
	 * Constructor.
	 *
	 * @param conn the decorated TCP connector.
	 * @param active true for the TLS client side, false for the server side.
	 */
	public SslTcpConnector( TcpConnector conn, boolean active )
						throws CommException
	{
		super( conn ) ;

		active_ = active ;
		name_ = "SslTcpConnector(" + conn.getName() + ")" ;
		ctrlLogger_.finest( name_ + " constructed" ) ;

	} // constructor

	public synchronized void destroy() throws CommException
	{
		// Closes this connector's TLS connections before the TCP connector below it is destroyed.
		disconnectAll() ;
		super.destroy() ;

	} // destroy

	/**
	 * Does the TLS handshake over the socket of the TCP connection,
	 * whose reads and writes then go through the TLS socket.
	 */
	protected Connection createDecoratedConnection( Connection con ) throws CommException
	{
		TcpConnection tcp = (TcpConnection) con ;
		String name = tcp.getName() ;
		try
		{
			Socket plain = ((SocketDescriptorClient) tcp.getMySockFd()).getSocket() ;
			// The client checks the certificate against the name it dialled, so that name must be
			// the connector's address name. The server side has no dialled name and uses the
			// peer's address.
			String host = active_ ? ((TcpConnector) getConnector()).getSocket().getAddrName() : plain.getInetAddress().getHostAddress() ;
			// The last argument makes closing the TLS socket also close the plain socket under it.
			SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(
								plain, host, plain.getPort(), true ) ;
			// Client or server mode must be set before the handshake starts.
			ssl.setUseClientMode( active_ ) ;
			if( active_ )
			{
				/* the server's certificate must name the host that was dialled */
				SSLParameters params = ssl.getSSLParameters() ;
				params.setEndpointIdentificationAlgorithm( "HTTPS" ) ;
				ssl.setSSLParameters( params ) ;
			}
			// The handshake runs here, so a refused certificate or a non-TLS peer fails the
			// connect rather than a later read or write.
			ssl.startHandshake() ;
			tcp.setMySockFd( new SocketDescriptorClient( ssl )
			{
				/* TLS refuses to shut its input down before the peer's close_notify: close() ends the session */
				protected void shutdown()
				{
				}
			} ) ;
		}
		catch( IOException exc )
		{
			CommException ce = new CommException( exc, name ) ;
			ce.appendInfo( "SSL handshake failed" ) ;
			throw ce ;
		}

		// The decoration adds no messages and no state to clear. The TLS socket set into tcp
		// carries all reads and writes.
		return new ConnectionDecorator( tcp )
		{
			{
				decoratorName_ = "SslTcpConnection(" + name + ")" ;
			}

			protected void doHandleMessage( String component, String command, ByteBuffer in, ByteBuffer out )
			{
			}

			protected void doClear()
			{
			}
		} ;

	} // createDecoratedConnection

} // SslTcpConnector
