/*
 * Backs a widget value with a live ticket search. Each cached widget/account pair gets a
 * SearchResultListener built from an initial search command. When the engine reports a possible
 * change, the listener reruns the search through queryAndSendIfHasChanged. queryData runs a
 * non-initial command, and its Integer set is passed to searchResultToValue. The ticketFilter
 * setting is the only setting that separates cache entries.
 */
package com.inet.helpdesk.dashboard;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.id.GUID;
import com.inet.search.command.SearchCommand;
import com.inet.search.index.SearchResultListener;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A speciality of the {@link WidgetDataDelegate} to be able to register a listener to be triggered in case of a change.
 */
public abstract class WidgetTicketSearchDelegate<VALUETYPE>
    extends WidgetDataDelegate<VALUETYPE, SearchResultListener<Integer>>
{
    public WidgetTicketSearchDelegate()
    {
        // Passing false means register sends no query for a new listener, so a client gets data
        // only once this listener reports a change.
        super( false );
    }

    protected abstract @Nonnull SearchCommand createSearchCommand( @Nonnull GUID accountId, boolean isInitial,
                                                                   @Nonnull Map<String, Object> settings );

    @Override
    protected SearchResultListener<Integer> createAndRegisterListener( WidgetUser widgetUser,
                                                                       @Nonnull Map<String, Object> settings )
    {
        // The listener's command is built with isInitial true, while queryData below builds its
        // command with false.
        SearchCommand command = createSearchCommand( widgetUser.accountId(), true, settings );
        SearchResultListener<Integer> listener = new SearchResultListener<>( command )
        {
            @Override
            protected void onPossibleChange()
            {
                // Reruns the search with the settings captured at registration. Clients are
                // notified only when the new value differs from the cached one.
                queryAndSendIfHasChanged( widgetUser, settings );
            }
        };
        TicketManager.getReader().getSearchEngine().addSearchResultListener( listener );
        return listener;
    }

    @Override
    protected void unregisterListener( SearchResultListener<Integer> listener )
    {
        TicketManager.getReader().getSearchEngine().removeSearchResultListener( listener );
    }

    @Override
    protected Object queryData( WidgetDataDelegate.WidgetUser widgetUser, @Nonnull Map<String, Object> settings )
    {
        SearchCommand cmd = createSearchCommand( widgetUser.accountId(), false, settings );
        return TicketManager.getReader().getSearchEngine().simpleSearch( cmd );
    }

    @SuppressWarnings( "unchecked")
    @Override
    protected VALUETYPE convertToValue( Object rawData, @Nonnull Map<String, Object> settings )
    {
        Set<Integer> searchResult = (Set<Integer>)rawData;
        return searchResultToValue( searchResult, settings );
    }

    @SuppressWarnings( "unchecked")
    protected VALUETYPE searchResultToValue( Set<Integer> searchResult, @Nonnull Map<String, Object> settings )
    {
        // The unchecked cast returns the same set object. A subclass can override this to derive
        // its value from the ticket IDs.
        return (VALUETYPE)searchResult;
    }

    @Override
    protected Set<String> dataRelevantKeys()
    {
        HashSet<String> set = new HashSet<>();
        // Two widgets of the same ID and account share one cached result when their ticketFilter
        // values match, even if their other settings differ.
        set.add( "ticketFilter" );
        return set;
    }
}
