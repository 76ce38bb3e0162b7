package com.alnolix.de.jcomm;

import com.alnolix.de.jbase.InvalidValueException;
import com.alnolix.de.jlog.LogUtil;
import com.alnolix.de.jutils.ByteBuffer;

import java.util.logging.Logger;

/**
 * This connection is a layer above another Connection:
 * It uses the given Connection to send and receive data
 * packets to/from a MSA module using HSC TCP protocol.
 * Unless constructed as transparent variant, it handles
 * framing and the one byte MSA address.
 */
public class TcpMsaProtocolConnection extends ConnectionDecorator
{
	protected Logger            hscProtoLogger_ = Logger.getLogger( "com.alnolix.de.jcomm.hsctcpproto" ) ;

	protected Connection        smcConnection_ = null ;
	protected byte              address_ ;
	protected ByteBuffer        readCache_ ;
	protected boolean           handleFraming_ ;
	
	public TcpMsaProtocolConnection( Connection con, byte address )
							  throws CommException
	{
		super( con ) ;
		
		address_ = address ;
		handleFraming_ = true ;
		readCache_ = new ByteBuffer() ;
		decoratorName_ = "TcpMsaProtocolConnection(" + "0x" ;
		decoratorName_ += LogUtil.getByteToHexStr( address_ ) ;
		decoratorName_ += ", " ;
		decoratorName_ += getConnectionName() ;
		decoratorName_ += ")" ;

		hscProtoLogger_.finest( decoratorName_ + " constructed" ) ;
		
	} // constructor

	public TcpMsaProtocolConnection( Connection con )
							  throws CommException
	{
		super( con ) ;
		
		address_ = 0 ;
		// Transparent mode only adds and strips the 4-byte length header. No address or ACK/NAK
		// bytes are handled.
		handleFraming_ = false ;
		readCache_ = new ByteBuffer() ;
		decoratorName_ = "TcpMsaProtocolConnection(trans, " ;
		decoratorName_ += getConnectionName() ;
		decoratorName_ += ")" ;

		hscProtoLogger_.finest( decoratorName_ + " constructed" ) ;
		
	} // constructor

	public TcpMsaProtocolConnection( Connection con, Connection smcconn )
							  throws CommException
	{
		super( con ) ;
		
		smcConnection_ = smcconn ;
		address_ = (byte) 0x5c ;
		handleFraming_ = true ;
		readCache_ = new ByteBuffer() ;
		decoratorName_ = "TcpMsaProtocolConnection(auto, " ;
		decoratorName_ += getConnectionName() ;
		decoratorName_ += ")" ;

		hscProtoLogger_.finest( decoratorName_ + " constructed" ) ;
		
	} // constructor

	public void destroy() throws CommException
	{
		super.destroy() ;

	} // destroy

	public void establish() throws CommException
	{
		// smcConnection_ is established before the decorated connection.
		if( smcConnection_ != null )
		{
			smcConnection_.establish() ;
		}
		super.establish() ;

	} // establish

