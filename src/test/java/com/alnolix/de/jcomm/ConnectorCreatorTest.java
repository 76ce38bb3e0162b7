/*
 * Checks ConnectorCreator. Malformed connector ids must be refused with a CommException whose text
 * names the reason. Each well-formed id prefix must yield the expected connector class, and usage
 * must print the id syntax. The BIT_FLIP_ERROR system property wraps created connectors in
 * bit-flip decorators when it holds a number.
 */
package com.alnolix.de.jcomm;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import junit.framework.TestCase;

public class ConnectorCreatorTest extends TestCase {

    /**
     * A connector that does get created is destroyed before fail is called; fail throws, so the
     * last return is there only for the compiler.
     */
    static String refusal(String connectorId) throws Exception {
        try {
            // The exception's toString is used rather than its message because that text also
            // holds the appended info that some asserts look for.
            ConnectorCreator.createConnector(connectorId).destroy();
        } catch (CommException expected) {
            return expected.toString();
        }
        fail("created a connector for `" + connectorId + "'");
        return null;
    }

    public void testBadIdsAreRefusedWithTheReason() throws Exception {
        assertTrue(refusal("echoa").indexOf("There is no `:'") >= 0);
        assertTrue(refusal("echox:").indexOf("missing 'a' or 'p'") >= 0);
        assertTrue(refusal("fooa:bar").indexOf("Unknown connector type `foo'") >= 0);
        assertTrue(refusal("tcpa:8080").indexOf("tcp address identifier") >= 0);
        assertTrue(refusal("tcpp:localhost:notaport").indexOf("[TCP: bad address]") >= 0);
        assertTrue(refusal("udpa::7").indexOf("udp address identifier") >= 0);
        assertTrue(refusal("rs232a:/dev/ttyS0,fast").indexOf("bad speed: fast") >= 0);
        // All three bad fields are reported in one message, in the order parity, stop, flow
        // control.
        assertTrue(refusal("rs232a:/dev/ttyS0,9600,8,Q,3,Z").indexOf("bad parity: Q bad stop: 3 bad flow control: Z") >= 0);
        assertTrue(refusal("rs232a:/dev/ttyS0,1234").indexOf("RS232 baud rate") >= 0);
        assertTrue(refusal("ssla:echoa:").indexOf("SSL connector requires underlying TCP") >= 0);
        // the first commit's placeholders produce null
        assertTrue(refusal("filea:/tmp/x").indexOf("produced null") >= 0);
        assertTrue(refusal("pada:123:echoa:").indexOf("produced null") >= 0);
    }

    public void testKindsOfConnectors() throws Exception {
        // Free ports are used for the TCP and UDP ids so that binding does not collide; stdioa:
        // and recona:echoa: are both expected to give an EchoConnector.
        String[] ids = {"tcpa:localhost:" + TcpPair.freePort(), "udpp:" + TcpPair.freePort(), "rs232p:COM1", "echoa:", "stdioa:", "recona:echoa:"};
        Class[] kinds = {TcpConnector.class, UdpConnector.class, Rs232Connector.class, EchoConnector.class, EchoConnector.class, EchoConnector.class};
        for (int i = 0; i < ids.length; i++) {
            Connector connector = ConnectorCreator.createConnector(ids[i]);
            assertTrue(ids[i], kinds[i].isInstance(connector));
            connector.destroy();
        }
        PrintStream out = System.out;
        ByteArrayOutputStream usage = new ByteArrayOutputStream();
        // usage prints to System.out, so the stream is swapped to capture it and put back in
        // finally.
        System.setOut(new PrintStream(usage));
        try {
            ConnectorCreator.usage();
        } finally {
            System.setOut(out);
        }
        assertTrue(usage.toString().indexOf("ssla:tcp<a|p>:[HOST]:PORT") >= 0);
    }

    public void testBitFlipErrorWrapsTheConnector() throws Exception {
        // A numeric value of 1000 shows up as the ratio 1:1000 in the wrapper's name, and each
        // connection it hands out is wrapped too.
        System.setProperty("BIT_FLIP_ERROR", "1000");
        try {
            Connector connector = ConnectorCreator.createConnector("echoa:");
            assertTrue(connector instanceof BitFlipErrorConnector);
            assertEquals("BitFlipErrorConnector(EchoConnector, 1:1000)", connector.getName());
            Connection connection = connector.connect();
            assertTrue(connection instanceof BitFlipErrorConnection);
            connector.disconnect(connection);
            connector.destroy();

            // A value that is not a number gives no wrapping and no exception.
            System.setProperty("BIT_FLIP_ERROR", "often");
            connector = ConnectorCreator.createConnector("echoa:");
            assertTrue(connector instanceof EchoConnector);
            connector.destroy();
        } finally {
            // The property is cleared in finally so that connectors created by later tests are not
            // wrapped.
            System.clearProperty("BIT_FLIP_ERROR");
        }
    }
}
