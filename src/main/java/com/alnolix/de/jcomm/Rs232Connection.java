/*
 * Wraps one serial port, opened through the gnu.io API, as a byte-stream connection for the base
 * class. The constructor only normalizes the port name and stores the parameters. doConnect opens
 * the port, applies the Rs232Parameters through useParameters and, unless it is a reset, blocks
 * until a first byte arrives and keeps that byte in readCache_. doConcreteRead empties that cache
 * before reading the port, and turns each tracked read timeout into a driver receive timeout
 * through setReceiveTimeout. Line control (DTR, RTS, CTS) is offered both as methods and as
 * handleMessage commands, and destroy closes the port through close.
 */
package com.alnolix.de.jcomm;

import com.alnolix.de.jbase.InvalidOperationException;
import com.alnolix.de.jlog.LogUtil;
import com.alnolix.de.jutils.ByteBuffer;
import com.alnolix.de.jutils.Timer;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.util.Enumeration;
import java.util.logging.Logger;

public class Rs232Connection extends ConcreteConnectionBase {
    /**
     * The argument is normalized rather than kept: an empty name gets a default for the OS, and
     * COMn names are mapped to Linux device nodes. getName() reports the normalized name.
     */
    public Rs232Connection(final String portName, final Rs232Parameters rs232Params) throws CommException {
        super(3600000L, 
                60000L,
                3600000L, 
                60000L, 
                "com.alnolix.de.jcomm.io.rs232");
        portName_ = portName;
        parameters_ = rs232Params;
        readCache_ = new ByteBuffer();
        timerRxTo_ = null;
        lastRxTo_ = -1;
        readClosedByPeer_ = false;
        writeClosedByPeer_ = false;
        // The OS name is lowercased once and defaults to empty. On an OS that is neither Windows
        // nor Linux, an empty port name stays empty and the COM mapping below is skipped.
        String osName = System.getProperty("os.name", "").toLowerCase();
        if (portName_.length() == 0) {
            if (osName.startsWith("windows"))
                portName_ = "COM1";
            else if (osName.startsWith("linux"))
                portName_ = "/dev/ttyS0";
        }
        // Only an all-lowercase "com" prefix is uppercased. A mixed-case name such as "Com3" keeps
        // its case and so fails the "COM" test below.
        if (portName_.startsWith("com"))
            portName_ = portName_.toUpperCase();
        // On Linux, COMn counts from 1 and /dev/ttySn from 0, so "COM3" becomes "/dev/ttyS2".
        // Names whose fourth character is '0' are left unchanged.
        if (portName_.startsWith("COM") && (portName_.length() >= 4)
                && (portName_.charAt(3) != '0') && osName.startsWith("linux")) {
            String portNumString = portName_.substring(3, portName_
                    .length()).trim();
            int portNum;
            try {
                // Integer.decode also accepts a sign or a hex or octal prefix. A non-numeric
                // suffix becomes a CommException named after the still unmapped "COM..." name,
                // because portName_ is reassigned only after parsing.
                portNum = Integer.decode(portNumString).intValue();
            } catch (NumberFormatException nfe) {
                throw new CommException(nfe, getName());
            }
            portName_ = "/dev/ttyS";
            portName_ += Integer.toString(portNum - 1);
        }
    }

    /**
     * Closes the serial port before the base class tears down its own state.
     */
    public void destroy() throws CommException {
        rs232Logger_.finer("Closing Rs232 connection...");
        close();
        super.destroy();
    }

    /**
     * Does nothing if doConnect never stored a port. port_ keeps its reference after closing.
     */
    protected void close() {
        if (port_ != null) {
            rs232Logger_.finer("Closing Serial port...");
            port_.close();
        }
    }

