/*
 * Extends EchoConnector with setters for the hangup and reset strings, DTR drop time, delay base
 * and dial timeout; each accepts its value without storing it.
 */
package com.alnolix.de.jcomm;

/**
 * Basic PadConnector implementation; the setters currently do nothing.
 */
class PadConnectorBase
  extends EchoConnector
{
  PadConnectorBase()
    throws CommException
  { 
  }


  void setHangupString (String hangupstring)
  {
  }


  void setResetString (String resetstring)
  {
  }


  void setDtrDropTime (int dtrdroptime)
  {
  }

    
  void setDelayBase (int delaybase)
  {
  }

    
  void setDialTimeout (int dialtimeout)
  {
  }

    
}
