package com.alnolix.de.jcomm;

import com.alnolix.de.jbase.InvalidValueException;
import com.alnolix.de.jbase.NotImplementedException;

import java.util.logging.Logger;

/**
 * A "static" Connector factory class.
 * 
 * @exception  UnidentifiedConnectorException the connector specification is unrecognized.
 *
 **/
public class ConnectorCreator {
    /**
     * factory function: use the connector description to create the
     * appropriate connector instance. 
     * 
     * @return   a newly created Connector object, not bound to any
     *           local or remote network address. 
     * 
     * @param connectorId  identifiers a connector. The identifier must 
     *           be recognized (matched) by the underlying connector 
     *           object family: RS232Connector, ModemConnector, 
     *           CapiConnector or PadConnector.
     * 
     **/
    static public Connector createConnector(String connectorId) 
	throws CommException {
	// Parses an id of the form TYPE, then 'a' (active) or 'p' (passive), then ':' and params. For
	// example, "tcpa:host:80" gives type "tcp", active, and params "host:80".
	Logger log = Logger.getLogger("com.alnolix.de.jcomm.creator");
	
	Connector connector = null;
	
        /* create the connector */
        String type = getConnectorIdType(connectorId);
        // An id with no ':', or with fewer than two characters before it, throws here.
        // getConnectorIdType only returns "" for such an id.
        boolean active = getConnectorIdTypeActive(connectorId);
        String params = getConnectorIdParam(connectorId);
        log.finest("Type `"+type+"' ("+(active?"active":"passive")+")"
            +", params=`"+params+"'");
	/* reconnecting connector */
	if (type.compareToIgnoreCase("recon") == 0) {
	    // params must be a complete connector id, e.g. "recona:tcpa:host:80". The recursive call
	    // also runs the BIT_FLIP step below on the inner connector.
	    Connector concreteConnector = createConnector(params);
	    connector = new ReconnectingConnector(concreteConnector);
	}
	/* Serial Connector */
	else if (type.compareToIgnoreCase("rs232") == 0) {
	    connector = createRs232Connector(log, params, active);
	}
	/* Modem Connector */
	else if (type.compareToIgnoreCase("modem") == 0) {
	    PadConnectorBase padConnector =
		createModemConnector(log, params, true); 
	    connector = padConnector;
	}
	/* Modem Connector (faster DTR) */
	else if (type.compareToIgnoreCase("dtrmodem") == 0) {
	    PadConnectorBase padConnector =
		createModemConnector(log, params, true);
	    // The helper may return null; a null is reported by the check after the chain.
	    if(padConnector!=null) {
		padConnector.setHangupString("");
		padConnector.setResetString("");
		// Empty hangup and reset strings plus a 250 ms DTR drop are what set this variant apart
		// from "modem".
		padConnector.setDtrDropTime(250); /* 250 ms */
		padConnector.setDelayBase(250);
	    }
	    connector = padConnector;
	}
	/* Pad Connector */
	else if (type.compareToIgnoreCase("pad") == 0) {
	    connector = createModemConnector(log, params, false);
	}
	/* Pad Connector (for VOEB, just change the dial timeout) */
	else if (type.compareToIgnoreCase("vpad") == 0) {
	    PadConnectorBase padConnector =
		createModemConnector(log, params, false);
	    if (padConnector != null) {
		// 15*1000 = 15000 ms, the 15 seconds named in the usage text.
		padConnector.setDialTimeout( 15*1000 );
	    }
	    connector = padConnector;
	}
	/* TCP/IP Socket connector */
	else if (type.compareToIgnoreCase("tcp") == 0) {
	    connector = createTcpConnector(log, params, active);
	}
	/* TCP/IP-Based SSL socket connector */
	else if (type.compareToIgnoreCase("ssl") == 0) {
	    /* create decorator */
	    Connector baseConnector;
	    // The base is built from the rest of the id, e.g. "sslp:tcpp:8443" builds "tcpp:8443".
	    baseConnector = createConnector(params);
	    /* base must be a TcpConnector */
	    boolean isTcp = baseConnector instanceof TcpConnector;
	    TcpConnector tcpConnector;
	    if (isTcp) {
                tcpConnector = (TcpConnector)baseConnector;
	    }
	    else {
		// The base is never returned, so it is destroyed here before throwing, or nothing would
		// release it.
		baseConnector.destroy();
                NotImplementedException caught;
                caught = new NotImplementedException();
                caught.appendInfo("SSL connector requires underlying TCP!");
                CommException rethrown;
                rethrown = new CommException(caught, 
		    "[SSL: bad connector]");
		throw rethrown;
	    }
	    /* keep TCP Connector within Decorated SSL Connector */
	    SslTcpConnector sslTcpConnector;
	    sslTcpConnector = new SslTcpConnector(tcpConnector, active);
	    connector = sslTcpConnector;
	}
        /* UDP/IP Socket connector */
        else if (type.compareToIgnoreCase("udp") == 0) {
            connector = createUdpConnector(log, params, active);
        }
	/* File connector */
	else if (type.compareToIgnoreCase("file") == 0) {
	    connector = createFileConnector(log, params, active);
	}
	/* Echo connector */
	else if (type.compareToIgnoreCase("echo") == 0) {
	    connector = new EchoConnector();
	}
	/* Stdio connector */
	else if (type.compareToIgnoreCase("stdio") == 0) {
	    // stdio takes FileConnector with no arguments, unlike "file".
	    connector = new FileConnector();
	}
	else {
	    UnidentifiedConnectorException exception;
	    exception = new UnidentifiedConnectorException(connectorId);
	    String message = "Unknown connector type `"+type+"'";
	    exception.appendInfo(message);
	    throw exception;
	}
        
        // A branch that yields null ends here, so callers never receive a null connector.
        if (connector == null) {
            UnidentifiedConnectorException exception;
            exception = new UnidentifiedConnectorException(connectorId);
            String message = "Unknown connector type `"+type+"': produced null.";
            exception.appendInfo(message);
            throw exception;
	}

	/* 
	 * Now that we have created the connector, see,
	 * if we want to introduce some kind of bit flipping error
	 * by wrapping it into a BitFlipErrorConnector.
	 */
	String envVarName = "BIT_FLIP_ERROR";
	
	log.finest("Checking Java environment for -D"+envVarName);
	
	// BIT_FLIP_ERROR is a Java system property set with -D, not an OS environment variable.
	if (System.getProperty(envVarName) != null ) {
	    String envVarValue = System.getProperty(envVarName);  
	    
	    /* read the value, try to convert it into long */
	    Long errorRate = new Long(-1);
	    // A value that is not a long and the literal "-1" both leave -1, which only logs a
	    // warning.
	    try {
		errorRate = new Long(envVarValue);
	    }
	    catch (NumberFormatException e) {
		/* not a number, keep -1 */
	    }
            
	    if (errorRate != -1) {
		log.warning("BIT_FLIP_ERROR `"+envVarValue+"', returned connector will"
		    +" randomly flip bits with a chance of 1:"
		    +errorRate);
		
		/* create the connector decorator */
		BitFlipErrorConnector bitFlipper = null;
		
                // The value N means a chance of 1:N, e.g. 1000 gives 0.001. A value of 0 gives
                // rate 0 instead of dividing.
                double dErrorRate = 0;
                if (errorRate != 0) {
                    dErrorRate = 1.0 / errorRate;
                }
		// This wrapping comes last, so it sits outermost, even around recon or ssl.
		bitFlipper = new BitFlipErrorConnector(connector, dErrorRate);
		if (bitFlipper != null) {
		    connector = bitFlipper;
		}
	    }
	    else {
		log.warning("BIT_FLIP_ERROR `"+envVarValue+"' not a long value ("
		    +"should be 1:chance for flip");
	    }
	} /* bit flip error created */
	
	log.finest("Returning connector: "+connector.getName());
	return connector;
    }

