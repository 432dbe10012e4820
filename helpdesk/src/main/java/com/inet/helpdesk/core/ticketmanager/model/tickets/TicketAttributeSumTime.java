/*
 * Holds the ticket's integer "sumtime" attribute, which starts at 0 and may never be null.
 */
package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * The ticket attribute "sumtime".
 */
public class TicketAttributeSumTime extends TicketAttribute<Integer>
{

  /**
   * The field's key
   */
  public static final String KEY = "sumtime";

  /**
   * Creates the attribute
   */
  public TicketAttributeSumTime()
  {
    super( KEY, Integer.valueOf( 0 ), FieldTypeFactory.auto() );
  }

  @Override
  public void validate( Integer value )
  {
    super.validate( value );
    // The parent's checks run first, then a null value is rejected by throwing.
    BasicFieldValidation.throwIfNull( value );
  }

  /**
   * An end user viewing a slave ticket sees the slave's own sum, not the master's.
   */
  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
  {
    return slave;
  }
}
