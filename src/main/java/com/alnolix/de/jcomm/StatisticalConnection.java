/*
 * Wraps another connection and counts the bytes that pass through its reads and writes, plus the
 * time it spends active, so that throughput can be reported. Each read or write first starts the
 * active clock, then delegates to the wrapped connection, then adds the returned count under the
 * object lock. The clock stops through deActivate, called directly or through a
 * "stats"/"deactivate" message, and getActiveTime includes the interval still running. The
 * per-second rates divide the counts by that time, and formatBandwidth turns a rate into a string
 * with a unit.
 */
package com.alnolix.de.jcomm;

import com.alnolix.de.jutils.ByteBuffer;

/**
 *  ein Connection-Dekorierer, der bytesRead_, bytesWritten_ etc. statistisch mitzaehlt.
 *
 */
public class StatisticalConnection
  extends ConnectionDecorator
{
  // single counters
  private int bytesRead_       = 0;
  private int bytesWritten_    = 0;

  /**
   * While true, an interval is open that began at activated_; activeTime_ holds the milliseconds
   * of finished intervals only.
   */
  private boolean active_      = false;
  private long activated_ = 0;
  private long  activeTime_ = 0;



public StatisticalConnection(Connection lowerConnection)
throws CommException
{
    super(lowerConnection);

    // build our name
    decoratorName_ = "StatisticalConnection (";
    decoratorName_ += getConnectionName();
    decoratorName_ += ")";
}



public void destroy()
throws CommException
{
    super.destroy();
}


public String toString()
{
    String s = decoratorName_;
    s += " ";

    s += bytesRead_;
    s += " bytes read, ";
    s += bytesWritten_;
    s += " bytes written";

    return s;
}


/**
 * Die eingehenden Befehle von Connection.handleMessage() landen hier
 * <br>
 * target = stats
 * command = activate | deactivate
 *
 */
protected synchronized void doHandleMessage(String target, String command, ByteBuffer request, ByteBuffer reply)
  throws CommException
{
    // Names are compared ignoring case; messages for any other target are ignored, while an
    // unknown command for "stats" raises a CommException.
    if (target.compareToIgnoreCase("stats") == 0)
    {
        if (command.compareToIgnoreCase("activate") == 0)
        {
            activate();
        }
        else if (command.compareToIgnoreCase("deactivate") == 0)
        {
            deActivate();
        }
        else
        {
            CommException e = new CommException(getName());
            e.appendInfo(
                    "handleMessage(\"" + target + "\", \"" + command + "\", ...)" + ": command is invalid (not supported)");
            throw e;
        }
    }
}

// Reader Bytes zaehlen
protected int doRead(byte[] data, int length)
    throws CommException
{
    // Timing starts with the first I/O call; later calls change nothing while the clock is already
    // running.
    activate();
    int read = super.doRead(data, length);
    // The delegated call runs outside the lock, so a blocking read does not block the getters;
    // only the addition is synchronized.
    synchronized(this)
    {
      bytesRead_ += read;
    }
    return read;
}


// Writer Bytes zaehlen
protected int doWrite(byte[] data)
    throws CommException
{
    activate();

    int written = super.doWrite(data);
    synchronized(this)
    {
      bytesWritten_ += written;
    }
    return written;
}

protected synchronized void doClear()
  throws CommException
{
}

public synchronized int getBytesRead()
{
    return bytesRead_;
}

public synchronized int getBytesWritten()
{
    return bytesWritten_;
}

public synchronized void activate()
{
    if (active_)
    {
        return;
    }
    activated_ = System.currentTimeMillis();
    active_    = true;
}


public synchronized void deActivate()
{
    if (!active_)
    {
    return;
    }
    long curr = System.currentTimeMillis();
    // Adding the elapsed interval to the total lets a later activate start a fresh interval
    // without losing time.
    long diff = curr - activated_;
    activeTime_ += diff;
    active_ = false;
}

public synchronized long getActiveTime()
{
    if (!active_)
    {
      return activeTime_;
    }
    long curr = System.currentTimeMillis();
    long diff = curr - activated_;
    return activeTime_ + diff;
}

public static String formatBandwidth(float bps)
{
    String printIn = "";

    // For example, 50 B/s reaches the last branch and prints as 3000.0 Byte/min, while 204800 B/s
    // prints as 200.0 KB/sec.
    if (bps > 1024 * 1024 * 100)
    {
        printIn += bps / 1024/1024;
        printIn += " MB/sec";
    }
    else if (bps > 1024 * 100)
    {
        printIn += bps / 1024;
        printIn += " KB/sec";
    }
    else if (bps > 100)
    {
        printIn += bps;
        printIn += " Byte/sec";
    }
    else // <= 100
    {
        printIn += (bps * 60);
        printIn += " Byte/min";
    }

    return printIn;
}


public float getBytesReadPerSecond()
{
    float sec = getActiveTime() / 1000.0f;
    // Times under half a second are raised to 0.5, so 200 bytes read with no active time report
    // 400 bytes per second.
    if (sec < 0.5)
    {
        sec = 0.5f;  // avoid dividing by zero
    }
    return getBytesRead() / sec;
}


public float getBytesWrittenPerSecond()
{
    float sec = getActiveTime() / 1000.0f;
    if (sec < 0.5)
    {
        sec = 0.5f;  // avoid dividing by zero
    }
    return getBytesWritten() / sec;
}


public String getBandwidth()
{
    String bwString = "";
    bwString += formatBandwidth(getBytesReadPerSecond());
    bwString += " in, ";

    bwString += formatBandwidth(getBytesWrittenPerSecond());
    bwString += " out";

    return bwString;
}

}