    static public void usage() {
	connectorUsage();
	parameterUsage();
    }
    
    static protected void connectorUsage() {
	final String usage = "Format: <connector><a|p>:[params]  (a: active, p: passive)\n"
		    +"Supported Connectors:\n"
		    +"  tcpa:HOST:PORT                      tcpp:[HOST:]PORT\n"
		    +"  ssla:tcp<a|p>:[HOST]:PORT           sslp:tcp<a|p>:[HOST:]PORT\n"
                    +"  udpa:HOST:PORT                      udpp:[HOST:]PORT\n"
		    +"  rs232a:PORTNAME[,RSPARA]            rs232p:PORTNAME[,RSPARA]\n"
		    +"  capia:PROTO:PHONENUMBER[@CAPIADDR]  capip:PROTO:PHONENUMBER[@CAPIADDR]\n"
		    +"  modema:PHONENUMBER:<connector><a|p>:[params]\n"
		    +"  dtrmodema:PHONENUMBER:<connector><a|p>:[params] (fast DTR control)\n"
		    +"  pada:X3CONNECTSTR:<connector><a|p>:[params]\n"
		    +"  vpada:X3CONNECTSTR:<connector><a|p>:[params] (VOEB: 15 sec dial timeout)\n"
		    +"  filea:FILE[:WRITEFILE]\n"
		    +"  stdioa:\n"
		    +"  echoa:\n"
		    +"  recona:\n";
	System.out.println(usage);
    }

