/*
 * Defines the ticket's closing date as a Long attribute, always part of text search, that new
 * slave tickets take from the master.
 */
package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;

/**
 * The date of closing the ticket.
 */
public class TicketAttributeClosedDate extends TicketAttribute<Long>
{
  /**
   * The field key
   */
  public static final String KEY = "closeddate";

  /**
   * Constructor
   */
  public TicketAttributeClosedDate()
  {
    // Because this factory already carries a text-search strategy (always true), the base
    // constructor keeps it instead of deciding search inclusion from field visibility.
    super( KEY, null, FieldTypeFactory.auto().withNullSupported( false ).withIsInTextSearchEnabled( () -> true ) );
  }

  @Override
  public void validate( Long value )
  {
    super.validate( value );
  }

  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
  {
    return master;
  }
}
