package com.inet.helpdesk.core.ticketview.kanban;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Preview result for a Kanban move transition.
 *
 * @param allowed true when the move is allowed by workflow
 * @param requiredFieldKeys required field keys for this move
 * @param requiredActionKey workflow action key required for this move; can be {@code null}
 * @param providedFieldValues optional field values provided by the transition provider for defaulting target ticket creation
 * @param warnings non-blocking messages for the user
 */
public record KanbanMovePreview(boolean allowed,
                                @Nonnull List<String> requiredFieldKeys,
                                @Nullable String requiredActionKey,
                                @Nullable Map<String, String> providedFieldValues,
                                @Nonnull List<String> warnings)
{

    /**
     * providedFieldValues is null, so the preview supplies no default values for target ticket
     * creation.
     */
    public KanbanMovePreview( boolean allowed, @Nonnull List<String> requiredFieldKeys,
            @Nullable String requiredActionKey, @Nonnull List<String> warnings )
    {
        this( allowed, requiredFieldKeys, requiredActionKey, null, warnings );
    }
}
