package com.inet.helpdesk.core.ticketview.kanban;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Normalized Kanban move response from provider/service before frontend mapping.
 *
 * @param success true when the move transition can be applied
 * @param missingFieldKeys required fields currently missing
 * @param message optional message to show to user or admin
 * @param actionToExecute Name of the action which should be executed.
 * @param argsForAction Arguments to fill the required fields of the action.
 */
public record KanbanProviderMoveResult(boolean success, @Nonnull List<String> missingFieldKeys,
                                       @Nullable String message, @Nullable String actionToExecute,
                                       @Nullable ExtensionArguments argsForAction)
{
    /**
     * No action is attached, so actionToExecute and argsForAction are null.
     */
    public KanbanProviderMoveResult( boolean success, @Nonnull List<String> missingFieldKeys, @Nullable String message )
    {
        this( success, missingFieldKeys, message, null, null );
    }

    /**
     * The move itself is not reported as a success and no fields are reported missing. The result
     * carries only the action to execute and its arguments.
     */
    public KanbanProviderMoveResult( @Nonnull String actionToExecute, ExtensionArguments argsForAction )
    {
        this( false, List.of(), null, actionToExecute, argsForAction );
    }
}
