package com.inet.helpdesk.core.ticketview;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Holds state of a the table for a ticket view (TicketSearchResults, etc. contains only the information that is valid
 * for the current table
 */
public class TicketListState {

    /**
     * No setters exist, so a state never changes after construction; a new state is passed to
     * setTicketListState instead.
     */
    private String phrase;

    private int windowSize;

    private String sortedColumn;

    private boolean sortedAscending;

    private Map<String, Integer> kanbanColumnWindowSizes;

    /**
     * @param phrase the search phrase
     * @param windowSize the window size
     * @param sortedColumn if not null, name of the column
     * @param sortedAscending true, if sort order is ascending
     */
    public TicketListState( @Nullable String phrase,
                            int windowSize,
                            @Nullable String sortedColumn,
                            boolean sortedAscending ) {
        // Null kanban sizes become the shared empty map.
        this( phrase, windowSize, sortedColumn, sortedAscending, null );
    }

    /**
     * @param phrase the search phrase
     * @param windowSize the window size
     * @param sortedColumn if not null, name of the column
     * @param sortedAscending true, if sort order is ascending
     * @param kanbanColumnWindowSizes optional per-column visible ticket counts for kanban views
     */
    public TicketListState( @Nullable String phrase,
                            int windowSize,
                            @Nullable String sortedColumn,
                            boolean sortedAscending,
                            @Nullable Map<String,Integer> kanbanColumnWindowSizes ) {
        this.phrase = phrase;
        this.windowSize = windowSize;
        this.sortedColumn = sortedColumn;
        this.sortedAscending = sortedAscending;
        // Null or empty input gives an immutable empty map. Otherwise the map is copied and
        // wrapped, so later changes by the caller do not reach this state and the getter never
        // returns null.
        this.kanbanColumnWindowSizes = kanbanColumnWindowSizes == null || kanbanColumnWindowSizes.isEmpty()
                        ? Collections.emptyMap()
                        : Collections.unmodifiableMap( new HashMap<>( kanbanColumnWindowSizes ) );
    }

    /**
     * @return The search phrase for this table.
     */
    public String getSearchPhrase() {
        return phrase;
    }

    /**
     * @return The window size, that determines how much tickets needs to be loaded.
     */
    public int getWindowSize() {
        return windowSize;
    }

    /**
     * @return If not null, the name of the column that holds the sort criteria of this table.
     */
    @Nullable
    public String getSortedColumn() {
        return sortedColumn;
    }

    /**
     * @return True, if the sort order is ascending.
     */
    public boolean isSortedAscending() {
        return sortedAscending;
    }

    /**
     * @return Per-column visible ticket counts for kanban views. Empty if none are set.
     */
    public Map<String,Integer> getKanbanColumnWindowSizes() {
        return kanbanColumnWindowSizes;
    }
}
