/*
 * An EchoConnector subclass whose constructor takes a Connector but does not keep it.
 */
package com.alnolix.de.jcomm;

class ReconnectingConnector
  extends EchoConnector
{
  ReconnectingConnector (Connector connector)
    throws CommException
  {
  }
}
