package com.inet.helpdesk.core.ticketmanager.model.tickets;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.CollectionSearchTokenizer;

/**
 * The IDs of the steps of a ticket that are unread, for supporters or for end users (one attribute each).
 */
public class TicketAttributeUnread extends TicketAttribute<Set<Integer>>
{
  private final SearchTag searchTag;

  /**
   * @param key the key of the attribute
   */
  public TicketAttributeUnread( String key )
  {
    super( key, Collections.emptySet(), FieldTypeFactory.auto().withoutSearchTag() );
    // Indexed as the collection of the unread step IDs, so "any value" finds the unread tickets.
    this.searchTag = new SearchTag( key, new CollectionSearchTokenizer(), 0 );
  }

  @Override
  public SearchTag getSearchTag()
  {
    return searchTag;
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
