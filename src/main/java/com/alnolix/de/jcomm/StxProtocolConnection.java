package com.alnolix.de.jcomm;

import com.alnolix.de.jbase.InvalidValueException;
import com.alnolix.de.jcomm.StxProtocolParameters.DleEscapingMode;
import com.alnolix.de.jcomm.StxProtocolParameters.ReadingPolicy;
import com.alnolix.de.jcomm.StxProtocolParameters.SynchronisationMode;
import com.alnolix.de.jlog.LevelRestorer;
import com.alnolix.de.jlog.LogUtil;
import com.alnolix.de.jutils.ByteBuffer;
import com.alnolix.de.jutils.Timer;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class implements a protocol for exchanging framed binary data
 * over physical connections like RS232 Tcp/Ip etc.<br>
 * <br>
 * Overall-Message format is:
 * <pre>
 * --------------------------------------------------
 *   [DLE] STX   Variable-Length-Data (DLE-escaped)   [DLE] ETX   LRC (if useLrc = true)
 * --------------------------------------------------
 * </pre>
 * The DLE in front of STX and ETX is only used in dle mode 0.<br>
 * <br>
 * This protocol implements a half-duplex approach.<br>
 * Therefore, depending on the parameters, after sending a frame, we have to
 * respect minimum delay, and for the interchange of ACK/NAK.
*/
public class StxProtocolConnection extends ConnectionDecorator {

    protected Logger stxLog_ = Logger.getLogger("com.alnolix.de.jcomm.stx-proto");
    private boolean verboseLog_ = false;
    private StxProtocolParameters parameters_ = null;
  
    private ByteBuffer readCache_;
    private ByteBuffer readCacheRaw_;
  
    // we keep track of the last frame operation to avoid 
    // hammering a device with new commands too quickly

    /** Quick Frame-Delay uses this Timer - see StxProtocolParameters ***/    
    private Timer minFrameDelayTimer_;
    
    /**
     * When true, establish lowers the IO loggers while it is sending SOH ENQ repeatedly.
     */
    static final boolean STX_PROTOCOL_SUPRESS_IO_LOG = true;

    /**
     * These are the ASCII control codes ACK, NAK and SOH ENQ used for acknowledgement and
     * synchronisation.
     */
    static final byte[] ACK = { 0x06 };
    static final byte[] NAK = { 0x15 };
    static final byte[] SOHENQ = { 0x01, 0x05 };
  
    /**
     * Create a StxProtocolConnection decorating the passed connection. 
     * @param connection the connection to base the StxProtocolConnection on
     * @param parameters the parameters. 
     */
    public StxProtocolConnection(Connection connection, StxProtocolParameters parameters) throws CommException {
		
		super(connection);
		
		parameters_ = parameters;
		
		if (getParameters().getMinFrameDelay() != 0) {
		    minFrameDelayTimer_ = new Timer("Frame Delay Timer", parameters.getMinFrameDelay());
		} else {
		    // A zero delay still gets a timer, already expired, so it can be restarted once auto
		    // delay increase makes the delay nonzero.
		    minFrameDelayTimer_ = new Timer("Frame Delay Timer", 0); // expired, for a delay that comes later
		}
	
		readCache_ = new ByteBuffer();
		readCacheRaw_ = new ByteBuffer();

		decoratorName_ = "StxProtocolConnection(";
		decoratorName_ += parameters.getName();
		decoratorName_ += ", ";
		decoratorName_ += getConnectionName();
		decoratorName_ += ")";
	
		stxLog_.finest(decoratorName_ + " constructed");
    }
  
    /**
     * Destroy can be called after<br><br>
     *   a) a destroy command has been issued, or<br>
     *   b) after close has been called<br><br>
     * For subclasses: free any dynamically allocated resources.
     */
    public void destroy() throws CommException {
		super.destroy();
    }
  
    /**
     * Returns the parameters of this connection.
     */
    public synchronized StxProtocolParameters getParameters() {

		return parameters_;
    }
  
