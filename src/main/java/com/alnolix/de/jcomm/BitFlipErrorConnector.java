package com.alnolix.de.jcomm;

//------------------------------------------------------------------------------
/** Decorator for creating BitFlipErrorConnections. **/

public class BitFlipErrorConnector
        extends ConnectorDecorator {
//------------------------------------------------------------------------------
/**
 * constructor.
 *
 * @param   connector   Connector which BitFlipErrorConnections
 *                      are created.
 *
 * @param   flipProbabilty flipping bit probability
 *
 * @throws  CommException
 *
 */

public BitFlipErrorConnector (
        Connector connector,
        double flipProbabilty)
        throws CommException {
    super(connector);  // throws CommException

    chancePerBit_ = flipProbabilty;
    name_ = "BitFlipErrorConnector(";
    if (connector != null)
        name_ += connector.getName();
    else
        name_ += "null";

    name_ += ", ";

    if (flipProbabilty != 0)
    {
        Long longVal = new Long((long)(1 / flipProbabilty));
        String flipString = longVal.toString();
        name_ += "1:" + flipString;
    }
    else
    {
        name_ += "never";
    }
    name_ += ")";
    ctrlLogger_.finest(name_ +" constructed");
}
//------------------------------------------------------------------------------
/**
 * destructor.
 *
 * Disconnects and destroys all connections created
 * by this connector and then destroys itself.
 *
 */

public synchronized void destroy()
        throws CommException {
    ctrlLogger_.finest("~BitFlipErrorConnector...");

    disconnectAll();

    ctrlLogger_.finest("BitFlipErrorConnector destroyed");

    super.destroy();  // throws CommException
}
//------------------------------------------------------------------------------
protected Connection createDecoratedConnection(Connection connection)
        throws CommException {
    return new BitFlipErrorConnection(connection, chancePerBit_);
}
//------------------------------------------------------------------------------
/**
 * determines information about the network connection.
 *
 * @param host host to which the connection is connected.
 * @param port port which is used on this connection.
 *
 */

public void getNetworkInfo(
        StringBuffer host,
        StringBuffer port,
        StringBuffer type,
        StringBuffer path)
        throws CommException {
    getConnector().getNetworkInfo(host, port, type, path);
    String str = "bitflip("+ host.toString() +")";
    host.replace(0, host.length(), str);
}
//------------------------------------------------------------------------------

private double chancePerBit_;

};

//------------------------------------------------------------------------------
