/*
 * Holds one serial-port setting (baud rate, data bits, parity, stop bits and flow control) and
 * checks it once, when it is built. The constructor stores the five ints and then walks nested
 * switches in that order. The first bad value it finds is wrapped in an InvalidValueException
 * inside a CommException, so an invalid object is never returned. The nested classes hold the int
 * codes that the switches and toString compare against. toString turns these codes back into a
 * short line such as "9600 8 N 1".
 */
package com.alnolix.de.jcomm;

import com.alnolix.de.jbase.InvalidValueException;

public class Rs232Parameters {
    /**
     * Parity codes; zero means no parity.
     */
    public class Rs232Parity {
        public static final int RS232_NO_PARITY = 0;
        public static final int RS232_EVEN_PARITY = 1;
        public static final int RS232_ODD_PARITY = 2;
    }

    /**
     * Stop bit codes are the stop bit counts themselves.
     */
    public class Rs232StopBits {
        public static final int RS232_STOP1 = 1;
        public static final int RS232_STOP2 = 2;
    }

    /**
     * Flow control codes; zero means none, and the other two pick software or hardware
     * handshaking.
     */
    public class Rs232FlowControl {
        public static final int RS232_NO_FLOWCONTROL = 0;
        public static final int RS232_XONXOFF = 1;
        public static final int RS232_RTSCTS = 2;
    }

    /**
     * Fields are set before the checks because the switches read them back through the getters.
     */
    public Rs232Parameters(final int speed, final int dataBits,
            final int parity, final int stopBits, final int flowControl)
            throws CommException {
        speed_ = speed;
        dataBits_ = dataBits;
        parity_ = parity;
        stopBits_ = stopBits;
        flowControl_ = flowControl;
        // Only the listed rates pass, so 14400, for example, throws with "RS232 baud rate" and
        // "14400". Each accepted group falls into the next switch, so a failure names only the
        // first bad value. A speed of 9600 with 9 data bits reports "RS232 data bits/byte" and "9"
        // without looking at parity at all.
        switch (getSpeed()) {
        case 300:
        case 600:
        case 1200:
        case 2400:
        case 4800:
        case 9600:
        case 19200:
        case 38400:
        case 57600:
        case 115200:
        case 230400:
            switch (getDataBits()) {
            case 5:
            case 6:
            case 7:
            case 8:
                switch (getParity()) {
                case Rs232Parity.RS232_NO_PARITY:
                case Rs232Parity.RS232_EVEN_PARITY:
                case Rs232Parity.RS232_ODD_PARITY:
                    switch (getStopBits()) {
                    case Rs232StopBits.RS232_STOP1:
                    case Rs232StopBits.RS232_STOP2:
                        switch (getFlowControl()) {
                        case Rs232FlowControl.RS232_NO_FLOWCONTROL:
                        case Rs232FlowControl.RS232_XONXOFF:
                        case Rs232FlowControl.RS232_RTSCTS:
                            // This is the only normal exit. Each inner switch either returns here
                            // or throws, so no valid case falls through into an outer default.
                            return;
                        default: {
                            // The cause carries the field name and the rejected value as text.
                            InvalidValueException ive = new InvalidValueException(
                                    "RS232 flow control", Integer
                                            .toString(getFlowControl()));
                            throw (new CommException(ive, ""));
                        }
                        }
                    default: {
                        InvalidValueException ive = new InvalidValueException(
                                "RS232 stop bits", Integer
                                        .toString(getStopBits()));
                        throw (new CommException(ive, ""));
                    }
                    }
                default: {
                    InvalidValueException ive = new InvalidValueException(
                            "RS232 parity", Integer.toString(getParity()));
                    throw (new CommException(ive, ""));
                }
                }
            default: {
                InvalidValueException ive = new InvalidValueException(
                        "RS232 data bits/byte", Integer.toString(getDataBits()));
                throw (new CommException(ive, ""));
            }
            }
        default: {
            InvalidValueException ive = new InvalidValueException(
                    "RS232 baud rate", Integer.toString(getSpeed()));
            throw (new CommException(ive, ""));
        }
        }
    }

    /**
     * For 19200 baud, 7 data bits, even parity, 2 stop bits and RTS/CTS this gives
     * "Rs232Parameters: 19200 7 E 2 RTS/CTS".
     */
    public String toString() {
        String val = "Rs232Parameters: " + Integer.toString(getSpeed());
        val += " ";
        val += Integer.toString(getDataBits());
        val += " ";
        switch (getParity()) {
        case Rs232Parity.RS232_NO_PARITY:
            val += "N";
            break;
        case Rs232Parity.RS232_EVEN_PARITY:
            val += "E";
            break;
        case Rs232Parity.RS232_ODD_PARITY:
            val += "O";
            break;
        // The constructor rejects codes outside the listed ones, so these unknown branches only
        // show up if the protected fields are changed after construction.
        default:
            val += "unknown parity";
        }
        val += " ";
        switch (getStopBits()) {
        case Rs232StopBits.RS232_STOP1:
            val += "1";
            break;
        case Rs232StopBits.RS232_STOP2:
            val += "2";
            break;
        default:
            val += "unknown stop bits";
        }
        val += " ";
        switch (getFlowControl()) {
        case Rs232FlowControl.RS232_NO_FLOWCONTROL:
            val += "no flow control";
            break;
        case Rs232FlowControl.RS232_XONXOFF:
            val += "XON/XOFF";
            break;
        case Rs232FlowControl.RS232_RTSCTS:
            val += "RTS/CTS";
            break;
        default:
            val += "unknown flow control";
        }
        return val;
    }

    public int getSpeed() {
        return speed_;
    }

    public int getDataBits() {
        return dataBits_;
    }

    public int getParity() {
        return parity_;
    }

    public int getStopBits() {
        return stopBits_;
    }

    public int getFlowControl() {
        return flowControl_;
    }

    /**
     * These fields are protected and have no setters here; they hold the values the constructor
     * checked.
     */
    protected int speed_;

    protected int dataBits_;

    protected int parity_;

    protected int stopBits_;

    protected int flowControl_;
}
