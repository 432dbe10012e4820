package com.inet.helpdesk.core.ticketview.kanban;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Request payload to preview a Kanban move transition.
 *
 * @param viewID kanban view id
 * @param ticketID ticket id
 * @param targetColumnID target column id
 * @param afterTicketID inserts after this ticket id; null means insert at top
 */
public record KanbanMoveRequest(@Nonnull String viewID, int ticketID, @Nonnull String targetColumnID,
                                @Nullable Integer afterTicketID)
{
}
