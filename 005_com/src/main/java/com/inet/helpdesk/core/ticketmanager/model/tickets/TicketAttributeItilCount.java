package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;


/**
 * The ticket attribute "itilcount".
 */
public class TicketAttributeItilCount extends TicketAttribute<Integer>
{

  /**
   * The field's key
   */
  public static final String KEY = "itilcount";

  /**
   * Creates the attribute
   */
  public TicketAttributeItilCount()
  {
    super( KEY, Integer.valueOf( 0 ), FieldTypeFactory.auto() );
  }

  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
  {
    return slave;
  }
}
