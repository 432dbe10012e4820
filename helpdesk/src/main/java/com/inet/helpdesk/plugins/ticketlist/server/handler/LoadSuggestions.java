/*
 * Collects search suggestions for a phrase from the ticket search engine and returns them one page
 * budget at a time. An anonymous filter keeps only tags marked as suggested, gives supporters and
 * other users different token matchers, applies the client's ticket view condition and caps how
 * many values the engine produces. The results are wrapped as entries, sorted case-insensitively
 * by key and trimmed from the end. The response carries the list, whether trimming happened, and
 * the page count derived from the final size.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketview.TicketViewManager;
import com.inet.helpdesk.plugins.ticketlist.server.data.LoadSuggestionsRequest;
import com.inet.helpdesk.plugins.ticketlist.server.data.LoadSuggestionsResponse;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.remote.gui.shared.model.SuggestedEntry;
import com.inet.search.SearchTag;
import com.inet.search.SuggestedValue;
import com.inet.search.SuggestedValuesFilter;
import com.inet.search.command.TokenMatcher;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

/**
 * Handler that loads all suggested values for a phrase.
 */
public class LoadSuggestions extends AbstractTicketListHandler<LoadSuggestionsRequest, LoadSuggestionsResponse> {

    /**
     * Suggestions per page: multiplied by the requested page count it gives the keep limit, and it
     * is the divisor for the returned page count.
     */
    private static final int ADVISE_MAX_SUGGESTED_VALUES = 50;

    @Override
    public String getMethodName() {
        return "ticketlist.loadsuggestions";
    }

    @Override
    protected LoadSuggestionsResponse handleRequest(HttpServletRequest request, HttpServletResponse response,
                                                    LoadSuggestionsRequest input, UserAccount currentUser)
            throws ClientMessageException, ServerDataException {

        IndexSearchEngine<Integer> engine = TicketManager.getReader().getSearchEngine();
        boolean isSupporter = HDUsersAndGroups.isSupporter(currentUser);
        SuggestedValuesFilter<Integer> suggestedValuesFilter = new SuggestedValuesFilter<>() {
            @Override
            public Collection<SearchTag> getSearchTags() {
                // The tags are copied into a new set so that removeIf filters the copy, not the
                // collection the engine returned.
                Set<SearchTag> tags = new HashSet<>(engine.getTags());
                tags.removeIf(t -> !t.isSuggestedTag());
                return tags;
            }

            @Override
            public Collection<TokenMatcher<Integer>> getTokenMatchers() {
                // Supporters return null and all other users an empty set, so the two roles reach
                // the engine with different token matcher settings.
                if (isSupporter) {
                    return null;
                }
                return Collections.emptySet();
            }

            @Override
            public @Nonnull Predicate<Integer> getCondition() {
                // Restricts suggestions to tickets matching the condition of the view that the
                // client ID and editor flag select.
                return TicketViewManager.getInstance()
                        .getTicketCondition(input.getClientID(),
                                            input.isViewEditor());
            }

            @Override
            public int getMaxValues() {
                // limit the amount of suggested values to twice the requested number of values
                // or twice the number of available tags if that is larger
                return Math.max(input.getPageCount() * ADVISE_MAX_SUGGESTED_VALUES, engine.getTags().size()) * 2;
            }
        };
        List<SuggestedValue> suggestedValues = engine.getSuggestedValues(input.getPhrase(), suggestedValuesFilter);
        ArrayList<SuggestedEntry> values = new ArrayList<>();
        for (SuggestedValue value : suggestedValues) {
            values.add(new SuggestedEntry(value));
        }
        boolean isMaxReached = false;
        // Sorting before trimming makes the removal below work from the alphabetical end of the
        // list.
        values.sort((t1, t2) -> String.CASE_INSENSITIVE_ORDER.compare(t1.getKey(), t2.getKey()));
        // Only trailing keys that start with "value:" are dropped; the first other key at the end
        // stops the loop, so the list can stay above the limit when such keys sort after the
        // "value:" block.
        while (values.size() > ADVISE_MAX_SUGGESTED_VALUES * input.getPageCount()) {
            int idx = values.size() - 1;
            if (!values.get(idx).getKey().startsWith("value:")) {
                break;
            }
            values.remove(idx);
            // Set only when at least one entry was actually removed.
            isMaxReached = true;
        }
        // Example: 120 entries give ceil(2.4) = 3 pages; an empty list gives 0.
        int pageCount = (int)Math.ceil((double)values.size() / ADVISE_MAX_SUGGESTED_VALUES);
        return new LoadSuggestionsResponse(values, isMaxReached, pageCount);
    }
}
