package com.alnolix.de.jtest;

import junit.framework.TestCase;

/** A small TestCase for JTestRunner to run; it fails or breaks on request. */
public class SampleCase extends TestCase {
    public void testPasses() {
        assertTrue(true);
    }

    public void testFailsOnRequest() {
        // Setting sample.fail makes this a failure; sample.error below makes an error instead.
        assertNull("failure requested", System.getProperty("sample.fail"));
    }

    public void testBreaksOnRequest() {
        if (System.getProperty("sample.error") != null) {
            throw new IllegalStateException("error requested");
        }
    }
}
