/*
 * Takes a snapshot of a connection's four read and write timeouts when it is built, and restore
 * writes that snapshot back. Code can therefore change timeouts for a while and then return to the
 * earlier values.
 */
package com.alnolix.de.jcomm;

public class TimeoutRestorer
{
	protected Connection    connection_ ;

	protected long          totalReadTimeout_ ;
	protected long          byteReadTimeout_ ;
	protected long          totalWriteTimeout_ ;
	protected long          byteWriteTimeout_ ;

	public TimeoutRestorer( Connection con ) throws CommException
	{
		connection_ = con ;
		totalReadTimeout_ = connection_.getTotalReadTimeout() ;
		byteReadTimeout_ = connection_.getByteReadTimeout() ;
		totalWriteTimeout_ = connection_.getTotalWriteTimeout() ;
		byteWriteTimeout_ = connection_.getByteWriteTimeout() ;

	} // constructor

	/**
	 * Sets both pairs from the same snapshot on every call, so restore can be called more than
	 * once.
	 */
	public void restore() throws CommException
	{
		connection_.setReadTimeouts( totalReadTimeout_, byteReadTimeout_ ) ;
		connection_.setWriteTimeouts( totalWriteTimeout_, byteWriteTimeout_ ) ;

	} // restore
	
	
} // TimeoutRestorer
