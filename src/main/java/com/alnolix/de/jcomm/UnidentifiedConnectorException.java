package com.alnolix.de.jcomm;

/**
 * The connector could not be identified
 */
public class UnidentifiedConnectorException extends CommException
{
    /**
     * Constructor
     * 
     * @param name connection name
     */
    public UnidentifiedConnectorException(String name)
    {
        super(name);
    }


    /**
     * Constructor
     * 
     * @param t causing exception
     * @param name connection name
     */
    public UnidentifiedConnectorException(Throwable t, String name)
    {
        super(t, name);
    }


    protected String getClassHint()
    {
        return "The connector could not be identified";
    }


    /**
     * Quotes the connection name between a backtick and an apostrophe, e.g. ": Unidentified
     * connector `foo'."
     */
    protected String appendSpecialToInfoStream()
    {
        return ": Unidentified connector `" + getConnectionName() + "'.";
    }
}
