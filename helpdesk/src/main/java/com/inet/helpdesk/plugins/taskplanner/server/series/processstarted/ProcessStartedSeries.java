package com.inet.helpdesk.plugins.taskplanner.server.series.processstarted;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketReader;
import com.inet.helpdesk.core.ticketmanager.TicketReaderBase;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.plugins.taskplanner.server.HDTaskPlannerDataListener;
import com.inet.helpdesk.plugins.taskplanner.server.HDTaskPlannerDataListener.TicketEvent;
import com.inet.helpdesk.plugins.taskplanner.server.TicketIterator;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.id.GUID;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.index.IndexSearchEngine;
import com.inet.taskplanner.server.api.series.Series;
import com.inet.taskplanner.server.api.series.SeriesDefinition;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

/**
 * the series for the processstarted date
 */
public class ProcessStartedSeries implements Series
{
    private final GUID guid;

    private final GUID processID;

    /**
     * This is set by the iterator's finish callback and used as the cleanup threshold. It stays 0
     * until an iterator has finished.
     */
    private long timeWhenIteratorFinished;

    /**
     * Construct a new instance
     * @param guid the guid of the task
     * @param definition the definition
     */
    public ProcessStartedSeries( GUID guid, SeriesDefinition definition )
    {
        this.guid = guid;
        String guidString = definition.getProperties().getOrDefault( ProcessStartedSeriesFactory.PROPERTY_PROCESS_FILTER, "" );
        // A missing or blank filter leaves processID null, which accepts tickets of any process.
        this.processID = guidString.isBlank() ? null : GUID.valueOf( guidString );
    }

    /**
     * Flush all aged entries
     *
     * @param previewOnly indicate whether this cleanup was called for a preview generation only
     * @throws Exception on any exception while getting the cleanup list of processed entries
     */
    public void cleanUp( boolean previewOnly ) throws Exception
    {
        // A preview run leaves processed entries in place, so a later real run still sees them.
        if( !previewOnly )
        {
            callCleanUp( guid, timeWhenIteratorFinished );
        }
    }

    /**
     * Delegates to the call.
     *
     * @param guid of the series
     * @param cleanupSince threshold
     */
    protected void callCleanUp( GUID guid, long cleanupSince )
    {
        HDTaskPlannerDataListener.getRegisteredInstance().cleanUp( guid, cleanupSince );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Iterator<Map<String, String>> iterator()
    {
        return new TicketIterator( new TicketIterator.TicketListProvider()
        {
            @Override
            public void registerIteratorFinished( long when )
            {
                timeWhenIteratorFinished = when;
            }

            @Override
            public TicketEvent getNextTicketAfter( long lastMarker )
            {
                return ProcessStartedSeries.this.getNextTicketAfter( lastMarker );
            }
        }, getTicketsProviderMonitor() );
    }

    private TicketEvent getNextTicketAfter( long lastMarker )
    {
        // The lambda parameter processID shadows the field, so the filter is read through
        // this.processID.
        return HDTaskPlannerDataListener.getRegisteredInstance().getNextProcessStartedTicketForTaskAfter( guid, lastMarker, processID -> {
            if( this.processID == null )
                return true;
            return this.processID.equals( processID );
        } );
    }

    /**
     * get the next ticket whose process was started after the given marker
     *
     * @param guid the task id
     * @param lastMarker the last marker of the series
     * @param lastAsked on this time this guid checked for tickets
     * @param predicate the predicate to check the process guid.
     *
     * @return the ticket or null if no ticket is found
     */
    public static TicketEvent getNextProcessStartedTicketForTaskAfter( GUID guid, long lastMarker, long lastAsked,
                                                                       Predicate<GUID> predicate )
    {
        TicketReader reader = TicketManager.getReader();
        IndexSearchEngine<Integer> search = reader.getSearchEngine();

        // The search starts after whichever is later, the last marker or the last query time.
        long date = Math.max( lastAsked, lastMarker );

        AndSearchExpression andExpr = new AndSearchExpression();
        andExpr.add( new SearchCondition( "statusid", SearchCondition.SearchTermOperator.BETWEEN,
                                          new Integer[]
                                          { 0, 299 } ) );
        // The comparison is strictly greater, so a ticket started exactly at date is not returned
        // again.
        andExpr.add( new SearchCondition( "processstartdate", SearchCondition.SearchTermOperator.GT, date ) );
        SearchCommand command = new SearchCommand( new SearchExpression[] { andExpr } );
        Set<Integer> result = search.simpleSearch( command );
        // The reader must be a TicketReaderBase for the cast. Tickets without a process, or whose
        // process fails the predicate, are dropped. Among the rest, the lowest ticket id wins.
        Optional<TicketVO> nextTicket = result.stream().filter( p -> p > lastMarker ).map( ( ( TicketReaderBase )reader )::getTicket )
                                              .filter( t -> {
                                                  TicketProcess processOfTicket = fetcher.getProcessOfTicket( t );
                                                  return processOfTicket != null && predicate.test( processOfTicket.getId() );
                                              } )
                                              .min( Comparator.comparing(
                                                                         o -> o.getFieldOrAttributeValue( Tickets.ATTRIBUTE_TICKET_ID ) ) );

        if( nextTicket.isPresent() )
        {
            TicketVO ticket = nextTicket.get();
            // The event carries the ticket's process start date as its time and the ticket id as its
            // marker, so the next query continues after this ticket.
            return new TicketEvent( ( Long )ticket.getForKey( "processstartdate" ), ticket.getID() );
        }
        // Null means no pending ticket matches.
        return null;
    }

    /**
     * This is static. setFetcher replaces the fetcher for every instance and for the static lookup
     * above.
     */
    private static ProcessFetcher fetcher = t -> TicketProcessManager.getProcessOfTicket( t );

    protected static void setFetcher( ProcessFetcher fetcher )
    {
        ProcessStartedSeries.fetcher = fetcher;
    }

    protected static ProcessFetcher getFetcher()
    {
        return fetcher;
    }

    protected interface ProcessFetcher
    {
        public TicketProcess getProcessOfTicket( TicketVO ticket );
    }

    /**
     * Get the monitor object to use to get the ticket list provider
     *
     * @return gets the monitor to use for ticketchangelisteners
     */
    protected Object getTicketsProviderMonitor()
    {
        // The registered data listener instance itself serves as the monitor.
        return HDTaskPlannerDataListener.getRegisteredInstance();
    }
}
