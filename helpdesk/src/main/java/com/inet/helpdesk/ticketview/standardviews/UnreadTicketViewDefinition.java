/*
 * Builds the "unreadtickets" search from the global search expression for all tickets visible to
 * the account, requested with its flag set to true, and wraps it through
 * OpenTicketViewDefinition.command. When that expression is null, the view falls back to the
 * supporter unread expression alone.
 */
package com.inet.helpdesk.ticketview.standardviews;

import java.util.Locale;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import com.inet.helpdesk.core.ticketview.GlobalSearchViewDefinition;
import com.inet.helpdesk.core.ticketview.TicketViewCategory;
import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.helpdesk.ticketview.TicketViewTree;
import com.inet.id.GUID;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.index.IndexSearchEngine;

/**
 * The standard view "unreadtickets": The visible tickets with steps that the user has not read.
 */
public class UnreadTicketViewDefinition implements TicketViewFactory
{
    /** The ID of the view */
    public static final String KEY = "unreadtickets";

    @Override
    public @Nonnull String getID()
    {
        return KEY;
    }

    @Override
    public @Nonnull String getCategoryKey()
    {
        return TicketViewCategory.KEY_MY_VIEWS;
    }

    @Override
    public @Nullable SearchCommand createSearchCommand( @Nonnull GUID accountID, @Nonnull Locale locale, @Nonnull IndexSearchEngine<Integer> searchEngine )
    {
        SearchExpression unread = GlobalSearchViewDefinition.getGlobalSearchExpressionForAllVisibleTickets( accountID, locale, true );
        // The fallback carries no restriction from the global expression. Both branches go through
        // command, which always creates a new SearchCommand, so this view never returns null.
        return unread == null ? OpenTicketViewDefinition.command( locale, TicketViewTree.UNREAD_SUPPORTER ) : OpenTicketViewDefinition.command( locale, unread );
    }
}
