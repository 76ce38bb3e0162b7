/*
 * Adapts an unbound java.net.DatagramSocket to the SocketDescriptor methods, with
 * peerSocketAddress_ as the shared state that links them. connect sets the peer, each successful
 * read replaces it with the sender's address, write sends to it, and getInetAddress and getPort
 * fall back to it. Each read takes exactly one datagram and returns 0 on timeout, and each write
 * sends one datagram. Stream-only operations differ: accept and the keep-alive, OOB and linger
 * getters throw, while the matching setters and shutdown do nothing.
 */
package com.alnolix.de.jcomm;

import com.alnolix.de.jbase.InvalidValueException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

public class SocketDescriptorDatagram 
extends SocketDescriptor {
    private DatagramSocket datagramSocket_;
    /**
     * Null until connect or a successful read; write throws while it is null.
     */
    private SocketAddress peerSocketAddress_;

    public SocketDescriptorDatagram() 
    throws CommException {
        super("[Datagram Socket]");
        try {
            // A null SocketAddress gives an unbound socket, so options such as reuse address can
            // be set before bind.
            datagramSocket_ = new DatagramSocket(null);
        } catch (IOException ioe) {
            throw new CommException(ioe, getName());
        }
    }
    
    protected SocketDescriptor accept() 
    throws CommException {
        // datagram socket cannot accept
        CommException ce = new CommException(getName());
        ce.appendInfo("Datagram socket cannot accept()");
        throw ce;
    }
    
    protected void bind(SocketAddress bindpoint) 
    throws CommException {
        try {
            datagramSocket_.bind(bindpoint);
        } catch (IOException ioe) {
            // note: BindException is a subclass of SocketException
            // and SocketException is a subclass of IOException
            throw new CommException(ioe, getName());
        }
    }

    /**
     * The timeout is unused because a UDP connect sends nothing. Afterwards the socket exchanges
     * datagrams only with this peer.
     */
    protected void connect(SocketAddress peerAddress, long timeout) 
    throws CommException {
        if (null == peerAddress) {
            InvalidValueException ive = new InvalidValueException("SocketAddress endpoint", "null");
            throw new CommException(ive, getName());
        }
        getLogger().finest("Pseudo UDP connect() to remote host '" + peerAddress + "'");

        try {
            // might throw SocketException, although UDP socket is connection-less
            datagramSocket_.connect(peerAddress);
        } catch (java.net.SocketException se) {
            throw new CommException(se, getName());
        }
        peerSocketAddress_ = peerAddress;
    }

    /**
     * Receives one datagram into buffer[offset..offset+length) and returns its size;
     * interCharacterTimeoutMsec only feeds the timeout object. A longer datagram is cut to length
     * and the rest is lost.
     */
    protected int read(byte[] buffer, int offset, int length, long timeoutMsec, long interCharacterTimeoutMsec)
    throws CommException {
        // A zero length is rejected because its result, 0, could not be told apart from the 0
        // returned on a timeout.
        if (0 == length) {
            // reject an empty buffer
            InvalidValueException ive = new InvalidValueException("buffer length", "0");
            throw new CommException(ive, getName());
        }

        int receiveTotal = 0;
        
        final ConnectionTimeoutsAuto tmout 
        	= new ConnectionTimeoutsAuto(timeoutMsec, interCharacterTimeoutMsec);
        try {
            DatagramPacket dgp = new DatagramPacket(buffer, offset, length);
            
            // set the receive timeout before the blocking receive
            datagramSocket_.setSoTimeout(longToIntTimeout(tmout.getCurrentTimeout()));
            datagramSocket_.receive(dgp);
            receiveTotal += dgp.getLength();
            // remember from where we received the data for the write part,
            // so that we know where to send the reply
            peerSocketAddress_ = dgp.getSocketAddress();
        } catch (PortUnreachableException pue) {
            // PortUnreachableException extends SocketException, so it is caught first; it may
            // occur on a connected socket whose destination is unreachable.
            throw new CommException(pue, getName());
        } catch (SocketTimeoutException ste) {
            /* timeout, return 0 bytes */
        } catch (java.net.SocketException se) {
            throw new CommException(se, getName());
        } catch (IOException ioe) {
            throw new CommException(ioe, getName());
        }

        return receiveTotal;
    }
    
    /**
     * Sends the whole range as one datagram to the current peer, which after a read is the last
     * sender. Timeouts are unused, and the return is length on success.
     */
    protected int write(byte[] buffer, int offset, int length, long timeoutMsec, long interCharacterTimeoutMsec) 
    throws CommException {
        if (0==length) {
            // reject an empty buffer
            InvalidValueException ive = new InvalidValueException("buffer length", "0");
            throw new CommException(ive, getName());
        } else if (null == peerSocketAddress_) {
            // cannot write (reply), since no peer is known yet
            String errTxt = "UDP cannot write, peer socket address unknown";
            CommInternalException cie = new CommInternalException(errTxt);
            throw new CommException(cie, getName());
        }
        
        int sentTotal = 0;
        
        // write timeouts are ignored
        
        try {
            DatagramPacket dgp = new DatagramPacket(buffer, offset, length, peerSocketAddress_);
            datagramSocket_.send(dgp);
            sentTotal += dgp.getLength();
        } catch (PortUnreachableException pue) {
            throw new CommException(pue, getName());
        } catch (SocketTimeoutException ste) {
            /* ignored, return 0 bytes */
        } catch (java.net.SocketException se) {
            throw new CommException(se, getName());
        } catch (IOException ioe) {
            throw new CommException(ioe, getName());
        }
        
        return sentTotal;
    }

    protected void shutdown() 
    throws CommException {
        // datagram sockets are always connection-less, so this is Ok
        // note: the socket is shutdown also in close() 
    }
    
    protected void close() 
    throws CommException {
        // close is Ok also for socket that is already closed
        datagramSocket_.close();
        getLogger().finest("close() Ok");
    }

    protected void setReuseAddress(boolean on) 
    throws CommException {
        try {
            datagramSocket_.setReuseAddress(on);
        } catch (java.net.SocketException se) {
            throw new CommException(se, getName());
        }
    }
    
    protected boolean getReuseAddress() 
    throws CommException {
        try {
            return datagramSocket_.getReuseAddress();
        } catch (java.net.SocketException se) {
            throw new CommException(se, getName());
        }
    }

    /**
     * Setters for stream-only options are accepted silently while the matching getters throw, so a
     * value set here cannot be read back.
     */
    protected void setKeepAlive(boolean on) 
    throws CommException {
        // keep alive does nothing on UDP..
    }

    protected boolean getKeepAlive() 
    throws CommException {
        CommException ce = new CommException(getName());
        ce.appendInfo("Cannot getKeepAlive() from datagram socket");
        throw ce;
    }

    protected void setOOBInline(boolean on) 
    throws CommException {
        // OOB data does not exist on UDP, nothing to do
    }

    protected boolean getOOBInline() 
    throws CommException {
        CommException ce = new CommException(getName());
        ce.appendInfo("Cannot getOOBInline() from datagram socket");
        throw ce;
    }

    protected void setSoLinger(boolean on, int seconds) 
    throws CommException {
        // SO_LINGER does nothing on UDP...
    }

    protected int getSoLinger() 
    throws CommException {
        CommException ce = new CommException(getName());
        ce.appendInfo("Cannot getSoLinger() from datagram socket");
        throw ce;
    }

    /**
     * Prefers the connected socket's address, which is null when unconnected, then the last peer
     * from connect or read. With neither, it throws CommInternalException.
     */
    protected InetAddress getInetAddress() 
    throws CommException {
        InetAddress peerAddress = datagramSocket_.getInetAddress();
        if (peerAddress == null 
                && peerSocketAddress_ != null 
                && peerSocketAddress_ instanceof InetSocketAddress) {
            peerAddress = ((InetSocketAddress)peerSocketAddress_).getAddress();
        }
        if (peerAddress == null) {
            CommException ce = new CommInternalException(getName());
            ce.appendInfo("UDP, cannot return peer address, not yet known");
            throw ce;
        }
        return peerAddress;
    }

    /**
     * Uses the same fallback as getInetAddress, where -1 from the socket means unconnected.
     * Example: an unconnected socket that last received from port 5000 returns 5000.
     */
    protected int getPort() 
    throws CommException {
        int port = datagramSocket_.getPort();
        if (port == -1 
                && peerSocketAddress_ != null 
                && peerSocketAddress_ instanceof InetSocketAddress) {
            port = ((InetSocketAddress)peerSocketAddress_).getPort();
        }
        if (port == -1) {
            CommException ce = new CommInternalException(getName());
            ce.appendInfo("UDP, cannot return peer port, not yet known");
            throw ce;
        }
        return port;
    }

    /**
     * DatagramSocket gives 0 before bind and -1 after close, and neither is reported as an error.
     */
    protected int getLocalPort() 
    throws CommException {
        return datagramSocket_.getLocalPort();
    }
}

/* EOF */
