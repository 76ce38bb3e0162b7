package com.alnolix.de.jcomm;

/**
 * Exception, that is thrown, when a write call into a jcomm connection was timed out
 */
public class WriteTimeoutException extends TimeoutException
{
    /**
     * Constructor
     * 
     * @param s detail message string
     */
    public WriteTimeoutException(String s)
    {
        super(s);
    }


    /**
     * Constructor
     * 
     * @param t causing exception
     * @param s detail message string
     */
    public WriteTimeoutException(Throwable t, String s)
    {
        super(t, s);
    }


    /**
     * Names the operation that timed out; it is always "writing" for this class.
     */
    protected String occuredWhen()
    {
        return "writing";
    }
}
