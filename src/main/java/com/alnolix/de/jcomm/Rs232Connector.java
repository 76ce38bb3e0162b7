/*
 * Creates a fresh Rs232Connection for one port name and parameter set on each doConnect. The
 * connection is connected with the connector's connect timeout and destroyed if connecting fails.
 */
package com.alnolix.de.jcomm;

class Rs232Connector extends Connector {
    /**
     * active is passed to Rs232Connection.doConnect as isReset. An active connector therefore
     * returns once the port is configured, while a passive one waits for the first incoming byte.
     */
    protected Rs232Connector(final String portName, final Rs232Parameters rs232Params, final boolean active) throws CommException {
        super(4294967295L);

        parameters_ = rs232Params;
        portName_ = portName;
        active_ = active;
    }

    /**
     * Disconnects the remaining connections before the base class cleanup.
     */
    public void destroy() throws CommException {
        disconnectAll();
        super.destroy();
    }

    public void getNetworkInfo(final StringBuffer type, final StringBuffer name, final StringBuffer address, final StringBuffer extra)
            throws CommException {
        type.replace(0, type.length(), "rs232");
        name.replace(0, name.length(), portName_);
        address.replace(0, address.length(), "ANY");
    }

    protected void doDisconnect(final Connection conn) throws CommException {
    }

    protected Connection doConnect() throws CommException {
        final Rs232Connection conn = new Rs232Connection(portName_, parameters_);
        try {
            conn.doConnect(getConnectTimeout(), active_);
        } catch (CommException e) {
            // destroy closes the port if it was opened, so a failed connect does not leave it
            // held.
            conn.destroy();
            throw e;
        }
        return conn;
    }

    public String getName() {
        return portName_;
    }

    protected Rs232Parameters parameters_;
    protected String portName_;
    protected boolean active_;
}
