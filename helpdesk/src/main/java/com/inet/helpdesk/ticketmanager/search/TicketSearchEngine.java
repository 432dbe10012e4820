package com.inet.helpdesk.ticketmanager.search;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;

import com.inet.helpdesk.core.ticketmanager.SlaveInfo;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.command.JoinTokenMatcher;
import com.inet.search.index.IndexSearchEngine;

/**
 * The search indexes of the tickets: the index of the tickets, the index of the slave tickets of bundles and
 * the index of the texts of the steps. Created by the ticket manager factory and filled from the
 * {@link TicketSearchDataCache} in {@link #init(TicketSearchDataCache)}.
 */
public class TicketSearchEngine
{
    private static final String       REINDEX_KEY = "ticketsearch-1";

    private IndexSearchEngine<Integer>   searchEngine;

    private IndexSearchEngine<SlaveInfo> slaveInfoEngine;

    private IndexSearchEngine<Integer>   reaStepSearchEngine;

    /**
     * Creates the indexes and fills them from the cache. A second call creates them again.
     * @param cache the data of the tickets, must be initialized
     * @throws IOException if a search tag can't be added
     */
    public synchronized void init( @Nonnull TicketSearchDataCache cache ) throws IOException
    {
        if( cache == null )
        {
            throw new IllegalArgumentException( "search data cache must not be null" );
        }
        IndexSearchEngine<Integer> tickets = new IndexSearchEngine<>( "ticketsearch", REINDEX_KEY, false, Integer.class );
        for( SearchTag tag : cache.getInitialSearchTags() )
        {
            if( tag != null && tickets.getTag( tag.getTag() ) == null )
            {
                tickets.addTag( tag );
            }
        }
        if( tickets.getTag( SearchTagReaStepIds.KEY ) == null )
        {
            tickets.addTag( new SearchTagReaStepIds() );
        }
        TicketIdMatcher idTag = new TicketIdMatcher( tickets );
        tickets.addTag( idTag );
        tickets.setPrimaryTag( idTag );

        IndexSearchEngine<SlaveInfo> slaves = new IndexSearchEngine<>( "ticketslaves", REINDEX_KEY, false, SlaveInfo.class );
        slaves.addTag( new SearchTag( "aufid", SearchDataType.Integer, true, 100 ) );

        IndexSearchEngine<Integer> steps = new IndexSearchEngine<>( "reastepsearch", REINDEX_KEY, false, Integer.class );
        steps.addTag( new SearchTagReaStepText() );
        steps.addTag( new SearchTag( "reastepactionid", SearchDataType.Integer, true, 0 ) );
        // the texts of the steps join the tickets through their step ids: "reasteptext:word", and a word alone
        JoinTokenMatcher.addToIndex( tickets, SearchTagReaStepIds.KEY, steps, List.of( SearchTagReaStepText.KEY ), true );

        this.searchEngine = tickets;
        this.slaveInfoEngine = slaves;
        this.reaStepSearchEngine = steps;

        tickets.setData( cache );
        slaves.setData( cache.getSlaveInfoSearchDataCache() );
        steps.setData( cache.getStepSearchDataCache() );
    }

    /**
     * @return the index of the tickets
     */
    public IndexSearchEngine<Integer> getSearchEngine()
    {
        return searchEngine;
    }

    /**
     * @return the index of the slave tickets of bundles
     */
    public IndexSearchEngine<SlaveInfo> getSlaveInfoEngine()
    {
        return slaveInfoEngine;
    }

    /**
     * @return the index of the texts of the steps
     */
    public IndexSearchEngine<Integer> getReaStepSearchEngine()
    {
        return reaStepSearchEngine;
    }
}
