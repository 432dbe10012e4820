package com.inet.helpdesk.plugins.taskplanner.server.series.ticketswithstatus;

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
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.index.IndexSearchEngine;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.series.Series;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.thread.SessionLocal;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Series that returns the IDs of all tickets that are assigned a specific status in their "status" field.
 * 
 * The retrieved list should not contain tickes that have been changed by a task taskplanner in the meantime. 
 * Therefore filtering for changes is done in the TicketListProvider class:
 * {@link TicketListProvider#getNextTicketAfter(long)}.
 */
public class TicketsWithStatusSeries implements Series
{

    private final SeriesDefinition definition;

    private final GUID guid;

    private final List<Integer> statusFilter;

    private long timeWhenIteratorFinished;

    /**
     * Per-session set of ticket IDs this task has changed itself. getNextTicketAfter skips these,
     * so the task does not pick up its own changes again. Null means nothing has been recorded.
     */
    public static final SessionLocal<Set<Integer>> TICKET_IDS_CHANGED_BY_THIS_TASK = new SessionLocal<>();

    /**
     * Create instance.
     * 
     * @param definition The series definition.
     * @param guid
     * @param statusFilter
     */
    public TicketsWithStatusSeries( SeriesDefinition definition, GUID guid, List<Integer> statusFilter )
    {
        this.definition = definition;
        this.guid = guid;
        this.statusFilter = statusFilter;
    }

    @Override
    public void cleanUp( boolean previewOnly ) throws Exception
    {
        // A preview never reaches the clean-up hook. Only real runs pass on the finish time
        // recorded by the iterator.
        if( !previewOnly )
        {
            callCleanUp( guid, timeWhenIteratorFinished );
        }
    }

    /**
     * Hook for subclasses, called on clean up if this is not only a preview.
     * 
     * @param guid
     * @param timeWhenIteratorFinished
     */
    protected void callCleanUp( GUID guid, long timeWhenIteratorFinished )
    {
        //do nothing here
    }

    @SuppressWarnings("resource")
    @Override
    public Iterator<Map<String, String>> iterator()
    {
        TaskExecution execution = TaskPlanner.getInstance().getTaskExecution( guid );

        final GUID currentUser;
        // The task owner takes precedence, so the search and the access checks run with the
        // owner's rights. Without an execution or an owner, the calling user is used.
        if( execution != null && execution.getOwnerId() != null )
        {
            currentUser = execution.getOwnerId();
        }
        else
        {
            currentUser = UserManager.getInstance().getCurrentUserAccountID();
        }

        // The iterator is consumed after this method returns, so each of its steps runs as that user.
        return new TicketIterator( new TicketListProvider(), getTicketsProviderMonitor() ).runningAs( currentUser );
    }

    /**
     * Get the monitor object that is passed to the TicketIterator.
     * 
     * @return the monitor object
     */
    protected Object getTicketsProviderMonitor()
    {
        // Subclasses can override this to hand the iterator a different monitor object.
        return this;
    }

    /**
     * The TicketListProvider is called by the TicketIterator to obtain the next ticket of the search result
     * after the ticket ID given as marker.
     */
    private class TicketListProvider implements TicketIterator.TicketListProvider
    {
        private TicketFilterChecker filterChecker;

        private SearchResult<Integer> searchResult;

        /* 
            Ensure the searchResult field has been initialized
            
            */
        private void ensureInitialized()
        {
            // The search runs only on the first call, and its result is reused by every later
            // call. Without a current user, searchResult stays null, so the next call tries again.
            if( searchResult == null )
            {
                UserAccount user = UserManager.getInstance().getCurrentUserAccount();
                if( user == null )
                {
                    HDLogger.warn( "TicketWithStatusSeries: no current user" );
                    return;
                }

                AndSearchExpression expressions = new AndSearchExpression();
                // A null or empty list means all statuses. The factory passes an empty list when
                // specific statuses is switched off.
                if( statusFilter != null && !statusFilter.isEmpty() )
                {
                    expressions.add( new SearchCondition( "statusid", SearchCondition.SearchTermOperator.IN,
                                                          statusFilter ) );
                }
                else
                {
                    // currently the Query Language does not allow searching for status "not assigned".
                    // Therefore all tickets with a status will be returned
                    expressions.add( new SearchCondition( "statusid", SearchCondition.SearchTermOperator.StartsWith,
                                                          "" ) );
                }

                SearchCommand ticketsWithStatus = new SearchCommand( expressions );
                IndexSearchEngine<Integer> searchEngine = TicketManager.getReader().getSearchEngine();
                searchResult = searchEngine.search( ticketsWithStatus );
                // Created together with the search, so filterChecker is never null once
                // searchResult is set.
                filterChecker = new TicketFilterChecker( definition.getProperties() );
            }
        }

        @Override
        public void registerIteratorFinished( long timeWhenIteratorFinished )
        {
            TicketsWithStatusSeries.this.timeWhenIteratorFinished = timeWhenIteratorFinished;
        }

        @Override
        public HDTaskPlannerDataListener.TicketEvent getNextTicketAfter( long lastMarker )
        {
            ensureInitialized();
            if( searchResult == null )
                return null;

            List<SearchResultEntry<Integer>> entries = searchResult.getEntries();
            int startIndex = 0;
            // Marker 0 starts at the first entry. Otherwise the scan resumes after the entry whose
            // ID equals the marker. For example, with entries 5, 8, 12 and marker 8, the scan
            // continues at 12. If no entry has that ID, the scan starts from the first entry
            // again.
            if( lastMarker != 0 )
            {
                int lastTicketId = (int)lastMarker;
                for( int i = 0; i < entries.size(); i++ )
                {
                    if( entries.get( i ).getId() == lastTicketId )
                    {
                        startIndex = i + 1;
                        break;
                    }
                }
            }
            for( int i = startIndex; i < entries.size(); i++ )
            {
                SearchResultEntry<Integer> entry = entries.get( i );
                int ticketId = entry.getId();
                Set<Integer> createdIds = TICKET_IDS_CHANGED_BY_THIS_TASK.get();
                // A ticket is skipped if this task changed it in the current session, or if it
                // fails the filter or access check. The first remaining entry is returned.
                if( ((createdIds == null) || !createdIds.contains( ticketId )) && isInFilter( ticketId ) )
                {
                    return new HDTaskPlannerDataListener.TicketEvent( System.currentTimeMillis(), ticketId );
                }
            }

            // Null when no entry after the marker qualifies, or when the search could not run.
            return null;
        }

        /*
            Check if the ticket with the give ID is in the filter, including access rights.
            */
        private boolean isInFilter( Integer ticketId )
        {
            // Each check uses the current session user. Without one, no ticket passes.
            UserAccount user = UserManager.getInstance().getCurrentUserAccount();
            if( user == null )
            {
                HDLogger.warn( "TicketsWithStatusSeries: no current user" );
                return false;
            }

            // An access denial is logged and counts as "not in filter", so one unreadable ticket
            // does not stop the scan.
            try
            {
                TicketVO ticket = TicketManager.getReader().getTicket( ticketId );
                // A ticket that cannot be loaded is excluded.
                if( ticket != null )
                {
                    ServerValuesConnector svc =
                        ServerPluginManager.getInstance().getSingleInstance( ServerValuesConnector.class );
                    return filterChecker.check( svc, ticket, user );
                }
            }
            catch( AccessDeniedException e )
            {
                HDLogger.warn( "Access denied when reading ticket " + ticketId
                    + " in TicketsWithStatusSeries: " + e.getMessage() );
            }
            return false;
        }
    }
}