    /**
     * Maps a read timeout in ms onto the driver's receive timeout. Both 0 and 4294967295 disable
     * it. Other values are clamped to int, halved, reduced by 100 ms, rounded down to a multiple
     * of 100 and raised to at least 100. For example, 5000 gives 2500 and then 2400; 1050 gives
     * 525, 425 and then 400; 150 gives 75, then 1, then 0, then 100.
     */
    protected void setReceiveTimeout(final long timeout) throws CommException {
        if (timeout == 0) {
            port_.disableReceiveTimeout();
            // Resetting lastRxTo_ to -1 makes the next finite timeout enable the driver timeout
            // again, even if it equals the value set before disabling.
            lastRxTo_ = -1;
            rs232Logger_
                    .finest("Zero timeout, disabling receive timeout");
        } else if (timeout == 4294967295L) {
            port_.disableReceiveTimeout();
            lastRxTo_ = -1;
            rs232Logger_
                    .finest("Infinite timeout, disabling receive timeout");
        } else {
            int intTimeout;
            if (timeout > Integer.MAX_VALUE) {
                intTimeout = Integer.MAX_VALUE;
                rs232Logger_.warning("Long timeout " + timeout
                        + " truncated to Int timeout " + intTimeout);
            } else {
                intTimeout = (int) timeout;
            }
            int chosenTimeout = intTimeout / 2;
            if (chosenTimeout > 100)
                chosenTimeout -= 100;
            else
                chosenTimeout = 1;
            chosenTimeout = (chosenTimeout / 100) * 100;
            if (chosenTimeout < 100)
                chosenTimeout = 100;
            try {
                // lastRxTo_ holds the value last given to the driver, so repeated reads with the
                // same timeout skip the enableReceiveTimeout call.
                if (chosenTimeout != lastRxTo_) {
                    lastRxTo_ = chosenTimeout;
                    rs232Logger_
                            .finest("Setting serial port receive timeout : "
                                    + chosenTimeout + "ms");
                    port_.enableReceiveTimeout(chosenTimeout);
                    // A driver may accept the call without turning the timeout on. That case is
                    // raised as an UnsupportedCommOperationException so it is wrapped the same way
                    // as a direct failure.
                    if (!port_.isReceiveTimeoutEnabled()) {
                        throw new UnsupportedCommOperationException(
                                "Receive Timeout not enabled after port_.enableReceiveTimeout()!");
                    }
                }
            } catch (UnsupportedCommOperationException ucoe) {
                rs232Logger_.finest("chaining UnsupportedCommOperationException: "
                        + ucoe);
                throw new CommException(ucoe, getName());
            }
        }
    }

    /**
     * Fills data from index 0 and returns how many bytes were stored. The count is below length on
     * timeout, or when the peer closes after some bytes. Bytes in readCache_ come first; the port
     * is then read in a loop until length is reached, timeouts.isTimedout() turns true, or read
     * returns -1.
     */
    protected int doConcreteRead(final byte[] data, final int length)
            throws CommException {
        // End of stream is sticky: once a read returned -1, every later call fails at once without
        // touching the port.
        if (readClosedByPeer_) {
            CommException e = new ConnectionClosedByPeerException(getName());
            e.appendInfo("read already closed by peer in previous call");
            throw (e);
        }
        int received = 0;
        int readReturn;
        int mustReceive;
        ConnectionTimeoutsAuto timeouts = new ConnectionTimeoutsAuto(
                getTotalReadTimeout(), getByteReadTimeout());
        // Cached bytes are copied to the front of data and removed from the cache. If they cover
        // the whole request, the port is not read at all.
        if (readCache_.getLength() > 0) {
            rs232Logger_.finest("doConcreteRead(" + length + "): "
                    + readCache_.getLength() + " cached");
            mustReceive = readCache_.getLength();
            if (mustReceive > length)
                mustReceive = length;
            System.arraycopy(readCache_.getArray(), 0, data, 0, mustReceive);
            readCache_.remove(0, mustReceive);
            if (mustReceive >= length)
                return mustReceive;
            received = mustReceive;
            mustReceive = 0;
        }
        try {
            do {
                mustReceive = length - received;
                // With a zero timeout the loop never blocks. If the stream reports no available
                // bytes, it returns whatever the cache supplied, which may be 0.
                if (timeouts.isZero()
                        && (port_.getInputStream().available() == 0)) {
                    rs232Logger_
                            .finest("Zero timeout, no data available");
                    return received;
                } else {
                    long curTimeout = timeouts.getCurrentTimeout();
                    // Timeouts above 20000 ms are capped at 19600 ms for one read call, and
                    // setReceiveTimeout then sets 9700 ms (19600 / 2 - 100). The loop repeats
                    // while timeouts.isTimedout() is false, so the cap limits a single read, not
                    // the loop.
                    if (curTimeout > 20000)
                    {
                    	rs232Logger_.finest("limiting long timeout " + 
                    			curTimeout + " ms to 2 * " + ((10000 / 100) * 98) + " ms");
                    	curTimeout = 2 * ((10000 / 100) * 98);
                    }
                    setReceiveTimeout(curTimeout);
                    readReturn = port_.getInputStream().read(
                            data, received, mustReceive);
                    // read returns -1 at end of stream, 0 when the receive timeout expired with
                    // nothing received, or else the count read, which may be less than requested.
                    switch (readReturn) {
                    case -1:
                        readClosedByPeer_ = true;
                        break;
                    case 0:
                        if (received > 0) {
                            rs232Logger_
                                    .finest("Intercharacter timeout ("
                                            + getByteReadTimeout()
                                            + " ms) while reading, might be Ok. Returning "
                                            + received
                                            + " bytes read so far");
                        }
                        break;
                    default:
                        received += readReturn;
                        if (received < length) {
                            rs232Logger_
                                    .finest("Read only "
                                            + readReturn
                                            + " byte(s) out of "
                                            + mustReceive
                                            + " requested, will try to loop");
                        }
                        break;
                    }
                    // The timeout tracker is updated only when another pass may follow, and it is
                    // told whether this read produced bytes.
                    if ((!readClosedByPeer_) && (received < length)) {
                        timeouts.updateCurrentTimeout(readReturn > 0);
                    }
                }
            } while ((!readClosedByPeer_) && (!timeouts.isTimedout())
                    && (received < length));
        } catch (IOException e) {
            rs232Logger_.finest("chaining IOException: " + e);
            throw new CommException(e, getName());
        }
        // A close by the peer is an error only if no byte at all was delivered, cache included.
        // Otherwise the partial data is returned and the next call throws.
        if (readClosedByPeer_) {
            if (received <= 0) {
                CommException ex = new ConnectionClosedByPeerException(
                        getName());
                ex.appendInfo("port_.read() = -1");
                throw (ex);
            } else {
                rs232Logger_
                        .finest("Connection closed by peer while reading! Returning "
                                + received + " bytes read so far anyway");
            }
        }
        return received;
    }

