/*
 * For each ticket in a map from ticket id to old generated-attribute values, reads the ticket,
 * locks it, and wraps it so that it reports those old values. It then clears the ticket's cached
 * data and reads it again, so the generated values are computed fresh. Tickets where at least one
 * old value differs from the new one are collected as ChangedTicketVO pairs of old and new. The
 * batch is then dispatched once. Dispatch runs in a privileged scope when no current user account
 * is set. clearTicketFromCache takes the same ticket lock before clearing.
 */
package com.inet.helpdesk.ticketmanager.internal.generated;

import com.inet.field.Field;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.ChangedTicketVO;
import com.inet.helpdesk.core.ticketmanager.model.tickets.GeneratedTicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.model.tickets.generated.GeneratedAttributeChangeEventSender;
import com.inet.helpdesk.ticketmanager.TicketManipulatorSync;
import com.inet.helpdesk.ticketmanager.TicketReaderImpl;
import com.inet.helpdesk.ticketmanager.dao.TicketReadDAOCacheCleaner;
import com.inet.helpdesk.ticketmanager.internal.IndexUpdateAndEvents;
import com.inet.thread.ServerLock;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Because GeneratedTicketAttributes are not physically stored, but recalculated when needed,<br/>
 * they cannot be directly used by readerrs during updates.<br/>
 * <br/>
 * This class takes the old values of the attributes, and sends events using them, while also updating<br/>
 * the Indexes, which will be using the new values of the attributes.<br/>
 * Because of problems with the cache, in order to have the correct data from the database attribute values in the event,<br/>
 * the data cache of the ticket will be updated.
 */
public class GeneratedAttributeChangeEventSenderImpl implements GeneratedAttributeChangeEventSender
{

  /**
   * Receives the whole batch of ChangedTicketVO built by one call through dispatchEvent.
   */
  private IndexUpdateAndEvents eventSender;
  /**
   * Drops a ticket's cached read data so the next read recomputes it; here it is only called while
   * that ticket's lock is held.
   */
  private TicketReadDAOCacheCleaner cacheCleaner;
  /**
   * Reads each ticket twice: once before the cache is cleared and once after.
   */
  private TicketReaderImpl reader;

  public GeneratedAttributeChangeEventSenderImpl( IndexUpdateAndEvents eventSender,
                                                  TicketReadDAOCacheCleaner cacheCleaner,
                                                  TicketReaderImpl reader )
  {
    this.eventSender = eventSender;
    this.cacheCleaner = cacheCleaner;
    this.reader = reader;
  }

  /** {@inheritDoc} */
  @Override
  public void sendEventForGeneratedAttributeChanged( int ticketId, Map<GeneratedTicketAttribute, Object> oldValues )
  {
    // Wraps the single ticket in a one-entry map so single and batch calls share one code path.
    sendEventForGeneratedAttributeChanged( Collections.singletonMap( ticketId, oldValues ) );
  }

  @Override
  public void sendEventForGeneratedAttributeChanged( Map<Integer, Map<GeneratedTicketAttribute, Object>> oldValueMap )
  {
    // Collected across all tickets so that events are dispatched once per call, not once per
    // ticket.
    List<ChangedTicketVO> changedTickets = new ArrayList<>();
    
    for (Map.Entry<Integer, Map<GeneratedTicketAttribute, Object>> entry : oldValueMap.entrySet())
    {
      final int ticketId = entry.getKey().intValue();
      final Map<GeneratedTicketAttribute, Object> oldValues = entry.getValue();
      
      // The old ticket.
      TicketVO ticket = reader.getTicket( ticketId, TicketPermissionContext.artificialSupporterForDispatchedTicket() );
      // A ticket already missing before locking is skipped without an event.
      if( ticket == null )
      {
        continue; // already deleted.
      }

      // Holding the ticket lock keeps the wrapping, cache clear and reread together relative to
      // other holders of the same lock.
      try ( ServerLock l = TicketManipulatorSync.getTicketLock( ticket ) ) 
      {
        // The wrapper must be built from the ticket read before the cache clear; it answers
        // oldValues for those attributes and delegates everything else.
        TicketVO old = new TicketVOChangedAttributes( ticket, oldValues );
        // Without this clear the second read could return the cached ticket, and both sides of the
        // event would carry stale data.
        cacheCleaner.clearTicket( ticketId );
        TicketVO neww = reader.getTicket( ticketId, TicketPermissionContext.artificialSupporterForDispatchedTicket() );
        // A ticket deleted between the two reads is skipped; continue inside try-with-resources
        // still releases the lock.
        if( neww == null )
        {
          continue; // ticket has been deleted.
        }
        // Example: oldValues {A=1} and reread A=2 adds a change; reread A=1 only logs at debug
        // level.
        if (nothingChanged( neww, oldValues ))
        {
          HDLogger.debug( "[SendEventForGeneratedAttribute] no change in values for ticket " + ticketId );
        }
        else
        {
          changedTickets.add( new ChangedTicketVO( old, neww, Collections.emptySet() ) );
        }
      }
    }
    // Nothing is dispatched when every ticket was skipped or unchanged.
    if( !changedTickets.isEmpty() )
    {
      // Without a current account, dispatch runs in a privileged scope that is closed right after;
      // otherwise it runs as the current user.
      if( UserManager.getInstance().getCurrentUserAccountID() == null )
      {
        try( UserAccountScope sc = UserAccountScope.createPrivileged() )
        {
          eventSender.dispatchEvent( changedTickets );
        }
      }
      else
      {
        eventSender.dispatchEvent( changedTickets );
      }
    }
  }
  

