package com.inet.helpdesk.core.ticketmanager.model.tickets;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;

/**
 * The IDs of the steps of a ticket that are unread, for supporters or for end users (one attribute each).
 */
public class TicketAttributeUnread extends TicketAttribute<Set<Integer>>
{

  /**
   * @param key the key of the attribute
   */
  public TicketAttributeUnread( String key )
  {
    super( key, Collections.emptySet(), FieldTypeFactory.auto().withoutSearchTag() );
  }

  @Override
  public Set<Integer> copyValue( Set<Integer> value )
  {
    return value == null ? null : new HashSet<>( value );
  }

  @Override
  public Set<Integer> getValidOrDefaultValue( Set<Integer> value, com.inet.id.GUID entryID )
  {
    return value == null ? new HashSet<>() : value;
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
