/*
 * Holds the ticket's "wiedervorlagedate" as a Long with no default, so a ticket may lack it; a
 * slave ticket shown to an end user uses its own value.
 */
package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;


/**
 * The ticket attribute "wiedervorlagedate".
 */
public class TicketAttributeWiedervorlageDate extends TicketAttribute<Long>
{

  /**
   * The field's key
   */
  public static final String KEY = "wiedervorlagedate";

  /**
   * Creates the attribute
   */
  public TicketAttributeWiedervorlageDate()
  {
    super( KEY, null, FieldTypeFactory.auto() );
  }

  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
  {
    return slave;
  }
}
