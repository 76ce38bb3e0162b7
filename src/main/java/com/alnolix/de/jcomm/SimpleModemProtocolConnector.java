/*
 * Package-private subclass of PadConnectorBase whose no-argument constructor adds nothing to the
 * superclass constructor.
 */
package com.alnolix.de.jcomm;

class SimpleModemProtocolConnector 
extends PadConnectorBase {
    SimpleModemProtocolConnector() 
    throws CommException {
    }
}
