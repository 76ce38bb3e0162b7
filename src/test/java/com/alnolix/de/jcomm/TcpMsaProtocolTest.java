/*
 * Tests the TCP MSA connector. It wraps an active TCP connector and frames each write as a packet
 * made of a four-byte length, the address byte and the payload, while a plain passive TCP
 * connection plays the device. The test checks the packet bytes, a reply split across reads,
 * rejection of a wrong address or a NAK, and a change of address through an hscprot message.
 */
package com.alnolix.de.jcomm;

import com.alnolix.de.jutils.ByteBuffer;

import junit.framework.TestCase;

public class TcpMsaProtocolTest extends TestCase {

    public void testPacketsCarryLengthAddressAndAck() throws Exception {
        int port = TcpPair.freePort();
        Connector deviceConnector = ConnectorCreator.createConnector("tcpp:" + port);
        Connector connector = new TcpMsaProtocolConnector(ConnectorCreator.createConnector("tcpa:localhost:" + port), (byte) 0x21);
        try {
            assertEquals("TcpMsaProtocolConnector(TcpConnector, 0x21)", connector.getName());
            Connection msa = connector.connect(5000);
            Connection device = deviceConnector.connect(5000);
            msa.establish();
            device.establish();

            msa.write("cmd".getBytes());
            ByteBuffer packet = new ByteBuffer();
            device.read(packet, 64, 2000, 200);
            // Length 00000004 counts the address 21 plus the three bytes of cmd (63 6D 64).
            assertEquals("0000000421636D64", packet.getAhexString());

            // Length 6 covers address 21, ACK 06 and rest; reads of at most 2 bytes give re, then
            // a larger read gives st, and then nothing is left.
            device.write(ByteBuffer.createFromAhex("000000062106" + "72657374"));
            byte[] buffer = new byte[8];
            assertEquals(2, msa.read(buffer, 2, 2000, 200));
            assertEquals(2, msa.read(buffer, 8, 2000, 200));
            assertEquals("st", new String(buffer, 0, 2));
            assertEquals(0, msa.read(buffer, 8, 100, 50));

            // Address 22 is not 21, so the read throws HSC wrong address.
            device.write(ByteBuffer.createFromAhex("000000032215" + "00"));
            try {
                msa.read(buffer, 8, 2000, 200);
                fail("packet of another address taken");
            } catch (ProtocolViolatedException expected) {
                assertEquals("HSC wrong address", expected.getInfo());
            }
            // The address is right, but 15 stands where 06 belongs, which gives bad start.
            device.write(ByteBuffer.createFromAhex("000000032115" + "00"));
            try {
                msa.read(buffer, 8, 2000, 200);
                fail("NAK taken");
            } catch (ProtocolViolatedException expected) {
                assertEquals("bad start", expected.getInfo());
            }

            ByteBuffer reply = new ByteBuffer();
            msa.handleMessage("hscprot", "address 0x30", null, reply);
            assertEquals("0x30", new String(reply.getArray()));
            msa.write("x".getBytes());
            packet.clear();
            device.read(packet, 64, 2000, 200);
            // After the switch, the one-byte write becomes length 2, address 30 and x (78).
            assertEquals("000000023078", packet.getAhexString());
            connector.disconnect(msa);
            deviceConnector.disconnect(device);
        } finally {
            connector.destroy();
            deviceConnector.destroy();
        }
    }
}
