/*
 * Produces, for one task, a stream of maps that each carry the ID of a newly created ticket that
 * passes the task's filter. The constructor reads the filter settings from the definition
 * properties. iterator() wraps a TicketIterator around a provider that asks
 * HDTaskPlannerDataListener for the next created ticket after a marker and hands it isInFilter as
 * the predicate. Filter results are cached per ticket ID in knownTicketIds. When the iterator runs
 * dry it records the time, and a non-preview cleanUp passes that time to the listener and empties
 * the cache. A session-local ID set excludes tickets that the task itself creates.
 */
package com.inet.helpdesk.plugins.taskplanner.server;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.HelpDeskUserGroupManager;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.series.Series;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.thread.SessionLocal;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * This Series will create a stream of available Tickets.
 */
public class TicketCreatedSeries implements Series
{

  /**
   * The value is one of the four filter type constants below; a missing value is treated as
   * FilterTypeNone in isInFilter.
   */
  public static final String PROPERTY_FILTER_TYPE = "FilterType";

  public static final String PROPERTY_FILTER_TYPE_NONE = "FilterTypeNone";

  public static final String PROPERTY_FILTER_TYPE_CATEGORY = "FilterTypeCategory";

  public static final String PROPERTY_FILTER_TYPE_ITIL = "FilterTypeITIL";

  public static final String PROPERTY_FILTER_TYPE_CLASSIFICATION = "FilterTypeClassification";

  /**
   * This is the same name as the checkbox field that the factory adds, so its stored value comes
   * back through this key.
   */
  public static final String PROPERTY_ONLY_MY_RESOURCES = "onlymyresources";

  /**
   * The id for the property of a category.
   */
  public static String PROPERTY_CATEGORY = "Category";

  /**
   * The id for the property of a itil.
   */
  public static String PROPERTY_ITIL = "ITIL";

  /**
   * The id for the property of a classification.
   */
  public static String PROPERTY_CLASSIFICATION = "Classification";

  /**
   * The id for the property of a ticketid.
   */
  public static String PROPERTY_TICKETID = "Ticket ID";

  /**
   * The ticket ID key wrapped in braces, e.g. "{Ticket ID}", as used for placeholders.
   */
  public static final String PLACEHOLDER_TICKET_ID = "{" + PROPERTY_TICKETID + "}";

  /**
   * Holds a SessionLocal with the set of ticketIds created in this Thread/Session. These tickets are ignored by the
   * filter.
   */
  public static SessionLocal<Set<Integer>> TICKET_IDS_CREATED_BY_THIS_TASK =
      new SessionLocal<Set<Integer>>();

  /**
   * This sentinel is stored in the same session set as real ticket IDs and marks that a ticket
   * creation is in progress.
   */
  private static Integer CREATING_TICKET_ID = -1;

  /**
   * Returns false when the session has no set yet; it returns true only when the sentinel has been
   * added and not yet removed.
   */
  public static boolean isCurrentlyCreatingTicket()
  {
    Set<Integer> ticketIds = TICKET_IDS_CREATED_BY_THIS_TASK.get();
    return ticketIds != null && ticketIds.contains( CREATING_TICKET_ID );
  }

  /**
   * The set is created lazily and written back on every call, so a set created here becomes
   * visible to later get() calls in the same session. Removing an absent sentinel does nothing.
   */
  public static void setIsCurrentlyCreatingTicket( boolean currentlyCreatingTicket )
  {
    Set<Integer> ticketIds = TICKET_IDS_CREATED_BY_THIS_TASK.get();
    if( ticketIds == null )
    {
      ticketIds = new HashSet<>();
    }
    if( currentlyCreatingTicket )
    {
      ticketIds.add( CREATING_TICKET_ID );
    }
    else
    {
      ticketIds.remove( CREATING_TICKET_ID );
    }
    TICKET_IDS_CREATED_BY_THIS_TASK.set( ticketIds );
  }

  /**
   * The task ID, passed to the listener so it can keep per-task progress.
   */
  private GUID guid;

  private boolean includeSubCategories;

  private boolean onlymyresources;

  /**
   * Kept as a string and parsed only when the category filter is evaluated.
   */
  private final String categoryId;

  private final String filterType;

  private final Integer itil;

  private final Integer classification;

