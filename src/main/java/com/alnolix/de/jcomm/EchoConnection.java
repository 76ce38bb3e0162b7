package com.alnolix.de.jcomm;

import com.alnolix.de.jbase.InvalidOperationException;
import com.alnolix.de.jutils.ByteBuffer;

import java.util.logging.Logger;

/**
 *
 * A connection which returns any written data to the reader.
 *
 */
public class EchoConnection extends ConcreteConnectionBase {
    
    /**
     * constructs an connection which echoes any input.
     * 
     */
    public EchoConnection() 
    throws CommException { 
        super(4294967295L, 4294967295L, 4294967295L, 4294967295L, null);

        echoLogger_ = Logger.getLogger("com.alnolix.de.jcomm.echo");

        deleted_ = false;
        name_ = "echo(new)";
        buffer_ = new byte[0];

        Logger.getLogger("com.alnolix.de.jcomm.ctrl").finest("EchoConnection " + name_ + " constructed");
    }

    /**
     * destroys this object, unrecoverably. 
     */
    public void destroy() 
    throws CommException {
        throwIfDeleted();
        Logger.getLogger("com.alnolix.de.jcomm.ctrl").finest("EchoConnection destroyed");

        name_ = "echo(DELETED)";
        deleted_ = true;

        super.destroy();
    }

    /**
     * invoke connection establishment. This routine currently has to
     * be called after the connection initiation.
     */
    public void establish()
    throws CommException {

        throwIfDeleted();

        if ( isEstablished() ) {
            echoLogger_.finer("(EchoConnection already established)");
        }
        super.establish();
        name_ = "echo(established)";
    }

    /**
     * Implementation of <b>handleMessage</b> for the EchoConnection.
     *
     * <p>Currently, there is only the "isempty" message supported which
     *    returns 0x00 when there is currently no unread data on the
     *    echo buffer, 0xFF otherwise.</p>
     *
     * @param targetId        a less specific identifier of the notification target
     *
     * @param notificationId  a unique value which identifies the
     *                        notification sender, i.e. the object,
     *                        which actually generated the message.
     *
     * @param input           the input buffer, containing the contents
     *                        of the message.
     *
     * @param output          the buffer to send a reply to
     *                        the message's originator
     *                        (note that, probably, nobody would
     *                        wait for the result).
     *
     *
     **/
    public void handleMessage(String targetId,
        String notificationId,
        ByteBuffer input,
        ByteBuffer output)
    throws CommException {
        throwIfDeleted();
        super.handleMessage(targetId, notificationId, input, output);

        if ( targetId.equalsIgnoreCase("echo") ) {
            /* There is only one command defined for echo:
             * 'isempty'. */
            if ( !( notificationId.equalsIgnoreCase("isempty") ) ) {
                CommException caught = new CommException(getName());
                caught.appendInfo("handleMessage(\"" + targetId + "\", \"" + notificationId + "\", ...)"
                    + ": command is invalid (not supported)");

                throw caught;
            }

            if ( buffer_.length > 0 ) {
                /* there is data! */
                output.append(0xFF);
            } 
            else {
                /* there is nothing */
                output.append(0x00);
            }
        }
    }

    /**
     * returns the name of this connection.
     *
     * @return a text string. 
     *
     */
    public String getName() 
    throws CommException {
        throwIfDeleted();
        return name_;
    }

    /**
     * returns the connection network info, assigned to a
     * certain connection.
     * 
     * <p>The address strings are returned in pointers to make sure, there
     * are no surprises during the exchange of addresses when they are
     * queried.</p>
     * 
     * <p>Derived Connectors should add something to them if possible.</p>
     * 
     * @param info      String Id of the connector variant
     * 
     * @param localAddr         my local address
     * 
     * @param remoteAddr        the address, I'm talking
     * 
     * @param extraInfo         if any, e.g VPN name, protocol, PAD, ..
     * 
     */
    public void getNetworkInfo(StringBuffer info, 
        StringBuffer localAddr,
        StringBuffer remoteAddr,
        StringBuffer extraInfo) 
    throws CommException {
        throwIfDeleted();

        info.replace(0, info.length(), "echo");
        localAddr.replace(0, localAddr.length(), "");
        remoteAddr.replace(0, remoteAddr.length(), "");
    }

