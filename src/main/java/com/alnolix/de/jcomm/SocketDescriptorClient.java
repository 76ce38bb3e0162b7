/*
 * Wraps a java.net.Socket for the client side of a stream connection and turns every IOException
 * into CommException or a more specific exception. connect maps a refused connection and a timeout
 * to ConnectionRefusedException and ConnectTimeoutException. read loops until the requested length
 * is reached, a timeout ends it, or the peer ends the stream; write sends the whole range in one
 * call. The readClosedByPeer_ flag set by read persists across calls, so after the peer closes,
 * later reads fail at once. accept is refused, and the option accessors forward to the socket.
 */
package com.alnolix.de.jcomm;

import com.alnolix.de.jbase.InvalidValueException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

public class SocketDescriptorClient
extends SocketDescriptor {
    /**
     * Null-checked only in the constructor; every method then uses it directly, and getSocket
     * hands out this same instance.
     */
    protected Socket socket_;
    /**
     * Set when read sees end of stream and never cleared, so every later read throws
     * ConnectionClosedByPeerException without touching the socket.
     */
    protected boolean readClosedByPeer_;
    protected boolean writeClosedByPeer_; /* unused for now */
    
    /**
     * A null argument gets a new unconnected Socket, which needs connect before its streams can be
     * used. A given socket is used as it is, connected or not.
     */
    public SocketDescriptorClient(Socket socket) 
    throws CommException {
        super("[Client Socket]");
        if (null == socket) {
            socket_ = new Socket();
        } else {
            socket_ = socket;
        }
        readClosedByPeer_ = false;
        writeClosedByPeer_ = false;
    }

    /**
     * This socket constructor can be used by the client. A new unconnected socket is created.
     * @throws CommException
     */
    public SocketDescriptorClient()
    throws CommException {
       // call the constructor with SocketDescriptorClient(socket)
       this(null);
    }
    
    /**
     * Always throws, so a caller gets CommException rather than a null descriptor.
     */
    protected SocketDescriptor accept() 
    throws CommException {
        // client socket cannot accept
        CommException ce = new CommException(getName());
        ce.appendInfo("Client socket cannot accept()");
        throw ce;
    }

    protected void bind(SocketAddress bindpoint) 
    throws CommException {
        try {
            socket_.bind(bindpoint);
        } catch (IOException ioe) {
            /* java.net.BindException */
            throw new CommException(ioe, getName());
        }
    }

    /**
     * Blocks for up to the timeout while connecting. A timeout of 0 or 4294967295 becomes 0, which
     * Socket.connect treats as waiting without limit.
     */
    protected void connect(SocketAddress endpoint, long timeout) 
    throws CommException {
        if (null == endpoint) {
            InvalidValueException ive = new InvalidValueException("SocketAddress endpoint", "null");
            throw new CommException(ive, getName());
        }
        getLogger().finest("Trying to connect() to remote host '" + endpoint + "'" 
                + " for " + timeout + " ms...");
        try {
            socket_.connect(endpoint, longToIntTimeout(timeout));
            getLogger().finest("Ok, client connection succeeded!");
        } catch (ConnectException ce) {
            throw new ConnectionRefusedException(ce, getName());
        } catch (SocketTimeoutException ste) {
            CommException ce = new ConnectTimeoutException(getName());
            ce.appendInfo("Timeout " + timeout + " ms");
            throw ce;
        } catch (java.net.SocketException se) {
            throw new CommException(se, getName());
        } catch (IOException ioe) {
            throw new CommException(ioe, getName());
        }
    }
    

    /**
     * Returns the number of bytes stored from buffer[offset]. The count can be below length after
     * a timeout or end of stream, and is 0 when a zero timeout finds nothing pending or the first
     * wait times out. Example: with length 10, if 4 bytes arrive and then the wait times out, 4 is
     * returned.
     */
    protected int read(byte[] buffer, int offset, int length, long timeoutMsec, long interCharacterTimeoutMsec)
    throws CommException {
        if (readClosedByPeer_) {
            CommException ce = new ConnectionClosedByPeerException(getName());
            ce.appendInfo("read already closed by peer in previous call");
            throw ce;
        }

        int readTotal = 0;

        // Created afresh for each call; the loop reads its current value before each wait and
        // advances it after each partial read.
        final ConnectionTimeoutsAuto tmout 
        	= new ConnectionTimeoutsAuto(timeoutMsec, interCharacterTimeoutMsec);
        try {
            do {

                // receive up to the remaining bytes
                int remaining = length - readTotal;

                // A zero timeout means no waiting: available() is checked first, and the method
                // returns 0 at once when nothing is pending.
                if (tmout.isZero()) {
                    getLogger().finest("Zero timeout, checking for availability of data...");
                    int available = socket_.getInputStream().available();
                    if (0 == available) {
                        getLogger().finest("Zero timeout, no data available");
                        // return 0 bytes
                        return 0;
                    } else {
                        getLogger().finest("Zero timeout, (" + available + ") " + "bytes available");
                        // read will not block, since there
                        // are bytes available...
                    }
                } else if (tmout.isInfinite()) {
                    getLogger().finest("Waiting for up to " + remaining + " bytes" + " forever (infinite timeout)");
                } else {
                    getLogger().finest("Waiting for up to " + remaining + " bytes"
                                     + " for " + tmout.getCurrentTimeout() + " ms...");
                }
                
                // set the receive timeout before each blocking read
                socket_.setSoTimeout(longToIntTimeout(tmout.getCurrentTimeout()));
                
                // Reads into the unfilled tail of the buffer. The call returns -1 at end of stream
                // and otherwise at least one byte, or throws SocketTimeoutException when the
                // timeout expires; a requested length of 0 reads nothing and returns 0.
                int count = socket_.getInputStream().read(buffer, offset + readTotal, remaining);
                
                switch (count) {
                // The flag ends the loop and later decides whether to throw or return the partial
                // data.
                case -1: /* EOF! */
                    readClosedByPeer_ = true;
                    break;
                default:
                    readTotal += count;

                    if (readTotal<length) {
                        // have to loop
                        getLogger().finest("Read only " + count + " byte(s)" + " out of " + remaining + " requested" 
                                + ", will try to loop");
                    }
                }

                // Advances the timeout only when another pass will read, and leaves it alone after
                // the last byte or end of stream.
                if ( !readClosedByPeer_ && (readTotal<length) ) {
                    tmout.updateCurrentTimeout();
                }
            } while (! readClosedByPeer_ && ! tmout.isTimedout() && readTotal < length);

        } catch (SocketTimeoutException ste) {
            // A timeout is not an error: whatever was read, even 0 bytes, is returned below, and
            // only a partial result is logged.
            if (readTotal>0) { 
                getLogger().finest("Intercharacter timeout (" + interCharacterTimeoutMsec + " ms)"
                        + " while reading, might be Ok."
                        + " Returning " + readTotal + " bytes read so far");
            }
        } catch (java.net.SocketException se) {
            throw new CommException(se, getName());
        } catch (IOException ioe) {
            throw new CommException(ioe, getName());
        }

        if (readClosedByPeer_) {
            // End of stream with nothing read throws; otherwise the bytes are returned now and the
            // persistent flag makes the next call throw.
            if (0 >= readTotal) {
                CommException ce = new ConnectionClosedByPeerException(getName());
                ce.appendInfo("socket_.read() = -1");
                throw ce;
            } else {
                getLogger().finest("Connection closed by peer while reading!" 
                        + " Returning " + readTotal + " bytes read so far anyway");
            }
        }

        return readTotal;
    }
    
    /**
     * Writes the whole range in one blocking call and returns length on success. Both timeouts are
     * unused, and a failure gives CommException with no partial count.
     */
    protected int write(byte[] buffer, int offset, int length, long timeoutMsec, long interCharacterTimeoutMsec) 
    throws CommException {
        int writeTotal = 0;

        /* for now, simply ignore both write timeouts */
        try {
            socket_.getOutputStream().write(buffer, offset, length);
            writeTotal += length;
        } catch (java.net.SocketException se) {
            throw new CommException(se, getName());
        } catch (IOException ioe) {
            throw new CommException(ioe, getName());
        }
        return writeTotal;
    }

    /**
     * Each direction is shut down only if it is still open, so a repeated call skips it; an
     * unconnected socket is left untouched.
     */
    protected void shutdown() 
    throws CommException {
        try {
            if (socket_.isConnected()) {
                /* try to invalidate input, output streams */
                if (! socket_.isInputShutdown()) {
                    socket_.shutdownInput();
                }
                if (! socket_.isOutputShutdown()) {
                    socket_.shutdownOutput();
                }
                getLogger().finest("socket connected, shutdown() Input/Output Ok");
            } else {
                /* socket not connected, just ignore */
                getLogger().finest("socket not connected, shutdown() not needed");
            }
        } catch (IOException ioe) {
            throw new CommException(ioe, getName());
        }
    }

    /**
     * The isClosed check skips a second close; Socket.close also closes the socket's streams.
     */
    protected void close() 
    throws CommException {
        try {
            if (! socket_.isClosed()) {
                socket_.close();
                getLogger().finest("socket was opened, close() Ok");
            } else {
                /* just ignore */
                getLogger().finest("socket already closed, close() not needed");
            }
        } catch (IOException ioe) {
            throw new CommException(ioe, getName());
        }
    }

    protected void setReuseAddress(boolean on) 
    throws CommException {
        try {
            socket_.setReuseAddress(on);
        } catch (java.net.SocketException se) {
            throw new CommException(se, getName());
        }
    }

    protected boolean getReuseAddress() 
    throws CommException {
        try {
            return socket_.getReuseAddress();
        } catch (java.net.SocketException se) {
            throw new CommException(se, getName());
        }
    }

    protected void setKeepAlive(boolean on) 
    throws CommException {
        try {
            socket_.setKeepAlive(on);
        } catch (java.net.SocketException se) {
            throw new CommException(se, getName());
        }
    }

    protected boolean getKeepAlive() 
    throws CommException {
        try {
            return socket_.getKeepAlive();
        } catch (java.net.SocketException se) {
            throw new CommException(se, getName());
        }
    }

    protected void setOOBInline(boolean on) 
    throws CommException {
        try {
            socket_.setOOBInline(on);
        } catch (java.net.SocketException se) {
            throw new CommException(se, getName());
        }
    }

    protected boolean getOOBInline() 
    throws CommException {
        try {
            return socket_.getOOBInline();
        } catch (java.net.SocketException se) {
            throw new CommException(se, getName());
        }
    }

    /**
     * Socket.setSoLinger throws IllegalArgumentException for a negative linger when enabled; it is
     * wrapped into CommException like the socket errors.
     */
    protected void setSoLinger(boolean on, int linger) 
    throws CommException {
        try {
            socket_.setSoLinger(on, linger);
        } catch (java.net.SocketException se) {
            throw new CommException(se, getName());
        } catch (IllegalArgumentException iae) {
            throw new CommException(iae, getName());
        }
    }

    /**
     * Socket.getSoLinger returns -1 when lingering is off.
     */
    protected int getSoLinger() 
    throws CommException {
        try {
            return socket_.getSoLinger();
        } catch (java.net.SocketException se) {
            throw new CommException(se, getName());
        }
    }

    /**
     * Returns null while the socket is not connected, rather than throwing.
     */
    protected InetAddress getInetAddress() 
    throws CommException {
        return socket_.getInetAddress();
    }

    /**
     * Returns 0 while the socket is not connected.
     */
    protected int getPort() 
    throws CommException {
        return socket_.getPort();
    }

    /**
     * Returns -1 while the socket is unbound.
     */
    protected int getLocalPort() 
    throws CommException {
        return socket_.getLocalPort();
    }

    /**
     * Returns the same Socket this descriptor uses, so changes made through it affect this
     * descriptor.
     */
    protected Socket getSocket() 
    throws CommException {
        return socket_;
    }
}

/* EOF */
