/*
 * Holds the settings of the STX framing protocol as plain int codes and flags, with the named
 * codes grouped in the three nested constant classes. Every getter and setter is synchronized on
 * the instance, so a setter in one thread and a getter in another use the same lock. getName reads
 * the current values through that lock to build a readable summary. The constructor derives the
 * automatic delay increase from the frame delay, but each setter later changes only its own value.
 */
package com.alnolix.de.jcomm;

public class StxProtocolParameters
{
	/**
	 * Codes for syncMode_; getName reports any other value as BadSyncMode.
	 */
	public class SynchronisationMode
	{
		public static final int ActiveSOHENQ     = 0 ;
		public static final int PassiveSOHENQ    = 1 ;
		public static final int NoSynchronisation= 2 ;

	} // SynchronisationMode

	/**
	 * Codes for dleEscapingMode_; getName reports any other value as BadDleMode.
	 */
	public class DleEscapingMode
	{
		public static final int InverseDle   = 0 ;
		public static final int EscapeDle    = 1 ;
		public static final int EscapeDleSetMsb = 2 ;

	} // DleEscapingMode

	/**
	 * Codes for readingPolicy_; getName adds nothing for any other value.
	 */
	public class ReadingPolicy
	{
		public static final int SingleByte   = 0 ;
		public static final int ReadSize     = 1 ;

	} // ReadingPolicy

	protected int         syncMode_ ;
	protected int         dleEscapingMode_ ;
	protected boolean     useLrc_ ;
	protected int         retries_ ;
	protected boolean     autoDelayIncrease_ ;
	protected long        minFrameDelay_ ;
	protected boolean     useAck_ ;
	protected int         readingPolicy_ ;
	
	public StxProtocolParameters( final int         syncMode,
								  final int         dleEscapingMode,
								  final boolean     useLrc,
								  final int         retries,
								  final long        minFrameDelay,
								  final boolean     useAck,
								  final int         readingPolicy )
	{
		syncMode_          = syncMode ;
		dleEscapingMode_   = dleEscapingMode ;
		useLrc_            = useLrc ;
		retries_           = retries ;
		// Auto delay increase is on exactly when a nonzero minimum frame delay is given;
		// setMinFrameDelay does not recompute it, so the flag and the delay can disagree
		// afterwards.
		autoDelayIncrease_ = (minFrameDelay != 0) ;
		minFrameDelay_     = minFrameDelay ;
		useAck_            = useAck ;
		readingPolicy_     = readingPolicy ;

	} // constructor

	/**
	 * Joins the parts with ", " in a fixed order: sync mode, DLE mode, then the optional LRC,
	 * delay, autoDelay and ACK markers, then the reading policy. Example: codes 0 and 1, LRC on,
	 * delay 5, ACK off and policy 1 give "ActiveSOHENQ, DLE, LRC, minFrameDelay=5 ms, autoDelay,
	 * ReadSize".
	 */
	public synchronized String getName()
	{
		String ret = "" ;
		switch( getSyncMode() )
		{
			case SynchronisationMode.ActiveSOHENQ:
				ret += "ActiveSOHENQ" ;
				break ;
			case SynchronisationMode.PassiveSOHENQ:
				ret += "PassiveSOHENQ" ;
				break ;
			case SynchronisationMode.NoSynchronisation:
				ret += "NoSynchronisation" ;
				break ;
			default:
				ret += "BadSyncMode" ;
		} // switch
		switch( getDleMode() )
		{
			case DleEscapingMode.InverseDle:
				ret += ", iDLE" ;
				break ;
			case DleEscapingMode.EscapeDle:
				ret += ", DLE" ;
				break ;
			case DleEscapingMode.EscapeDleSetMsb:
				ret += ", DLE+" ;
				break ;
			default:
				ret += ", BadDleMode" ;
		} // switch
		if( useLrc_ )
		{
			ret += ", LRC" ;
		}
		if( minFrameDelay_ != 0 )
		{
			ret += ", minFrameDelay=" + minFrameDelay_ + " ms" ;
		}
		// Checked apart from the delay, so a flag set through setAutoDelayIncrease appears even
		// when the delay is zero.
		if( autoDelayIncrease_ )
		{
			ret += ", autoDelay" ;
		}
		if( useAck_ )
		{
			ret += ", ACK" ;
		}
		switch( getReadingPolicy() )
		{
			case ReadingPolicy.SingleByte:
				ret += ", SingleByte" ;
				break ;
			case ReadingPolicy.ReadSize:
				ret += ", ReadSize" ;
				break ;
		} // switch

		return ret ;

	} // getName

	public synchronized int getSyncMode()
	{
		return syncMode_ ;

	} // getSyncMode

	public synchronized void setSyncMode( int syncMode )
	{
		syncMode_ = syncMode ;

	} // setSyncMode

	public synchronized int getDleMode()
	{
		return dleEscapingMode_ ;

	} // getDleMode

	public synchronized void setDleMode( int dleMode )
	{
		dleEscapingMode_ = dleMode ;

	} // setDleMode

	public synchronized boolean isUseLrc()
	{
		return useLrc_ ;

	} // isUseLrc

	public synchronized void setUseLrc( boolean useLrc )
	{
		useLrc_ = useLrc ;

	} // setUseLrc

	public synchronized int getRetries()
	{
		return retries_ ;

	} // getRetries

	public synchronized void setRetries( int retries )
	{
		retries_ = retries ;

	} // setRetries

	public synchronized boolean isAutoDelayIncrease()
	{
		return autoDelayIncrease_ ;

	} // isAutoDelayIncrease

	public synchronized void setAutoDelayIncrease( boolean autoDelay )
	{
		autoDelayIncrease_ = autoDelay ;

	} // setAutoDelayIncrease

	public synchronized long getMinFrameDelay()
	{
		return minFrameDelay_ ;

	} // getMinFrameDelay

	public synchronized void setMinFrameDelay( long minFrameDelay )
	{
		minFrameDelay_ = minFrameDelay ;

	} // setMinFrameDelay

	public synchronized boolean usesAck()
	{
		return useAck_ ;

	} // usesAck

	public synchronized void setUseAck( boolean useAck )
	{
		useAck_ = useAck ;

	} // setUseAck

	public synchronized int getReadingPolicy()
	{
		return readingPolicy_ ;

	} // getReadingPolicy

	public synchronized void setReadingPolicy( int readingPolicy )
	{
		readingPolicy_ = readingPolicy ;

	} // setReadingPolicy

} // StxProtocolParameters
