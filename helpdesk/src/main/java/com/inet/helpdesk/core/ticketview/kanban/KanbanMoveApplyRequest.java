package com.inet.helpdesk.core.ticketview.kanban;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Payload used to apply a Kanban move transition.
 *
 * @param viewID kanban view id
 * @param ticketID ticket id
 * @param targetColumnID target column id
 * @param afterTicketID inserts after this ticket id; null means insert at top
 * @param providedFieldValues user provided field values by requested field key
 * @param sortingColumn optional source column key to persist custom target order for that column
 * @param createAndMove true if end user would create a new ticket for move
 */
public record KanbanMoveApplyRequest(@Nonnull String viewID, int ticketID, @Nonnull String targetColumnID,
                                     @Nullable Integer afterTicketID, @Nonnull Map<String, String> providedFieldValues,
                                     @Nullable String sortingColumn, boolean createAndMove)
{

    /**
     * Default constructor for KanbanMoveApplyRequest which padds null for optional parameters.
     * 
     * @param viewID kanban view id
     * @param ticketID ticket id
     * @param targetColumnID target column id
     * @param afterTicketID inserts after this ticket id; null means insert at top
     * @param providedFieldValues user provided field values by requested field key
     * @param createAndMove true if end user would create a new ticket for move
     */
    public KanbanMoveApplyRequest( @Nonnull String viewID, int ticketID, @Nonnull String targetColumnID,
            @Nullable Integer afterTicketID, @Nonnull Map<String, String> providedFieldValues, boolean createAndMove )
    {
        // sortingColumn is null, so no custom target order is persisted for this move. A null
        // afterTicketID still means the ticket is inserted at the top.
        this( viewID, ticketID, targetColumnID, afterTicketID, providedFieldValues, null, createAndMove );
    }
}
