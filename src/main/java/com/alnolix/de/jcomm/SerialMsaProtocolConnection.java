/*
 * Wraps a connection in an STX-based protocol layer that, when framing is on, puts an address byte
 * in front of every written frame and checks an address byte and a status byte before reading each
 * new frame's payload. The first constructor leaves framing off and the second turns it on with a
 * given address. establish() always switches framing off while it sends a one-byte probe and waits
 * for a two-byte reply, then restores the framing mode and timeouts. doHandleMessage lets an
 * "hscprot address" query read or change the address that doWrite and doRead then use through
 * synchronized getters.
 */
package com.alnolix.de.jcomm;

import com.alnolix.de.jbase.InvalidValueException;
import com.alnolix.de.jcomm.StxProtocolParameters.DleEscapingMode;
import com.alnolix.de.jcomm.StxProtocolParameters.ReadingPolicy;
import com.alnolix.de.jcomm.StxProtocolParameters.SynchronisationMode;
import com.alnolix.de.jlog.LogUtil;
import com.alnolix.de.jutils.ByteBuffer;

public class SerialMsaProtocolConnection extends StxProtocolConnection {
	/**
	 * Prepended on every framed write and expected as the first byte of every framed read; set by
	 * the second constructor or by an "hscprot address" message.
	 */
	protected byte address_;
	/**
	 * True only when built with an address; establish() clears it temporarily and always puts it
	 * back.
	 */
	protected boolean handleFraming_;

	public SerialMsaProtocolConnection(Connection connection) 
	throws CommException {
		super(connection, new StxProtocolParameters(SynchronisationMode.NoSynchronisation, DleEscapingMode.EscapeDleSetMsb, 
				false, 0, 0L, 
				false, ReadingPolicy.ReadSize));
		address_ = 0;
		handleFraming_ = false;
		decoratorName_ = "SerialMsaProtocolConnection(";
		decoratorName_ += getParameters().getName();
		decoratorName_ += ", ";
		decoratorName_ += getConnectionName();
		decoratorName_ += ")";
	}

	public SerialMsaProtocolConnection(Connection connection, byte address) 
	throws CommException {
		super(connection, new StxProtocolParameters(SynchronisationMode.NoSynchronisation, DleEscapingMode.EscapeDleSetMsb, 
				false, 0, 0L, 
				false, ReadingPolicy.ReadSize));
		address_ = address;
		handleFraming_ = true;
		decoratorName_ = "SerialMsaProtocolConnection(";
		decoratorName_ += getParameters().getName();
		decoratorName_ += ", address";
		decoratorName_ += ", ";
		decoratorName_ += getConnectionName();
		decoratorName_ += ")";
	}

	public synchronized boolean isHandleFraming() {
		return handleFraming_;
	}
	public synchronized byte getCurrentAddress() {
	    return address_;
	}
	
	public void establish() 
	throws CommException {
		super.establish();
		// super.establish() may already mark the connection established, so it is reset here and
		// set again only after a correct handshake reply.
		setEstablished(false);
		boolean established = false;
		boolean oldFramingMode = handleFraming_;
	    TimeoutRestorer timeoutRestorer = new TimeoutRestorer(this);
	    try {
	        setWriteTimeouts(3000L, 1000L);
	        setReadTimeouts(3000L, 1000L);
	        // The handshake bytes must go out and come back raw, because with framing on doWrite
	        // would add the address and doRead would demand address and status bytes.
	        handleFraming_ = false;
	        // At most four attempts; the loop stops as soon as one succeeds.
	        for (int attempt = 1; attempt <= 4 && !established; ++attempt) {
	            stxLog_.finer("Establishing Serial MSA protocol, sending empty frame and expecting NAK... (try " + attempt + " of " + 4 + ")");
	            byte[] txBuffer = { 0x5c };
	            doWrite(txBuffer);
	            try {
	                byte[] rxBuffer = new byte[2];
	                int readBytes = doRead(rxBuffer, rxBuffer.length);
	                // The reply must be exactly two bytes: the same byte that was sent, followed
	                // by 0x15, which the log text calls NAK.
	                if (readBytes == 2
	                        && rxBuffer[0] == 0x5c
	                        && rxBuffer[1] == 0x15) {
	                    stxLog_.finer("OK, sent empty frame and got NAK, MSA established!");
	                    established = true;
	                    setEstablished(true);
	                } else {
	                    // A wrong reply triggers clear() before the next try; a read exception
	                    // goes straight to the retry warning without calling clear().
	                    clear();
	                }
	            } catch (CommException ce) {
	            }
	            if (!established) {
	                stxLog_.warning("MSA establish failed at try " + attempt + " of " + 4 + ", retrying...");
	            }
	        }
	        if (!established) {
	            CommException ce = new ProtocolViolatedException("establish failed on " + getName());
	            ce.appendInfo("Unable to establish Serial MSA protocol");
	            throw ce;
	        }
	    } finally {
	        // Runs even when establish throws, so the timeouts and framing mode set above never
	        // outlive this call.
	        timeoutRestorer.restore();
	        handleFraming_ = oldFramingMode;
	    }
	}
	