    /**
     * Writes the whole array in one stream call and reports data.length. An IOException becomes a
     * CommException, and no partial count is returned.
     */
    protected int doConcreteWrite(final byte[] data) throws CommException {
        int totalBytesWritten = 0;
        try {
            port_.getOutputStream().write(data);
            totalBytesWritten += data.length;
        } catch (IOException e) {
            rs232Logger_.finest("chaining IOException: " + e);
            throw new CommException(e, getName());
        }
        return totalBytesWritten;
    }

    public String getName() {
        return portName_;
    }

    /**
     * Translates Rs232Parameters into gnu.io constants and applies them to the open port, so port_
     * must be set. Values matched by no switch keep the defaults of 8 data bits, 1 stop bit, no
     * parity and no flow control; for example, 9 data bits configure 8.
     */
    protected void useParameters(final Rs232Parameters params)
            throws CommException {
        final int speed = params.getSpeed();
        int dataBits = SerialPort.DATABITS_8;
        int stopBits = SerialPort.STOPBITS_1;
        int parity = SerialPort.PARITY_NONE;
        int flowCtrl = SerialPort.FLOWCONTROL_NONE;
        switch (params.getDataBits()) {
        case 5:
            dataBits = SerialPort.DATABITS_5;
            break;
        case 6:
            dataBits = SerialPort.DATABITS_6;
            break;
        case 7:
            dataBits = SerialPort.DATABITS_7;
            break;
        case 8:
            dataBits = SerialPort.DATABITS_8;
            break;
        }
        switch (params.getStopBits()) {
        case Rs232Parameters.Rs232StopBits.RS232_STOP1:
            stopBits = SerialPort.STOPBITS_1;
            break;
        case Rs232Parameters.Rs232StopBits.RS232_STOP2:
            stopBits = SerialPort.STOPBITS_2;
            break;
        }
        switch (params.getParity()) {
        case Rs232Parameters.Rs232Parity.RS232_NO_PARITY:
            parity = SerialPort.PARITY_NONE;
            break;
        case Rs232Parameters.Rs232Parity.RS232_EVEN_PARITY:
            parity = SerialPort.PARITY_EVEN;
            break;
        case Rs232Parameters.Rs232Parity.RS232_ODD_PARITY:
            parity = SerialPort.PARITY_ODD;
            break;
        }
        switch (params.getFlowControl()) {
        case Rs232Parameters.Rs232FlowControl.RS232_NO_FLOWCONTROL:
            flowCtrl = SerialPort.FLOWCONTROL_NONE;
            break;
        // XON/XOFF and RTS/CTS are each enabled for both directions by OR-ing the input and output
        // flags.
        case Rs232Parameters.Rs232FlowControl.RS232_XONXOFF:
            flowCtrl = SerialPort.FLOWCONTROL_XONXOFF_OUT
                    | SerialPort.FLOWCONTROL_XONXOFF_IN;
            break;
        case Rs232Parameters.Rs232FlowControl.RS232_RTSCTS:
            flowCtrl = SerialPort.FLOWCONTROL_RTSCTS_OUT
                    | SerialPort.FLOWCONTROL_RTSCTS_IN;
            break;
        }
        try {
            port_.setSerialPortParams(speed, dataBits, stopBits, parity);
            port_.setFlowControlMode(flowCtrl);
        } catch (UnsupportedCommOperationException ucoe) {
            rs232Logger_.finest("chaining UnsupportedCommOperationException: "
                    + ucoe);
            throw new CommException(ucoe, getName());
        }
        rs232Logger_.finest("Rs232 port (" + getName()
                + ") configured with " + params);
    }

