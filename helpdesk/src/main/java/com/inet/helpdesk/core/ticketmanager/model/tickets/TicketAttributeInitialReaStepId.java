/*
 * Holds the ticket's integer attribute "initialreastepid" with no default value; a slave ticket
 * shown to an end user reads it from itself, not from its master.
 */
package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;


/**
 * The ticket attribute "initialreastepid".
 */
public class TicketAttributeInitialReaStepId extends TicketAttribute<Integer>
{

  /**
   * The field's key
   */
  public static final String KEY = "initialreastepid";

  /**
   * Creates the attribute
   */
  public TicketAttributeInitialReaStepId()
  {
    super( KEY, null );
  }

  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
  {
    return slave;
  }
}
