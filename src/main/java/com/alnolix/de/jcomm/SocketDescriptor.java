/*
 * Abstract base for named socket wrappers. It stores a name, which toString returns, and holds the
 * shared "com.alnolix.de.jcomm.sock" logger. It also turns long timeouts into the int values that
 * socket timeout setters take. Subclasses supply binding, connecting, reading, writing, shutdown,
 * close and the socket option accessors, and each reports failure as CommException.
 */
package com.alnolix.de.jcomm;

import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.logging.Logger;

public abstract class SocketDescriptor {
    /**
     * Name of the device/client (needed for exception logging and debugging).
     */
    private String name_;
    private Logger logger_;

    public SocketDescriptor(String name)
    throws CommException {
        name_ = name;
        // Logger.getLogger returns the same logger for the same name, so every descriptor writes
        // to one shared logger.
        logger_ = Logger.getLogger("com.alnolix.de.jcomm.sock");
    }

    /**
     * Convenience method that returns the object as a string (= getName()).
     * @return The socket name.
     */
    public String toString() {
        return getName();
    }

    protected String getName() {
        return name_;
    }

    /**
     * Get the Logger object associated to this socket,
     * for logging and debugging.
     * com.alnolix.de.jcomm.sock
     * @return The Logger object for logging.
     */
    protected Logger getLogger() { 
        return logger_; 
    }
    
    /**
     * Maps a long timeout to the int form in which 0 disables the timeout. Both 0 and 4294967295
     * give 0. Values above Integer.MAX_VALUE are capped with a warning, e.g. 3000000000 gives
     * 2147483647. Anything else is cast unchanged.
     */
    protected int longToIntTimeout(long timeout) {
        int timeoutint;
        if (timeout == 0L) {
        	timeoutint = 0;
            logger_.finest("Zero timeout, disabling receive timeout");
        } else if (timeout == 4294967295L) {
        	timeoutint = 0;
            logger_.finest("Infinite timeout, disabling receive timeout");
        } else if (timeout > Integer.MAX_VALUE) {
        	timeoutint = Integer.MAX_VALUE;
            logger_.warning("Long timeout " + timeout + " truncated to Int timeout " + timeoutint);
        } else {
        	timeoutint = (int)timeout;
        }
        return timeoutint;
    }

    /**
     * The default ignores the backlog and returns 0.
     */
    protected int listen(int backlog) { return 0; }
    protected abstract SocketDescriptor accept() throws CommException;
    protected abstract void bind(SocketAddress bindpoint) throws CommException;
    protected abstract void connect(SocketAddress endpoint, long timeout) throws CommException;
    /**
     * Passes a null endpoint to the two-argument connect; the client and datagram versions in this
     * package both throw CommException for a null endpoint.
     */
    protected void connect(long timeout) throws CommException {
        connect(null, timeout);
    }
    protected abstract int read(byte[] buffer, int offset, int length, long timeoutMsec, long interCharTimeoutMsec) throws CommException;
    protected abstract int write(byte[] buffer, int offset, int length, long timeoutMsec, long interCharTimeoutMsec) throws CommException;
    protected abstract void shutdown() throws CommException;
    protected abstract void close() throws CommException;
    protected abstract void setReuseAddress(boolean on) throws CommException;
    protected abstract boolean getReuseAddress() throws CommException;
    protected abstract void setKeepAlive(boolean on) throws CommException;
    protected abstract boolean getKeepAlive() throws CommException;
    protected abstract void setOOBInline(boolean on) throws CommException;
    protected abstract boolean getOOBInline() throws CommException;
    protected abstract void setSoLinger(boolean on, int seconds) throws CommException;
    protected abstract int getSoLinger() throws CommException;
    protected abstract InetAddress getInetAddress() throws CommException;
    protected abstract int getPort() throws CommException;
    protected abstract int getLocalPort() throws CommException;
    
}

/* EOF */
