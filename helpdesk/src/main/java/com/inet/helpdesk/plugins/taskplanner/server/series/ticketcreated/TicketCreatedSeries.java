package com.inet.helpdesk.plugins.taskplanner.server.series.ticketcreated;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.plugins.taskplanner.server.HDTaskPlannerDataListener;
import com.inet.helpdesk.plugins.taskplanner.server.TicketFilterChecker;
import com.inet.helpdesk.plugins.taskplanner.server.TicketIterator;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.series.Series;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Series of all newly created tickets which match the filter of the series definition.
 */
@InternalApi
public class TicketCreatedSeries implements Series
{

  public static final String PROPERTY_FILTER_TYPE = "FilterType";

  public static final String PROPERTY_FILTER_TYPE_NONE = "FilterTypeNone";

  public static final String PROPERTY_FILTER_TYPE_CATEGORY = "FilterTypeCategory";

  public static final String PROPERTY_FILTER_TYPE_RESOURCE = "FilterTypeResource";

  public static final String PROPERTY_FILTER_TYPE_CUSTOMER_LOCATION = "FilterTypeCustomerLocation";

  public static final String PROPERTY_FILTER_TYPE_PROCESS_FILTER = "FilterTypeProcessFilter";

  public static final String PROPERTY_PROCESS_FILTER_NONE = "ProcessFilter.none";

  public static final String PROPERTY_PROCESS_FILTER_ANY = "ProcessFilter.anyprocess";

  public static final String PROPERTY_PROCESS_FILTER_SPECIFIC = "ProcessFilter.specific";

  public static final String PROPERTY_PROCESS = "PropProcess";

  /**
   * Unlike the other property names, these two are not final.
   */
  public static String PROPERTY_CATEGORY = "Category";

  public static String PROPERTY_CUSTOMER_LOCATION = "CustomerLocation";

  /** placeholder for "{Ticket ID}" used when executing action with data */
  public static final String PLACEHOLDER_TICKET_IDS = "{Ticket ID}";

  /**
   * Despite its name, this ID identifies the task. It keys the task execution and the data
   * listener's state for this series.
   */
  private GUID userAccountID;

  private TicketFilterChecker filterChecker;

  /**
   * Creates a series for HelpDesk data with the specified filter.
   * 
   * @param userAccountID the ID of the task this series belongs to
   * @param seriesDefinition the series definition
   */
  public TicketCreatedSeries( GUID userAccountID, SeriesDefinition seriesDefinition )
  {
    this.userAccountID = userAccountID;
    filterChecker = new TicketFilterChecker( seriesDefinition.getProperties() );
  }

  @Override
  public void cleanUp( boolean preview ) throws Exception
  {
    // Preview runs leave the listener state and the filter cache untouched, so a real run still
    // sees the same tickets.
    if( !preview )
    {
      callCleanUp( userAccountID, timeWhenIteratorFinished );
    }
  }

  /**
   * cleans up the TaskPlannerDataListener for the task and clears the cached filter results
   * 
   * @param userAccountID the identifier of the task
   * @param timeWhenIteratorFinished the time when the iterator finished the last time
   */
  protected void callCleanUp( GUID userAccountID, long timeWhenIteratorFinished )
  {
    // The listener is given the last finish time before the local filter cache is dropped.
    getTaskPlannerDataListener().cleanUp( userAccountID, timeWhenIteratorFinished );
    clearCachedKnownTickets();
  }

  /** The time when the iterator finished the last time. */
  private long timeWhenIteratorFinished = 0;

  @Override
  public Iterator<Map<String, String>> iterator()
  {
    final TaskExecution execution = TaskPlanner.getInstance().getTaskExecution( userAccountID );
    GUID userId;
    // Tickets are read as the execution's owner when one is known, otherwise as the current user.
    // isInFilter depends on this user, and the iterator is consumed after this method returns, so
    // each of its steps runs in a scope of this user.
    if( execution != null && execution.getOwnerId() != null )
    {
      userId = execution.getOwnerId();
    }
    else
    {
      userId = UserManager.getInstance().getCurrentUserAccountID();
    }
    // TicketIterator waits on this monitor, which is the data listener itself, for new tickets.
    Object monitor = getTicketsProviderMonitor();
    TicketIterator.TicketListProvider ticketListProvider = new TicketIterator.TicketListProvider()
    {
      @Override
      public void registerIteratorFinished( long lastTriggerTime )
      {
        // Records how far the iterator got, for the next cleanUp.
        timeWhenIteratorFinished = lastTriggerTime;
      }

      @Override
      public HDTaskPlannerDataListener.TicketEvent getNextTicketAfter( long lastTriggerTime )
      {
        return TicketCreatedSeries.this.getNextTicketAfter( lastTriggerTime );
      }

    };
    return new TicketIterator( ticketListProvider, monitor ).runningAs( userId );
  }

  /**
   * @param lastTicketId Trigger list begins with the first ID greater than this ID.
   * @return the event of the next newly created ticket in the filter
   */
  private HDTaskPlannerDataListener.TicketEvent getNextTicketAfter( long lastTicketId )
  {
    // Each filter result is cached per ticket ID until cleanUp clears the cache. A false result
    // caused by a missing user is cached as well.
    return getTaskPlannerDataListener().getNextCreatedTicketAfter( userAccountID, lastTicketId, ( ticketId ) -> {
      boolean result = isInFilter( ticketId );
      knownTicketIds.put( ticketId, result );
      return result;
    } );
  }

  /**
   * @return the registered data listener to wait for new tickets
   */
  protected HDTaskPlannerDataListener getTaskPlannerDataListener()
  {
    return HDTaskPlannerDataListener.getRegisteredInstance();
  }

  /**
   * @return the monitor of the tickets provider on which we wait().
   */
  protected Object getTicketsProviderMonitor()
  {
    return getTaskPlannerDataListener();
  }


  /**
   * clears the {@link #knownTicketIds} to free memory
   */
  protected void clearCachedKnownTickets()
  {
    knownTicketIds.clear();
  }

  /** holds for each checked ticket whether it is in the filter */
  private Map<Integer, Boolean> knownTicketIds = new HashMap<>();

  /**
   * @param ticketId the ticketId of the ticket to check if in filter
   * @return true if ticket is part of this series
   */
  private boolean isInFilter( Integer ticketId )
  {
    UserAccount current = UserManager.getInstance().getCurrentUserAccount();
    // Without a user, filter checks and permission-aware reads cannot be done, so the ticket is
    // treated as outside the series.
    if( current == null )
    {
      HDLogger.warn( "TriggerTicketDataChangeListener: no current user - no ticket list" );
      return false;
    }
    // A ticket that has already been checked is not read again.
    Boolean known = knownTicketIds.get( ticketId );
    if( known != null )
    {
      return known.booleanValue();
    }
    TicketVO ticket;
    try
    {
      ticket = TicketManager.getReader().getTicket( ticketId );
      return filterChecker.check( getServerValuesConnector(), ticket, current );
    }
    catch( AccessDeniedException e )
    {
      // a ticket the current user may not read is not part of the series
      return false;
    }
  }

  /**
   * @return the registered server values connector
   */
  protected ServerValuesConnector getServerValuesConnector()
  {
    return ServerPluginManager.getInstance().getSingleInstance( ServerValuesConnector.class);
  }
}
