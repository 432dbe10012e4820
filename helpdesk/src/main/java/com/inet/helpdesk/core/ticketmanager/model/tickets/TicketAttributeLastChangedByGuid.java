package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.id.GUID;

/**
 * The last user who changed an attribute of the ticket.
 */
public class TicketAttributeLastChangedByGuid extends TicketAttribute<GUID>
{

  /**
   * The field's key
   */
  public static final String KEY = "lastchangedbyid";

  /**
   * Creates a new field
   */
  public TicketAttributeLastChangedByGuid()
  {
    super( KEY, null, FieldTypeFactory.auto() );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public GUID copyValue( GUID lastEditor )
  {
    // The same GUID instance is returned, not a copy.
    return lastEditor;
  }

  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
  {
    // A new slave ticket takes the master's last changer.
    return master;
  }
}
