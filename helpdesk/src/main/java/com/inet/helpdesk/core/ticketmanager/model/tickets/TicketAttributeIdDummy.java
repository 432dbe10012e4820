package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.field.Field;
import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;

/**
 * Dummy field with the name of the ticket-ID column
 */
public class TicketAttributeIdDummy extends Field<Integer>
{

  /**
   * Creates the dummy field
   */
  public TicketAttributeIdDummy()
  {
    // Extends Field directly, so it has no storage info and no slave value source. The key
    // "ticketid" also drives the label lookup. It gets no search tag.
    super( "ticketid", null, FieldTypeFactory.auto().withoutSearchTag() );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getLabel()
  {
    return HDFieldDisplayNameProvider.getStaticTicketFieldDisplayName( getKey() );
  }
}