  public TicketCreatedSeries( GUID guid, boolean onlymyresources, SeriesDefinition definition )
  {
    this.guid = guid;
    this.onlymyresources = onlymyresources;
    Map<String, String> properties = definition.getProperties();

    categoryId = properties.get( PROPERTY_CATEGORY );
    // A missing property gives -1. A non-numeric value makes Integer.valueOf throw
    // NumberFormatException while the series is built.
    itil = Integer.valueOf( properties.getOrDefault( PROPERTY_ITIL, "-1" ) );
    classification = Integer.valueOf( properties.getOrDefault( PROPERTY_CLASSIFICATION, "-1" ) );
    filterType = properties.get( PROPERTY_FILTER_TYPE );

    // Only the exact lowercase string "true" turns this on; a missing property or any other text
    // leaves it off.
    includeSubCategories = "true".equals( properties.get( "IncludeSubcategories" ) );
  }
  
  public void cleanUp(boolean previewOnly) throws Exception {
    // Preview runs skip cleanup, so the listener state and the filter cache stay as they were.
    if (!previewOnly) {
      callCleanUp(guid, timeWhenIteratorFinished);
    }
  }
  
  protected void callCleanUp(GUID guid, long timeWhenIteratorFinished) {
    // The listener is told how far this task got, then the cache is dropped so the next run checks
    // each ticket against the filter again.
    getTaskPlannerDataListener().cleanUp(guid, timeWhenIteratorFinished);
    clearCachedKnownTickets();
  }

  /**
   * Stays 0 until an iterator reports that it is exhausted, so a cleanup before that passes 0.
   */
  private long timeWhenIteratorFinished = 0l;

  public Iterator<Map<String, String>> iterator()
  {
    // Each call starts a new TicketIterator at marker 0. The listener serves as the monitor, so
    // hasNext runs while holding the listener's lock.
    return new TicketIterator( new TicketIterator.TicketListProvider()
    {

      @Override
      public HDTaskPlannerDataListener.TicketEvent getNextTicketAfter( long lastMarker )
      {
        return TicketCreatedSeries.this.getNextTicketAfter( lastMarker );
      }

      @Override
      public void registerIteratorFinished( long timeWhenIteratorFinished )
      {
        TicketCreatedSeries.this.timeWhenIteratorFinished = timeWhenIteratorFinished;
      }
    }, getTicketsProviderMonitor() );
  }

  /**
   * @param lastMarker the marker/ticketID of the last ticket which was processed
   * @return the next TicketEvent available or null if none is available (yet)
   */
  private HDTaskPlannerDataListener.TicketEvent getNextTicketAfter( long lastMarker )
  {
    // The listener calls the predicate for candidate tickets. Each result, false included, is
    // stored in the cache, so a rejection for any reason (for example no current user) holds until
    // the cache is cleared.
    return getTaskPlannerDataListener().getNextCreatedTicketAfter( guid, lastMarker, ticketId -> {
      boolean result = isInFilter( ticketId );
      knownTicketIds.put( ticketId, result );
      return result;
    } );
  }

  /**
   * @return The TaskPlannerDataListenerInstance
   */
  protected HDTaskPlannerDataListener getTaskPlannerDataListener()
  {
    return HDTaskPlannerDataListener.getRegisteredInstance();
  }

  /**
   * @return the monitor for the TicketIterator
   */
  protected Object getTicketsProviderMonitor()
  {
    // The monitor is the same listener object that serves the tickets, so fetching and checking
    // tickets are synchronized together.
    return getTaskPlannerDataListener();
  }

  /**
   * Removes the knownTicketIds cache so that the tickets will be checked against the filter again upon next check.
   */
  protected void clearCachedKnownTickets()
  {
    knownTicketIds.clear();
  }

  /**
   * Holds the state of tickets which are processed and whether or not they are in the filter.
   */
  private Map<Integer, Boolean> knownTicketIds = new HashMap<>();

