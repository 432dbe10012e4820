/*
 * Builds the "lasteditor" view's search from a single condition: the lasteditorid field equals the
 * account's GUID as a string. OpenTicketViewDefinition.command wraps it into a one-element AND. No
 * status condition is added, so closed tickets match as well.
 */
package com.inet.helpdesk.ticketview.standardviews;

import java.util.Locale;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import com.inet.helpdesk.core.ticketview.TicketViewCategory;
import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.id.GUID;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.index.IndexSearchEngine;

/**
 * The standard view "lasteditor": The tickets that the user changed last.
 */
public class LastEditorTicketViewDefinition implements TicketViewFactory
{
    /** The ID of the view */
    public static final String KEY = "lasteditor";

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
        // The GUID is compared in its toString form, so the indexed field must hold the same text
        // form for a ticket to match.
        return OpenTicketViewDefinition.command( locale, new SearchCondition( "lasteditorid", SearchCondition.SearchTermOperator.Equals, accountID.toString() ) );
    }
}
