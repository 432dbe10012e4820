/*
 * Holds the ticket's "autoescalated" flag as a boolean attribute that defaults to false and may
 * never be null.
 */
package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * The ticket attribute "autoescalated".
 */
public class TicketAttributeAutoEscalated extends TicketAttribute<Boolean>
{

  /**
   * The field's key
   */
  public static final String KEY = "autoescalated";

  /**
   * Creates the attribute
   */
  public TicketAttributeAutoEscalated()
  {
    super( KEY, Boolean.FALSE, FieldTypeFactory.auto() );
  }

  @Override
  public void validate( Boolean value )
  {
    super.validate( value );
    BasicFieldValidation.throwIfNull( value );
  }

  /**
   * An end user viewing a slave ticket sees the slave's own flag, not the master's.
   */
  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
  {
    return slave;
  }
}
