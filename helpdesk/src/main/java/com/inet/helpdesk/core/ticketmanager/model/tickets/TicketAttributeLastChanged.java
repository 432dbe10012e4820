/*
 * Defines the time of a ticket's last change as a required, non-negative Long attribute that new
 * slave tickets copy from the master.
 */
package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * When the last change was done
 */
public class TicketAttributeLastChanged extends TicketAttribute<Long>
{

  /**
   * The field's key
   */
  public static final String KEY = "lastchanged";

  /**
   * Creates a new field
   */
  public TicketAttributeLastChanged()
  {
    super( KEY, null, FieldTypeFactory.auto().withNullSupported( false ) );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void validate( Long lastChanged )
  {
    super.validate( lastChanged );
    // The null check has to come first because longValue below would throw on null; zero still
    // passes the sign check.
    BasicFieldValidation.throwIfNull( lastChanged );
    BasicFieldValidation.throwIfNegative( lastChanged.longValue() );
  }

  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
  {
    return master;
  }
}
