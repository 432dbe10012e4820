package com.inet.helpdesk.core;

/**
 * Sole extension class for ticket veto exception
 * It's sole criteria for thrown/caught together with more data connected
 * to event action object, that caused the veto.
 *
 */
@SuppressWarnings( "serial" )
public class TicketVetoException
  extends Exception
{

}
