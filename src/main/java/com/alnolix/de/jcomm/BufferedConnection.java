package com.alnolix.de.jcomm;

import com.alnolix.de.jutils.ByteBuffer;

import java.util.logging.Logger;

//------------------------------------------------------------------------------
/**
 * Buffered Connections buffers outgoing and incoming data.
 */
public class BufferedConnection extends ConnectionDecorator {

protected Logger bLogger_ = Logger.getLogger("com.alnolix.de.jcomm.buffered");

//------------------------------------------------------------------------------
/**
 * constructor.
 * @param connection  Connection to decorate
 * @params: extra read and write timeouts, see decorated Connection::setXXXTimeout()
 */

     public BufferedConnection(Connection connection,
                               long totalReadTimeout,
                               long byteReadTimeout,
                               long totalWriteTimeout,
                               long byteWriteTimeout)
                               throws CommException {
    super(connection);  // throws CommException

    // The extra write timeouts apply to the flush in doWrite. The extra read timeouts apply only
    // to the second physical read in fast-read mode.
    extraTotalReadTimeout_ = totalReadTimeout;
    extraByteReadTimeout_ = byteReadTimeout;
    extraTotalWriteTimeout_ = totalWriteTimeout;
    extraByteWriteTimeout_ = byteWriteTimeout;
    // Set once the peer has closed while bytes are still buffered; the close exception is then
    // held back until the buffer is drained.
    readClosed_ = false;
    readBuffer_ = new ByteBuffer();
    writeBuffer_ = new ByteBuffer();
    decoratorName_ = "BufferedConnection"
                 + " (" + getConnectionName() + ")";

    bLogger_.finest(getDecoratorName() + " constructed");
}
//------------------------------------------------------------------------------
/**
 * constructor with default timeouts.
 * @param connection  Connection to decorate
 */

public BufferedConnection (Connection connection)
    throws CommException
{
    // All four extra timeouts are 0.
    this(connection, 0,0,0,0);  // throws CommException
}
//------------------------------------------------------------------------------
/**
 * destructor.
 */

public void destroy()
    throws CommException
{
    // Pending output is flushed first; super.destroy runs even if the flush throws, and that
    // exception still propagates.
    try
    {
        flush();
    }
    finally
    {
        super.destroy();    // throws CommException
    }
}
//------------------------------------------------------------------------------
/**
 * Optionally, the BufferedConnection can be used with no buffers at all
 * (one level more in the middle).
 */

public synchronized void setSync(boolean yes)
    throws CommException
{
    // If pedanticFlush throws, sync_ keeps its old value.
    if (yes) // going to sync mode, empty buffers now
    {
        pedanticFlush();
    }
    sync_ = yes;
}
//------------------------------------------------------------------------------
/**
 * Optionally, the Buffered- Connection can flush each write before every read.
 * This may be useful for synchronously acting protocols.
 * Defaults to true.
 */

public synchronized void setFlushOnRead(boolean yes)
{
    flushOnRead_ = yes;
}
//------------------------------------------------------------------------------
/**
 * Optionally, the BufferedConnection can fast read. Each read uses the buffer.
 *
 * Optimizing an average case can drop to a bad case in some circumstances.
 */

public synchronized void setFastRead(boolean yes)
{
    fastRead_ = yes;
}
//------------------------------------------------------------------------------
/**
 * Setting the size of the temporary read buffer.
 *
 * No memory preservation, if you setBufferSize to a minimal value.
 */

public synchronized void setBufferSize(int bufferSize)
{
    bufferSize_ = bufferSize;
}
//------------------------------------------------------------------------------
/**
 * Setting extra timeouts for read operations in addition to timeouts set by Connection.
 */

public synchronized void setExtraReadTimeouts(long totalReadTimeout, long byteReadTimeout)
{
    extraTotalReadTimeout_ = totalReadTimeout;
    extraByteReadTimeout_ = byteReadTimeout;
}
//------------------------------------------------------------------------------
/**
 * Setting extra timeouts for write operations in addition to timeouts set by Connection.
 * Normally this timeouts are set to 0, i.e. no extra timeouts.
 */

public synchronized void setExtraWriteTimeouts(long totalWriteTimeout, long byteWriteTimeout)
{
    extraTotalWriteTimeout_ = totalWriteTimeout;
    extraByteWriteTimeout_ = byteWriteTimeout;
}


//------------------------------------------------------------------------------
/**
 * Write a block of data to the send buffer.
 * Timeout is set for writing from write buffer to device.
 * (write-buffer is not an issue).
 */

protected synchronized int doWrite(byte[] data)
    throws CommException
{
    int rc, rc1;

    // Buffered bytes go out before this data, so the byte order on the device is kept.
    if (sync_)
    {
        // force everything synchronous
        pedanticFlush();

        bLogger_.finest("sync'd write, calling doWrite");
        rc = super.doWrite(data);
        return rc;
    }
    // The data is buffered first and then flushed under the extra write timeouts. The caller's
    // timeouts are restored in finally even when flush throws.
    writeBuffer_.append(data);

    // flush using the extra write timeouts
    long keepTW = getTotalWriteTimeout();
    long keepBW = getByteWriteTimeout();
    setWriteTimeouts(extraTotalWriteTimeout_, extraByteWriteTimeout_);
    try
    {
        flush();
    }
    finally
    {
        setWriteTimeouts(keepTW, keepBW);
    }

    rc1 = writeBuffer_.getLength();
    if (rc1 != 0) // flush not successful
    {
        bLogger_.fine("doWrite: still "+ rc1 +" bytes in buffer");
    }
    // Reports the whole block as written even if part of it is still buffered; later writes, reads
    // or destroy push it out.
    rc = data.length;
    return rc;
}
//------------------------------------------------------------------------------
/**
 * Read a block of data from the connection's read buffer.
 * see: com.alnolix.de.jcomm.Connection
 */

protected synchronized int doRead(byte[] data, int maxLength)
    throws CommException
{
    int rc;

    // Flushing pending requests before waiting lets the peer see them before a reply is read. This
    // flush runs with write timeouts 0.
    if (flushOnRead_)
    {
        // flush pending writes without write timeouts
        long keepTW = getTotalWriteTimeout();
        long keepBW = getByteWriteTimeout();
        setWriteTimeouts(0, 0);
        try
        {
            flush();
        }
        finally
        {
            setWriteTimeouts(keepTW, keepBW);
        }
    }

    // Enough data is already buffered, so no device read happens.
    if (readBuffer_.getLength() >= maxLength)
    {
        bLogger_.finest(
            "returning " +maxLength+ " bytes from buffer ("
            + (readBuffer_.getLength()-maxLength) +" bytes left)"
        );

        System.arraycopy(readBuffer_.getArray(), 0, data, 0, maxLength);

        // Drops the returned bytes by rebuilding the buffer over the remaining ones.
        readBuffer_ = new ByteBuffer( readBuffer_.getArray(),
                                      maxLength,
                                      (readBuffer_.getLength()-maxLength));
        return maxLength;
    }

    // bufferSize_ only grows, so every later read allocates at least this much.
    if (bufferSize_ < maxLength)
    {
        bLogger_.finest(
            "more that bufferSize_ bytes requested, enlarging temp buffer from "
            + bufferSize_ +" bytes to "+ maxLength +" bytes"
            + "  (next operations cannot be"
            + "  performant)"
        );
        bufferSize_ = maxLength;
    }

    // now fill buffer
    bLogger_.finest("trying to fill buffer");
    byte[] temp = new byte[bufferSize_];

    if (fastRead_)
    {
        // After the enlargement above, temp.length >= maxLength, so this is always maxLength. E.g.
        // with a 1024-byte buffer and maxLength 100, 100 bytes are read first, then up to 924
        // more.
        int requested = (temp.length < maxLength) ? temp.length : maxLength;
        rc = doPhysicalRead(temp, 0, requested);
        // A full first read suggests more data is waiting, so the rest of temp is tried under the
        // extra read timeouts.
        if (rc == requested) // try to read more with more timeout...
        {
            // use other timeout values:
            long keepTR = getTotalReadTimeout();
            long keepBR = getByteReadTimeout();
            setReadTimeouts(extraTotalReadTimeout_, extraByteReadTimeout_);
            try
            {
                // doPhysicalRead may return 0 here if the peer closed meanwhile.
                rc += doPhysicalRead(temp, rc, temp.length - rc);
            }
            finally
            {
                setReadTimeouts(keepTR, keepBR);
            }
            bLogger_.finest("read additionally "+ (rc - requested) +" bytes with extra timeout");

            if (rc == requested)
            {
                bLogger_.finest("no additional data read. The operation reduced performance!");
            }
        }
    }
    else
    {
        rc = doPhysicalRead(temp, 0, temp.length);
        if (rc == maxLength)
        {
            bLogger_.finest("no additional data read. The operation possibly reduced performance.");
        }
    }

    bLogger_.finest("filling buffer with "+ rc +" bytes");

    // Everything read is buffered; at most maxLength bytes are handed out and the rest stays for
    // later reads.
    readBuffer_.append(temp, 0, rc);
    rc = readBuffer_.getLength();
    if (rc > maxLength)
        rc = maxLength;

    bLogger_.finest(
        "returning " +rc+ " bytes data ("
        + (readBuffer_.getLength()-rc) +" bytes left in buffer)"
    );

    System.arraycopy(readBuffer_.getArray(), 0, data, 0, rc);

    readBuffer_ = new ByteBuffer( readBuffer_.getArray(),
                                  rc,
                                  (readBuffer_.getLength()-rc));
    return rc;
}
//------------------------------------------------------------------------------
/**
 * Read a block of data from the connection (not the buffer).
 * see: com.alnolix.de.jcomm.Connection
 * if len is equal to data.length, everything works normally, else
 * the temp-data approach is used (performance penalty).
 *
 * Function throws pending ConnectionClosedByPeer... exceptions
 */

protected synchronized int doPhysicalRead(byte[] data, int offset, int len)
    throws CommException
{
    int rc;

    // throw buffered CommException, if needed
    if ( readClosed_ && (readBuffer_.getLength() == 0) )
    {
        CommException e = new ConnectionClosedByPeerException(readClosedConnName_);
        e.appendInfo("(Exception delayed by BufferedConnection)");
        throw e; // data read could not be successful
    }

    try
    {
        // Reading straight into the caller's array avoids an extra copy.
        if (offset == 0 && len == data.length)
        {
            rc = super.doRead(data, len);
            return rc;
        }

        byte[] temp = new byte[len];
        rc = super.doRead(temp, len);
        System.arraycopy(temp, 0, data, offset, rc);
        return rc;
    }
    catch (ConnectionClosedByPeerException e)
    { // delay exception until connection buffer is empty

        // Rethrown at once only when nothing is buffered and nothing was read earlier in this
        // fill. Otherwise 0 is returned and the close is remembered.
        if (readBuffer_.getLength() == 0 && offset == 0) // exception, no data in buffer nor before offset
        {
            throw e;
        }
        // else delay exception until buffer is empty
        readClosedConnName_ = e.getConnectionName();
        bLogger_.fine("ConnectionClosedByPeerException but buffered data!"+ e);
        readClosed_ = true; // remember to throw exception on next read when buffer empty
        return 0;
    }
}
//------------------------------------------------------------------------------

/**
 * clear read/write buffers.
 * Unsent data is flushed to the device first.
 * see: com.alnolix.de.jcomm.Connection
 */

protected synchronized void doClear()
    throws CommException
{
    // Unsent data goes to the device instead of being discarded. If it cannot all be written, the
    // exception leaves both buffers untouched.
    pedanticFlush();

    readBuffer_.clear();
    writeBuffer_.clear();
}
//------------------------------------------------------------------------------
/**
 * Flushes write buffer to device.
 * Will be called on destruction.
 * Connection::XXXTimeouts values are used.
 */

public synchronized void flush()
    throws CommException
{
    if (writeBuffer_.getLength() == 0)
    {
        bLogger_.finest("flush() called, nothing to do");
        return;
    }
    bLogger_.finest("flush() called, flushing now "+ writeBuffer_.getLength() +" bytes");
    // The device may accept fewer bytes than given; the unwritten rest stays at the front of the
    // buffer.
    int rc = super.doWrite(writeBuffer_.getArray()); // throws CommException

    writeBuffer_ = new ByteBuffer( writeBuffer_.getArray(),
                                   rc,
                                   (writeBuffer_.getLength()-rc));
    bLogger_.finest("written "+ rc +" bytes, "+ writeBuffer_.getLength() +" bytes in buffer");
}
//------------------------------------------------------------------------------
/**
 * flushes buffer and requires the whole buffer to be written.
 * Use only if you want a sync'd write on the device!.
 *
 * On exception, buffer is in an undefined state (flush
 * may have been successful for some buffer data).
 *
 * Unlike flush(), writeBuffer_ is empty at the end of this method
 * or WriteTimeoutException is thrown.
 */

public void pedanticFlush()
    throws CommException
{
    int rc ;
    rc = writeBuffer_.getLength();
    if (rc == 0)
    {
        bLogger_.finest("pedanticFlush() called, nothing to do");
        return;
    }

    flush();
    rc = writeBuffer_.getLength();

    // flush left bytes behind, so the all-or-exception promise is kept by throwing.
    if (rc != 0)
    {
        bLogger_.warning("pedanticFlush(): buffer still not empty");
        throw new WriteTimeoutException(getName());
    }
}
//------------------------------------------------------------------------------
/**
 * Handler for messages sent by peer.
 * none defined yet...
 *
 */

protected synchronized void doHandleMessage ( String target,
                 String msg,
                 ByteBuffer msgData,
                 ByteBuffer resData
               ) throws CommException
{
    // Only the target "buffer" is rejected; messages for other targets pass without effect.
    if (target.compareToIgnoreCase("buffer") == 0)
    {
        CommException e = new CommException(getName());
        e.appendInfo(
            "handleMessage(\""+ target +"\", \""+ msg +"\", ...)"
            +": command is invalid (not supported)"
        );
        throw e;
    }
}
//------------------------------------------------------------------------------
protected    boolean sync_ = false;
protected    boolean flushOnRead_ = true;
protected    boolean fastRead_ = true;
protected    ByteBuffer readBuffer_;
protected    ByteBuffer writeBuffer_;
/**
 * Starting size of the temporary read buffer; doRead raises it to the largest request seen.
 */
protected    int bufferSize_ = 1024; // size of temporary read buffer
protected    long extraTotalReadTimeout_;
protected    long extraByteReadTimeout_;
protected    long extraTotalWriteTimeout_;
protected    long extraByteWriteTimeout_;
protected    boolean readClosed_;
protected    String readClosedConnName_;

}
//------------------------------------------------------------------------------
