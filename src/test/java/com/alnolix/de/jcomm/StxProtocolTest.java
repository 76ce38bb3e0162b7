/*
 * Tests the STX framing protocol, and the LDP and serial MSA layers built on it, over a loopback
 * TCP pair whose two ends get 3000 ms and 500 ms read timeouts in setUp. Protocol connections wrap
 * the raw ends, and raw reads on the other end show the exact bytes on the line as hex text.
 * checkExchange writes in a background thread, because a write with acknowledgement waits for the
 * reader's ACK, and checks that the reader gets the same payload. The tests cover the escape
 * modes, LRC and NAK retries, SOH/ENQ start-up, MSA addressing and its hscprot messages.
 */
package com.alnolix.de.jcomm;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import com.alnolix.de.jutils.ByteBuffer;

import junit.framework.TestCase;

public class StxProtocolTest extends TestCase {
    /**
     * Contains 0x10, 0x03 and 0x02, the DLE, ETX and STX codes, so every escape mode has bytes to
     * escape inside the payload.
     */
    static final byte[] PAYLOAD = {0x41, 0x10, 0x03, 0x02, 0x01, 0x42};
    TcpPair pair_;

    protected void setUp() throws Exception {
        pair_ = new TcpPair();
        pair_.active_.setReadTimeouts(3000, 500);
        pair_.passive_.setReadTimeouts(3000, 500);
    }

    protected void tearDown() throws Exception {
        pair_.close();
    }

    static StxProtocolParameters params(int sync, int dle, int retries, boolean ack, int policy) {
        // Fixes the third argument to true and the fifth to 0; only sync mode, DLE mode, retries,
        // ACK and policy vary between tests.
        return new StxProtocolParameters(sync, dle, true, retries, 0, ack, policy);
    }

    /** What the writer writes (in its own thread, as it waits for the ACK), the reader reads. */
    static void checkExchange(final Connection writer, Connection reader) throws Exception {
        Future<Integer> written = TcpPair.background(() -> writer.write(PAYLOAD));
        byte[] buffer = new byte[64];
        // n is the payload length after the frame around it is removed.
        int n = reader.read(buffer, 64);
        // Waits at most ten seconds for the writer, whose write returns the payload length once it
        // is done.
        assertEquals(PAYLOAD.length, written.get(10, TimeUnit.SECONDS).intValue());
        assertTrue(new ByteBuffer(buffer, 0, n).equals(PAYLOAD));
    }

    static String rawRead(Connection raw) throws CommException {
        ByteBuffer bytes = new ByteBuffer();
        // Collects up to 64 raw bytes and returns them as upper-case hex text.
        raw.read(bytes, 64, 2000, 200);
        return bytes.getAhexString();
    }

    public void testFramesInEachDleModeWithLrcAndAck() throws Exception {
        // Each of the three DLE modes is paired with each of the two policies, and every
        // combination gets fresh wrappers on the same raw ends and exchanges one frame each way.
        for (int dle = 0; dle <= 2; dle++) {
            for (int policy = 0; policy <= 1; policy++) {
                StxProtocolConnection a = new StxProtocolConnection(pair_.active_, params(2, dle, 0, true, policy));
                StxProtocolConnection b = new StxProtocolConnection(pair_.passive_, params(2, dle, 0, true, policy));
                a.establish();
                b.establish();
                checkExchange(a, b);
                checkExchange(b, a);
            }
        }
        // the frames on the line, without ACK
        StxProtocolConnection dle0 = new StxProtocolConnection(pair_.active_, params(2, 0, 0, false, 0));
        dle0.establish();
        dle0.write(PAYLOAD);
        // DLE mode 0 sends 10 02, then the payload with its 10 doubled, then 10 03, then the LRC
        // 10, which is the XOR of the six payload bytes and ETX: 41^10^03^02^01^42^03 = 10.
        assertEquals("1002411010030201421003" + "10", rawRead(pair_.passive_));
        StxProtocolConnection dle2 = new StxProtocolConnection(pair_.active_, params(2, 2, 0, false, 0));
        dle2.establish();
        dle2.write(PAYLOAD);
        // DLE mode 2 starts with a bare 02; 10 and 03 in the payload become 10 90 and 10 83 (the
        // byte plus 0x80), 02 stays as is, and the same LRC 10 follows the 03.
        assertEquals("024110901083020142" + "03" + "10", rawRead(pair_.passive_));
    }

