/*
 * Tests UDP connectors on loopback. The passive side knows no peer until a datagram arrives and
 * refuses to write before that; afterwards it answers the address it heard from.
 */
package com.alnolix.de.jcomm;

import junit.framework.TestCase;

public class UdpConnectorTest extends TestCase {

    public void testPassiveSideAnswersItsPeer() throws Exception {
        int port = TcpPair.freePort();
        Connector passiveConnector = ConnectorCreator.createConnector("udpp:" + port);
        Connector activeConnector = ConnectorCreator.createConnector("udpa:localhost:" + port);
        try {
            Connection passive = passiveConnector.connect(1000);
            Connection active = activeConnector.connect(1000);
            passive.establish();
            active.establish();
            // Before any datagram arrives, the name ends with peer not known yet and write must
            // throw.
            assertTrue(passive.getName(), passive.getName().endsWith("peer not known yet"));
            try {
                passive.write("who?".getBytes());
                fail("wrote before a peer was known");
            } catch (CommException expected) {
            }

            active.write("datagram".getBytes());
            byte[] buffer = new byte[64];
            assertEquals("datagram", new String(buffer, 0, passive.read(buffer, 64, 5000, 100)));
            assertTrue(passive.getName(), passive.getName().matches("UDP:.* <-- 127\\.0\\.0\\.1:\\d+\\[udp\\]"));

            passive.write("answer".getBytes());
            assertEquals("answer", new String(buffer, 0, active.read(buffer, 64, 5000, 100)));
            // No further datagram comes, so the read returns 0 after its timeout.
            assertEquals(0, active.read(buffer, 64, 200, 100));
            activeConnector.disconnect(active);
            passiveConnector.disconnect(passive);
        } finally {
            activeConnector.destroy();
            passiveConnector.destroy();
        }
    }
}