	   protected int doWrite(final byte data[]) 
	    throws CommException {
	        int writeCount = 0;
	        // Example: with address 0x03 and data {0x41, 0x42}, super.doWrite gets {0x03, 0x41,
	        // 0x42}; if all 3 bytes are written this returns 2, the payload count without the
	        // address byte, and a partial write returns 0.
	        if (isHandleFraming()) {
	            /* pre-process (insert address) */
	            final ByteBuffer newData = new ByteBuffer();
	            newData.append(getCurrentAddress());
	            newData.append(data);
	            int written = super.doWrite(newData.getArray());
	            if (written == newData.getLength()) {
	                writeCount = data.length;
	            }
	        } else {
	            writeCount = super.doWrite(data);
	        }
	        return writeCount;
	    }


	
	
	   protected int doRead(final byte data[], final int length) 
	    throws CommException {
	        int readCount = 0;
	        // The header check runs only at the start of a frame; while inFrame() stays true,
	        // later reads in the same frame pass straight through.
	        if (isHandleFraming() && !inFrame()) {
	            
	            stxLog_.finer("reading new frame (" + length + " bytes)");
	            if (!inFrame()) {
	                // ensure we see the start of the frame (address and ACK included)
	                readFrame(length + 2);  
	            }
	            
	            /* pre-process, check address and ACK */
	            byte[] bytes = new byte[2];
	            // Consumes the address and status bytes so the payload read below starts at the
	            // first data byte.
	            int readBytes = super.doRead(bytes, bytes.length);
	            if (readBytes != 2) {
	                String msg = "short read, no address/ACK";
	                stxLog_.warning(msg);
	                CommException ce = new ProtocolViolatedException(getName());
	                ce.appendInfo(msg);
	                throw ce;
	            }
	    
	            // check address
	            byte currentAddress = getCurrentAddress();
	            if (bytes[0] != currentAddress) {
	                String msg = "SerialMsaProtocolConnection bad start (wrong address): 0x" + LogUtil.getByteToHexStr(bytes[0])
	                            + " (expected: 0x" + LogUtil.getByteToHexStr(currentAddress) + ")";
	                stxLog_.warning(msg);
	                CommException ce = new ProtocolViolatedException(getName());
	                ce.appendInfo("wrong address");
	                throw ce;
	            }
	    
	            /* must be ACK (0x06) or 0x14 */
	            if (bytes[1] != 0x06 && bytes[1] != 0x14) {
	                String msg = "MsaProtocol bad start (or NAK): 0x" + LogUtil.getByteToHexStr(bytes[1]);
	                stxLog_.warning(msg);
	                CommException ce = new ProtocolViolatedException(getName());
	                ce.appendInfo("bad start");
	                throw ce;
	            }
	            
	            // read follows only when data is requested and a frame is open
	            if (length != 0 && inFrame()) {
	                stxLog_.finer("reading frame data");
	                // With length 0 only the header is checked and 0 is returned; the same happens
	                // if the frame has already closed.
	                readCount = super.doRead(data, length);
	            }
	        }
	        else {
	            // not handling framing
	            stxLog_.finer("just reading data");
	            readCount = super.doRead(data, length);
	        }
	        return readCount;
	    }


	protected void doHandleMessage(String msgType, String query, ByteBuffer request, ByteBuffer response) 
	throws CommException {
		
		// The base class handles the message first and may reject it or fill the response before
		// the checks below run.
		super.doHandleMessage(msgType, query, request, response);
		
		// For "hsctcpprot" only the "activate" and "deactivate" queries are accepted, and any
		// other query throws.
		if (msgType.compareToIgnoreCase("hsctcpprot") == 0
		        && query.compareToIgnoreCase("activate") != 0
		        && query.compareToIgnoreCase("deactivate") != 0) {
		    CommException ce = new CommException(getName());
		    ce.appendInfo("handleMessage(\"" + msgType + "\", \"" +
		            query + "\", ...)" + ": command is invalid (not supported)");
		    throw ce;
		}
		
		//?hscprot address
		if (msgType.compareToIgnoreCase("hscprot") == 0) {
		    // msgType is matched without regard to case, but this prefix check is case-sensitive.
		    if (!query.startsWith("address") ) {
		        CommException ce = new CommException(getName());
		        ce.appendInfo("handleMessage(\"" + msgType + "\", \"" +
		                query + "\", ...)" + ": command is invalid (not supported)");
		        throw ce;
		    }

		    // Locks on the same monitor as getCurrentAddress(), so doWrite and doRead never see a
		    // half-finished change.
		    synchronized (this) {
		        // Removes the 7 characters of "address": "address 0x1F" gives "0x1F", while a bare
		        // "address" gives an empty string and only reports the address.
		        String params = query.substring(7, query.length()).trim();
		        //output clear
		        response.clear();

		        //if query has params, try to set
		        if (params.length() > 0) {
		            // try to parse for address
		            try {
		                // Long.decode accepts decimal, 0x or # hex, and leading-zero octal, and
		                // byteValue keeps only the low 8 bits, so "300" becomes 44 (0x2C).
		                Long longnumber = Long.decode(params);
		                address_ = longnumber.byteValue();
		            } catch (NumberFormatException nfe) {
		                stxLog_.finest("cannot parse query address: " + params);
		                InvalidValueException ive = new InvalidValueException("handleMessageCommand parse hscprot address", params);
		                CommException ce = new CommException(ive, getName());
		                throw ce;
		            }
		        }
		        // The reply is the address as of this point, new or unchanged, written as "0x"
		        // plus its hex digits; a parse failure throws after the response was already
		        // cleared.
		        response.append("0x");
		        response.append(LogUtil.getByteToHexStr(address_));
		    }
		}		

	}

}
