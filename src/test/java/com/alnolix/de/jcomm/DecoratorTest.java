/*
 * Tests the connection and connector decorators. BufferedConnection is checked for reading ahead,
 * fast read, write buffering, flush, sync and clear, and for holding back a peer's close until the
 * buffered bytes are read. ConnectorDecorator must release the lower connection when decoration
 * fails. StatisticalConnection must count bytes and follow its stats messages, and
 * BitFlipErrorConnection its bitflip messages, with a seeded random.
 */
package com.alnolix.de.jcomm;

import java.io.ByteArrayInputStream;
import java.io.PipedOutputStream;
import java.util.Random;

import com.alnolix.de.jutils.ByteBuffer;

import junit.framework.TestCase;

public class DecoratorTest extends TestCase {

    public void testBufferedReadsAheadAndDelaysThePeersClose() throws Exception {
        TcpPair pair = new TcpPair();
        try {
            BufferedConnection buffered = new BufferedConnection(pair.passive_);
            buffered.establish();
            NetworkInfo info = new NetworkInfo();
            buffered.getNetworkInfo(info);
            // The decorator's network type wraps the lower one: it begins with "BufferedConnection
            // (TCP:" and ends with "(tcp)".
            assertTrue(info.getType(), info.getType().startsWith("BufferedConnection (TCP:") && info.getType().endsWith("(tcp)"));

            pair.active_.write("0123456789".getBytes());
            // The pause lets all ten bytes reach the passive side before the first read.
            Thread.sleep(200);
            byte[] buffer = new byte[16];
            // Only 4 of the 10 bytes are asked for. The other 6 stay buffered, so they still come
            // back after the peer disconnects, and only the read after that one reports the close,
            // with info naming BufferedConnection as what delayed it.
            assertEquals(4, buffered.read(buffer, 4, 2000, 100));
            pair.activeConnector_.disconnect(pair.active_);
            assertEquals(6, buffered.read(buffer, 8, 2000, 100));
            assertEquals("456789", new String(buffer, 0, 6));
            try {
                buffered.read(buffer, 8, 2000, 100);
                fail("read past the peer's close");
            } catch (ConnectionClosedByPeerException expected) {
                assertTrue(expected.getInfo().indexOf("delayed by BufferedConnection") >= 0);
            }
        } finally {
            pair.close();
        }
    }

    public void testFastReadKeepsWhatCameBeforeThePeersClose() throws Exception {
        TcpPair pair = new TcpPair();
        try {
            BufferedConnection buffered = new BufferedConnection(pair.passive_, 500, 100, 0, 0);
            buffered.establish();
            pair.active_.write("0123".getBytes());
            // The peer writes and closes before any read, and the pause lets both arrive. The four
            // bytes are still returned first, and the close is reported only by the next read.
            pair.activeConnector_.disconnect(pair.active_);
            Thread.sleep(200);
            byte[] buffer = new byte[4];
            assertEquals(4, buffered.read(buffer, 4, 2000, 100));
            assertEquals("0123", new String(buffer));
            try {
                buffered.read(buffer, 4, 2000, 100);
                fail("read past the peer's close");
            } catch (ConnectionClosedByPeerException expected) {
            }
        } finally {
            pair.close();
        }
    }

    public void testBufferedWritesFlushSyncAndClear() throws Exception {
        EchoConnection echo = new EchoConnection();
        BufferedConnection buffered = new BufferedConnection(echo);
        buffered.establish();
        // With fast read off, the first write waits until flush. Once sync is on, the second write
        // goes straight through, so one read returns both pieces as "buffered sync".
        buffered.setFastRead(false);
        buffered.write("buffered".getBytes());
        buffered.flush();
        buffered.setSync(true);
        buffered.write(" sync".getBytes());
        byte[] buffer = new byte[32];
        assertEquals("buffered sync", new String(buffer, 0, buffered.read(buffer, 32, 100, 10)));
        buffered.write("stale".getBytes());
        // After clear there is nothing left to read, so the read returns 0 once its timeouts pass.
        buffered.clear();
        assertEquals(0, buffered.read(buffer, 32, 20, 10));
        buffered.destroy();
        echo.destroy();

        // data that can't be flushed: destroy still ends the buffered connection
        BufferedConnection unflushed = new BufferedConnection(
            new JavaStreamConnection(new ByteArrayInputStream(new byte[0]), new PipedOutputStream()));
        unflushed.establish();
        try {
            unflushed.write("lost".getBytes());
            fail("wrote to an unconnected pipe");
        } catch (CommException expected) {
        }
        try {
            // destroy reports that the data could not be flushed, yet the connection still ends up
            // not established.
            unflushed.destroy();
            fail("destroy kept quiet about the unflushed data");
        } catch (CommException expected) {
        }
        assertFalse(unflushed.isEstablished());
    }

