// Stand-in for the platform's calendar search result, written from the program's calls; not the maker's code.
package com.inet.calendar.provider;

import java.util.List;

import com.inet.calendar.CalendarEvent;
import com.inet.search.SuggestedValue;

/**
 * What a provider found for a search: suggested values and events.
 */
public class ProviderSearchResult {

    /** Nothing found. */
    public static final ProviderSearchResult EMPTY = new ProviderSearchResult( List.of(), List.of() );

    private final List<SuggestedValue> suggestedValues;
    private final List<CalendarEvent> events;

    /**
     * @param suggestedValues the suggested values
     * @param events the events
     */
    public ProviderSearchResult( List<SuggestedValue> suggestedValues, List<CalendarEvent> events ) {
        this.suggestedValues = suggestedValues;
        this.events = events;
    }
}
