/*
 * Tests EchoConnection through the echoa: connector: writing needs establish first, the isempty
 * message reports whether bytes wait, and pedantic and timed reads return what was written.
 * Unknown messages are refused, and the connection cannot be used once disconnected and destroyed.
 * JavaStreamConnection is then checked reading a finite input stream and writing to a byte array,
 * both byte by byte and in one chunk.
 */
package com.alnolix.de.jcomm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import com.alnolix.de.jutils.ByteBuffer;

import junit.framework.TestCase;

public class EchoAndStreamTest extends TestCase {

    public void testEchoReturnsWhatWasWritten() throws Exception {
        Connector connector = ConnectorCreator.createConnector("echoa:");
        Connection echo = connector.connect();
        try {
            echo.write("x".getBytes());
            fail("wrote before establish");
        } catch (CommNotEstablishedException expected) {
        }
        echo.establish();
        ByteBuffer empty = new ByteBuffer();
        // isempty writes its answer into the out buffer: 0x00 before anything is written, 0xFF
        // once bytes wait.
        echo.handleMessage("echo", "isempty", null, empty);
        echo.write(new ByteBuffer("echo me"));
        ByteBuffer full = new ByteBuffer();
        echo.handleMessage("echo", "isempty", null, full);
        assertEquals(0x00, empty.getArray()[0]);
        assertEquals((byte) 0xFF, full.getArray()[0]);

        byte[] buffer = new byte[4];
        // pedanticRead returns exactly 4 bytes; the timed read then gets the other 3 of the 7,
        // though up to 10 are allowed.
        echo.pedanticRead(buffer, 4);
        assertEquals("echo", new String(buffer));
        ByteBuffer rest = new ByteBuffer();
        assertEquals(3, echo.read(rest, 10, 50, 10));
        assertEquals(" me", new String(rest.getArray()));
        try {
            echo.handleMessage("echo", "isfull", null, full);
            fail("unknown echo message taken");
        } catch (CommException expected) {
        }
        try {
            // log_read_nothing with an empty parameter buffer is refused.
            echo.handleMessage("concreteconnection", "log_read_nothing", new ByteBuffer(), full);
            fail("log_read_nothing without a parameter taken");
        } catch (CommException expected) {
        }
        connector.disconnect(echo);
        connector.destroy();
        try {
            // After disconnect and the connector's destroy, even getName throws a
            // RuntimeException.
            echo.getName();
            fail("destroyed echo connection used");
        } catch (RuntimeException expected) {
        }
    }

    public void testJavaStreamsReadAndWrite() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        JavaStreamConnector connector = new JavaStreamConnector(new ByteArrayInputStream("from the stream".getBytes()), out);
        Connection stream = connector.connect();
        stream.establish();
        byte[] buffer = new byte[64];
        assertEquals("from the stream", new String(buffer, 0, stream.read(buffer, 64, 2000, 100)));
        // Once the input stream is used up, a read returns 0 after its timeout instead of
        // throwing.
        assertEquals(0, stream.read(buffer, 64, 100, 100));

        // Writes with per-call timeouts and plain writes both land in the output stream, in the
        // order they were made.
        stream.write("byte by byte".getBytes(), 1000, 100);
        stream.write(" and in one chunk".getBytes());
        assertEquals("byte by byte and in one chunk", out.toString());
        try {
            // A stream connection takes no messages.
            stream.handleMessage("stream", "anything", null, null);
            fail("stream message taken");
        } catch (CommException expected) {
        }
        connector.disconnect(stream);
        connector.destroy();
    }
}
