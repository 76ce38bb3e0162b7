/*
 * Holds the options for an IP socket and copies them onto a SocketDescriptor in applyto. The
 * shorter constructors default to no keepalive, address reuse on, OOB inline off and a linger time
 * of 0. The active flag is only stored and printed; it is never applied to the socket.
 */
package com.alnolix.de.jcomm;

import java.util.logging.Logger;

abstract class IpParameters {
	
	public IpParameters(boolean active) {
		construct(active, false, true, false, 0);
	}


	public IpParameters(boolean active, boolean keepalive, boolean reuseaddr) {
		construct(active, keepalive, reuseaddr, false, 0);
	}


	public IpParameters(boolean active, boolean keepalive, boolean reuseaddr, boolean oob_inline, int lingertime) {
		
		construct(active, keepalive, reuseaddr, oob_inline, lingertime);
	}


	protected void construct(boolean active, boolean keepalive, boolean reuseaddr, boolean oob_inline, int lingertime) {
	
		ipLogger_ = Logger.getLogger("com.alnolix.de.jcomm.ip");
		active_     = active;
		keepalive_  = keepalive;
		reuseaddr_  = reuseaddr;
		oob_inline_ = oob_inline;
		linger_time_ = lingertime;
	}


	public String toString() {

		String out = "";

		// For example, an active object with the other defaults prints "`active' `reuse' ".
		// Keepalive, OOB inline and linger appear only when set, and each entry ends in a space.
		if (getActive())
			out += "`active' ";
		else
			out += "`passive' ";
		
		if (getKeepAlive())
			out += "`keepalive' ";
		
		if (getReuseAddr())
			out += "`reuse' ";
		else
			out += "`don't reuse' ";
		
		if (getOOBInline())
			out += "`OOB inline' ";
		
		if (getLingerTime() != 0)
			out += "`linger " + getLingerTime() + " sec' ";
		
		return out;
	}

	public void applyto(SocketDescriptor sc) throws CommException {

		sc.setReuseAddress(reuseaddr_);
		sc.setKeepAlive(keepalive_);
		sc.setOOBInline(oob_inline_);

		// A linger time of 0 turns SO_LINGER off; any other value turns it on with that time,
		// which toString reports in seconds.
		if (linger_time_ != 0)
			sc.setSoLinger(true, linger_time_);
		else
			sc.setSoLinger(false, 0);

		// The string from this already ends in a space, which separates it from "applied".
		ipLogger_.finest("IP Parameters " + this + "applied to: " + sc );
	}
		
	
	public boolean getActive() {
    	return active_;
    }

    public void setActive(boolean active) {
    	active_ = active;
    }
	
	public boolean getKeepAlive() {
	    return keepalive_;
    }
    
    public void setKeepAlive(boolean keepalive) {
    	keepalive_ = keepalive;
    }

	public boolean getReuseAddr() {
	    return reuseaddr_;
    }
    
    public void setReuseAddr(boolean reuseaddr) {
    	reuseaddr_ = reuseaddr;
    }
    
    public boolean getOOBInline() {
    	return oob_inline_;
    }
    
    public void setOOBInline(boolean oob_inline) {
    	oob_inline_ = oob_inline;
    }

	public int getLingerTime(){
    	return (linger_time_);
    }
    
    public void setLingerTime(int linger) {
    	linger_time_ = linger;
    }
    
	protected Logger ipLogger_;
	private boolean active_;
    private boolean keepalive_;
    private boolean reuseaddr_;
    private boolean oob_inline_;
    private int linger_time_;
}