    /**
     * Call this after the connection has been opened to synchronize and establish
     * it. Depending on the sync mode, SOH ENQ is sent until an ACK arrives,
     * an incoming SOH ENQ is awaited and answered with ACK, or the connection
     * is considered established right away.<br><br>
     * For subclasses: if successful, should call setEstablished(true).
     * Must in any case call the respective method of its contained connection.
     */
    public void establish() throws CommException {

		assertConnection();
		
		getConnection().establish();
	
		if ( getParameters().getSyncMode() == SynchronisationMode.ActiveSOHENQ) {

			stxLog_.finer("sending SOH ENQ quickly in loop...");
	
			Logger ioCommLog = Logger.getLogger("com.alnolix.de.jcomm.io");
			Logger ioIpCommLog = Logger.getLogger("com.alnolix.de.jcomm.io.ip");
			LevelRestorer ioCommLogRestorer = new LevelRestorer(ioCommLog);
			LevelRestorer ioIpCommLogRestorer = new LevelRestorer(ioIpCommLog);
	
			TimeoutRestorer timeoutRestorer = new TimeoutRestorer(this);
		
			try { 
		    
				configureEstablishTimeouts();
		    
				byte[] readCarrier = new byte[1]; 
				int readCount; 

				// Up to 99999 SOH ENQ are sent. If no ACK ever arrives, the method returns without
				// establishing and without an exception.
				for (int i = 1; i < 100000; i++) { 

					stxLog_.finer("Loop " + i);

					getConnection().pedanticWrite(SOHENQ);
					readCount = getConnection().read(readCarrier, 1);

					if (readCount == 1) { 

						if (readCarrier[0] == 0x06) {
					    
							stxLog_.fine("Received ACK in #" + i);
							setEstablished(true);
							break;
						} else { 
						
							// A non-ACK byte is followed by draining up to 1024 further bytes with
							// 100 ms timeouts, so stale data does not prevent seeing the ACK.
							byte[] junk = new byte[1024];
					    
							readCount = getConnection().read(junk, junk.length, 100L, 100L);
					    
							stxLog_.fine("Junk bytes: " + LogUtil.getByteToHexStr(readCarrier[0]) + LogUtil.getBinaryToHexStr(junk, 0, readCount));
						
						}
				    }

					// From the fourth attempt on, IO logging is lowered to CONFIG so the loop does
					// not flood the log. The finally block restores the levels.
					if (i == 3) { 
				    
						if (STX_PROTOCOL_SUPRESS_IO_LOG) { 
				    
							stxLog_.config("*** temporarily disabling IO logging ***");
							stxLog_.finer("see jcomm/StxProtocolConnection STX_PROTOCOL_SUPRESS_IO_LOG = true");
					
							ioCommLog.setLevel(Level.CONFIG);
							ioIpCommLog.setLevel(Level.CONFIG);
						} 
				    }
				}

			} finally { 

				ioCommLogRestorer.restore();
				ioIpCommLogRestorer.restore();
		
				timeoutRestorer.restore();

			}
		} else if (getParameters().getSyncMode() == SynchronisationMode.PassiveSOHENQ) {

			stxLog_.finer("waiting for SOH ENQ..."); 
	
			int readCount; 

			TimeoutRestorer timeoutRestorer = new TimeoutRestorer(this);

			try { 
		    
				configureEstablishTimeouts();

				byte[] readCarrier = new byte[1]; 
					    
				// Waits up to 9999 times for SOH with 10044 ms timeouts each. An SOH not followed
				// by ENQ is consumed and the search goes on.
				for (int i = 1; i < 10000; i++) { 

					readCount = getConnection().read(readCarrier, 1, 10044L, 10044L);

					if (readCount == 1 && readCarrier[0] == 0x01) { 

						readCount = getConnection().read(readCarrier, 1);

						if (readCount == 1 && readCarrier[0] == 0x05) { 

							getConnection().pedanticWrite(ACK);

							stxLog_.fine("Sent ACK in #" + i);
							setEstablished(true);
							break;
					    
						}
				    
					}
				}
		    
	
			} finally { 

				timeoutRestorer.restore();

			} 
    
		} else if (getParameters().getSyncMode() == SynchronisationMode.NoSynchronisation) {

			setEstablished(true);
	
		} else { 

			// Establishment is left unset and no exception is thrown.
			stxLog_.severe("Bad sync mode, cannot establish!");

		}
    }
  