	protected void doHandleMessage( String component, String command, final ByteBuffer in, ByteBuffer out ) throws CommException
	{
		/* special TCP commands activate and deactivate are allowed */
		if( (component.compareToIgnoreCase( "hsctcpprot" ) == 0)
			&& (command.compareToIgnoreCase( "activate" ) != 0)
			&& (command.compareToIgnoreCase( "deactivate" ) != 0) )
		{
			CommException exc = new CommException( getName() ) ;
			String info = "handleMessage" + "(\"" + component + "\", " + "\"" + command + "\", ...)" +
						": command is invalid (not supported)" ;
			exc.appendInfo( info ) ;
			throw exc ;
		}
		
		/* now process commands shared by HSC non-raw protocol implementations */
		if( component.compareToIgnoreCase( "hscprot" ) == 0 )
		{
			if( ! command.startsWith( "address" ) )
			{
				CommException exc = new CommException( getName() ) ;
				String info = "handleMessage" + "(\"" + component + "\", " + "\"" + command + "\", ...)" +
							": command is invalid (not supported)" ;
				exc.appendInfo( info ) ;
				throw exc ;
			}
			
			synchronized( this )
			{
				/* get address parameter */
				String adr = command.substring( 7, command.length() ).trim() ;
				// The reply always holds the current address, so an empty parameter acts as a
				// query.
				out.clear() ;
				if( adr.length() > 0 )
				{
					/* ... and set the address, if parameter is not empty!!! */
					try
					{
						address_ = Long.decode( adr ).byteValue() ;
					}
					catch( NumberFormatException exc )
					{
						String message = "cannot parse query address: " + adr ;
						hscProtoLogger_.finest( message ) ;
						InvalidValueException numexc = new InvalidValueException( "handleMessageCommand parse hscprot address", adr ) ;
						throw new CommException( numexc, getName() ) ;
					} // catch
				}
				/* now set our return args: */
				out.append( "0x" ) ;
				out.append( LogUtil.getByteToHexStr( address_ ) ) ;
			} // synchronized
		} // if

	} // doHandleMessage

	protected int doRead( byte[] buf, final int length ) throws CommException
	{
		// Bytes left over from the previous packet are served first, and a new packet is only read
		// once they are used up. A single call never mixes cached bytes with a new packet.
		if( readCache_.getLength() > 0 )
		{
			/* simply copy to caller's byte buffer: */
			hscProtoLogger_.finest( "read from cache: " + readCache_.getAhexString() ) ;
			int nbytes = readCache_.getLength() ;
			if( nbytes > length )
			{
				nbytes = length ;
			}
			/* copy to user buffer: */
			System.arraycopy( readCache_.getArray(), 0, buf, 0, nbytes ) ;
			/* remove copied data: */
			readCache_.remove( 0, nbytes ) ;
			
			return nbytes ;
		}
		else
		{
			/**** read from underlying connection ****/
			final int headerSize = 4 ;
			ByteBuffer header = new ByteBuffer() ;
			ByteBuffer con_buf = new ByteBuffer() ;
			
			// Each packet starts with a 4-byte length header. Zero bytes here means nothing
			// arrived and is not an error, but a partial header is.
			int n = getConnection().read( header, headerSize ) ;
			if( n == 0 )
			{
				return 0 ;
			}
			if( n != headerSize )
			{
				hscProtoLogger_.fine( "Received bad header (len error): " + header.getAhexString() ) ;
				CommException exc = new ProtocolViolatedException( getName() ) ;
				exc.appendInfo( "Received bad header (len error): " + header.getAhexString() ) ;
				throw exc ;
			}
			
			/* big endian packet length */
			int pkgLen = ((header.getArray()[0] & 0xff) << 24)
						| ((header.getArray()[1] & 0xff) << 16)
						| ((header.getArray()[2] & 0xff) << 8)
						| (header.getArray()[3] & 0xff) ;
			
			// The length is big endian and counts everything after the header, e.g. header 00 00
			// 01 02 gives 258 bytes.
			getConnection().pedanticRead( con_buf, pkgLen ) ;
			hscProtoLogger_.finest( "Received: " + con_buf.getAhexString() ) ;
			if( handleFraming_ )
			{
				/**** now handle TCP framing and add-ons ****/
				/* at least address byte and ACK/NAK must be given */
				if( con_buf.getLength() < 2 )
				{
					hscProtoLogger_.warning( "short read, no address/ACK" ) ;
					CommException exc = new ProtocolViolatedException( getName() ) ;
					exc.appendInfo( "short read, no address/ACK" ) ;
					throw exc ;
				}
				// In framed mode the first payload byte must echo address_, as sent by doWrite.
				if( con_buf.getArray()[0] != address_ )
				{
					hscProtoLogger_.warning( "TCPProtocol bad start (wrong address): "
											+ LogUtil.getByteToHexStr( con_buf.getArray()[0] ) + " "
											+ LogUtil.getByteToHexStr( con_buf.getArray()[1] ) + " (expected: "
											+ LogUtil.getByteToHexStr( address_ ) + ")" ) ;
					CommException exc = new ProtocolViolatedException( getName() ) ;
					exc.appendInfo( "HSC wrong address" ) ;
					throw exc ;
				}
				// Only the values 0x06 and 0x14 are accepted as the second byte; anything else is
				// rejected as a bad start.
				if( (con_buf.getArray()[1] != 0x06) && (con_buf.getArray()[1] != 0x14) )
				{
					hscProtoLogger_.warning( "TCPProtocol bad start (or NAK): "
											+ LogUtil.getByteToHexStr( con_buf.getArray()[0] ) + " "
											+ LogUtil.getByteToHexStr( con_buf.getArray()[1] ) ) ;
					CommException exc = new ProtocolViolatedException( getName() ) ;
					exc.appendInfo( "bad start" ) ;
					throw exc ;
				}
				/* remove first 2 bytes: */
				con_buf.remove( 0, 2 ) ;
			}

			/* now copy as much of the just read data
			* as requested, and keep remaining data: */
			int nbytes = con_buf.getLength() ;
			// Whatever does not fit into the caller's length goes into readCache_ and is returned
			// by the next doRead.
			if( nbytes > length )
			{
				nbytes = length ;
			}
			/* copy to user buffer: */
			System.arraycopy( con_buf.getArray(), 0, buf, 0, nbytes ) ;
			/* remove copied data: */
			con_buf.remove( 0, nbytes ) ;
			/* keep rest of data: */
			readCache_.append( con_buf ) ;

			return nbytes ;
		}
		
	} // doRead

