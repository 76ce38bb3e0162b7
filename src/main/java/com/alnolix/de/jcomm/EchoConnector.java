/*
 * A connector whose connections are EchoConnection objects, created fresh on each connect.
 * Disconnecting one needs no cleanup, and its network info reports only the protocol name "echo".
 * destroy releases every connection before the base teardown runs.
 */
package com.alnolix.de.jcomm;

import java.util.logging.Logger;

public class EchoConnector extends Connector {

/******************************************************************************/
/* constructor & destructor                                                   */
/******************************************************************************/

	public EchoConnector() throws CommException {
		super(4294967295L);
		Logger.getLogger("com.alnolix.de.jcomm.ctrl").finest("EchoConnector constructed");
	}

	public void destroy() throws CommException {
	
		ctrlLogger_.finest("~EchoConnector...");
	
		// Connections are released before super.destroy, so the base connector is still intact
		// while they are dropped.
		disconnectAll();
		
		ctrlLogger_.finest("EchoConnector destroyed");

		super.destroy();
	}

	public void getNetworkInfo (StringBuffer protocolInfo,
								StringBuffer localAddressInfo,
								StringBuffer remoteAddressInfo,
								StringBuffer extraInformation)
	throws CommException
	{

		// The whole content of each buffer is replaced, and extraInformation is left exactly as
		// the caller passed it.
		protocolInfo.replace(0, protocolInfo.length(), "echo");
    	localAddressInfo.replace(0, localAddressInfo.length(), "");
    	remoteAddressInfo.replace(0, remoteAddressInfo.length(), "");
	}

	public String getName() {
		return "EchoConnector";
	}

	protected Connection doConnect() throws CommException {
		return new EchoConnection();
	}

	protected void doDisconnect(Connection connection) throws CommException {
		return;
	}

}