    /**
     * Overrides Connection.handleMessage.
     * Handles the messages "stxproto cachelog" and "stxproto nocachelog",
     * which switch the verbose cache logging on and off.
     * Any other "stxproto" option is rejected with a CommException.
     */
    protected synchronized void doHandleMessage(String group, String option, ByteBuffer message, 
						ByteBuffer answer) throws CommException {
	
		// Messages of other groups are ignored here without error.
		if (group.compareToIgnoreCase("stxproto") == 0) {
	    
			if (option.compareToIgnoreCase("cachelog") == 0) {
		
				verboseLog_ = true;
			
			} else if (option.compareToIgnoreCase("nocachelog") == 0) {
		
				verboseLog_ = false;
		    
			} else {
		
				CommException ex = new CommException(getName());
				ex.appendInfo("handleMessage(\"" + group + "\", \"" + option + "\", ...)" + ": command is invalid (not supported)");
				throw ex;
		    }
		}
    }


    /**
     * Reads up to max bytes from most recently delivered frame cache
     * and clear the copied bytes from the cache. If no frame is in the 
     * cache, waits for a frame to be delivered. Returns the number of bytes
     * copied into the destination array.
     */
    protected int doRead(byte[] dest, int max) throws CommException {

		synchronized (this) {
	   
			stxLog_.finer("doRead(" + max + "): " + readCache_.getLength() + " cached");

			if (readCache_.getLength() > 0) { 
		    
				int i = readCache_.getLength();
		    
				// Bytes beyond max stay cached and are returned by later calls without reading a
				// new frame.
				if (i > max) i = max;
			
				System.arraycopy(readCache_.getArray(), 0, dest, 0, i);
			
				readCache_.remove(0, i);
				
				return i;

			} 
		}

		// The frame is read without holding this object's monitor, so synchronized methods such as
		// inFrame and doClear are not blocked during device I/O.
		try { 
	    
			readFrame(max);

		} catch (ReadTimeoutException e) { 
	    
			// A timeout while reading a frame is reported as a protocol violation, together with
			// whatever was decoded so far.
			CommException ex = new ProtocolViolatedException(getName());
			ex.appendInfo("Received bad frame/timeout: " + readCache_.getAhexString());
			throw ex;
		}
	
		synchronized(this) {
	    
			int copied = readCache_.getLength();

			if (copied > max) copied = max;

			// use if + debug stxLog_ -- this can be costly
			if (stxLog_.isLoggable(Level.FINER)) { 

				stxLog_.finer("returning " + copied + " bytes (" + max + " requested)" + " from cache with " + readCache_.getLength() + " (+ " + readCacheRaw_.getLength() + " raw)" + " bytes.");

			} 

			System.arraycopy(readCache_.getArray(), 0, dest, 0, copied);

			readCache_.remove(0, copied);

			return copied;
	    
		}
    }

  
    /** 
     * Wraps the bytes of the buffer into a frame and sends it to the
     * device. Returns the number of bytes of the buffer that were sent,
     * which is either the whole buffer or 0.
     */
    protected int doWrite(byte[] buffer) throws CommException {
		
		if (buffer.length > Integer.MAX_VALUE) {
		    
			InvalidValueException ex = new InvalidValueException("buffer.length for StxProtocolConnection",
									 "> 0x7FFFFFFF");
		    
			throw new CommException(ex, getName());
		}

		ByteBuffer frame = new ByteBuffer();
	
		if (getParameters().getDleMode() == DleEscapingMode.InverseDle) {
	    
			frame.append((byte) 0x10);
			frame.append((byte) 0x02);
	
		} else {

			frame.append((byte)0x02);
	
		}
	
		for (int i = 0; i < buffer.length; i ++) {
	    
			if ( getParameters().getDleMode() == DleEscapingMode.InverseDle) { 
		
				// In InverseDle mode only DLE ETX ends a frame, so a bare 0x03 can travel
				// unescaped and only 0x10 is doubled.
				switch (buffer[i]) {
		    
				case 0x10:
			
					// '10' --> always double!
			
					frame.append((byte) 0x10);
					frame.append(buffer[i]);
			
					break;
		
				default:
			
					frame.append(buffer[i]);
			
					break;
				}
		
			} else {

				switch (buffer[i]) {
		    
				case 0x03:
				case 0x10:
		    
					// '03'/'10' --> '10' followed by the byte, or by the byte | 0x80 in dle mode 2
		    
					frame.append((byte)0x10);

					if (getParameters().getDleMode() == DleEscapingMode.EscapeDleSetMsb) {
			
						// In dle mode 2, 0x03 is sent as 10 83 and 0x10 as 10 90. The receiver
						// strips bit 7 again.
						frame.append(buffer[i] | 0x80);
			
					} else {
			
						frame.append(buffer[i]);
			
					}

					break;
		    
				default:
		    
					frame.append(buffer[i]);
		   
					break;
				}
		    }
		}
	
		if ( getParameters().getDleMode() == DleEscapingMode.InverseDle ) {
	    
			frame.append((byte) 0x10);
			frame.append((byte) 0x03);
	    
		} else { 
	    
			frame.append((byte) 0x03);
	
		}

		if (getParameters().isUseLrc()) {
	    
			// the LRC covers everything after the leading (DLE) STX
			if (getParameters().getDleMode() == DleEscapingMode.InverseDle ) {
		
				// Skip the two bytes DLE STX. For example, data {0x10} gives frame 10 02 10 10 10
				// 03 and LRC 0x10^0x10^0x10^0x03 = 0x13.
				frame.append(calcLrc(frame.getArray(), 2, frame.getLength() - 2));
		
			} else {

				// Skip the single STX. For example, data {0x41} in dle mode 1 gives frame 02 41 03
				// and LRC 0x41^0x03 = 0x42.
				frame.append(calcLrc(frame.getArray(), 1, frame.getLength() - 1));
	    
		    }
		}

		int i = 0;
	
		// writeFrame returns the frame length only on ACK or without ACK use, so doWrite reports
		// all bytes of the buffer or 0.
		if (writeFrame(frame) == frame.getLength()) { 
	  
			i = buffer.length;
		}
	    
		return i;
    }

  
    /**
     * Clear any data buffered, both the decoded frame cache and the raw cache.
     */
    protected synchronized void doClear() throws CommException {
	 
		stxLog_.finer("clearing " + readCache_.getLength() + " (" + readCacheRaw_.getLength() + " raw) bytes");

		if (readCacheRaw_.getLength() > 0) {
		
			stxLog_.finest("Rawbuffer to be cleared contains: " + readCacheRaw_.getAhexString());
	    
		}
  
		if (readCache_.getLength() > 0) {
		
			stxLog_.finest("Protocolbuffer to be cleared contains: " + readCache_.getAhexString());
	    
		}
  
		readCache_.clear();
		readCacheRaw_.clear();
    }
  
