package com.alnolix.de.jutils;

import java.util.logging.Logger;

/**
 * This tool is a simple utility that encapsulates VM GC calling, that is,
 * it may be used to invoke the VM's garbage collection, which may be usefull
 * for debugging tasks etc.
 *
 * @see java.lang.Runtime
 */
public class GcTool {
    /**
     * Start the JVM's gc, logging memory status before and after
     * at FINEST level
     */
    public static synchronized void doGc(String operation, Logger log) {
        // Synchronized so that before and after lines of concurrent calls do not interleave.
        log.finest(getGcInfo("before " + operation));

        // gc() is only a request. The short sleep gives the collector time to act before memory is
        // measured again.
        java.lang.Runtime.getRuntime().gc();
        
        try {
            java.lang.Thread.sleep(50);
        } catch (InterruptedException ie) {
        }

        log.finest(getGcInfo(" after " + operation));
    }

    /**
     * Return a string containing memory usage information
     *
     * @param msg Some optional message, e.g. gc() called by X
     * @return A string formated like
     *         "used 4.0kB, free 70.0kB, total 74.0kB",
     *         or if msg is not an empty string, something
     *         like "GC_INFO: Used memory 4.0kB, free 70.0kB, total 74.0kB (Y)"
     */
    public static String getGcInfo(String msg) {
        float freeMem  = java.lang.Runtime.getRuntime().freeMemory();
        float totalMem = java.lang.Runtime.getRuntime().totalMemory();
        float usedMem  = totalMem - freeMem;
        String str;
        
        if (msg == null || msg.length() <= 0) {
            // Divides by 1000, not 1024: 4096 bytes are shown as 4.096kB.
            str = "used " + (usedMem / 1000) + "kB, free "
              + (freeMem / 1000) + "kB, total " + (totalMem / 1000) + "kB";
        } else {
            str = "GC_INFO: Used memory " + (usedMem / 1000) + "kB, free "
              + (freeMem / 1000) + "kB, total " + (totalMem / 1000) + "kB ("
              + msg + ")";
        }

        return (str);
    }
}