  /**
   * Returns false at the first attribute whose reread value differs by Objects.equals; an empty
   * oldValues map returns true, so no event is produced.
   */
  private boolean nothingChanged( TicketVO neww, Map<GeneratedTicketAttribute, Object> oldValues )
  {
    for( Map.Entry<GeneratedTicketAttribute, Object> attr : oldValues.entrySet() )
    {
      if( !Objects.equals( neww.getAttribute( attr.getKey() ), attr.getValue() ) )
      {
        return false;
      }
    }
    return true;
  }

  /**
   * A class that returns the old values that should be used in the event (because
   * of values, that are cached, and come from DB).
   */
  private class TicketVOChangedAttributes extends TicketVO
  {
    /**
     * Ticket read before the cache clear; every lookup not answered from oldValues goes to it.
     */
    private TicketVO ticket;
    Map<GeneratedTicketAttribute, Object> oldValues;

    public TicketVOChangedAttributes( TicketVO ticket, Map<GeneratedTicketAttribute, Object> oldValues )
    {
      this.ticket = ticket;
      // Copied so that later changes to the caller's map do not change the old view.
      this.oldValues = new HashMap<>( oldValues );
    }

    @Override
    public <VALUE> VALUE getAttribute( TicketAttribute<VALUE> attribute )
    {
      // containsKey is checked instead of a null result, so an old value of null still takes
      // precedence.
      if( oldValues.containsKey( attribute ) )
      {
        return (VALUE)oldValues.get( attribute );
      }

      return ticket.getAttribute( attribute );
    }

    @Override
    public Object getForKey( String key ) throws IllegalArgumentException
    {
      // Key-based lookups skip oldValues and always come from the wrapped ticket.
      return ticket.getForKey( key );
    }

    @Override
    public <VALUE> boolean hasAttributeKey( TicketAttribute<VALUE> attribute )
    {
      if( oldValues.containsKey( attribute ) )
      {
        return true;
      }
      return ticket.hasAttributeKey( attribute );
    }

    @Override
    public Set<TicketAttribute<Object>> getIncludedAttributes()
    {
      // Union of the wrapped ticket's attributes and the oldValues keys, so overridden attributes
      // are also reported as included.
      HashSet<TicketAttribute<Object>> set = new HashSet<TicketAttribute<Object>>( ticket.getIncludedAttributes() );
      for( GeneratedTicketAttribute<Object> attr : oldValues.keySet() )
      {
        set.add( attr );
      }
      return set;
    }

    @Override
    public <VALUE> VALUE getValue( TicketField<VALUE> field )
    {
      // Fields are never overridden here, so they always come from the wrapped ticket.
      return ticket.getValue( field );
    }

    @Override
    public <VALUE> boolean hasFieldKey( TicketField<VALUE> field )
    {
      return ticket.hasFieldKey( field );
    }

    @Override
    public Set<TicketField<Object>> getIncludedFields()
    {
      return ticket.getIncludedFields();
    }

    @Override
    public int getID()
    {
      return ticket.getID();
    }

    @Override
    public <T> T getFieldOrAttributeValue( Field<T> fieldOrAttribute )
    {
      // Same precedence as getAttribute, applied to the generic Field lookup.
      if( oldValues.containsKey( fieldOrAttribute ) )
      {
        return (T)oldValues.get( fieldOrAttribute );
      }

      return ticket.getFieldOrAttributeValue( fieldOrAttribute );
    }

    @Override
    public String toString()
    {
      return ticket.toString();
    }

  }

  /** {@inheritDoc} */
  @Override
  public void clearTicketFromCache( int ticketId )
  {
    // Read through the system reader; if the ticket is absent, nothing is locked or cleared.
    TicketVO ticket = TicketManager.getReaderForSystem().getTicket( ticketId );
    if( ticket != null )
    {
      // Uses the same lock as the event path, so a clear cannot interleave with its wrap, clear
      // and reread.
      try ( ServerLock l = TicketManipulatorSync.getTicketLock( ticket ) ) 
      {
        cacheCleaner.clearTicket( ticketId );
      }
    }
  }

}