    protected int writeFrame(ByteBuffer buffer) throws CommException {
		int attempts;
		int result = 0;
			
		// This enforces the minimum gap since the last frame sent or received; the timer is
		// restarted in both writeFrame and readFrame. The delay is re-read on each call because
		// auto delay increase may have raised it.
		if (getParameters().getMinFrameDelay() != 0) {
 
			if (!minFrameDelayTimer_.isExpired()) {
				stxLog_.finer("Extra delay of " + minFrameDelayTimer_.getTimeRemaining() + " ms");
				minFrameDelayTimer_.waitUntilExpired();
			}
		}
		
		// retry send loop
	
		for (attempts = 0; attempts <= getParameters().getRetries(); attempts++) {
			
			int i;
		
			stxLog_.finer("Try " + attempts + "/" + getParameters().getRetries());
		
			getConnection().pedanticWrite(buffer.getArray());
		
			// No-ACK case
		
			if (!getParameters().usesAck()) {
				
				result = buffer.getLength(); 
				break; // retry loop

			}
		
			// ACK-NAK case

			byte[] readCarrier = new byte[1];
			TimeoutRestorer timeoutRestorer = new TimeoutRestorer(this);

			try { 
 
				configureAckwaitTimeouts();

				// Bytes other than ACK and NAK are skipped until one of those arrives or the read
				// returns nothing.
				do { 

					i = getConnection().read(readCarrier, 1);

				} while (i == 1 && readCarrier[0] != 0x06 && readCarrier[0] != 0x15);

			} finally { 

				timeoutRestorer.restore();

			} 
		

			if (i == 0) {
		    
				// read timeout
		    
				stxLog_.finer("no response!");	

				if (getParameters().isAutoDelayIncrease()) {

					// This raises the stored parameter by 50 ms per unanswered attempt, and the
					// increase persists for all later frames on this connection.
					getParameters().setMinFrameDelay(getParameters().getMinFrameDelay() + 50L);
					stxLog_.fine("Auto delay increase: increased to " + getParameters().getMinFrameDelay() + " ms");
				}
			    
			} else if (i == 1 && readCarrier[0] == 0x06) {
		     
				// ACK received -- successful send
		     
				stxLog_.finer("ACK received.");

				result = buffer.getLength();
				break; // retry loop
			    
			}  else if (i == 1 && readCarrier[0] == 0x15) {
		    
				// NAK
		    
				stxLog_.fine("NAK received!");
		    
			} else {

				stxLog_.fine("junk character " + LogUtil.getByteToHexStr(readCarrier[0]) + " received!");

				getConnection().clear();		
	
		    }
	
		}

		// release MinFrameDelayTimer by restarting it
		if (getParameters().getMinFrameDelay() != 0) {

			// The timer is also restarted after all retries failed, so the next frame still keeps
			// the gap.
			minFrameDelayTimer_.restart(getParameters().getMinFrameDelay());
	    }
		
		return result;
    }

