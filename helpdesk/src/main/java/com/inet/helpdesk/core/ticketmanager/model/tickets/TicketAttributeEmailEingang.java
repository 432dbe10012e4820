/*
 * Holds the incoming email address of a ticket as an optional string of at most 256 characters,
 * with no search tag and no label; a new slave ticket keeps its own value.
 */
package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * The incoming email address stored with the ticket
 */
public class TicketAttributeEmailEingang extends TicketAttribute<String>
{

  /**
   * The field key
   */
  public final static String KEY = "emaileingang";

  /**
   * Creates a new email attached field
   */
  public TicketAttributeEmailEingang()
  {
    super( KEY, null );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void validate( String emailEingang )
  {
    super.validate( emailEingang );
    if( emailEingang == null )
    {
      return;
    }
    // Null returns early above, so only set addresses are held to the 256-character limit.
    BasicFieldValidation.throwIfLengthExceedsLimit( emailEingang, 256 );
  }

  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
  {
    return slave;
  }

  @Override
  public String getLabel()
  {
    return null;
  }
}