	/**
	 * Write (send).
	 */
	protected int doWrite( byte[] buf ) throws CommException
	{
		int pkgLen = buf.length ;
		if( handleFraming_ )
		{
			// The length field counts the address byte but not the 4 header bytes, e.g. 3 data
			// bytes framed give header 00 00 00 04 and 8 bytes written.
			pkgLen += 1 ;
		}
		ByteBuffer con_buf = new ByteBuffer() ;
		con_buf.append( (pkgLen >> 24) & 0xff ) ;
		con_buf.append( (pkgLen >> 16) & 0xff ) ;
		con_buf.append( (pkgLen >> 8) & 0xff ) ;
		con_buf.append( pkgLen & 0xff ) ;
		if( handleFraming_ )
		{
			con_buf.append( address_ ) ;
		}
		con_buf.append( buf ) ;
		int n = 0 ;
		try
		{
			n = super.doWrite( con_buf.getArray() ) ;
		}
		catch( ConnectionClosedByPeerException exc )
		{
			/* in case the underlying layer reconnected: */
			hscProtoLogger_.fine( "Retrying sending after ConnectionClosedByPeerException, in case the underlying layer reconnected." ) ;
			// Retried only once; a second ConnectionClosedByPeerException propagates.
			n = super.doWrite( con_buf.getArray() ) ;
		}
		// A partial write reports 0. A full write reports the caller's length, excluding header
		// and address.
		if( n != con_buf.getLength() )
		{
			return 0 ;
		}
		return buf.length ;

	} // doWrite

	protected void doClear() throws CommException
	{
		// Only cached bytes are dropped; the underlying connection is left untouched.
		readCache_.clear() ;

	} // doClear
	
	/* our own getConnection for commonly used base connection: */
	protected Connection getConnection()
	{
		// While the address is 0x5c, as set by the auto constructor, traffic stays on the
		// decorated connection. Any other address routes reads and writes through smcConnection_.
		if( handleFraming_ && (address_ != 0x5c) && (smcConnection_ != null) )
		{
			return smcConnection_ ;
		}
		
		return super.getConnection() ;
	}

} // TcpMsaProtocolConnection
