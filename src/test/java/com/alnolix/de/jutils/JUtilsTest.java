/*
 * Unit tests for the jutils helpers: ByteBuffer edits, AHEX and file round trips, the modification
 * hook of ParsingByteBufferBase, Timer expiry and formatting, and GcTool reports. Each test builds
 * its own objects, so the tests share no state. formatInThreads is a public helper that runs a
 * formatting function in four threads and checks each result against a per-thread
 * SimpleDateFormat. Expected throws are checked by try blocks whose fail call is reached only when
 * the exception is missing.
 */
package com.alnolix.de.jutils;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.BiFunction;
import java.util.logging.Logger;

import com.alnolix.de.jbase.InvalidOperationException;
import com.alnolix.de.jbase.InvalidValueException;

import junit.framework.TestCase;

public class JUtilsTest extends TestCase {

    public void testByteBufferEdits() throws Exception {
        ByteBuffer buffer = new ByteBuffer("held");
        // The expected text shows that the int append keeps only the low byte, so 0x16E gives
        // 0x6E, the letter n. The offset form copies one byte from index 1, the zero.
        buffer.append((byte) ' ').append('i').append(0x16E).append(" a").append(new byte[] {0x10, 0x00}, 1, 1);
        // Inserting an empty array at 3 must leave the bytes as they are, so only the x at the
        // front changes the text.
        buffer.insert(new ByteBuffer("x"), 0).insert(new byte[0], 3);
        assertEquals("xheld in a\0", new String(buffer.getArray(), "ISO-8859-1"));
        // remove takes a start and a count: first the x goes, then the three bytes " in" at 4,
        // leaving seven bytes.
        buffer.remove(0, 1).remove(4, 3);
        assertEquals("held a\0", new String(buffer.toArray(), "ISO-8859-1"));
        assertEquals("d a", new String(buffer.slice(3, 3).getArray()));
        // The trailing zero byte is written as a C hex escape, while printable bytes stay as they
        // are.
        assertEquals("held a\\x00", buffer.getCEscapedString());
        ByteBuffer copy = (ByteBuffer) buffer.clone();
        // The test expects the clone to own its array, so writing into the copy must leave the
        // original's first byte as h.
        copy.getArray()[0] = 'm';
        assertEquals('h', buffer.getArray()[0]);
        assertFalse(copy.equals(buffer));
        try {
            // With seven bytes, start 5 plus count 3 runs one past the end; insert at 8 and a
            // slice of 6 from 2 must fail the same way.
            buffer.remove(5, 3);
            fail("removed past the end");
        } catch (IndexOutOfBoundsException expected) {
        }
        try {
            buffer.insert(new byte[1], 8);
            fail("inserted past the end");
        } catch (IndexOutOfBoundsException expected) {
        }
        try {
            buffer.slice(2, 6);
            fail("sliced past the end");
        } catch (IndexOutOfBoundsException expected) {
        }
        assertEquals(0, buffer.clear().getLength());
    }

    public void testAhexAndFileRoundTrips() throws Exception {
        ByteBuffer buffer = ByteBuffer.createFromAhex("00ff10Ab");
        // Input hex may be in any case, but the output is upper case.
        assertEquals("00FF10AB", buffer.getAhexString());
        assertTrue(buffer.equals(new byte[] {0, -1, 0x10, (byte) 0xAB}));
        try {
            // Three digits cannot make whole bytes.
            ByteBuffer.createFromAhex("abc");
            fail("odd AHEX taken");
        } catch (InvalidValueException expected) {
        }
        try {
            ByteBuffer.createFromAhex("0?");
            fail("non-hex AHEX taken");
        } catch (InvalidValueException expected) {
        }

        File file = File.createTempFile("jxx", ".bin");
        file.deleteOnExit();
        ByteBuffer big = new ByteBuffer();
        // Values past 255 keep only their low byte, which gives a 3000-byte pattern that repeats.
        for (int i = 0; i < 3000; i++) {
            big.append(i);
        }
        big.writeToFile(file.getPath());
        assertTrue(ByteBuffer.createFromFile(file.getPath()).equals(big));
        try {
            ByteBuffer.createFromFile(file.getPath() + ".missing");
            fail("read a missing file");
        } catch (FileNotFoundException expected) {
        }
    }

    /** Notes the length the hook saw, which runs before each change. */
    static class WatchedBuffer extends ParsingByteBufferBase {
        int lengthSeen_ = -1;

        WatchedBuffer(String src) {
            super(src);
        }

        public int needMoreBytes() throws InvalidOperationException {
            return 0;
        }

