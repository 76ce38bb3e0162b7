/*
 * Adapts a java.net.ServerSocket to the SocketDescriptor operations so a listening endpoint can be
 * handled like a client one. bind() makes the socket listen, connect() turns its timeout into the
 * socket's SO_TIMEOUT, and each accept() wraps one incoming connection in a
 * SocketDescriptorClient. Reads, writes, peer queries and option getters throw a CommException,
 * while option setters that concern only accepted sockets do nothing. Every IOException is
 * rethrown as a CommException carrying the descriptor name.
 */
package com.alnolix.de.jcomm;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

public class SocketDescriptorServer 
extends SocketDescriptor {
    private ServerSocket serverSocket_;
    /**
     * In milliseconds and used only in log text and the timeout exception's info; the wait itself
     * is bounded by the socket's SO_TIMEOUT set in connect().
     */
    private long acceptTimeout_;

    public SocketDescriptorServer() 
    throws CommException {
        super("[Server Socket]");
        try {
            // The socket is created unbound, so options such as reuse address can still be set
            // before bind().
            serverSocket_ = new ServerSocket();
        } catch (IOException ioe) {
            throw new CommException(ioe, getName());
        }
        // Starts as infinite (4294967295), matching a ServerSocket without SO_TIMEOUT, which
        // blocks in accept() until a client comes.
        acceptTimeout_ = 4294967295L;
    }

    protected SocketDescriptor accept() 
    throws CommException {
        getLogger().finest("Waiting in accept() for " + acceptTimeout_ + " ms...");
        try {
            // Blocks until a client connects or SO_TIMEOUT passes; the accepted socket becomes a
            // new descriptor while this one keeps listening for more clients.
            return new SocketDescriptorClient(serverSocket_.accept());
        } catch (SocketTimeoutException ste) {
            // A timeout becomes a ConnectTimeoutException so callers can tell it from other
            // failures; the limit is appended, e.g. "Timeout 5000 ms".
            CommException ce = new ConnectTimeoutException(getName());
            ce.appendInfo("Timeout " + acceptTimeout_ + " ms");
            throw ce;
        } catch (IOException ioe) {
            throw new CommException(ioe, getName());
        }
    }

    protected void bind(SocketAddress bindpoint) 
    throws CommException {
        try {
            // binds and listens
            serverSocket_.bind(bindpoint);
        } catch (IOException ioe) {
            throw new CommException(ioe, getName());
        }
    }

    /**
     * A listening socket connects nowhere: the timeout bounds the next accept().
     */
    protected void connect(SocketAddress endpoint, long timeout) 
    throws CommException {
        try {
            // The endpoint is ignored; the long timeout is narrowed to the int that setSoTimeout
            // takes.
            serverSocket_.setSoTimeout(longToIntTimeout(timeout));
        } catch (java.net.SocketException se) {
            throw new CommException(se, getName());
        }
        // Stored only after setSoTimeout succeeded, so the logged value matches what the socket
        // uses.
        acceptTimeout_ = timeout;
    }

    protected int read(byte[] buffer, int offset, int length, long timeoutMsec, long interCharacterTimeoutMsec)
    throws CommException {
        throw unsupported("Server socket cannot read()");
    }

    protected int write(byte[] buffer, int offset, int length, long timeoutMsec, long interCharacterTimeoutMsec) 
    throws CommException {
        throw unsupported("Server socket cannot write()");
    }

    protected void shutdown() 
    throws CommException {
        // a listening socket has no streams to shut down
    }

    protected void close() 
    throws CommException {
        try {
            serverSocket_.close();
            getLogger().finest("close() Ok");
        } catch (IOException ioe) {
            throw new CommException(ioe, getName());
        }
    }

    protected void setReuseAddress(boolean on) 
    throws CommException {
        try {
            serverSocket_.setReuseAddress(on);
        } catch (java.net.SocketException se) {
            throw new CommException(se, getName());
        }
    }

    protected boolean getReuseAddress() 
    throws CommException {
        try {
            return serverSocket_.getReuseAddress();
        } catch (java.net.SocketException se) {
            throw new CommException(se, getName());
        }
    }

    protected void setKeepAlive(boolean on) 
    throws CommException {
        // keep alive applies to the accepted sockets only
    }

    protected boolean getKeepAlive() 
    throws CommException {
        throw unsupported("Cannot getKeepAlive() from server socket");
    }

    protected void setOOBInline(boolean on) 
    throws CommException {
        // OOB data applies to the accepted sockets only
    }

    protected boolean getOOBInline() 
    throws CommException {
        throw unsupported("Cannot getOOBInline() from server socket");
    }

    protected void setSoLinger(boolean on, int seconds) 
    throws CommException {
        // SO_LINGER applies to the accepted sockets only
    }

    protected int getSoLinger() 
    throws CommException {
        throw unsupported("Cannot getSoLinger() from server socket");
    }

    protected InetAddress getInetAddress() 
    throws CommException {
        throw unsupported("Server socket has no peer address");
    }

    protected int getPort() 
    throws CommException {
        throw unsupported("Server socket has no peer port");
    }

    protected int getLocalPort() 
    throws CommException {
        return serverSocket_.getLocalPort();
    }

    private CommException unsupported(String info) {
        CommException ce = new CommException(getName());
        ce.appendInfo(info);
        return ce;
    }
}

/* EOF */
