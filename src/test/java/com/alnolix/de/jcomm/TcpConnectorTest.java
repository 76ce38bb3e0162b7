/*
 * Tests plain TCP connections on loopback. A connected pair exchanges data both ways and reports
 * its name and network info; a short read times out, clear drops pending input and a closed peer
 * is detected. Connecting to a port with no listener is refused, and a passive connect with no
 * peer times out.
 */
package com.alnolix.de.jcomm;

import junit.framework.TestCase;

public class TcpConnectorTest extends TestCase {

    public void testPassiveAndActiveTalkBothWays() throws Exception {
        TcpPair pair = new TcpPair();
        try {
            pair.active_.write("ping".getBytes());
            byte[] buffer = new byte[16];
            // pedanticRead must get exactly 4 bytes; the plain read below returns what arrived,
            // here 5.
            pair.passive_.pedanticRead(buffer, 4, 5000, 1000);
            assertEquals("ping", new String(buffer, 0, 4));

            pair.passive_.pedanticWrite("pong!".getBytes());
            assertEquals(5, pair.active_.read(buffer, 16, 5000, 200));
            assertEquals("pong!", new String(buffer, 0, 5));

            assertTrue(pair.passive_.getName(), pair.passive_.getName().matches("TCP:.* <-- 127\\.0\\.0\\.1:\\d+\\[tcp\\]"));
            NetworkInfo info = new NetworkInfo();
            pair.active_.getNetworkInfo(info);
            assertEquals("tcp", info.getType());
            assertTrue(info.getRemoteAddress(), info.getRemoteAddress().startsWith("localhost:"));
        } finally {
            pair.close();
        }
    }

    public void testShortReadAndClosingPeer() throws Exception {
        TcpPair pair = new TcpPair();
        try {
            pair.active_.write("abc".getBytes());
            try {
                // Only 3 of the 8 bytes arrive, so pedanticRead throws ReadTimeoutException rather
                // than return a short count.
                pair.passive_.pedanticRead(new byte[8], 8, 1000, 100);
                fail("pedantic read of 8 bytes with 3 sent");
            } catch (ReadTimeoutException expected) {
            }
            pair.active_.write("junk".getBytes());
            // Lets the junk arrive so clear can drop it; a read with zero timeouts then finds
            // nothing.
            Thread.sleep(100);
            pair.passive_.clear();
            assertEquals(0, pair.passive_.read(new byte[8], 8, 0, 0));

            // Disconnecting the active side closes its end, so the passive read is expected to
            // throw instead of returning 0.
            pair.activeConnector_.disconnect(pair.active_);
            try {
                pair.passive_.read(new byte[8], 8, 2000, 100);
                fail("read from a closed peer");
            } catch (ConnectionClosedByPeerException expected) {
            }
        } finally {
            pair.close();
        }
    }

    public void testConnectToClosedPortIsRefused() throws Exception {
        // freePort's port was just released, so nothing listens there and the connect is refused.
        Connector connector = ConnectorCreator.createConnector("tcpa:localhost:" + TcpPair.freePort());
        try {
            connector.connect(2000);
            fail("connected to a closed port");
        } catch (ConnectionRefusedException expected) {
            assertTrue(expected.getHint(), expected.getHint().startsWith("The peer refused the connection"));
        } finally {
            connector.destroy();
        }
    }

    public void testPassiveConnectWithoutPeerTimesOut() throws Exception {
        Connector connector = ConnectorCreator.createConnector("tcpp:" + TcpPair.freePort());
        try {
            // No peer connects within 300 ms, and the exception info names that timeout.
            connector.connect(300);
            fail("accepted without a peer");
        } catch (ConnectTimeoutException expected) {
            assertTrue(expected.toString(), expected.getInfo().indexOf("Timeout 300 ms") >= 0);
        } finally {
            connector.destroy();
        }
    }
}