    static protected void parameterUsage() {
	final String usage = "Supported Parameters:\n"
                    +"  HOST           hostname or IP address (e.g localhost, 127.0.0.1)\n"
		    +"  PORT           IP port number\n"
		    +"  PORTNAME:      COM1, COM2 (Windows)\n"
		    +"                 /dev/ttyS0, /dev/ttyS1 (Linux)\n"
		    +"  RSPARA:        speed[,bits[,parity[,stop[,flow(n,x,r)]]]]\n"
		    +"  (example: rs232a:com1,38400,8,e,1,n)\n"
		    +"  PROTO:         x25, v100, x75, slowmnp, slow, modem\n"
		    +"  PHONENUMBER:   the number to dial\n"
		    +"  X3CONNECTSTR:  Connect command for the PAD (X25 number, ..)\n"
		    +"  (example: pada:1234I055501001DPOSM:rs232a:com1,9600,8,n,1,n)\n"
		    +"  CAPIADDRESS:   Hostname/IP[:port] (port is optional)\n"
		    +"  (example: capip:modem:55501000@capi-host.example:6000\n"
		    +"     Uses a passive CAPI Modem on 55501000 via capi-host on CAPI-port 6000)\n"
		    +"  FILE:          Filename. When specifing two, the first is used\n"
		    +"                 for reading, the second for writing. Both must exist.";
	System.out.println(usage);
    }

    static protected String getConnectorIdType(String connectorID) 
	throws CommException {
        /* elements before the first ":" */
        
        if (connectorID.indexOf(':') <= 1) {
	    // Reached when ':' is missing (-1) or sits at index 0 or 1, leaving no room for both a
	    // type and the a/p letter.
	    return "";
	}
	
        
        // Drops the a/p letter in front of ':', e.g. "rs232a:com1" gives "rs232".
        return connectorID.substring(0, connectorID.indexOf(':') - 1);
    }
    
    static protected String getConnectorIdParam(String connectorID) 
	throws CommException {
        /* elements after the first ":" */
        
        if (connectorID.indexOf(':') == -1) {
	    return "";
	}
        
        // Keeps every later ':' so nested ids stay intact, e.g. "ssla:tcpa:host:443" gives
        // "tcpa:host:443".
        return connectorID.substring( 
				    connectorID.indexOf(':') + 1, 
				    connectorID.length());
    }
    
    static protected boolean getConnectorIdTypeActive(String connectorID) 
	throws CommException {
        if (connectorID.indexOf(':') <= 1) {
	    UnidentifiedConnectorException exception;
	    exception = new UnidentifiedConnectorException(connectorID);
	    String message = "There is no `:' in the connectorID `"
		+connectorID + "'";
	    exception.appendInfo(message);
	    throw exception;
	}
	
        // The character directly before the first ':' decides the mode, in either case.
        switch (connectorID.charAt( connectorID.indexOf(':') - 1 )) {
	case 'a':
	case 'A':
	    return true;
	case 'p':
	case 'P':
	    return false;
	default:
	    UnidentifiedConnectorException exception;
	    exception = new UnidentifiedConnectorException(connectorID);
	    String message = "Unknown connector type '"+connectorID+"'"
		+"(missing 'a' or 'p')";
	    exception.appendInfo(message);
	    throw exception;
	}
    }

