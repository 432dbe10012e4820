package com.inet.helpdesk.core.ticketview.kanban;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Result for applying a Kanban move transition.
 *
 * @param success true when the move was applied
 * @param conflict true when the move failed due to concurrent updates
 * @param missingFieldKeys required fields currently missing
 * @param message optional message to show to user
 */
public record KanbanMoveResult(boolean success, boolean conflict, @Nonnull List<String> missingFieldKeys,
                               @Nullable String message)
{
}