    protected void readFrame(int bufsize) throws CommException {
    	
		byte lrc = 0;
		boolean receivingFrame;

		int[] readAhead = {0};

		// The read-ahead is how many raw bytes a refill asks for: 2 for STX and ETX, plus bufsize
		// under ReadSize, plus 2 for the DLE before STX and ETX in InverseDle mode, plus 1 for the
		// LRC. For example, bufsize 10 with ReadSize, InverseDle and LRC gives 2 + 10 + 2 + 1 =
		// 15.
		readAhead[0] += 2;

		if (getParameters().getReadingPolicy() == ReadingPolicy.ReadSize) {
	    	readAhead[0] += bufsize;
		} 
	
		if (getParameters().getDleMode() == DleEscapingMode.InverseDle) {
	    	readAhead[0] += 2;
		}
	
		if (getParameters().isUseLrc()) {
	    	readAhead[0] += 1;
		} 

		// At most 99 attempts are made to get a good frame. Junk, NAKed frames and answered SOH
		// ENQ each use one. If all are used up, the method returns with an empty cache and doRead
		// returns 0.
		for (int loop = 1; loop < 100; loop++) {

			stxLog_.finer("stxconn-Loop " + loop + " (readAhead " + readAhead[0] + " of " + bufsize + ")");
	    
			byte rawByte = getNextRawBufferByte(readAhead);
	
			//====================  Check for ENQ/ACK operation resume

			if ((rawByte == 0x01) && (getParameters().getSyncMode() == SynchronisationMode.PassiveSOHENQ)) {

				readAhead[0] += 2;

				TimeoutRestorer timeoutRestorer = new TimeoutRestorer(this);

				try { 

					configureEstablishTimeouts();
		    
					rawByte = getNextRawBufferByte(readAhead);

					if (rawByte == 0x05) { 

						stxLog_.finer("SOH ENQ --> ACK");
						getConnection().pedanticWrite(ACK);

					} else {

						stxLog_.finer("SOH 0x" + LogUtil.getByteToHexStr(rawByte) + " --> NAK");
						clear();
						getConnection().pedanticWrite(NAK);

					}

				} finally {

					timeoutRestorer.restore();
				}
	
			} else {

				// In InverseDle mode a frame must start with DLE, so any other byte is treated as
				// junk.
				if ((rawByte != 0x10) && (getParameters().getDleMode() == DleEscapingMode.InverseDle)) {

					stxLog_.fine("junk 0x" + LogUtil.getByteToHexStr(rawByte));
					clear();

				} else {

					if (getParameters().getDleMode() == DleEscapingMode.InverseDle) {

						rawByte = getNextRawBufferByte(readAhead);
					}		

					if (rawByte != 0x02) {
					
						stxLog_.fine("junk 0x" + LogUtil.getByteToHexStr(rawByte) + " while waiting for STX! Clearing connection..");
						clear();

					} else {
		
						stxLog_.finer("receiving frame...");

						lrc = 0;
						receivingFrame = true;

						do {
							// Each DLE in the data raises the read-ahead by one. Once it exceeds
							// bufsize + 5, reading stops with IndexOutOfBoundsException rather
							// than a CommException.
							if (readAhead[0] > bufsize + 5) {
								throw new IndexOutOfBoundsException("readAhead (" + readAhead[0] + ") > bufsize + 5 (" + (bufsize + 5) + ")");
							}

							// take the next byte from the raw cache
							rawByte = getNextRawBufferByte(readAhead);
	    
							// The LRC is folded over raw bytes as received, including DLEs,
							// escaped bytes before MSB masking, and the terminating ETX or DLE
							// ETX. This matches doWrite, which computes it over the escaped frame
							// after the leading (DLE) STX.
							lrc ^= rawByte;
				
							if (rawByte == 0x10) {
				    
								readAhead[0] += 1;
								byte escapedByte = getNextRawBufferByte(readAhead);
				    
								lrc ^= escapedByte;
				    
								if (getParameters().getDleMode() == DleEscapingMode.EscapeDleSetMsb) {
									// This undoes the sender's MSB setting in dle mode 2, so 0x83
									// becomes 0x03 and 0x90 becomes 0x10. The LRC above already
									// used the unmasked byte.
									escapedByte = (byte)(escapedByte & 0x7f);
								}
				    
								switch (escapedByte) {
				    
								case 0x03:
				       
									if (getParameters().getDleMode() == DleEscapingMode.InverseDle) {
					
										stxLog_.finer("DLE/ETX!");
										receivingFrame = false;
					
										if (readAhead[0] > 0) {
											readAhead[0] -= 1;
										}
						
									} else {
					   
										appendByteToReadCache(escapedByte);
				    
									}
				    
									break;
				    
								case 0x10:
				    
									appendByteToReadCache(escapedByte);
				    
									break;
				    
								default:

									stxLog_.fine("Found escaped 0x" + LogUtil.getByteToHexStr(escapedByte));
				    
									appendByteToReadCache(escapedByte);
				    
									break;
								}

							} else if (rawByte == 0x03) {
		
								// a bare ETX ends the frame in dle modes 1 and 2;
								// in dle mode 0 only DLE ETX does, so it is data here
	
								if ( getParameters().getDleMode() == DleEscapingMode.EscapeDle 
									 || getParameters().getDleMode() == DleEscapingMode.EscapeDleSetMsb ) {
			
									stxLog_.finer("ETX!");
		    	
									receivingFrame = false;
		
								} else {
		
									appendByteToReadCache(rawByte);
								}

							} else { 
		
								appendByteToReadCache(rawByte);
		
							}
		
						} while (receivingFrame);

						if ((readCacheRaw_.getLength() > 0) && (stxLog_.isLoggable(Level.FINER))) { 
		    
							synchronized (this) {
		     
								stxLog_.finer("readCache_ contains " + readCache_.getLength() + ", readCacheRaw_ contains " + readCacheRaw_.getLength() + " bytes");
		     
							}
						}

						// Without an LRC every frame that reached its ETX is accepted and ACKed if
						// ACKs are in use.
						if (!getParameters().isUseLrc()) {
	    
							if (getParameters().usesAck()) {

								stxLog_.finer("received something --> ACK");

								getConnection().pedanticWrite(ACK);
		    
							}

							// frame complete
							break;
						}

						// LRC must have been received, retrieve it from buffer
						byte received_lrc = getNextRawBufferByte(readAhead);
						// and count it off the read-ahead
						if (readAhead[0] > 0) {
							readAhead[0] -= 1;
						}		
	    	
						// On mismatch the decoded bytes are dropped and the loop continues, so
						// that a retransmission can be received.
						if (received_lrc == lrc) {
	    
							if (getParameters().usesAck()) {
		
								if (stxLog_.isLoggable(Level.FINER)) {

									stxLog_.finer("Received LRC 0x" + LogUtil.getByteToHexStr(received_lrc) + " OK --> ACK");
								}

								getConnection().pedanticWrite(ACK);
		    
							}

							// frame complete
							break;
		    
						} else { 

							if (getParameters().usesAck()) {

								stxLog_.fine("Received LRC 0x" + LogUtil.getByteToHexStr(received_lrc) + " does not match 0x" + LogUtil.getByteToHexStr(lrc) + " --> NAK");
								getConnection().pedanticWrite(NAK);

							} else {

								stxLog_.fine("Received LRC 0x" + LogUtil.getByteToHexStr(received_lrc) + " does not match 0x" + LogUtil.getByteToHexStr(lrc) + " but I am not allowed to send a NAK!");

							}

							// the bad frame is not delivered
							synchronized (this) { readCache_.clear(); }
						}
					}
				}
			}

 		} // for

	   	// Restarting the timer after a received frame makes a following write wait the minimum
	   	// delay counted from this reception.
	   	if (getParameters().getMinFrameDelay() != 0) {
       
	    	minFrameDelayTimer_.restart(getParameters().getMinFrameDelay());
		}
    }