    /**
     * Stores the new parameters and applies them at once only while the port is open; otherwise
     * doConnect applies them on the next connect. Returns the previous parameters.
     */
    public Rs232Parameters setParameters(final Rs232Parameters params)
            throws CommException {
        Rs232Parameters oldParams = getParameters();
        parameters_ = params;
        if (port_ != null) {
            useParameters(parameters_);
        }
        return oldParams;
    }

    public Rs232Parameters getParameters() {
        return parameters_;
    }

    /**
     * Returns false rather than failing when the port is not open.
     */
    public boolean getCts() throws CommException {
        if (port_ != null) {
            return port_.isCTS();
        } else {
            return false;
        }
    }

    /**
     * Silently ignored before the port is open.
     */
    public void setDtr(final boolean val) throws CommException {
        if (port_ != null) {
            port_.setDTR(val);
        }
    }

    /**
     * Rejects the call whenever the stored parameters select RTS/CTS, even if no port is open,
     * because RTS then belongs to hardware flow control.
     */
    public void setRts(final boolean val) throws CommException {
        if (getParameters().getFlowControl() == Rs232Parameters.Rs232FlowControl.RS232_RTSCTS) {
            InvalidOperationException e = new InvalidOperationException();
            e.appendInfo("You can't set RTS explicitely while using RTS/CTS flow control");
            throw (new CommException(e, getName()));
        }
        if (port_ != null) {
            port_.setRTS(val);
        }
    }

    /**
     * The base class handles the message first. Only subsystem "rs232" (any case) is handled here;
     * any other subsystem returns without error. Commands are also compared case-insensitively.
     */
    public void handleMessage(final String subSystem, final String command,
            final ByteBuffer inBuffer, final ByteBuffer outBuffer)
            throws CommException {
        super.handleMessage(subSystem, command, inBuffer, outBuffer);
        if (subSystem.compareToIgnoreCase("rs232") == 0) {
            rs232Logger_.finest("rs232 handleMessage(\"" + subSystem
                    + "\", \"" + command + "\", ...)");
            if (command.compareToIgnoreCase("setdtr") == 0) {
                // Only the first input byte is read. It is signed, so 0x01 to 0x7F mean true, and
                // 0 or 0x80 to 0xFF mean false.
                if (inBuffer.getArray()[0] > 0) {
                    setDtr(true);
                } else {
                    setDtr(false);
                }
            } else if (command.compareToIgnoreCase("setrts") == 0) {
                if (inBuffer.getArray()[0] > 0) {
                    setRts(true);
                } else {
                    setRts(false);
                }
            } else if (command.compareToIgnoreCase("getcts") == 0) {
                // The reply is a single byte: 1 when CTS is set, and 0 when it is not or the port
                // is closed.
                outBuffer.clear();
                if (getCts() == true) {
                    outBuffer.append((byte) 1);
                } else {
                    outBuffer.append((byte) 0);
                }
            } else {
                CommException ex = new CommException(getName());
                ex.appendInfo("handleMessage(\"" + subSystem + "\", \""
                        + command
                        + "\", ...): command is invalid (not supported)");
                throw (ex);
            }
        }
    }

    /**
     * Reports type "rs232", the normalized port name and an empty address. extra is left
     * unchanged.
     */
    public void getNetworkInfo(final StringBuffer type,
            final StringBuffer name, final StringBuffer address,
            final StringBuffer extra) throws CommException {
        type.replace(0, type.length(), "rs232");
        name.replace(0, name.length(), getName());
        address.replace(0, address.length(), "");
    }

