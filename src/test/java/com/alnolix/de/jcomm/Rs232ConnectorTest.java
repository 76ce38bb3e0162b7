/*
 * Runs the RS232 connectors against a pseudo-terminal pair that socat links into a folder named
 * after this process, so bytes written on one end arrive at the other. setUp starts socat, waits
 * for both links and hands their names to RXTX through a system property; tearDown stops socat and
 * removes the folder. One test drives an active and a passive connector through connect, text both
 * ways, read timeouts, line signal messages and disconnect. The other checks that a missing port
 * is refused and that RTS cannot be set by hand under RTS/CTS flow control.
 */
package com.alnolix.de.jcomm;

import java.io.File;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import com.alnolix.de.jutils.ByteBuffer;

import junit.framework.TestCase;

/** RS232 over a socat pty pair, which stands in for the cable. */
public class Rs232ConnectorTest extends TestCase {
    // RXTX takes the port names once: every test uses the same two
    static final String DIR = System.getProperty("java.io.tmpdir") + "/jxx-rs232-" + ProcessHandle.current().pid();
    static final String portA_ = DIR + "/ttyA";
    static final String portB_ = DIR + "/ttyB";
    Process socat_;

    protected void setUp() throws Exception {
        // mkdir returns false if the folder already exists; the result is not checked.
        new File(DIR).mkdir();
        socat_ = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + portA_, "pty,raw,echo=0,link=" + portB_)
            .redirectErrorStream(true).start();
        // Polls at most 100 times, 50 ms apart, so about five seconds, until socat has made both
        // links; if they never appear the loop just ends without an error.
        for (int i = 0; i < 100 && !(new File(portA_).exists() && new File(portB_).exists()); i++) {
            Thread.sleep(50);
        }
        // Set only after the links exist, so RXTX sees both names when it first lists ports; the
        // names are joined with the platform path separator.
        System.setProperty("gnu.io.rxtx.SerialPorts", portA_ + File.pathSeparator + portB_);
    }

    protected void tearDown() throws Exception {
        socat_.destroy();
        // Waits for socat to exit before deleting, because File.delete does nothing to a folder
        // that still holds entries.
        socat_.waitFor();
        new File(DIR).delete();
    }

    public void testPassiveWaitsForTheFirstByteThenTextGoesBothWays() throws Exception {
        // The text after the scheme reads as port, baud rate, data bits, parity, stop bits and
        // flow control; rs232p is the side that waits and rs232a the side that opens at once.
        final Connector passiveConnector = ConnectorCreator.createConnector("rs232p:" + portA_ + ",9600,8,N,1,N");
        Connector activeConnector = ConnectorCreator.createConnector("rs232a:" + portB_ + ",9600,8,N,1,N");
        try {
            // the active side first: RXTX locks every port while it first lists them
            Connection active = activeConnector.connect(1000);
            active.establish();
            // The passive connect blocks, so it runs in a background thread while this thread
            // writes.
            Future<Connection> waiting = TcpPair.background(() -> passiveConnector.connect(10000));
            Thread.sleep(500);
            // Half a second with no input must leave the passive connect still pending.
            assertFalse("passive side returned before a byte came", waiting.isDone());

            active.write("hello serial".getBytes());
            // The first byte from the active side is what lets the passive connect return.
            Connection passive = waiting.get(10, TimeUnit.SECONDS);
            passive.establish();
            byte[] buffer = new byte[64];
            // The count returned by read limits the String, so only received bytes are compared.
            assertEquals("hello serial", new String(buffer, 0, passive.read(buffer, 64, 5000, 300)));
            passive.write("reply".getBytes());
            assertEquals("reply", new String(buffer, 0, active.read(buffer, 64, 5000, 300)));
            // a read with zero timeouts leaves the next read's timeout in force
            assertEquals(0, active.read(buffer, 1, 300, 300));
            passive.write("z".getBytes());
            // Gives the byte time to arrive, since the next read passes zero timeouts and is
            // expected to take only what is already there.
            Thread.sleep(300);
            assertEquals(1, active.read(buffer, 1, 0, 0));
            // Runs in the background so a read that blocks past its 300 ms timeout cannot hang the
            // test; get gives up after five seconds.
            Future<Integer> timedOut = TcpPair.background(() -> active.read(new byte[1], 1, 300, 300));
            try {
                assertEquals(0, timedOut.get(5, TimeUnit.SECONDS).intValue());
            } finally {
                passive.write("!".getBytes()); // ends a read that waits past its timeout
            }
            NetworkInfo info = new NetworkInfo();
            active.getNetworkInfo(info);
            assertEquals("rs232", info.getType());

            ByteBuffer reply = new ByteBuffer();
            // setdtr and setrts take their value from the one-byte buffer; only getcts is expected
            // to put a byte into the shared reply.
            active.handleMessage("rs232", "setdtr", new ByteBuffer(1), reply);
            active.handleMessage("rs232", "setrts", new ByteBuffer(0), reply);
            active.handleMessage("rs232", "getcts", new ByteBuffer(), reply);
            assertEquals(1, reply.getLength());
            try {
                // An unknown message name under the rs232 type must raise CommException.
                active.handleMessage("rs232", "setfoo", new ByteBuffer(), reply);
                fail("unknown rs232 message taken");
            } catch (CommException expected) {
            }
            activeConnector.disconnect(active);
            passiveConnector.disconnect(passive);
        } finally {
            activeConnector.destroy();
            passiveConnector.destroy();
        }
    }

    public void testMissingPortIsRefused() throws Exception {
        Connector connector = ConnectorCreator.createConnector("rs232a:" + portA_ + "-missing,9600");
        try {
            connector.connect(1000);
            fail("opened a port that does not exist");
        } catch (CommException expected) {
        } finally {
            connector.destroy();
        }
        Rs232Parameters rtsCts = new Rs232Parameters(9600, 8, 0, 1, Rs232Parameters.Rs232FlowControl.RS232_RTSCTS);
        Rs232Connection com2 = new Rs232Connection("com2", rtsCts);
        // The test expects the name com2 to map to the second Linux serial device.
        assertEquals("/dev/ttyS1", com2.getName());
        try {
            // Under RTS/CTS flow control the RTS line is not set by hand, so setRts must throw.
            com2.setRts(true);
            fail("RTS set under RTS/CTS flow control");
        } catch (CommException expected) {
        }
    }
}