  /**
   * The checks run in order: current user, self-created tickets, cached result, resource
   * restriction, then the configured filter type. The self-created check comes before the cache,
   * so such a ticket is rejected even when an earlier result was true.
   */
  private boolean isInFilter( Integer ticketId )
  {
    UserAccount user = UserManager.getInstance().getCurrentUserAccount();
    if( user == null )
    {
      HDLogger.warn( "TriggerTicketDataChangeListener: no current user - no ticket list" );
      return false;
    }

    // tickets created by this task itself are never in the filter
    Set<Integer> createdIds = TICKET_IDS_CREATED_BY_THIS_TASK.get();
    if (createdIds != null && createdIds.contains( ticketId )) {
      return false;
    }
    
    // an already processed ticket keeps its previous result
    Boolean known = knownTicketIds.get( ticketId );
    if( known != null )
    {
      return known.booleanValue();
    }

    TicketDataConnector tdc = ServerPluginManager.getInstance().getSingleInstance( TicketDataConnector.class );
    try
    {
      ServerValuesConnector svc = getServerValuesConnector();
      // The ticket is loaded in supporter context without text, since only its data fields are
      // compared.
      Ticket ticket = tdc.getTicket( ContextType.supporter, ticketId, TicketDataConnector.TicketText.NONE );

      if( onlymyresources )
      {
        // Collects the IDs of the user's groups whose type is RESOURCE. The ticket's numeric
        // resource ID is then mapped to its group and must appear in this set.
        Set<GUID> resourceIds = HelpDeskUserGroupManager.getInstance().getGroupsForUser(
            user.getID() ).stream().filter(
                g -> g.getType() == HDUsersAndGroups.RESOURCE ).map( UserGroupInfo::getID ).collect( Collectors.toSet() );
        Integer resId = ticket.getValue( Field.TICKETDATA_RESOURCEID, Integer.class );
        if( resId == null )
        {
          return false; // no resource set -> cannot be allowed
        }
        HelpDeskUserGroupManager ugm = (HelpDeskUserGroupManager) HelpDeskUserGroupManager.getInstance();
        UserGroupInfo resInfo = ugm.getUserGroupInfoForResourceId( resId );
        if( resInfo == null )
        {
          return false; // no resource found that listens to the resource id -> cannot be allowed
        }
        if( !resourceIds.contains( resInfo.getID() ) )
        {
          return false; // The resource is not one of the current user's resources
        }
      }

      // A null filter type is mapped to the none case so that the switch never receives null.
      switch( filterType == null ? PROPERTY_FILTER_TYPE_NONE : filterType )
      {
        case PROPERTY_FILTER_TYPE_NONE:
          return true;
        case PROPERTY_FILTER_TYPE_CATEGORY:
          String ticketCategory = ticket.getValue( Field.TICKETDATA_CATEGORY, String.class );
          // The category tree is flattened into a map from ID to a backslash-joined path, so it
          // can be compared with the ticket's category string.
          ArrayList<Entry> treedata = svc.getData( ContextType.supporter, 4, false );
          Map<Integer, String> entryList = new HashMap<>();
          addRecursiveChildren( treedata, entryList, "" );
          // The configured ID is parsed and looked up in the flattened map. An ID that is not in
          // the tree gives null and the ticket is rejected below.
          String category = entryList.get( Integer.valueOf( categoryId ) );
          // The ticket is rejected when the category is unknown, or when subcategories are off and
          // the paths differ; an exact match passes whatever the flag.
          if( category == null || !(includeSubCategories || category.equals( ticketCategory )) )
          {
            return false;
          }

          if( category.equals( ticketCategory ) )
          {
            return true;
          }

          if( includeSubCategories )
          {
            // Example: a category "IT" becomes "IT\", so "IT\Network" matches but "ITX" does not.
            if( !category.endsWith( "\\" ) ) // categories without subcategories do not have an ending backslash
            {
              category = category + "\\";
            }

            if( ticketCategory == null || !ticketCategory.startsWith( category ) )
            {
              return false;
            }
          }
          return true;

        case PROPERTY_FILTER_TYPE_CLASSIFICATION:
          Integer ticketClassification = ticket.getValue( Field.TICKETDATA_CLASSIFICATIONID, Integer.class );
          // An unconfigured classification is -1, and a ticket with no classification gives null;
          // either way the values must be equal for the ticket to pass.
          if( !classification.equals( ticketClassification ) )
          {
            return false;
          }
          return true;
        case PROPERTY_FILTER_TYPE_ITIL:
          Integer ticketItil = ticket.getValue( Field.TICKETDATA_ITILID, Integer.class );
          if( !itil.equals( ticketItil ) )
          {
            return false;
          }
          return true;
      }

      // Reached only for a filter type string that matches none of the cases; such a ticket
      // passes.
      return true; // default (or if there is no filter)
    }
    catch( ServerDataException e )
    {
      // A data error is logged and the ticket is excluded; the false result is then cached like
      // any other.
      HDLogger.error( e );

      return false;
    }
  }

  /**
   * @return the ServerValuesConnector
   */
  protected ServerValuesConnector getServerValuesConnector()
  {
    return ServerPluginManager.getInstance().getSingleInstance( ServerValuesConnector.class );
  }

  /**
   * Depth-first walk over the tree. Each entry maps to its parent path plus its display name.
   * Example: "IT" with child "Network" gives "IT" and "IT\Network".
   */
  private void addRecursiveChildren( ArrayList<Entry> data, Map<Integer, String> to,String parentPrefix )
  {
    data.forEach( e -> {
      to.put( e.getId(), parentPrefix + e.getDisplayName() );
      addRecursiveChildren( e.getChildren(), to, parentPrefix + e.getDisplayName() + "\\" );
    } );
  }

}