    public void testFailedDecorationReleasesTheLowerConnection() throws Exception {
        EchoConnector echo = new EchoConnector();
        // The anonymous decorator fails on every connect; after the failed connect the echo
        // connector keeps no connection, so the lower connection it opened was released.
        Connector failing = new ConnectorDecorator(echo) {
            protected Connection createDecoratedConnection(Connection connection) throws CommException {
                throw new CommException("decoration");
            }
        };
        try {
            failing.connect();
            fail("connected without a decoration");
        } catch (CommException expected) {
        }
        assertEquals(0, echo.connections_.size());
    }

    public void testStatisticsCountAndFollowTheStatsMessages() throws Exception {
        EchoConnection echo = new EchoConnection();
        StatisticalConnection stats = new StatisticalConnection(echo);
        stats.establish();
        stats.write("twelve bytes".getBytes());
        // The echo holds 12 bytes and the read takes 5 of them; the counters show 5 read and 12
        // written.
        stats.read(new byte[5], 5, 10, 10);
        assertEquals(12, stats.getBytesWritten());
        assertEquals(5, stats.getBytesRead());
        assertEquals("StatisticalConnection (echo(new)) 5 bytes read, 12 bytes written", stats.toString());

        stats.handleMessage("stats", "deactivate", null, null);
        long activeTime = stats.getActiveTime();
        Thread.sleep(50);
        // After deactivate the active time stays the same across a 50 ms pause; after activate it
        // grows again, and an unknown command such as reset is refused.
        assertEquals(activeTime, stats.getActiveTime());
        assertTrue(stats.getBandwidth(), stats.getBandwidth().matches(".* Byte/min in, .* Byte/min out"));
        // 2 * 1024 * 1024 gives "2048.0 KB/sec", so the value is divided by 1024 once.
        assertEquals("2048.0 KB/sec", StatisticalConnection.formatBandwidth(2 * 1024 * 1024));
        stats.handleMessage("stats", "activate", null, null);
        Thread.sleep(50);
        assertTrue(stats.getActiveTime() > activeTime);
        try {
            stats.handleMessage("stats", "reset", null, null);
            fail("unknown stats message taken");
        } catch (CommException expected) {
        }
        stats.destroy();
        echo.destroy();
    }

    public void testBitFlipsFollowTheBitflipMessages() throws Exception {
        // The seed makes the flips the same on every run; the field is static, so it holds for
        // every BitFlipErrorConnection made afterwards.
        BitFlipErrorConnection.rand_ = new Random(4711);
        EchoConnection echo = new EchoConnection();
        BitFlipErrorConnection flipper = new BitFlipErrorConnection(echo, 1.0);
        flipper.establish();
        assertEquals("BitFlipErrorConnection (echo(new), 1)", flipper.getName());
        byte[] zeros = new byte[64];
        flipper.write(zeros);
        // Flipping is turned off after the first write, yet the bytes read back are changed, so
        // the flips were made when the data was written; the second write, made while off, comes
        // back as zeros.
        flipper.handleMessage("bitflip", "deactivate", null, null);
        byte[] buffer = new byte[64];
        flipper.pedanticRead(buffer, 64);
        assertFalse(new ByteBuffer(buffer).equals(zeros));

        flipper.write(zeros);
        flipper.pedanticRead(buffer, 64);
        assertTrue(new ByteBuffer(buffer).equals(zeros));
        flipper.handleMessage("bitflip", "activate", null, null);
        try {
            // Any bitflip command other than activate and deactivate is refused.
            flipper.handleMessage("bitflip", "sometimes", null, null);
            fail("unknown bitflip message taken");
        } catch (CommException expected) {
        }

        BitFlipErrorConnector connector = new BitFlipErrorConnector(new EchoConnector(), 0.5);
        NetworkInfo info = new NetworkInfo();
        connector.getNetworkInfo(info);
        assertEquals("bitflip(echo)", info.getType());
        // A rate of 0.5 appears as 1:2 in the connector's name, and the network type wraps the
        // lower one as bitflip(echo).
        assertEquals("BitFlipErrorConnector(EchoConnector, 1:2)", connector.getName());
        connector.destroy();
    }
}
