/*
 * A package-private connector that keeps all of EchoConnector's behaviour unchanged; its
 * constructor just runs the inherited no-argument constructor.
 */
package com.alnolix.de.jcomm;

class FileConnector extends EchoConnector {

    /***************************************************************************
     * constructor                                                             *
     ***************************************************************************/
    FileConnector() throws CommException { }
}
