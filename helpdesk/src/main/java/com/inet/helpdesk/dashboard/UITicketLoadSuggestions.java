/*
 * Supplies suggestions, tag names and a slowness warning for the ticket widget's filter input, all
 * drawn from the ticket search engine. getSuggestions requires a logged-in account. It builds a
 * filter that offers only suggested tags and gives non-supporters an empty set of token matchers.
 * It then sorts the results case-insensitively and trims them to the requested number of pages.
 * getAvailableTags follows the same supporter rule, but treats a missing account as a
 * non-supporter instead of throwing.
 */
package com.inet.helpdesk.dashboard;

import com.inet.authentication.AccessForbiddenException;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketview.SlowTicketSearchDetector;
import com.inet.helpdesk.dashboard.widgets.AbstractTicketWidget;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.ui.UISearchSuggestions;
import com.inet.search.SearchTag;
import com.inet.search.SuggestedValue;
import com.inet.search.SuggestedValuesFilter;
import com.inet.search.command.TokenMatcher;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The ServerExtension to load some suggestions for the filter input of the ticket widget.
 */
public class UITicketLoadSuggestions implements UISearchSuggestions
{
    /**
     * a constant for how many value search fields are displayed as suggestions to the user per results page.
     * These fields are displayed within a folder
     */
    private static final int ADVISE_MAX_SUGGESTED_VALUES = 50;

    @Override
    public @Nonnull String getExtensionName()
    {
        return "search.tickets";
    }

    @Override
    public @Nonnull LoadSuggestionsResponse getSuggestions( @Nonnull String searchTerm, int pageCount )
    {
        IndexSearchEngine<Integer> searchEngine = TicketManager.getReader().getSearchEngine();
        // No current account means no one is logged in, so suggestions are refused with
        // AccessForbiddenException rather than returning an empty response.
        GUID currentAccountID = UserManager.getInstance().getCurrentUserAccountID();
        if( currentAccountID == null )
        {
            throw new AccessForbiddenException();
        }
        boolean isSupporter = HDUsersAndGroups.isSupporter( currentAccountID );
        SuggestedValuesFilter<Integer> filter = new SuggestedValuesFilter<>()
        {
            @Override
            public Collection<SearchTag> getSearchTags()
            {
                // Copies the engine's tags into a new set, so the removeIf below does not touch
                // the engine's own collection.
                Set<SearchTag> tags = new HashSet<>( searchEngine.getTags() );
                tags.removeIf( tag -> !tag.isSuggestedTag() );
                return tags;
            }

            @Override
            public Collection<TokenMatcher<Integer>> getTokenMatchers()
            {
                if( !isSupporter )
                {
                    // Non-supporters get an empty set of token matchers, so no token matcher
                    // suggestions are offered to them.
                    return Collections.emptySet();
                }
                return null;
            }

            @Override
            public int getMaxValues()
            {
                // Requests twice the larger of the page capacity and the tag count, so more values
                // come back than fit on the pages. For example, pageCount 2 and 30 tags give
                // max(100, 30) * 2 = 200.
                return Math.max( pageCount * ADVISE_MAX_SUGGESTED_VALUES, searchEngine.getTags().size() ) * 2;
            }

        };
        List<SuggestedValue> suggestedValues = searchEngine.getSuggestedValues( searchTerm, filter );
        ArrayList<SuggestedEntry> values = new ArrayList<>();

        for( SuggestedValue value : suggestedValues )
        {
            values.add( new SuggestedEntry( value ) );
        }

        boolean hasMore = false;
        // Sorting first makes the trimming below drop the alphabetically last entries.
        values.sort( ( t1, t2 ) -> String.CASE_INSENSITIVE_ORDER.compare( t1.getKey(), t2.getKey() ) );

        // Only trailing entries whose key starts with "value:" are removed. The loop stops at the
        // first other key, so the list can stay above the page limit. hasMore becomes true as soon
        // as one entry is dropped.
        while( values.size() > ADVISE_MAX_SUGGESTED_VALUES * pageCount )
        {
            int idx = values.size() - 1;
            if( !values.get( idx ).getKey().startsWith( "value:" ) )
            {
                break;
            }
            values.remove( idx );
            hasMore = true;
        }
        // Rounds up to whole pages, so 120 remaining entries give ceil(2.4) = 3.
        int newPageCount = (int)Math.ceil( values.size() / (double)ADVISE_MAX_SUGGESTED_VALUES );
        return new LoadSuggestionsResponse( values, hasMore, newPageCount );
    }

    @Override
    public @Nonnull Set<@Nonnull String> getAvailableTags()
    {
        IndexSearchEngine<Integer> engine = TicketManager.getReader().getSearchEngine();
        GUID accountId = UserManager.getInstance().getCurrentUserAccountID();
        boolean isSupporter = accountId != null && HDUsersAndGroups.isSupporter( accountId );

        Set<@Nonnull String> result = new HashSet<>();
        addSuggestedField( result, engine.getTags() );
        if( isSupporter )
        {
            addSuggestedField( result, engine.getTokenMatcher() );
        }
        return result;
    }

    @Override
    public @Nullable String getWarning( @Nonnull String searchTerm )
    {
        if( SlowTicketSearchDetector.mayBeSlow( searchTerm ) )
        {
            return AbstractTicketWidget.MSG.getMsg( "helpdesk.ticket.filter.slow" );
        }
        return null;
    }
}
