package com.inet.helpdesk.core.ticketview;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Describes an update for a specific ticket list / viewID.
 * This event contains the following information:
 * <ul>
 * <li>{@code lengthRemoved} (remove {@code lengthRemoved} tickets at offset {@code removeOffset})</li>
 * <li>{@code insertTickets} (insert tickets at offset {@code insertOffset}</li>
 * <li>{@code changedTickets} (tickets that might have changed fields, but have not been removed or inserted</li>
 * </ul>
 * The intended usage of this event is:<br/>
 * First remove {@code lengthRemoved} tickets from offset {@code removeOffset},
 * then insert {@code insertTickets} at offset {@code insertOffset}
 * and finally fetch the ticket data for all changed and all inserted tickets.
 *
 */

public class TicketListUpdateEvent {

    /**
     * Offset for removal of tickets
     */
    public final int removeOffset;

    /**
     * Length of removal of tickets
     */
    public final int lengthRemoved;

    /**
     * Offset where the {@link #insertTickets} should be added
     */
    public final int insertOffset;

    /**
     * A list of tickets that should be inserted at {@link #insertOffset}
     */
    public final List<Integer> insertTickets;

    /**
     * A Set of tickets that have changed and that are not removed or inserted.
     */
    public final Set<Integer> changedTickets;

    /**
     * A map from ticketId (or bunNumber) to RowGroupKey, primarily used in hierarchical views.
     */
    public final Map<Integer,String> sortGroupKeys;

    /**
     * The table state associated with this list
     */
    public final TicketListState state;

    /**
     * The search count
     */
    public final int totalSearchCount;

    /**
     * The limit was exceeded
     */
    public final boolean limitExceeded;

    /**
     * The id of the targeted table
     */
    public final String viewId;

    /**
     * The size of the results that are maintained and queried updates for
     */
    public final int windowSize;

    /**
     * Per-column visible ticket counts for kanban views.
     */
    public final Map<String,Integer> kanbanColumnTicketCounts;

    /**
     * Per-column unread counts for kanban views.
     */
    public final Map<String,Integer> kanbanColumnUnreadCounts;

    /**
     * @param removeOffset for removal of tickets
     * @param lengthRemoved length of removal of tickets
     * @param insertOffset offset where the {@link #insertTickets} should be added
     * @param insertTickets tickets that should be inserted at {@link #insertOffset}
     * @param changedTickets tickets that have changed and that are not removed or inserted.
     * @param sortGroupKeys A map from ticketId (or bunNumber) to RowGroupKey, primarily used in hierarchical views.
     * @param state the table state of the associated table
     * @param totalSearchCount The search count
     * @param limitExceeded special flag to indicate that the results in the window size are limited
     * @param viewId the id of the targeted table
     * @param windowSize size of the results that are maintained and queried updates for
     * @param kanbanColumnTicketCounts per-column visible ticket counts for kanban views
     * @param kanbanColumnUnreadCounts per-column unread counts for kanban views
     */
    public TicketListUpdateEvent( int removeOffset,
                                  int lengthRemoved,
                                  int insertOffset,
                                  List<Integer> insertTickets,
                                  Set<Integer> changedTickets,
                                  Map<Integer,String> sortGroupKeys,
                                  TicketListState state,
                                  int totalSearchCount,
                                  boolean limitExceeded,
                                  String viewId,
                                  int windowSize,
                                  Map<String,Integer> kanbanColumnTicketCounts,
                                  Map<String,Integer> kanbanColumnUnreadCounts) {
        // The fields hold the references passed in. Removal is applied before insertion, so
        // insertOffset refers to the list after removal. Example: [a,b,c,d] with removeOffset 1
        // and lengthRemoved 2 gives [a,d]; insertOffset 1 with [x] then gives [a,x,d].
        this.removeOffset = removeOffset;
        this.lengthRemoved = lengthRemoved;
        this.insertOffset = insertOffset;
        this.insertTickets = insertTickets;
        this.changedTickets = changedTickets;
        this.sortGroupKeys = sortGroupKeys;
        this.state = state;
        this.totalSearchCount = totalSearchCount;
        this.limitExceeded = limitExceeded;
        this.viewId = viewId;
        this.windowSize = windowSize;
        this.kanbanColumnTicketCounts = kanbanColumnTicketCounts;
        this.kanbanColumnUnreadCounts = kanbanColumnUnreadCounts;
    }
}
