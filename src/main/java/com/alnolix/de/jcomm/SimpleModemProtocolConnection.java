/*
 * Abstract subclass of ConnectionDecorator whose only constructor passes null to the superclass
 * constructor.
 */
package com.alnolix.de.jcomm;

abstract class SimpleModemProtocolConnection 
extends ConnectionDecorator {
    SimpleModemProtocolConnection() 
    throws CommException {
        super(null);
    }
}
