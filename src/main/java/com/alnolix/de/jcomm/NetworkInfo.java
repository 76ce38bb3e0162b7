package com.alnolix.de.jcomm;

/** 
 * Helper class which is just for identifying what getNetworkInfo returns
 * -usefull for running tests where more than one connection needs to be established:
 * if the test-program works with different connections as objects (name ignored),
 * each connection needs to be started using another parameter: either ipaddress or phonenumber which contrats the
 * connection from the other
 * Therefore getNetworkInfo on an object shall be called => "remoteaddress" identifies the connection uniquely!
 * 
 */
public class NetworkInfo
{
	/**
	 * All fields keep their "" defaults.
	 */
	public NetworkInfo()
  {
  }
	
	/**
	 * A null argument is skipped, so that field stays "". The getters then never return null for
	 * values set only through this constructor.
	 */
	public NetworkInfo ( String type,
											 String localAddr,
											 String remoteAddr,
											 String extraInfo)
	{
  	       if (type != null) type_ = type;
    if (localAddr != null) localAddr_ = localAddr;
    if (remoteAddr != null) remoteAddr_ = remoteAddr;
    if (extraInfo != null) extraInfo_ = extraInfo;
  }
    /**
     * Get the Type
     */
    public String getType()
    {
        return type_;
    }

    /**
     * Get the localAddress
     */
    public String getLocalAddress()
    {
        return localAddr_;
    }
    
    /**
     * Get the remoteAddress
     */
    public String getRemoteAddress()
    {
        return remoteAddr_;
    }
    
    /**
     * Get the extraInfo
     */
    public String getExtraInfo()
    {
        return extraInfo_;
    }
    
    /**
     * These fields are package-private and not final. Same-package code can assign them directly,
     * including null, without going through the constructor checks.
     */
    String type_ = "";
    String localAddr_ = "";
    String remoteAddr_ = "";
    String extraInfo_ = "";
}