    /**
     * Opens the named serial port and configures it. When isReset is false, it then waits up to
     * timeout ms for one incoming byte and fails with ConnectTimeoutException if none comes. That
     * byte is kept in readCache_, so the first doConcreteRead returns it.
     */
    public void doConnect(final long timeout, final boolean isReset)
            throws CommException {
        rs232Logger_.finest("Trying to open Rs232 port (" + getName()
                + ") with " + getParameters());
        CommPortIdentifier portId = null;
        try {
            portId = CommPortIdentifier.getPortIdentifier(getName());
        } catch (NoSuchPortException nspe) {
            // For an unknown name, every serial port the library enumerates is listed in a warning
            // to show the valid names. An empty list points at the library setup instead.
            String availablePorts = new String();
            for (final Enumeration portList = CommPortIdentifier
                    .getPortIdentifiers(); portList.hasMoreElements();) {
                final CommPortIdentifier currPortId = (CommPortIdentifier) portList
                        .nextElement();
                if (currPortId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                    if (availablePorts.length() > 0) {
                        availablePorts += ", ";
                    }
                    availablePorts += currPortId.getName();
                }
            }
            if (availablePorts.length() == 0) {
                rs232Logger_
                        .warning("Could not list available COM ports. The javax.comm package is possibly not configured properly?");
            } else {
                rs232Logger_.warning("No such COM port `" + getName()
                        + "'. " + "Available COM ports are: "
                        + availablePorts);
            }
            rs232Logger_.finest("chaining NoSuchPortException: " + nspe);
            throw new CommException(nspe, getName());
        }
        try {
            // Waits up to 1000 ms for another owner to release the port. "jcomm.rs232" is the
            // owner name recorded for this open.
            final CommPort commPort = portId.open("jcomm.rs232", 1000);
            port_ = (SerialPort) commPort;
        } catch (PortInUseException puie) {
            rs232Logger_.warning("COM port `" + getName()
                    + "' already in use");
            throw new CommException(puie, getName());
        }
        rs232Logger_.finest("Ok, Rs232 port (" + getName()
                + ") opened!");
        useParameters(getParameters());
        if (!isReset) {
            rs232Logger_
                    .finest("Rs232 connection now active. Waiting for incoming data for "
                            + timeout + " ms...");
            int bytesRead = 0;
            final byte buffer[] = new byte[1];
            final long oldByteReadTimeout = getByteReadTimeout();
            final long oldTotalReadTimeout = getTotalReadTimeout();
            // Both read timeouts are set to timeout for this single read and restored in finally,
            // so later reads use the normal values even if doRead throws.
            setReadTimeouts(timeout, timeout);
            try {
                bytesRead = doRead(buffer, 1);
            }finally {
                setReadTimeouts(oldTotalReadTimeout, oldByteReadTimeout);
            }
            if (bytesRead != 1) {
                rs232Logger_.finest("throwing new ConnectTimeoutException");
                final ConnectTimeoutException cte = new ConnectTimeoutException(
                        getName());
                cte.appendInfo("Timeout " + timeout + " ms");
                throw (cte);
            } else {
                rs232Logger_
                        .finest("Ok, bytes available for reading on serial port! (starting with 0x"
                                        + LogUtil.getByteToHexStr(buffer[0]) + " ...)");
                // The byte is cached rather than dropped, so the caller's first read still
                // receives it.
                readCache_.append(buffer[0]);
            }
        }
    }

    public SerialPort getPort() {
        return port_;
    }

    public final boolean ENABLE_RECEIVE_TIMEOUT_PRECISION_LOGGING = false;
    protected String portName_;
    protected Logger rs232Logger_ = Logger
            .getLogger("com.alnolix.de.jcomm.rs232");
    protected Rs232Parameters parameters_;
    /**
     * Null until doConnect opens the port. The line-control methods check it, while reads, writes
     * and setReceiveTimeout assume it is set.
     */
    protected SerialPort port_ = null;
    /**
     * Bytes already taken from the port but not yet returned to a caller. doConcreteRead serves
     * them first.
     */
    protected ByteBuffer readCache_;
    protected Timer timerRxTo_;
    /**
     * Receive timeout in ms last given to the driver, or -1 when it is disabled or not yet set.
     */
    protected int lastRxTo_;
    /**
     * Set when the port stream reported end of stream and never cleared, so the connection stays
     * unreadable afterwards.
     */
    protected boolean readClosedByPeer_;
    protected boolean writeClosedByPeer_;
}