    /**
     * Can be called after a call of receive(), checks if more data is in the delivered frame 
     * or not. inFrame() == true implies that read(...) will not be blocking.
     */
    protected synchronized boolean inFrame() {
		return readCache_.getLength() > 0;
    }


    /**
     * Internal helper for calculating LRC.
     * Call with offset = the index of the first char to consider
     * and length = the number of bytes to follow - hence offset + length - 1 is
     * the index of the last character to consider.
     */
    public static byte calcLrc(byte[] buffer, int offset, int length) {

		byte lrc = 0;
	
		for (int i = 0; i < length; i++) { 
	    
			// This is a plain XOR of the range; a length of 0 yields 0. For example, {0x41, 0x42,
			// 0x03} gives 0x41^0x42 = 0x03, then ^0x03 = 0x00.
			lrc = (byte)(lrc ^ buffer[i + offset]);
	    
		}
	    
		return lrc;
    }
  

    /**
     * You may override configureEstablishTimeouts as well.
     * It is called from this.establish() and when a SOH is received in this.readFrame().
     */
    protected void configureEstablishTimeouts() throws CommException {

    }
  

    /**
     * You may override configureAckwaitTimeouts as well.
     * By default, it is called from this.writeFrame().
     */
    protected void configureAckwaitTimeouts() throws CommException {

    }
  

