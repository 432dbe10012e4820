package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;


/**
 * The ticket attribute "terminvereinbarung".
 */
public class TicketAttributeTerminVereinbarung extends TicketAttribute<Long>
{

  /**
   * The field's key
   */
  public static final String KEY = "terminvereinbarung";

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
