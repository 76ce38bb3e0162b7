/*
 * Tests connection timeouts at three levels. The shared checkReadTimeouts runs the same three read
 * cases over piped Java streams and over a TCP pair. Other tests check the timeouts each
 * connection kind starts with, per-call timeouts that leave the stored ones alone,
 * TimeoutRestorer, and the refusal of out-of-range values. The last test traces the countdown of
 * ConnectionTimeouts and ConnectionTimeoutsAuto step by step.
 */
package com.alnolix.de.jcomm;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import com.alnolix.de.jutils.ByteBuffer;

import junit.framework.TestCase;

public class ConnectionTimeoutsTest extends TestCase {
    /**
     * 2^32 - 1, the value that never times out.
     */
    static final long INFINITE = 4294967295L;
    /**
     * One below infinite; a setter given this keeps the value it already has.
     */
    static final long DEFAULT = 4294967294L;

    /** Reads 10 bytes with the given timeouts after 3 came; returns {bytes read, ms taken}. */
    static long[] timedRead(Connection reader, Connection writer, long total, long byteTimeout) throws Exception {
        // With no writer nothing is sent, so the read can only end on its total timeout.
        if (writer != null) {
            writer.write(new byte[] {1, 2, 3});
        }
        long start = System.currentTimeMillis();
        // Ten bytes are asked for but at most three are sent, so each read must end on a timeout
        // and not on a full buffer.
        int n = reader.read(new byte[10], 10, total, byteTimeout);
        return new long[] {n, System.currentTimeMillis() - start};
    }

    /** The three rules of a read, over any connection pair. */
    static void checkReadTimeouts(Connection reader, Connection writer) throws Exception {
        // the bytes that came are returned once the byte timeout passes after them
        long[] result = timedRead(reader, writer, 8000, 150);
        assertEquals(3, result[0]);
        // Only an upper bound, half of the total, is checked: a read that ended this early must
        // have ended on the 150 ms byte timeout after the three bytes.
        assertTrue("took " + result[1] + " ms of 8000", result[1] < 4000);

        // nothing comes: 0 once the total timeout has passed
        result = timedRead(reader, null, 400, 100);
        assertEquals(0, result[0]);
        // Only a lower bound is checked: the read must have waited for most of its 400 ms total.
        assertTrue("took " + result[1] + " ms of 400", result[1] >= 300);

        // an infinite total timeout with a byte timeout ends after the bytes
        result = timedRead(reader, writer, INFINITE, 150);
        // With an infinite total, only the byte timeout can end this read; if it did not, the test
        // would never return.
        assertEquals(3, result[0]);
    }

    public void testReadTimeoutsOverJavaStreams() throws Exception {
        PipedOutputStream toReader = new PipedOutputStream();
        // The reader's input is a 64-byte pipe fed by the writer's output. The unused directions
        // get a byte array sink and an unconnected pipe.
        JavaStreamConnection reader = new JavaStreamConnection(new PipedInputStream(toReader, 64), new ByteArrayOutputStream());
        JavaStreamConnection writer = new JavaStreamConnection(new PipedInputStream(64), toReader);
        reader.establish();
        writer.establish();
        checkReadTimeouts(reader, writer);
    }

    public void testReadTimeoutsOverTcp() throws Exception {
        TcpPair pair = new TcpPair();
        try {
            // The passive side reads and the active side writes; the finally block closes both
            // ends even when an assert fails.
            checkReadTimeouts(pair.passive_, pair.active_);
        } finally {
            pair.close();
        }
    }

    public void testConnectorKeepsTheConnectionsOwnTimeouts() throws Exception {
        JavaStreamConnector streams = new JavaStreamConnector(new PipedInputStream(), new ByteArrayOutputStream());
        Connection stream = streams.connect();
        // A stream connection starts with 60000 ms total read and 6000 ms byte write, an echo
        // connection with an infinite byte read timeout, and a TCP connection with 3600000 ms
        // total write and 60000 ms byte read.
        assertEquals(60000, stream.getTotalReadTimeout());
        assertEquals(6000, stream.getByteWriteTimeout());
        streams.destroy();

        Connector echo = ConnectorCreator.createConnector("echoa:");
        assertEquals(INFINITE, echo.connect().getByteReadTimeout());
        echo.destroy();

        TcpPair pair = new TcpPair();
        assertEquals(3600000, pair.active_.getTotalWriteTimeout());
        assertEquals(60000, pair.passive_.getByteReadTimeout());
        pair.close();
    }

