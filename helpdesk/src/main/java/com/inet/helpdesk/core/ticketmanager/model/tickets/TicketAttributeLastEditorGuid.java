/*
 * Defines the ticket's last editor as a GUID attribute, left out of text search, that new slave
 * tickets copy from the master.
 */
package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.id.GUID;

/**
 * The last editor of the ticket
 */
public class TicketAttributeLastEditorGuid extends TicketAttribute<GUID>
{

  /**
   * The field's key
   */
  public static final String KEY = "lasteditorid";

  /**
   * Creates a new field
   */
  public TicketAttributeLastEditorGuid()
  {
    super( KEY, null, FieldTypeFactory.auto().withShowInTextSearch( false ) );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public GUID copyValue( GUID lastEditor )
  {
    // Returns the same instance rather than a copy, so the original and the copy share one GUID
    // object.
    return lastEditor;
  }

  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
  {
    return master;
  }
}
