/*
 * Defines a global ticket view that lists the tickets tagged by LiveSupportAITicketTag. Its search
 * reuses the global search view's command and narrows it, so the results are the global view's
 * results cut down by two extra conditions.
 */
package com.inet.helpdesk.plugins.livesupport.server.ticket;

import com.inet.helpdesk.core.ticketview.GlobalSearchViewDefinition;
import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.helpdesk.plugins.livesupport.LiveSupportServerPlugin;
import com.inet.id.GUID;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.index.IndexSearchEngine;

import java.net.URL;
import java.util.Locale;

import javax.annotation.Nonnull;

public class LiveSupportAIView implements TicketViewFactory {

    private static final String KEY = "livesupport-ai";

    @Override
    public @Nonnull String getID() {
        return KEY;
    }

    @Override
    public @Nonnull String getDisplayName() {
        return LiveSupportServerPlugin.MSG.getMsg( "view.livesupport.ai" );
    }

    @Override
    public String getDescription() {
        return LiveSupportServerPlugin.MSG.getMsg( "view.livesupport.ai.description" );
    }

    @Override
    public @Nonnull String getCategoryKey() {
        // Files the view under the global views category key.
        return "globalviews";
    }

    @Override
    public URL getIconURL( String iconKey, int size ) {
        // Ignores iconKey and size and always returns the same bundled 32-pixel image.
        return LiveSupportServerPlugin.class.getResource( "structure/livesupport_32.png" );
    }

    @Override
    public SearchCommand createSearchCommand( @Nonnull GUID accountID, @Nonnull Locale locale, @Nonnull IndexSearchEngine<Integer> engine ) {
        // The command is built fresh for the given account and locale, and its AND expression is
        // then extended in place, so a ticket must match both the global conditions and the two
        // added here.
        SearchCommand globalSearchCommand = GlobalSearchViewDefinition.INSTANCE.createSearchCommand( accountID, locale, engine );
        AndSearchExpression andSearchExpression = globalSearchCommand.getSearchExpression();
        // Restricts results to status ids from 0 to 299, passed as a two-element bounds array.
        andSearchExpression.add( new SearchCondition( "statusid", SearchCondition.SearchTermOperator.BETWEEN, new Object[] { 0, 299 } ) );
        // Uses the tag's key 124, so the view shows only tickets whose inbound field is
        // LiveSupportAI.
        andSearchExpression.add( new SearchCondition( "tickettags", SearchCondition.SearchTermOperator.Equals, LiveSupportAITicketTag.KEY ) );

        return globalSearchCommand;
    }
}
