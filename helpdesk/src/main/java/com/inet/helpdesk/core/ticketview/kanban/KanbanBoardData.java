package com.inet.helpdesk.core.ticketview.kanban;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Board layout data for a Kanban custom ticket view.
 *
 * @param columns ordered list of board columns
 * @param creatableColumnIDs column identifiers that can offer "+" ticket creation
 */
public record KanbanBoardData(@Nonnull List<KanbanColumnDefinition> columns,
                              @Nonnull List<String> creatableColumnIDs)
{
}