    public void testBadLrcIsNakedAndRetriesEnd() throws Exception {
        StxProtocolConnection reader = new StxProtocolConnection(pair_.active_, params(2, 1, 0, true, 0));
        reader.establish();
        // Two frames with wrong LRCs: for 41 42 03 the XOR is 00, so 01 and 02 are both bad and
        // each is answered with NAK 15.
        pair_.passive_.write(ByteBuffer.createFromAhex("0241420301" + "0241420302"));
        // The read blocks until a good frame comes, so it runs in the background.
        Future<Integer> read = TcpPair.background(() -> reader.read(new byte[8], 8));
        assertEquals("1515", rawRead(pair_.passive_));
        // The correct LRC 00 lets the read return the two payload bytes, which the reader then
        // acknowledges with 06.
        pair_.passive_.write(ByteBuffer.createFromAhex("0241420300"));
        assertEquals(2, read.get(10, TimeUnit.SECONDS).intValue());
        assertEquals("06", rawRead(pair_.passive_));

        // retries 1 allows one repeat: frame 02 41 03 42 (LRC 41^03 = 42) goes out twice, and
        // after the second NAK write gives up and returns 0.
        StxProtocolConnection writer = new StxProtocolConnection(pair_.active_, params(2, 1, 1, true, 0));
        writer.establish();
        Future<Integer> written = TcpPair.background(() -> writer.write(new byte[] {0x41}));
        assertEquals("02410342", rawRead(pair_.passive_));
        pair_.passive_.write(StxProtocolConnection.NAK);
        assertEquals("02410342", rawRead(pair_.passive_));
        pair_.passive_.write(StxProtocolConnection.NAK);
        assertEquals(0, written.get(10, TimeUnit.SECONDS).intValue());

        // no answer at all: the frame delay grows from zero
        StxProtocolConnection unanswered = new StxProtocolConnection(pair_.active_, params(2, 1, 0, true, 0));
        unanswered.getParameters().setAutoDelayIncrease(true);
        unanswered.establish();
        // Shorter raw timeouts keep the wait for the missing ACK short.
        pair_.active_.setReadTimeouts(300, 100);
        assertEquals(0, unanswered.write(new byte[] {0x41}));
        // A single unanswered frame is expected to raise the minimum frame delay to 50.
        assertEquals(50, unanswered.getParameters().getMinFrameDelay());
    }

    public void testSohEnqSynchronisationBetweenActiveAndPassive() throws Exception {
        // Sync mode 0 on the active side and 1 on the passive side; the passive establish waits
        // for the active one, so it runs in the background.
        StxProtocolConnection active = new StxProtocolConnection(pair_.active_, params(0, 0, 0, true, 0));
        final StxProtocolConnection passive = new StxProtocolConnection(pair_.passive_, params(1, 0, 0, true, 0));
        Future<Object> waiting = TcpPair.background(() -> { passive.establish(); return null; });
        active.establish();
        waiting.get(10, TimeUnit.SECONDS);
        checkExchange(active, passive);
        checkExchange(passive, active);
    }

    public void testLdpBothWays() throws Exception {
        // The boolean picks the active or the passive role; the active side's name lists the
        // settings it uses.
        LdpProtocolConnection active = new LdpProtocolConnection(pair_.active_, true);
        final LdpProtocolConnection passive = new LdpProtocolConnection(pair_.passive_, false);
        Future<Object> waiting = TcpPair.background(() -> { passive.establish(); return null; });
        active.establish();
        waiting.get(10, TimeUnit.SECONDS);
        checkExchange(active, passive);
        checkExchange(passive, active);
        assertTrue(active.getName(), active.getName().startsWith("LdpProtocolConnection(ActiveSOHENQ, iDLE, LRC"));
    }

    public void testSerialMsaAddressAndHscprot() throws Exception {
        // The simulated device uses DLE mode 2, no ACK and policy 1, with the third parameter
        // false.
        final StxProtocolConnection device = new StxProtocolConnection(pair_.passive_, new StxProtocolParameters(2, 2, false, 0, 0, false, 1));
        SerialMsaProtocolConnection msa = new SerialMsaProtocolConnection(pair_.active_, (byte) 0x5C);
        device.establish();
        // the device answers the empty frame with its address and NAK
        Future<Integer> answered = TcpPair.background(() -> {
            device.read(new byte[8], 8);
            return device.write(new byte[] {0x5C, 0x15});
        });
        msa.establish();
        assertEquals(2, answered.get(10, TimeUnit.SECONDS).intValue());

        ByteBuffer reply = new ByteBuffer();
        // The address message switches the outgoing address to 0x21 and echoes it in the reply.
        msa.handleMessage("hscprot", "address 0x21", null, reply);
        assertEquals("0x21", new String(reply.getArray()));
        msa.write("cmd".getBytes());
        byte[] buffer = new byte[16];
        // The device sees the address byte 0x21, which is '!', in front of the command.
        assertEquals("!cmd", new String(buffer, 0, device.read(buffer, 16)));
        // A reply carries the current address and then 06; msa.read strips both and returns ok.
        device.write(new byte[] {0x21, 0x06, 'o', 'k'});
        assertEquals("ok", new String(buffer, 0, msa.read(buffer, 16)));
        // Address 0x22 differs from 0x21, so the read throws with the info wrong address.
        device.write(new byte[] {0x22, 0x06, 'o', 'k'});
        try {
            msa.read(buffer, 16);
            fail("frame of another address taken");
        } catch (ProtocolViolatedException expected) {
            assertEquals("wrong address", expected.getInfo());
        }
        try {
            msa.handleMessage("hscprot", "reset", null, reply);
            fail("unknown hscprot message taken");
        } catch (CommException expected) {
        }
    }
}
