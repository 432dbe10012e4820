/*
 * Defines the ticket's inquiry date as a required Long attribute, which both its field type and
 * validation refuse as null, and which a slave ticket keeps from itself when created.
 */
package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * The inquiry date of the ticket
 */
public class TicketAttributeInquiryDate extends TicketAttribute<Long>
{

  /**
   * The field's key
   */
  public static final String KEY = "inquirydate";

  /**
   * Creates a new field
   */
  public TicketAttributeInquiryDate()
  {
    super( KEY, null, FieldTypeFactory.auto().withNullSupported( false ) );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void validate( Long inquiryDate )
  {
    super.validate( inquiryDate );
    // Unlike the last-changed time, no sign check follows, so negative values pass.
    BasicFieldValidation.throwIfNull( inquiryDate );
  }

  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
  {
    return slave;
  }
}
