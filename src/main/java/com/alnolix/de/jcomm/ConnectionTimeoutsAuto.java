package com.alnolix.de.jcomm;

import com.alnolix.de.jbase.UnreachableCodeException;
import com.alnolix.de.jutils.Timer;

/**
 * This class is a subclass derived from #ConnectionTimeouts to manage different
 * kinds of timeouts. The difference to the class #ConnectionTimeouts is,
 * that the total timeout is updated internally by just calling
 * #updateCurrentTimeout().
 **/
public class ConnectionTimeoutsAuto extends ConnectionTimeouts
{
	// Unix time (in milliseconds) as soon as the object was constructed; used to calculate the used time
	private long startTime_;

	// total timeout that should be used (can be the initial timeout, or the intercharacter timeout)
	private long timeout_;

	// Timer used for intercharacter timeouts
	protected Timer icTimer_ = null;

	/**
	 * You must call this constructor from your effective Connection implementation
	 * ONLY if you'd like to save lines of code for implementing all timeout
	 * methods of class Connection (like getTotalReadTimeout(()) by yourself.
	 * 
	 * @param totalReadTimeout  Allowed total timeout for read calls
	 * @param byteReadTimeout   Allowed intercharacter timeout for read calls
	 * @param totalWriteTimeout Allowed total timeout for write calls
	 * @param byteWriteTimeout  Allowed intercharacter timeout for write calls
	 *
	 **/
	public ConnectionTimeoutsAuto(long totalReadTimeout, 
			long byteReadTimeout, 
			long totalWriteTimeout, 
			long byteWriteTimeout       )
	throws CommException
	{
		// The base class must be fully set up before initTimeout(), because initTimeout() reads
		// the current timeout from it and stores that value as the budget.
		super         ( totalReadTimeout, byteReadTimeout, totalWriteTimeout, byteWriteTimeout
		);
		initTimeout();
	}
	
	/**
	 * You must call this constructor from your effective Connection implementation
	 * ONLY if you'd like to save lines of code for implementing all timeout
	 * methods of class Connection (like getTotalReadTimeout(()) by yourself.
	 *
	 * This is the convenience constructor for same timeout values for read and
	 * write commands. Also see #Connection
	 **/
	public ConnectionTimeoutsAuto(long totalTimeout, 
			long byteTimeout       )
	throws CommException
	{
		super         ( totalTimeout, byteTimeout);
		initTimeout();
	}

	/**
	 * Starts a new budget from the current timeout and from now. getCurrentTimeout() runs before
	 * icTimer_ is cleared, so it checks the flag against whatever timer exists at that moment.
	 */
	protected void initTimeout()
	{
		timeout_   = getCurrentTimeout();
		startTime_ = System.currentTimeMillis();
		icTimer_   = null;
	}

	protected long getElapsedTime()
	{
		return System.currentTimeMillis() - startTime_;
	}

	/** Returns either the intercharacter timeout or the calculated remaining
	 *  total timeout */
	public long getCurrentTimeout() {

		// Intercharacter mode is recorded twice: as the flag in the base class and as a non-null
		// icTimer_. Both must always agree. If they differ, the mismatch is reported as a
		// RuntimeException that wraps the details.
		boolean icByGetter = isIntercharacter();
		boolean icByTimer = ( icTimer_ != null );
		if ( icByGetter != icByTimer ) {
			UnreachableCodeException exception =
					new UnreachableCodeException ( "invariant violated" );
			exception.appendInfo ( "redundant ic flags DIFFER" +
					" (icByGetter(" + icByGetter
					+ ") != icByTimer(" + icByTimer );
			if ( icTimer_ != null ) {
				exception.appendInfo ( " - timer is " + icByTimer + ", expired=" +
						icTimer_.isExpired() );
			}
			throw new RuntimeException ( exception );
		}

		// With no timer, the base class supplies the remaining total timeout. Otherwise the time
		// left on the intercharacter timer applies.
		if ( icTimer_ == null ) {
			return super.getCurrentTimeout();
		} else {
			getLogger().finest ( "Using intercharacter timer" );
			return icTimer_.getTimeRemaining();
		}

	}
	/**
	 * An expired intercharacter timer counts as a timeout even when the total budget still has
	 * time left.
	 */
	public boolean isTimedout() {

		if ( ( icTimer_ != null ) && ( icTimer_.isExpired() ) ) {
			return true;
		}
		return super.isTimedout();
	}

	/**
	 * Measured against the budget fixed by initTimeout() and clamped at zero. For example,
	 * timeout_ 5000 and elapsed 6200 gives 0, not -1200.
	 */
	protected long getRemainingTime()
	{
		long elapsedTime  = getElapsedTime();
		long remainingTime = timeout_ - elapsedTime;
		if (remainingTime <0) remainingTime = 0;
		return remainingTime;
	}


	/** 
	 * Must be called by the subclass in each loop and also directly before the
	 * command should be sent. It reduces the remaining time by time consumed 
	 * and then sets this new time as new total timeout.
	 */
	public void updateCurrentTimeout()
	{
		updateCurrentTimeout( true );
	}


	/** is called from within updateCurrentTimeout(icMode) to set an
	  * intercharacter timer if icMode == true otherwise it simply
	  * updates the Total timeout
	  * has to be called every time the underlying connection succeeded
	  * in a read access
	  */
	public void updateCurrentTimeout( boolean icMode ) {

		// With no timeout configured, only the flag is set and no timer is created.
		if ( isInfinite() && icMode ) {
			// if no timeout set (DEFAULT_MILLISECS) and intercharacter
			// mode requested -> just set intercharacter flag, no need
			// to create timer

			setIntercharacter();

		} else {

			// The flag is read before the total is reduced, so the decision below uses the mode as
			// it was on entry.
			boolean icSetByForce = isIntercharacter();

			// reduce remaining total timeout according to ellapsed time
			reduceLeftTotalTimeoutTo ( getRemainingTime() );

			// if a user does set the interchar modus by force do we
			// have to unset it?
			if ( ( !icMode ) && ( !icSetByForce ) ) {
				getLogger().finest ( "Undo setIntercharacter..." );
				// disable hole intercharacter stuff
				setIntercharacterHack( false );

			} else {

				// This branch is also reached with icMode false when the flag was already set; in
				// that case the flag and timer stay as they are.
				if ( icMode ) {

					// The timer gets the total timeout as already reduced above. Later calls
					// restart the same timer instead of creating a new one.
					if ( icTimer_ == null ) {
						icTimer_ = new Timer ( "InterCharacter Timer",
								super.getCurrentTimeout() );
					} else {
						icTimer_.restart ( super.getCurrentTimeout() );
					}
				}

			}

		}


	}

}