    /**
     * writes data to this connection. The implementation is visible
     * to derived classes only.
     *
     * The bytes are appended to the echo buffer.
     *
     * @param data  is the preallocated data to be transmitted.
     *
     * @return The number of written bytes, always the full data length.
     *
     */
    protected int doConcreteWrite(byte[] data)
    throws CommException {
        throwIfDeleted();

        byte[] temp = new byte[data.length + buffer_.length];
        System.arraycopy(buffer_, 0, temp, 0, buffer_.length);
        System.arraycopy(data, 0, temp, buffer_.length, data.length);
        buffer_ = temp;

        echoLogger_.finest("written = " + data.length + ", now I have = " + buffer_.length);

        return data.length;
    }

    /**
     * reads data from this connection. 
     *
     * <p>If the echo buffer holds at least maxLen bytes, they are returned
     * at once. Otherwise the buffered bytes are taken and the call sleeps
     * for the byte read timeout (if data was found and that timeout
     * applies) or for the total read timeout. An infinite total read
     * timeout never returns.</p>
     *      
     * @param sink  is the client buffer to read into.
     *
     * @param maxLen maximum length of data, to be read on this execution.
     *
     * @return The number of bytes copied into sink.
     *
     */
    protected int doConcreteRead(byte[] sink, int maxLen)
    throws CommException {
        throwIfDeleted();

        long readTimeout = 0;
        long waiting = 0;
        int copied = 0;

        synchronized (this) {
            /* get a snapshot of the current timeout scheme */
            readTimeout = getTotalReadTimeout();
            waiting = getByteReadTimeout();

            echoLogger_.finest("requested = " + maxLen + ", I have = " + buffer_.length);

            if ( maxLen <= buffer_.length ) {
                /* There is more data in the buffer than we need!
                 * copy data and rotate */
                System.arraycopy(buffer_, 0, sink, 0, maxLen);
                byte[] temp = new byte[buffer_.length - maxLen];
                System.arraycopy(buffer_, maxLen, temp, 0, temp.length);
                buffer_ = temp;
                return maxLen;
            }

            copied = buffer_.length;
            System.arraycopy(buffer_, 0, sink, 0, buffer_.length);
            buffer_ = new byte[0];
        }

        /* 
         * It doesn't matter here, how much data we need ..
         */
        if ( copied > 0 && waiting != 0 && waiting != 4294967295L && waiting <= readTimeout ) {
            /* simulate a slow connection */
            try {
                Thread.sleep(waiting);
            } 
            catch ( InterruptedException e ) {
                /* ignore */
            }
        } 
        else {
            /* with an infinite total timeout we will be waiting forever..
             */
            if ( readTimeout == 4294967295L ) {
                echoLogger_.severe("EchoConnection::read() will never return");

                while ( true ) {
                    try {
                        Thread.sleep(2000);
                    } 
                    catch ( InterruptedException e ) {
                        /* ignore */
                    }
                }
            }

            /* the timeout is defined. We will be sleeping and then return
             * what we have copied
             */
            try {
                Thread.sleep(readTimeout);
            } 
            catch ( InterruptedException e ) {
                /* ignore */
            }

        }

        
        return copied;
    }

    /** 
     * check if object has been destroyed. Throw a RuntimeException if so.
     **/
    private void throwIfDeleted() {
        if ( deleted_ ) {
            echoLogger_.fine("EchoConnection already deleted!");

            InvalidOperationException caught = new InvalidOperationException();
            caught.appendInfo("EchoConnection already deleted!");
            throw new RuntimeException(caught);
        }
    }


    /**
     * the internal echo buffer
     */
    byte[] buffer_;

    /**
     * the logger
     */
    protected Logger echoLogger_;

    /**
     * the name of this connection
     */
    private String name_;

    /**
     * has this object been destroyed?
     */
    private boolean deleted_;
}
