package com.inet.helpdesk.core.ticketview.kanban;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Individual column data for a Kanban board view.
 *
 * @param id column identifier
 * @param displayName column display name
 * @param description optional column description
 * @param iconUrl optional icon URL
 * @param canCreateTickets true when tickets can be created in this column
 * @param groupLabel Column group to get visual allocation to categories
 * @param colorKey Key which the client interprets to determine the background color of the card.
 * @param color Optional color value for the background color of the card, overrides {@code colorKey}
 */
public record KanbanColumnDefinition(@Nonnull String id, @Nonnull String displayName, @Nullable String description,
                                     @Nullable String iconUrl, boolean canCreateTickets, @Nullable String groupLabel, @Nullable String colorKey,
                                     @Nullable String color)
{

    /**
     * groupLabel, colorKey and color are left null.
     */
    public KanbanColumnDefinition( @Nonnull String id, @Nonnull String displayName, @Nullable String description,
            @Nullable String iconUrl, boolean canCreateTickets )
    {
        this( id, displayName, description, iconUrl, canCreateTickets, null, null, null );
    }

    /**
     * color is left null, so colorKey alone decides the card background.
     */
    public KanbanColumnDefinition( @Nonnull String id, @Nonnull String displayName, @Nullable String description,
            @Nullable String iconUrl, boolean canCreateTickets, @Nullable String groupLabel, @Nullable String colorKey )
    {
        this( id, displayName, description, iconUrl, canCreateTickets, groupLabel, colorKey, null );
    }
}
