package com.alnolix.de.jcomm;

import com.alnolix.de.jlog.LogUtil;
import com.alnolix.de.jutils.ByteBuffer;

import java.text.DecimalFormat;
import java.util.Random;
import java.util.logging.Logger;

//------------------------------------------------------------------------------

/**
 *
 * A special class for performing error insertion tests.
 * This class takes a previously created connection and
 * performs a bit flip at random positions with a given
 * probability for error insertion, for test purposes.
 *
 * Commands on target "bitflip" are used to activate
 * and deactivate the bit-flipping.
 *
 */

public class BitFlipErrorConnection extends ConnectionDecorator
{

// do not flip the first byte
public final boolean DONT_FLIP_FIRST_BYTE = true;

protected Logger
    bitFlipLogger_ = Logger.getLogger("com.alnolix.de.jcomm.bitflip");


//------------------------------------------------------------------------------

/**
 * constructor.
 *
 * @param   connection  Connection which should be decorated
 *
 * @param   flipBitPerc chance of flipping a single bit
 *
 * @throws  CommException
 *
 */

public BitFlipErrorConnection (Connection connection, double flipBitPerc)
    throws CommException
{
    super(connection);  // throws CommException

    // Flipping is on from construction; a "bitflip"/"deactivate" message turns it off.
    active_ = true; // start doing bit flips

    // Only the upper bound is limited: values above 1 are capped at 1, which makes the expected
    // flips equal every bit of a block.
    if (flipBitPerc > 1)
        flipBitPerc = 1;
    chancePerBit_ = flipBitPerc;

    String flipString = "never";
    if (flipBitPerc != 0)
    {
        // Shown as "one in N", truncated toward zero; e.g. 0.001 gives "1000" and 0.3 gives "3".
        flipString = Long.toString((long)(1 / flipBitPerc));
    }

    decoratorName_ = "BitFlipErrorConnection"
        + " (" + getConnectionName()
        + ", " + flipString + ")";

    bitFlipLogger_.finest(
        "BitFlipErrorConnection: "
        + "Chance per Bit 1:" + flipString );
}
//------------------------------------------------------------------------------
/**
 * destructor.
 *
 */

public void destroy()
    throws CommException
{
    super.destroy();    // throws CommException
}
//------------------------------------------------------------------------------
/**
 * Handler for messages sent by peer.
 *
 */

protected synchronized void doHandleMessage (
    String target,
    String msg,
    ByteBuffer msgData,
    ByteBuffer resData
    )
    throws CommException
{
    // Only the target "bitflip" is handled (case-insensitive); messages for any other target are
    // ignored here without error.
    if (target.compareToIgnoreCase("bitflip") == 0)
    {
        if (msg.compareToIgnoreCase("activate") == 0)
        {
            active_ = true;
        }
        else
        if (msg.compareToIgnoreCase("deactivate") == 0)
        {
            active_ = false;
        }
        else
        {
            CommException e = new CommException(getName());
            e.appendInfo(
                "handleMessage(\""+ target +"\", \""+ msg +"\", ...)"
                +": command is invalid (not supported)"
            );
            throw e;
        }
    }
}
//------------------------------------------------------------------------------
/**
 * Write a block of data to the connection.
 * see: com.alnolix.de.jcomm.Connection
 */

protected int doWrite (byte[] dataIn)
    throws CommException
{
    if (!active_)
    {
        return super.doWrite(dataIn);
    }

    // Flips go into a copy so the caller's array is never altered by a write.
    byte[] data;
    data = new byte[dataIn.length];
    System.arraycopy(dataIn, 0, data, 0, dataIn.length);

    flipBits(data, data.length);

    return super.doWrite(data);
}
//------------------------------------------------------------------------------
/**
 * Read a block of data from the connection's read buffer.
 * see: com.alnolix.de.jcomm.Connection
 */

protected int doRead (byte[] data, int maxLength)
    throws CommException
{
    if (!active_)
    {
        return super.doRead(data, maxLength);
    }

    int length = super.doRead(data, maxLength);

    // On reads the flips land directly in the caller's array, limited to the bytes actually read.
    flipBits(data, length);

    return length;
}
//------------------------------------------------------------------------------
/**
 * Clear read buffer.
 * see: com.alnolix.de.jcomm.Connection
 */

protected void doClear()
    throws CommException
{
}
//------------------------------------------------------------------------------
/**
 * This functions causes a possible bit exchange for the given byte array.
 * The number of flipped bits is taken from numberOfBits(), the positions
 * of the flipped bits are chosen at random.
 */

protected synchronized void flipBits (byte[] data, int length)
{
    // Blocks of 0 or 1 byte get 0 flips, so nextInt(length) below is never called with 0.
    int numberOfFlips = numberOfBits(length);
    for (int i = 0; i < numberOfFlips; i++)
    {
        // Positions may repeat, so a second flip at the same bit undoes the first.
        int index = rand_.nextInt(length);
        bitFlipLogger_.finer("byte " + index + " of " + length);
        // Drawing byte 0 ends the whole loop, so a block can get fewer flips than numberOfFlips.
        if ((index == 0) && DONT_FLIP_FIRST_BYTE)
        {
            bitFlipLogger_.finer("wont flip first byte!");
            return; // not flipping any more bits
        }
        int bit = rand_.nextInt(8);
        bitFlipLogger_.finer("bit " + bit);

        byte oldByte = data[index];
        // XOR toggles exactly one bit; bit 7 flips the sign bit, and the cast keeps the result a
        // byte.
        data[index] ^= (byte)(1 << bit);
        bitFlipLogger_.info(
            "** BitFlip: "
            + "[Byte " + index + ", Bit " + bit + "] "
            + "0x" + LogUtil.getByteToHexStr(oldByte)
            + " --> "
            + "0x" + LogUtil.getByteToHexStr(data[index])
            + " [Flip " + (i+1) + "/" + numberOfFlips + "]");
    }
}
//------------------------------------------------------------------------------
/**
 * returns number of bits to be flipped in a block of the given length.
 * This is done by evaluating the probability-value chancePerBit_:
 *
 *   r = random number
 *   av = chancePerBit_ * bytes * 8 (average number of bit errors)
 *   bits = (int) (av * r + 1), if av > r (number of bit errors in this block)
 *
 * returns 0 if there is no error
 */

protected synchronized int numberOfBits(int bytes)
{
    // Worked example: chance 0.001 and 100 bytes give av = 0.8. With r = 0.5 the block gets
    // (int)(0.4 + 1) = 1 flip; with r = 0.9 it gets none. Below av = 1 a block is hit with
    // probability av; at av >= 1 it always gets at least one flip.
    double r = rand_.nextDouble();
    double av = chancePerBit_ * bytes * 8.0;
    int bits = 0;
    if (av > r)
    {
        bits = (int)(av * r + 1.0);
    }

    String info = "";
    DecimalFormat percent = new DecimalFormat("#.00 %");
    DecimalFormat num = new DecimalFormat("0.000");

    info += "Chance " + percent.format(chancePerBit_);
    info += ", r=" + percent.format(r);
    info += ", av:" + num.format(av);
    info += ", now:" + num.format(bits);

    // Applied after the log text is built, so the log shows the value before this override.
    if (bytes <= 1)
    {
        bits = 0;
    }

    // Only logs. With a chance of at most 1, av*r stays below bytes*8, so bits stays within
    // 0..bytes*8.
    if (bits < 0
        || bits > (bytes * 8.0))
    {
        bitFlipLogger_.warning("Bug in BitFlipErrorConnection, violated:"
            +" 0 <= "+ bits +" <= "+ (bytes * 8) );
    }

    bitFlipLogger_.finest(
        "BitFlip: " + bits + " Bits ["+ info +"]");
    return bits;
}
//------------------------------------------------------------------------------

private     double chancePerBit_;
private     boolean active_;
/**
 * One generator is shared by every instance, so all connections draw from a single sequence.
 */
protected static Random
    rand_ = new Random();

}

//------------------------------------------------------------------------------