        protected void doPrepareRawModification() {
            // Reading the length here records what the hook saw before the change was applied.
            lengthSeen_ = getLength();
        }
    }

    public void testParsingHookRunsBeforeEachChange() throws Exception {
        final WatchedBuffer buffer = new WatchedBuffer("ab");
        Runnable[] changes = {() -> buffer.append((byte) 1), () -> buffer.append('c'), () -> buffer.append(2),
            () -> buffer.append("d"), () -> buffer.append(new byte[1]), () -> buffer.append(new byte[2], 0, 1),
            () -> buffer.append(new ByteBuffer("e")), () -> buffer.insert(new byte[1], 0),
            () -> buffer.insert(new ByteBuffer("f"), 0), () -> buffer.remove(0, 1), () -> buffer.clear()};
        for (int i = 0; i < changes.length; i++) {
            int length = buffer.getLength();
            // Resetting to -1 makes any change that skips the hook fail, since no real length is
            // negative.
            buffer.lengthSeen_ = -1;
            changes[i].run();
            assertEquals("change " + i, length, buffer.lengthSeen_);
        }
    }

    public void testTimersExpireAndReportWhatIsLeft() throws Exception {
        Timer timer = new Timer("short", 150);
        assertFalse(timer.isExpired());
        assertTrue(timer.getTimeRemaining() > 0 && timer.getTimeRemaining() <= 150);
        assertEquals(0, timer.getTimeSinceExpired());
        assertTrue(timer.toString(), timer.toString().startsWith("short not expired"));
        // Blocks until the 150 ms have passed, after which the remaining time is zero and the text
        // switches to expired.
        timer.waitUntilExpired();
        assertTrue(timer.isExpired());
        assertEquals(0, timer.getTimeRemaining());
        assertTrue(timer.toString(), timer.toString().startsWith("short expired"));

        // The test expects this duration to report as never expiring, while still returning it in
        // full as the time remaining.
        timer.restart(4294967295L);
        assertFalse(timer.isExpired());
        assertEquals(4294967295L, timer.getTimeRemaining());
        assertEquals("Timer will expire never", timer.toString());

        long start = System.currentTimeMillis();
        Timer.delay(100);
        // Only a lower bound is checked, since scheduling can add extra wait.
        assertTrue(System.currentTimeMillis() - start >= 100);
    }

    public void testTimersFormatTheirTimesInSeveralThreads() throws Exception {
        final Timer timer = new Timer("parallel", 0);
        // The lambda ignores the thread index and shares one Timer across all threads, so a
        // mismatch points at shared formatting state in Timer.
        String wrong = formatInThreads((thread, time) -> timer.formattedTime(time));
        assertNull(wrong, wrong);
    }

    /** Formats many times in four threads at once; returns the first that is not HH:mm:ss.SSS of its time, or null. */
    public static String formatInThreads(final BiFunction<Integer, Long, String> format) throws InterruptedException {
        // A one-element array lets the lambdas record a mismatch; once it is set, threads end
        // their loops early, though a later mismatch may overwrite it.
        final String[] wrong = new String[1];
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            final int thread = t;
            threads[t] = new Thread(() -> {
                // Each thread has its own SimpleDateFormat, because that class is not safe to
                // share, and it serves as the reference.
                SimpleDateFormat own = new SimpleDateFormat("HH:mm:ss.SSS");
                for (int i = 0; i < 20000 && wrong[0] == null; i++) {
                    // Per-thread offsets of 3723456 ms and steps of 7919 ms spread the times; for
                    // example, thread 1 at i 2 gives 3739294.
                    long time = thread * 3723456L + i * 7919L;
                    try {
                        String text = format.apply(thread, time);
                        if (!text.equals(own.format(new Date(time)))) {
                            wrong[0] = text + " for " + own.format(new Date(time));
                        }
                    } catch (RuntimeException e) {
                        // An exception from the formatter also counts as a wrong result.
                        wrong[0] = e.toString();
                    }
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            // Joining every thread before reading the slot ensures no thread is still writing when
            // the result is returned.
            thread.join();
        }
        return wrong[0];
    }

    public void testGcInfo() throws Exception {
        // With an empty label the report is the short used, free, total form; with a label it gets
        // the GC_INFO prefix and the label in brackets.
        assertTrue(GcTool.getGcInfo("").matches("used [\\d.E]+kB, free [\\d.E]+kB, total [\\d.E]+kB"));
        assertTrue(GcTool.getGcInfo("test").matches("GC_INFO: Used memory .*kB \\(test\\)"));
        // Only checks that a collection with logging runs without throwing.
        GcTool.doGc("test", Logger.getLogger("com.alnolix.de.jutils"));
    }
}
