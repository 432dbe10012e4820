package com.inet.helpdesk.plugins.ticketlist.server.data;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.helpdesk.core.ticketview.kanban.KanbanColumnDefinition;

/**
 * Resolves the background color of the cards of a Kanban column.
 */
public class KanbanColorDefaults {

    private KanbanColorDefaults() {
    }

    /**
     * Returns the color of the column: its own color if it has one. Otherwise null, and the client takes the color
     * from the column's color key.
     * @param column the column
     * @return the color or null
     */
    @Nullable
    public static String resolveColor( @Nonnull KanbanColumnDefinition column ) {
        String color = column.color();
        return color == null || color.isEmpty() ? null : color;
    }
}
