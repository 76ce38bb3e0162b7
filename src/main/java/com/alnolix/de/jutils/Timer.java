package com.alnolix.de.jutils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Logger;

/**
   The Timer class implements a timer interface.
*/
public class Timer
{
  static final long INFINITE_MILLISECS;
  static final long DEFAULT_MILLISECS;
  static final long MAX_MILLISECS;

  private static SimpleDateFormat SDF = new SimpleDateFormat("HH:mm:ss.SSS");

  /**
     Constructs a Timer object.
     @param timerName name of timer
     @param milliseconds countdown value
  */
  public Timer (String timerName, long milliseconds)
  {
    timerName_ = timerName;
    restart(milliseconds);
  }

  /**
     Constructs a Timer object with a default name.
     @param milliseconds countdown value
  */
  public Timer (long milliseconds)
  {
    this ("(Anonymous) Timer", milliseconds);
  }

  /**
     Returns the time left until expiration.
     @return time left until expiration
  */
  public long getTimeRemaining ()
  {
    long now, remaining;
    synchronized (this) {
      if (infinite_)
	return INFINITE_MILLISECS;
    }

    // The clock is read outside the lock so the lock is held only briefly.
    now = System.currentTimeMillis();
    synchronized (this) {
      if (expires_ > now) {
	remaining = expires_ - now;
	// A deadline further away than MAX_MILLISECS, set by restarting with a larger finite value, is
	// rejected here.
	if (remaining > MAX_MILLISECS)
	  throw new IllegalStateException("Overflow behind protected Timer interface");
	return remaining;
      }
      else
	return 0;
    }
  }

  /**
     Returns the time expired since. Returns 0 if the timer is still running.
     @return time expired since
  */
  public long getTimeSinceExpired ()
  {
    long now, expires;
    synchronized (this) {
      if (infinite_)
	return 0;
      expires = expires_;
    }
    timerLog_.finest(this.toString());

    now = System.currentTimeMillis();
    if (now >= expires)
      return now - expires;
    else
      return 0;
  }

  /**
     Returns the expired state of the Timer.
     @return expired state of the timer
  */
  public boolean isExpired ()
  {
    long now, expires;
    synchronized (this) {
      if (infinite_)
	return false;
      expires = expires_;
    }
    now = System.currentTimeMillis();
    timerLog_.finest(this.toString());

    // A deadline equal to the current time already counts as expired.
    if (expires > now)
      return  false;
    else
      return  true;
  }

  /**
     Returns a human-readable value of the timers state.
     @return timer state
  */
  public String toString ()
  {
    long now, expires;
    now = System.currentTimeMillis();
    synchronized (this) {
      if (infinite_)
	return  "Timer will expire never";
      expires = expires_;
    }
    if (expires > now)
      return  new StringBuffer().append(timerName_).append(" not expired (will expire at ").append(formattedTime(expires)).append(", now is ").append(formattedTime(now)).append("), ").append(expires - now).append(" ms left").toString();
    else
      return  new StringBuffer().append(timerName_).append(" expired (at ").append(formattedTime(expires)).append(", now is ").append(formattedTime(now)).append("), ").append(now - expires).append(" ms ago").toString();
  }

  /**
     (Re-)starts the Timer.
     @param milliseconds duration of timer
  */
  public void restart (long milliseconds)
  {
    long now;
    if (milliseconds == INFINITE_MILLISECS) {
      synchronized (this) {
	infinite_ = true;
	expires_ = INFINITE_MILLISECS;
      }
    }
    else {
      now = System.currentTimeMillis();
      synchronized (this) {
	infinite_ = false;
	// For example, restart(5000) at now = 1000 gives expires_ = 6000.
	expires_ = now + milliseconds;
      }
    }
  }

  /**
     Delays actual thread by a given value.
     @param delay delay in milliseconds
  */
  public static void delay (long delay)
  {
    new Timer(new StringBuffer().append(Long.toString(delay)).append("ms Delay Timer").toString(), delay).waitUntilExpired();
  }

  /**
     Waits until the Timer is expired.
  */
  public void waitUntilExpired ()
  {
    try {
      // Interrupts are swallowed and never end the wait. For an infinite timer this wait never
      // returns.
      Thread.sleep(getTimeRemaining());
    } catch (InterruptedException e) {
    }
    // Sleep can end early, so the loop checks again until the deadline has really passed.
    while (!isExpired()) {
      try {
	Thread.sleep(getTimeRemaining());
      } catch (InterruptedException e) {
      }
    }
  }

  /**
     Formats time in long to a human-readable format.
     @param time
     @return human-readable value of the @param time
  */
  protected String formattedTime (long time)
  {
    // The shared SimpleDateFormat is not thread-safe, so every use locks on it.
    synchronized (SDF) {
      return  SDF.format(new Date(time));
    }
  }
  protected boolean infinite_;
  protected long expires_;
  protected Logger timerLog_ = Logger.getLogger("com.alnolix.de.jutils");
  protected String timerName_;

  static {
    // INFINITE_MILLISECS is a sentinel. Passing exactly this value to restart marks the timer as
    // never expiring, and getTimeRemaining returns it unchanged.
    INFINITE_MILLISECS = 4294967295l;
    DEFAULT_MILLISECS = 4294967294l;
    MAX_MILLISECS = 4294967293l;
  }
}
