/*
 * Thread-safe counters of object lifetimes under one name. Each constructed() raises the total,
 * active and in-memory counts by one. destroyed() lowers the active count and finalised() lowers
 * the in-memory count.
 */
package com.alnolix.de.jlog;

public class InstanceCounter
{
    private String name_;
    private int total_;
    private int nonDestroyed_;
    private int nonFinalised_;
    

    public InstanceCounter(String s)
    {
        name_ = s;
    }

    public synchronized void constructed()
    {
        incCounters();
    }

    /**
     * Empty on purpose, so collecting the counter itself does nothing.
     */
    protected void finalize()
    {
    	// no need to log.
    }

    public synchronized void destroyed()
    {
        --nonDestroyed_;
    }

    public synchronized void finalised()
    {
        --nonFinalised_;
    }

    private synchronized void incCounters()
    {
        ++total_;
        ++nonDestroyed_;
        ++nonFinalised_;
    }

    public synchronized String getName()
    {
        return new String(name_);
    }

    public synchronized int getTotal()
    {
        return total_;
    }

    public synchronized int getNonDestroyed()
    {
        return nonDestroyed_;
    }

    public synchronized int getNonFinalised()
    {
        return nonFinalised_;
    }

    /**
     * Not synchronized as a whole, so the three counts may come from different moments; after 3
     * constructed and 1 destroyed it reports "2 active, 3 in memory; 3 total".
     */
    public String getInfoString()
    {
        return "  ic(" + getName() + "): " + " " + getNonDestroyed() + " active, " + getNonFinalised() + " in memory; " + getTotal() + " total";
    }
}