    /**
     * factory function: create serial connector from connection ID.
     * 
     * @return   a serial connector object
     * 
     * @param connectorParams  identifiers a connector. The identifier must 
     *           be recognized (matched) by the <b>RS232Connector</b> object family.
     * 
     **/
    static protected Connector createRs232Connector(Logger log, String connectorParams, boolean active) throws CommException {
	Rs232Connector rs232 = null;
	
	/* parse the parameter identifier, generate exceptions for
	 * any type of problem
	 */
        String portName = null;
	// Defaults used for fields left out of the parameter list.
	String speed = "115200";
	String bits = "8";
	String parity = "N";
	String stop = "1";
	String flow = "N";
	String errorParms = "";
	
	/* is there anything we can parse in a simple minded way? */
	String [] inputParms = connectorParams.split(",");
	   
	/* override the defaults with the given values */
	portName = new String(connectorParams);
	// Fields are positional: port, speed, bits, parity, stop, flow. For example,
	// "com1,38400,8,e,1,n". Missing trailing fields keep their defaults, and extra fields are
	// ignored.
	int i = 0;
	if (inputParms.length > i) {
	    portName = inputParms[i++];
	}
	if (inputParms.length > i) {
	    speed = inputParms[i++];
	}
	if (inputParms.length > i) {
	    bits = inputParms[i++];
	}
	if (inputParms.length > i) {
	    parity = inputParms[i++];
	}
	if (inputParms.length > i) {
	    stop = inputParms[i++];
	}
	if (inputParms.length > i) {
	    flow = inputParms[i++];
	}
	
	/* convert speed (a bad value is reported below) */
	int iSpeed = 19200;
	try {
	    // Integer.decode accepts 0x hex and reads a leading 0 as octal, so "0x9600" gives 38400
	    // and "09600" is rejected.
	    iSpeed = Integer.decode(speed).intValue();
	}
	catch (NumberFormatException e) {
	    log.config("bad speed: "+speed);
	    // Errors are collected rather than thrown at once, so one exception lists every bad field.
	    errorParms += " bad speed: "+speed;
	}

	/* convert bits: Number of bits, defaults to 8 */
	int iBits = 8;
	try {
	    iBits = Integer.decode(bits).intValue();
	} catch (NumberFormatException e) {
	    log.config("bad bits: "+bits);
	    errorParms += " bad bits: "+bits;
	}
	
	/* convert parity: N:none (default), E:even, O:odd */
	int iParity = Rs232Parameters.Rs232Parity.RS232_NO_PARITY;
	if (parity.compareToIgnoreCase("N") == 0) {
	    iParity = Rs232Parameters.Rs232Parity.RS232_NO_PARITY;
	}
	else if (parity.compareToIgnoreCase("E") == 0) {
	    iParity = Rs232Parameters.Rs232Parity.RS232_EVEN_PARITY;
	}
	else if (parity.compareToIgnoreCase("O") == 0) {
	    iParity = Rs232Parameters.Rs232Parity.RS232_ODD_PARITY;
	}
	else {
	    log.config("bad parity (not N/E/O): "+parity);
	    errorParms += " bad parity: "+parity;
	}
	    
	/* convert stop bit: stop bits 1 (default) or 2 */
	int iStop = Rs232Parameters.Rs232StopBits.RS232_STOP1;
	// Stop bits must be exactly "1" or "2"; parity and flow are matched ignoring case.
	if (stop.compareTo("1") == 0) {
	    iStop = Rs232Parameters.Rs232StopBits.RS232_STOP1;
	}
	else if (stop.compareTo("2") == 0) {
	    iStop = Rs232Parameters.Rs232StopBits.RS232_STOP2;
	}
	else {
	    log.config("bad stop (not 1/2): "+stop);
	    errorParms += " bad stop: "+stop;
	}
	    
	/* convert flow control: N:none (default), X:x-on/x-off, 
	 * R:rxcts */
	int iFlow = Rs232Parameters.Rs232FlowControl.RS232_NO_FLOWCONTROL;
	if (flow.compareToIgnoreCase("N") == 0) {
	    iFlow = Rs232Parameters.Rs232FlowControl.RS232_NO_FLOWCONTROL;
	}
	else if (flow.compareToIgnoreCase("X") == 0) {
	    iFlow = Rs232Parameters.Rs232FlowControl.RS232_XONXOFF;
	}
	else if (flow.compareToIgnoreCase("R") == 0) {
	    iFlow = Rs232Parameters.Rs232FlowControl.RS232_RTSCTS;
	}
	else {
	    log.config("bad flow control (not X/N/R): "+flow);
	    errorParms += " bad flow control: "+flow;
	}

	/* 
	 * when there was a problem with parsing the parameters, 
	 * (errorParms non empty), throw an Unidentified Connector
	 * Exception.
	 */
	if (errorParms.length() > 0) {
	    // Thrown before any Rs232Parameters or Rs232Connector is built.
	    log.config("Parameter error, throwing exception");
	    UnidentifiedConnectorException exception;
	    exception = new UnidentifiedConnectorException(connectorParams);
	    String message = "The parameters `"+connectorParams+"' or the connectorID"
		+" are invalid: ";
	    exception.appendInfo(message);
	    exception.appendInfo(errorParms);
	    throw exception;
	}

	Rs232Parameters rs232Config;
	rs232Config = new Rs232Parameters(iSpeed, iBits, iParity, iStop, iFlow);	
	
	/* 
         * now, that we have all the parameters in order, we can create the
         * connector. 
         */
	rs232 = new Rs232Connector(portName, rs232Config, active);
	return rs232;
    }
  
