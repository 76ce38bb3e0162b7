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
 * @param   flipProbability flipping bit probability
 *
 * @throws  CommException
 *
 */

public BitFlipErrorConnector (
        Connector connector,
        double flipProbability)
        throws CommException {
    super(connector);  // throws CommException

    // Stored unchanged; each created connection caps it at 1 on its own.
    chancePerBit_ = flipProbability;
    name_ = "BitFlipErrorConnector(";
    if (connector != null)
        name_ += connector.getName();
    else
        name_ += "null";

    name_ += ", ";

    if (flipProbability != 0)
    {
        // Truncated reciprocal, e.g. 0.01 gives "1:100" and 0.3 gives "1:3".
        name_ += "1:" + Long.toString((long)(1 / flipProbability));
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

    // Connections made by this connector are closed before the wrapped connector is destroyed.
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
 * @param type the type, which is marked as bit flipping.
 * @param localAddress the local address.
 * @param remoteAddress the remote address.
 * @param extraInfo extra info.
 *
 */

public void getNetworkInfo(
        StringBuffer type,
        StringBuffer localAddress,
        StringBuffer remoteAddress,
        StringBuffer extraInfo)
        throws CommException {
    // The wrapped connector fills all four buffers first; only the type is then rewritten, so "X"
    // becomes "bitflip(X)".
    getConnector().getNetworkInfo(type, localAddress, remoteAddress, extraInfo);
    String str = "bitflip("+ type.toString() +")";
    type.replace(0, type.length(), str);
}
//------------------------------------------------------------------------------

private double chancePerBit_;

}

//------------------------------------------------------------------------------
