/*
 * Defines the ticket attribute for additional read and write access, where end users viewing a
 * slave ticket see the master's value and copies are built afresh.
 */
package com.inet.helpdesk.core.ticketmanager.model.tickets.additionalaccess;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;

/**
 * Ticket attribute holding the additional read and write access of a ticket.
 */
public class TicketAttributeAdditionAccess extends TicketAttribute<TicketAdditionalAccessValue>
{
  
  public static final String KEY = "additionalticketaccess";
  
  public TicketAttributeAdditionAccess()
  {
    super( KEY, null );
  }

  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
  {
    // The slave argument is ignored, so the master ticket is always the value source.
    return master;
  }

  @Override
  public TicketAdditionalAccessValue copyValue( TicketAdditionalAccessValue value )
  {
    if( value == null )
    {
      return null;
    }
    // Null stays null. Otherwise a new value is built from both access parts, so the copy is a
    // separate instance.
    return new TicketAdditionalAccessValue( value.getReadAccess(), value.getWriteAccess() );
  }
  
}