    /**
     * factory function: create capi connector from connection ID.
     * 
     * @return   a capi connector object
     * 
     * @param connectorParams  identifiers a connector. The identifier must 
     *           be recognized (matched) by the <b>CapiConnector</b> object family.
     * 
     **/
    static protected Connector createCapiConnector(Logger log, 
	String connectorParams, 
	boolean active) {
	Connector connector = null;
	return connector;
    }

    /**
     * factory function: create TCP/IP  connector from connection ID.
     * 
     * @return   a Tcp connector object
     * 
     * @param connectorParams  identifiers a connector. The identifier must 
     *           be recognized (matched) by the <b>TcpConnector</b> 
     *           object family.
     * 
     **/
    static protected Connector createTcpConnector(Logger log, 	
	String connectorParams, boolean active) throws CommException {
	TcpConnector connector = null;
        log.finest("try to create TcpConnector with `"+connectorParams+"'...");

        String [] tcpAddr;
        tcpAddr = connectorParams.split(":");
        // String.split drops trailing empty strings, so "host:" counts as PORT alone and "" splits
        // to one empty field, which is rejected. Active needs HOST:PORT; passive also takes PORT
        // alone. ":80" and anything with two or more colons are rejected.
        if (tcpAddr.length == 0 || tcpAddr.length > 2 
          || (tcpAddr.length == 1 && active)
	  || (tcpAddr.length == 1 && tcpAddr[0].length() == 0)
	  || (tcpAddr.length == 2 && 
	      (tcpAddr[0].length() == 0 || tcpAddr[1].length() == 0) ) ) {
            // Every format error is reported under "[TCP: no host]".
            InvalidValueException caught;
            caught = new InvalidValueException("tcp address identifier", connectorParams);
            CommException rethrown;
            rethrown = new CommException(caught, "[TCP: no host]");
            throw rethrown;
        }
        
        TcpSocketAddr localSa;
        TcpSocketAddr remoteSa;
        String host = "";
        String port = "";
        if (tcpAddr.length > 1) {
            host = tcpAddr[0];
            port = tcpAddr[1];
        }
        else {    
            port = tcpAddr[0];
        }
        try {
            String logSa = "Socket Address: ";
            if (host.length() > 0) {
            	logSa += host + ":";
            }
            else {
        	logSa += "INADDR_ANY:";
            }
            logSa += port;
            log.finest(logSa);
            // An empty host stands for any local address, logged as INADDR_ANY. remoteSa stays an
            // empty address.
            localSa = new TcpSocketAddr(host, port);
            remoteSa = new TcpSocketAddr();
        }
        catch (InvalidValueException caught) {
            CommException rethrown;
            rethrown = new CommException(caught, "[TCP: bad address]");
            rethrown.appendInfo(": host `"+host+"', port `"+port+"'");
            throw rethrown;
        }
        
        // set this to TCP-NODELAY
        boolean noDelay = true;
        TcpParameters parameters = new TcpParameters(
                active, noDelay,
                true, true, 0);
        // The parsed address goes in the first constructor slot when active and the second when
        // passive; the other slot gets the empty address.
        if (active) {
            connector = new TcpConnector(localSa, remoteSa, parameters);
        }
        else {
            connector = new TcpConnector(remoteSa, localSa, parameters);
        }

	return connector;
    }

