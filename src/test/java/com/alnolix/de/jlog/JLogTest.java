package com.alnolix.de.jlog;

import java.time.Instant;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import com.alnolix.de.jutils.JUtilsTest;

import junit.framework.TestCase;

public class JLogTest extends TestCase {

    public void testHexStringsAndDumps() throws Exception {
        byte[] data = "AB[\u0001Z".getBytes("ISO-8859-1");
        assertEquals("41425B015A", LogUtil.getBinaryToHexStr(data));
        assertEquals("425B", LogUtil.getBinaryToHexStr(data, 1, 2));
        assertEquals("null", LogUtil.getBinaryToHexStr(data, 4, 2));
        assertEquals("0A0B", LogUtil.getBinaryToHexStr(java.nio.ByteBuffer.wrap(new byte[] {10, 11})));
        assertEquals("1F2E", LogUtil.getIntToHexStr(0x31F2E));
        assertEquals("FF", LogUtil.getByteToHexStr(-1));

        String dump = LogUtil.getBinaryToHexDump(data, 0, data.length);
        assertEquals(LogUtil.getLineSeparator() + "[0000] 41 42 5B 01 5A " + " ".repeat(11 * 3 + 2) + " [AB..Z" + " ".repeat(11 + 1) + "]", dump);
        byte[] seventeen = new byte[17];
        String[] lines = LogUtil.getBinaryToHexDump(seventeen, 0, 17).split(LogUtil.getLineSeparator());
        assertEquals(3, lines.length);
        assertTrue(lines[1].startsWith("[0000] 00 00 00 00 00 00 00 00 : 00 "));
        assertTrue(lines[2].startsWith("[0010] 00 "));
        assertEquals("dump skipped, wrong buffer parameters", LogUtil.getBinaryToHexDump(data, 3, 9));
        assertEquals("jxx_1", LogUtil.extractRelease("$Name: jxx_1 $"));
        assertEquals("experimental/non-CVS(1)", LogUtil.extractRelease("plain"));
        assertTrue(LogUtil.getStackTrace(new Exception("x")).startsWith("java.lang.Exception: x"));
    }

    public void testFormatsAndFilters() throws Exception {
        LogRecord record = new LogRecord(CustomLevel.PROGRESS, "line one\nline two");
        record.setLoggerName("com.alnolix.de.jcomm.io");
        record.setSourceClassName("com.alnolix.de.jcomm.Connection");
        record.setSourceMethodName("read");
        String one = new OneLineFormatter().format(record);
        assertTrue(one, one.matches("% \\d\\d:\\d\\d:\\d\\d \\d\\d/\\w+/\\d\\d \\d+ \\(Connection read\\): line one / line two\n"));
        assertEquals(850, CustomLevel.PROGRESS.intValue());

        LogRecord longRecord = new LogRecord(Level.FINER, "x".repeat(150));
        longRecord.setLoggerName("a.b.C");
        assertTrue(new OneLineFormatter().format(longRecord).endsWith("(C): " + "x".repeat(100) + " [...]\n"));

        String thread = new ThreadFormatter().format(record);
        assertTrue(thread, thread.matches("% \\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\[\\d+\\] com\\.alnolix\\.de\\.jcomm\\.Connection read\\R"
            + "line one\nline two\\R"));
        assertEquals('3', OneLineFormatter.getLevelToChar(Level.FINEST));
        assertEquals('!', OneLineFormatter.getLevelToChar(Level.SEVERE));

        ThreadNameFilter byName = new ThreadNameFilter("com.alnolix.de.jcomm");
        assertTrue(byName.isLoggable(record));
        record.setLoggerName("com.other");
        assertFalse(byName.isLoggable(record));
        assertTrue(new ThreadNameFilter("com.alnolix", record.getThreadID()).isLoggable(record));
        assertFalse(new ThreadNameFilter(null).isLoggable(record));
    }

    public void testThreadFormattersOfSeveralHandlersInSeveralThreads() throws Exception {
        final ThreadFormatter[] formatters = {new ThreadFormatter(), new ThreadFormatter(), new ThreadFormatter(), new ThreadFormatter()};
        String wrong = JUtilsTest.formatInThreads((thread, time) -> {
            LogRecord record = new LogRecord(Level.INFO, "m");
            record.setInstant(Instant.ofEpochMilli(time));
            return formatters[thread].format(record).substring(2, 14);
        });
        assertNull(wrong, wrong);
    }

    public void testLevelRestoreCountsAndVersions() throws Exception {
        Logger logger = Logger.getLogger("com.alnolix.de.jlog.test");
        logger.setLevel(Level.WARNING);
        LevelRestorer restorer = new LevelRestorer(logger);
        logger.setLevel(Level.ALL);
        restorer.restore();
        assertEquals(Level.WARNING, logger.getLevel());

        InstanceCounter counter = new InstanceCounter("Thing");
        counter.constructed();
        counter.constructed();
        counter.destroyed();
        counter.finalised();
        assertEquals("  ic(Thing):  1 active, 1 in memory; 2 total", counter.getInfoString());

        assertEquals("Package: jxx  Version: 1.4.6  Release: jxx_sys-Release-Candidate_1_4_5_1", JXXVersions.getVersions());
        assertEquals("experimental/non-CVS(2)", JXXVersions.extractRelease("$Name: x"));
    }
}