    /**
     * You may override configureInterFrameTimeouts as well.
     * By default, it is called from this.getNextRawBufferByte() for buffered reading.
     */
    protected void configureInterFrameTimeouts() throws CommException {

		setReadTimeouts(200, 200);
    }
  
    /**
     * Internal helper method to get the next byte for the decoder logic.
     * Please note that in fact, this gets a byte from the RAW cache.
     * The raw cache will be filled upon demand from the hardware connection.
     */
    protected byte getNextRawBufferByte(int[] readAhead) throws CommException {

		if (getRawCacheLength() == 0) {

			// raw cache is empty
		
			int readLength;
		
			// A read-ahead of 0 would request nothing, so at least one byte is asked for.
			if (readAhead[0] == 0) {
		    
				readLength = 1; // minimum necessary to get some readcache length
		    
			} else {
		    
				readLength = readAhead[0];
		    
			}

			if (isVerboseLog()) {
		    
				stxLog_.finer("filling cache with up to " + readLength + " for " + readAhead[0] + " bytes");
		    
			}

			if (getParameters().getReadingPolicy() == ReadingPolicy.ReadSize ) {
		
		    	TimeoutRestorer timeoutRestorer = new TimeoutRestorer(this);

				try { 

					// A bulk read uses the inter-frame timeouts. If it yields nothing, one byte is
					// retried with the connection's normal timeouts before a
					// ProtocolReadTimeoutException is thrown.
					configureInterFrameTimeouts();
					ByteBuffer b = new ByteBuffer();
					getConnection().read(b, readLength);
		
					synchronized (this) {
		    	
						readCacheRaw_.append(b);
					}

				} finally {

					timeoutRestorer.restore();
				}
		    
				if (getRawCacheLength() == 0) {
		
		    		if (isVerboseLog()) {
		    
						stxLog_.finer("filling cache with ONE byte at least but with  normal timeouts");
		    		}
		
		    		byte[] oneByte = new byte[1]; // buffered read timed out, fall back to a single byte

		    		int rdCount = getConnection().read(oneByte, 1);
		    
		    		if (rdCount > 0) {
		    
						synchronized (this) {
		    
							readCacheRaw_.append(oneByte);

						}   	
		    		}
				} 

			} else {

				// not buffered
		
				ByteBuffer b = new ByteBuffer();	 
				getConnection().read(b, readLength);
	
				synchronized (this) {

					readCacheRaw_.append(b);
				}
			}
		}

		if (getRawCacheLength() == 0) {

			stxLog_.finest("failed to fill cache - inter-frame-timeout");

			throw new ProtocolReadTimeoutException(getName());
		}

		byte returnValue;

		synchronized (this) {

			returnValue = readCacheRaw_.getArray()[0];
			readCacheRaw_.remove(0, 1);

			// The read-ahead is counted down per byte taken and never goes below 0.
			if (readAhead[0] > 0) {
				readAhead[0] -= 1;
			}
		}

		return returnValue;
    }

    protected synchronized int getRawCacheLength() {

		return readCacheRaw_.getLength();
    }

    protected synchronized void appendByteToReadCache(byte b) {
		readCache_.append(b);
    }

    protected synchronized boolean isVerboseLog() {
		return verboseLog_;
    }
}
//END StxProtocolConnection class
