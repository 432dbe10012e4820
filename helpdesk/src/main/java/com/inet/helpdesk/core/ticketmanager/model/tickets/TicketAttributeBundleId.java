/*
 * Defines the optional bundle ID ticket attribute, which has no search tag and no label, is
 * rejected only when negative, and is taken from the slave ticket itself when a slave is created.
 */
package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * The ID of the bundle the ticket belongs to
 */
public class TicketAttributeBundleId extends TicketAttribute<Integer>
{

  /**
   * The field's key
   */
  public static final String KEY = "bundleid";

  /**
   * Creates a new field
   */
  public TicketAttributeBundleId()
  {
    // No default value; the two-argument base constructor builds the field type without a search
    // tag.
    super( KEY, null );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void validate( Integer bundleId )
  {
    super.validate( bundleId );
    // Null is accepted, so any other value passes if it is zero or more.
    if( bundleId == null )
    {
      return;
    }
    BasicFieldValidation.throwIfNegative( bundleId.intValue() );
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
