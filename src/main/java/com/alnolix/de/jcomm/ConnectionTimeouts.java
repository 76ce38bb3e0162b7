package com.alnolix.de.jcomm;

import java.util.logging.Logger;

/**
 * Holds the total and the byte (intercharacter) timeout of one direction
 * of a connection, and counts down the time left to the operation in progress.
 * <P>
 * Values are milliseconds; 4294967295 is infinite (never times out),
 * 4294967294 is default (no value given) and 0 means "do not wait".
 * Before the first byte the next wait may last the time left; once a byte
 * has come (intercharacter mode) it may last the smaller of the byte
 * timeout and the time left.
 */
public class ConnectionTimeouts
{
  public ConnectionTimeouts(long totalTimeout, long byteTimeout)
    throws CommException
  {
    checkTimeouts(totalTimeout, byteTimeout);
    totalTimeout_ = totalTimeout;
    byteTimeout_ = byteTimeout;
    resetLeftTotalTimeout();
  }

  /** Checks all four values; the read pair is the one that is counted down. */
  public ConnectionTimeouts(long totalReadTimeout, long byteReadTimeout,
                            long totalWriteTimeout, long byteWriteTimeout)
    throws CommException
  {
    this(totalReadTimeout, byteReadTimeout);
    checkTimeouts(totalWriteTimeout, byteWriteTimeout);
  }

  public long getTotalTimeout() {
    return totalTimeout_;
  }

  public long getByteTimeout() {
    return byteTimeout_;
  }

  /** Sets the timeouts; a default (4294967294) leaves that value as it was. */
  public void setTimeout(long totalTimeout, long byteTimeout)
    throws CommException
  {
    checkTimeouts(totalTimeout, byteTimeout);
    if (totalTimeout != 4294967294L) {
      totalTimeout_ = totalTimeout;
    }
    if (byteTimeout != 4294967294L) {
      byteTimeout_ = byteTimeout;
    }
  }

  /** An operation starts: the whole total timeout is left, no byte has come yet. */
  public void resetLeftTotalTimeout() {
    leftTotalTimeout_ = totalTimeout_;
    intercharacter_ = false;
  }

  /** How long the next wait may last. */
  public long getCurrentTimeout() {
    if (intercharacter_ && byteTimeout_ < leftTotalTimeout_) {
      return byteTimeout_;
    }
    return leftTotalTimeout_;
  }

  /** Lowers the time left by the milliseconds spent; an infinite time left stays infinite. */
  public void reduceLeftTotalTimeoutBy(long milliseconds) {
    reduceLeftTotalTimeoutTo((leftTotalTimeout_ == 4294967295L) ? leftTotalTimeout_ : leftTotalTimeout_ - milliseconds);
  }

  /** Lowers the time left to the given milliseconds (never below 0). */
  public void reduceLeftTotalTimeoutTo(long milliseconds) {
    if (milliseconds < leftTotalTimeout_) {
      leftTotalTimeout_ = (milliseconds < 0) ? 0 : milliseconds;
    }
    setIntercharacter();
  }

  public boolean isTimedout() {
    return leftTotalTimeout_ == 0;
  }

  /** The total timeout is 0: poll what is there. */
  public boolean isZero() {
    return totalTimeout_ == 0;
  }

  /** Nothing can time out. */
  public boolean isInfinite() {
    return totalTimeout_ == 4294967295L && byteTimeout_ == 4294967295L;
  }

  public void setIntercharacter() {
    intercharacter_ = true;
  }

  public void setIntercharacterHack(boolean intercharacter) {
    intercharacter_ = intercharacter;
  }

  public boolean isIntercharacter() {
    return intercharacter_ && !isInfinite();
  }

  public Logger getLogger() {
    return logger_;
  }

  protected void checkTimeouts(long totalTimeout, long byteTimeout)
    throws CommException
  {
    if (totalTimeout < 0 || totalTimeout > 4294967295L
        || byteTimeout < 0 || byteTimeout > 4294967295L) {
      logger_.finest("throwing InvalidTimeoutException");
      throw new InvalidTimeoutException("ConnectionTimeouts", totalTimeout, byteTimeout);
    }
  }

  private long totalTimeout_;
  private long byteTimeout_;
  private long leftTotalTimeout_;
  private boolean intercharacter_;
  private Logger logger_ = Logger.getLogger("com.alnolix.de.jcomm.timeouts");
}