    public void testOverloadsRestoreAndBadValuesAreRefused() throws Exception {
        EchoConnection echo = new EchoConnection();
        echo.establish();
        echo.setReadTimeouts(500, 50);
        // Timeouts passed to write and read hold for that one call only: afterwards the stored
        // read timeouts are still 500 and 50, and the write total is still infinite.
        echo.write(new byte[] {7}, 100, 10);
        assertEquals(1, echo.read(new byte[4], 4, 20, 10));
        assertEquals(500, echo.getTotalReadTimeout());
        assertEquals(50, echo.getByteReadTimeout());
        assertEquals(INFINITE, echo.getTotalWriteTimeout());
        echo.write(new byte[] {8, 9}, 200);
        // Only one of the two bytes written is asked for each time, so each of these two reads
        // returns 1.
        assertEquals(1, echo.read(new ByteBuffer(), 1, 30));
        assertEquals(1, echo.read(new ByteBuffer(), 1, 30, 5));
        assertEquals(INFINITE, echo.getTotalWriteTimeout());
        assertEquals(500, echo.getTotalReadTimeout());

        // The restorer takes the current timeouts; after the total is set to 1, with DEFAULT
        // keeping the byte timeout at 50, restore brings the total back to 500.
        TimeoutRestorer restorer = new TimeoutRestorer(echo);
        echo.setReadTimeouts(1, DEFAULT);
        assertEquals(50, echo.getByteReadTimeout());
        restorer.restore();
        assertEquals(500, echo.getTotalReadTimeout());

        try {
            echo.setReadTimeouts(-1, 0);
            fail("negative timeout taken");
        } catch (InvalidTimeoutException expected) {
        }
        try {
            // INFINITE + 1 is out of range; the exception keeps the refused byte timeout, and the
            // stored timeouts stay at 500 afterwards.
            echo.read(new byte[4], 4, 0, INFINITE + 1);
            fail("timeout above infinite taken");
        } catch (InvalidTimeoutException expected) {
            assertEquals(INFINITE + 1, expected.getByteTimeout());
        }
        assertEquals(500, echo.getTotalReadTimeout());
    }

    public void testCountdownRules() throws Exception {
        // Trace with total 1000 and byte 100: before any byte the wait may last 1000. Spending 300
        // leaves 700 and sets intercharacter mode, so the wait is min(100, 700) = 100. Lowering
        // the time left to 40 makes it 40, and spending 100 more gives -60, which is clamped to 0,
        // so the countdown has timed out.
        ConnectionTimeouts timeouts = new ConnectionTimeouts(1000, 100);
        assertEquals(1000, timeouts.getCurrentTimeout());
        timeouts.reduceLeftTotalTimeoutBy(300);
        assertTrue(timeouts.isIntercharacter());
        assertEquals(100, timeouts.getCurrentTimeout());
        timeouts.reduceLeftTotalTimeoutTo(40);
        assertEquals(40, timeouts.getCurrentTimeout());
        timeouts.reduceLeftTotalTimeoutBy(100);
        assertTrue(timeouts.isTimedout());
        timeouts.resetLeftTotalTimeout();
        assertFalse(timeouts.isTimedout() || timeouts.isIntercharacter());

        ConnectionTimeouts infinite = new ConnectionTimeouts(INFINITE, INFINITE);
        // The time left stays infinite whatever is spent, and isIntercharacter is false when both
        // values are infinite, even though the flag was set.
        infinite.reduceLeftTotalTimeoutBy(5000);
        assertEquals(INFINITE, infinite.getCurrentTimeout());
        assertFalse(infinite.isIntercharacter() || infinite.isTimedout());
        // isZero looks only at the total, so a byte timeout of 10 does not matter.
        assertTrue(new ConnectionTimeouts(0, 10).isZero());

        // an auto timeout that saw no byte stays in total mode; one that did, times out on the byte timeout
        ConnectionTimeoutsAuto auto = new ConnectionTimeoutsAuto(5000, 50);
        auto.updateCurrentTimeout(false);
        assertFalse(auto.isIntercharacter());
        assertTrue(auto.getCurrentTimeout() > 50);
        auto.updateCurrentTimeout(true);
        assertTrue(auto.getCurrentTimeout() <= 50);
        // No time is subtracted here by hand: the sleep runs past the 50 ms byte timeout, and the
        // test expects the timeout to be reached from elapsed time alone.
        Thread.sleep(120);
        assertTrue(auto.isTimedout());
    }
}
