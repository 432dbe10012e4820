package com.inet.helpdesk.plugins.quickticket.api;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Exception for errors with quick tickets, optionally referring to the action that caused it.
 */
public class QuickTicketException extends RuntimeException
{

    /**
     * Null when the error is not tied to an action. Otherwise it is zero or greater.
     */
    private Integer actionIndex;

    private String actionDisplayName;


    /**
     * Creates a QuickTicketException whose cause is an {@link IllegalArgumentException} with the same message.
     * 
     * @param msg Message must not be null.
     * @return the created exception
     */
    @Nonnull
    public static QuickTicketException forIAE( String msg )
    {
        if ( msg == null )
        {
            throw new IllegalArgumentException( "msg must not be null" );
        }
        final IllegalArgumentException cause = new IllegalArgumentException( msg );
        // Uses no action index and an empty display name, because the constructor rejects a null
        // name.
        return new QuickTicketException( msg, cause, null, "" );
    }

    /**
     * Creates a QuickTicketException whose cause is an {@link IllegalArgumentException} with the same message.
     * 
     * @param msg Message must not be null.
     * @param actionIndex Optional. When given it must be zero or greater.
     * @param actionDisplayName Name of the action. Must not be null.
     * @return the created exception
     */
    @Nonnull
    public static QuickTicketException forIAE( @Nonnull String msg, @Nullable Integer actionIndex,
                                               @Nonnull String actionDisplayName )
    {
        // Only msg is checked here. The constructor checks actionIndex and actionDisplayName.
        if ( msg == null )
        {
            throw new IllegalArgumentException( "msg must not be null" );
        }
        final IllegalArgumentException cause = new IllegalArgumentException( msg );
        return new QuickTicketException( msg, cause, actionIndex, actionDisplayName );
    }

    /**
     * Creates a new QuickTicketException.
     * 
     * @param msg Message of the exception.
     * @param cause Cause of this exception. Must not be null.
     * @param actionIndex Optional. When given it must be zero or greater.
     * @param actionDisplayName Name of the action. Must not be null.
     */
    public QuickTicketException( @Nonnull String msg, @Nonnull Throwable cause, @Nullable Integer actionIndex,
                          @Nonnull String actionDisplayName )
    {
        // Java requires the super call first, so message and cause are passed on before the checks
        // below run. A failing check throws IllegalArgumentException instead of returning an
        // instance.
        super( msg, cause );

        if ( msg == null )
        {
            msg = "";
        }
        if ( cause == null )
        {
            throw new IllegalArgumentException( "cause must not be null" );
        }
        // Zero is a valid index. Only negative values are rejected.
        if ( actionIndex != null && actionIndex.intValue() < 0 )
        {
            throw new IllegalArgumentException( "actionIndex must not be negative" );
        }
        if ( actionDisplayName == null )
        {
            throw new IllegalArgumentException( "actionDisplayName must not be null" );
        }
        this.actionIndex = actionIndex;
        this.actionDisplayName = actionDisplayName;
    }


    @Nullable
    public Integer getActionIndex()
    {
        return actionIndex;
    }


    @Nonnull
    public String getActionDisplayName()
    {
        return actionDisplayName;
    }


}
