package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;


/**
 * The ticket attribute "terminvereinbarungdate" (the appointment), by whose key the calendar and the global views search.
 */
public class TicketAttributeTerminVereinbarung extends TicketAttribute<Long>
{

  /**
   * The field's key
   */
  public static final String KEY = "terminvereinbarungdate";

  /**
   * Creates the attribute
   */
  public TicketAttributeTerminVereinbarung()
  {
    super( KEY, null, FieldTypeFactory.auto() );
  }

  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
  {
    return master;
  }
}
