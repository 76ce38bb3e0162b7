/*
 * Exception carrying the total and byte timeout values whose combination was rejected. Both
 * constructors store the two values and log them at FINER level. appendSpecialToInfoStream turns
 * them into detail text and tags three special values with readable labels.
 */
package com.alnolix.de.jcomm;

import java.util.logging.Logger;

public class InvalidTimeoutException extends CommException {

	public InvalidTimeoutException(String where, long totalTimeout, long byteTimeout) 
	{
		super(where);
		totalTimeout_ = totalTimeout;
		byteTimeout_ = byteTimeout;
		
		Logger.getLogger("com.alnolix.de.jcomm").finer("InvalidTimeoutException(" + where +
				", totalTimeout = " + totalTimeout_ +
				", byteTimeout = " + byteTimeout_ + ")");
			
	}

	public InvalidTimeoutException (Throwable cause, String where, long totalTimeout, long byteTimeout)
	{
		// Same as the other constructor, but it also hands the underlying cause to CommException.
		super(cause, where);
		totalTimeout_ = totalTimeout;
		byteTimeout_ = byteTimeout;
		
		Logger.getLogger("com.alnolix.de.jcomm").finer("InvalidTimeoutException(" + where +
				", totalTimeout = " + totalTimeout_ +
				", byteTimeout = " + byteTimeout_ + ")");
	}

    public long getTotalTimeout() {
	return (totalTimeout_);
    }

    public long getByteTimeout() {
	return (byteTimeout_);
    }
    
    protected String getClassHint() {

    	return ("The combination of the timeout values is invalid");
    }

    protected String appendSpecialToInfoStream() {

	// Example: totalTimeout 4294967295 and byteTimeout 100 give "...totalTimeout =
	// 4294967295(INFINITE_MILLISECS), byteTimeout = 100".
	String tmpstr = ": in connection `" + getConnectionName() + "': Invalid timeout combination: " +
		"totalTimeout = " + totalTimeout_;
	    
	    // A value can match at most one of these checks, so at most one label is added, directly
	    // after the number with no space.
	    if ( totalTimeout_ == 4294967293L )
	    	tmpstr += ("(MAX_MILLISECS)");
	    if ( totalTimeout_ == 4294967295L )
	    	tmpstr += ("(INFINITE_MILLISECS)");
	    if ( totalTimeout_ == 4294967294L )
	    	tmpstr += ("(DEFAULT_MILLISECS)");

	    tmpstr += ", byteTimeout = " + byteTimeout_;
	    
	    // The byte timeout gets the same labels as the total timeout.
	    if ( byteTimeout_ == 4294967293L )
	    	tmpstr += ("(MAX_MILLISECS)");
	    if ( byteTimeout_ == 4294967295L )
	    	tmpstr += ("(INFINITE_MILLISECS)");
	    if ( byteTimeout_ == 4294967294L )
	    	tmpstr += ("(DEFAULT_MILLISECS)");
		
		return (tmpstr); 
    }

    /***************************************************************************
     * member variables                                                        *
     ***************************************************************************/
    
    private long totalTimeout_;
    private long byteTimeout_;
}