    /**
     * factory function: create UDP  connector from connection ID.
     * 
     * @return   a Udp connector object
     * 
     * @param connectorParams  identifiers a connector. The identifier must 
     *           be recognized (matched) by the <b>UdpConnector</b> 
     *           object family.
     * 
     **/
    static protected Connector createUdpConnector(Logger log, 	
	String connectorParams, boolean active) throws CommException {
	UdpConnector connector = null;
        log.finest("try to create UdpConnector with `"+connectorParams+"'...");

        String [] udpAddr;
        udpAddr = connectorParams.split(":");
        // Same accepted forms and split behaviour as the TCP parser.
        if (udpAddr.length == 0 || udpAddr.length > 2 
          || (udpAddr.length == 1 && active)
	  || (udpAddr.length == 1 && udpAddr[0].length() == 0)
	  || (udpAddr.length == 2 && 
	      (udpAddr[0].length() == 0 || udpAddr[1].length() == 0) ) ) {
            InvalidValueException caught;
            caught = new InvalidValueException("udp address identifier", connectorParams);
            CommException rethrown;
            rethrown = new CommException(caught, "[UDP: no host]");
            throw rethrown;
        }
        
        UdpSocketAddr localSa;
        UdpSocketAddr remoteSa;
        String host = "";
        String port = "";
        if (udpAddr.length > 1) {
            host = udpAddr[0];
            port = udpAddr[1];
        }
        else {    
            port = udpAddr[0];
        }
        try {
            String logSa = "Socket Address: ";
            if (host.length() > 0) {
            	logSa += host + ":";
            }
            else {
        	logSa += "INADDR_ANY:";
            }
            logSa += port;
            log.finest(logSa);
            localSa = new UdpSocketAddr(host, port);
            remoteSa = new UdpSocketAddr();
        }
        catch (InvalidValueException caught) {
            CommException rethrown;
            rethrown = new CommException(caught, "[UDP: bad address]");
            throw rethrown;
        }
        
        UdpParameters parameters = new UdpParameters(active);
        if (active) {
            // Same slot ordering as the TCP connector.
            connector = new UdpConnector(localSa, remoteSa, parameters);
        }
        else {
            connector = new UdpConnector(remoteSa, localSa, parameters);
        }

	return connector;
    }

    /**
     * factory function: create file connector from connection ID.
     * 
     * @return   a file connector object
     * 
     * @param connectorParams  identifiers a connector. The identifier must 
     *           be recognized (matched) by the <b>FileConnector</b> 
     *           object family.
     * 
     **/
    static protected Connector createFileConnector(Logger log, 
	String connectorParams, 
	boolean active) {
	Connector connector = null;
	return connector;
    }

    /**
     * factory function: create modem connector from connection ID.
     * 
     * @return   a modem connector object
     * 
     * @param connectorParams  identifiers a connector. The identifier must 
     *           be recognized (matched) by the <b>ModemConnector</b> object family.
     * 
     **/
    static protected PadConnectorBase createModemConnector(Logger log, 
	String connectorParams, 
	boolean active) {
	PadConnectorBase connector = null;
	return connector;
    }
    
    /* there is no purpose for an instance of this class */
    private ConnectorCreator(){}
}
