package com.inet.helpdesk.core.ticketview.kanban;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds comprehensive configuration details for a Kanban column.
 * <p>
 * This decouples the Kanban UI from the underlying backend field definitions,
 * allowing full independence while still retaining the ability to reference
 * backend fields via the {@code value} property when necessary.
 *
 * @param value          The underlying identifier or backend field reference.
 * @param label          The display name shown on the Kanban board column header.
 * @param description    Detailed descriptive text (can be literal or HTML), potentially shown via tooltips.
 * @param iconUrl        Optional URL pointing to an icon image or resource for the column header.
 * @param groupLabel     Allows columns to be visually grouped.
 * @param color          Hex code or CSS color string.
 */
@JsonData
public record KanbanVisibleContent(@Nonnull String value,
                                   @Nullable String label,
                                   @Nullable String description,
                                   @Nullable String iconUrl,
                                   @Nullable String groupLabel,
                                   @Nullable String color )
{
    /**
     * Convenience constructor for setting only the mandatory value.
     * Enables setting up simple fully independent Kanban columns in the backend
     * (e.g., purely explicit header columns) without populating the full detail set immediately.
     *
     * @param value the backend identifier
     */
    public KanbanVisibleContent( @Nonnull String value )
    {
        // All fields except value are null, so the column has no label, description, icon, group
        // or color.
        this( value, null, null, null, null, null );
    }

    /**
     * @param value backend identifier
     * @param color     Hex code or CSS color string.
     */
    public KanbanVisibleContent( @Nonnull String value, @Nullable String color )
    {
        // Only value and color are set. Label, description, icon and group stay null.
        this( value, null, null, null, null, color );
    }
}
