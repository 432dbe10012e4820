package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.shared.model.ticket.TicketTimelineInformations;

/**
 * The time at which a ticket is escalated, computed by the timeline of the ticket's resource; null if the
 * ticket has no escalation.
 */
public class TicketAttributeEscalationTime extends GeneratedTicketAttribute<Long>
{

  /**
   * The field's key
   */
  public static final String KEY = "escalationtime";

  /**
   * Creates the attribute
   */
  public TicketAttributeEscalationTime()
  {
    super( KEY );
  }

  @Override
  public Long getValueFor( int ticketId )
  {
    TicketTimelineInformations escalationData = TicketAttributeEscalationLight.getHandler().getEscalationData( ticketId );
    return escalationData == null ? null : Long.valueOf( escalationData.getTargetTime() );
  }

  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
  {
    return master;
  }
}
