package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.id.GUID;

/**
 * The global unique ID of a ticket
 */
public class TicketAttributeTicketGUID extends TicketAttribute<GUID>
{

  /**
   * The field's key
   */
  public static final String KEY = "ticketguid";

  /**
   * Creates the attribute
   */
  public TicketAttributeTicketGUID()
  {
    super( KEY, null );
  }

  /**
   * The GUID of a ticket that has none stored: derived from its ID, so it is the same on each call.
   * @param ticketId the ID of the ticket
   * @return the GUID
   */
  public static GUID getFallbackValueForTicketID( int ticketId )
  {
    return GUID.generateFor( ticketId * 73 );
  }

  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
  {
    return slave;
  }
}
