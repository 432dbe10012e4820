/*
 * Builds the search for the "newtickets" view. It first checks, while a user account scope for the
 * given account is open, that the account holds the dispatcher permission, and returns no command
 * otherwise. For a dispatcher it calls OpenTicketViewDefinition.command, which ANDs two
 * conditions: the dispatching step field is null, and statusid is below 300.
 */
package com.inet.helpdesk.ticketview.standardviews;

import java.util.Locale;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketview.TicketViewCategory;
import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserAccountScope;

/**
 * The standard view "newtickets": The open tickets that are not dispatched yet; only for dispatchers.
 */
public class InquiryTicketViewDefinition implements TicketViewFactory
{
    /** The ID of the view */
    public static final String KEY = "newtickets";

    /** The tickets with an open status */
    private static final SearchExpression OPEN = new SearchCondition( "statusid", SearchCondition.SearchTermOperator.LT, Integer.valueOf( 300 ) );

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
        // The try-with-resources closes the scope when the block is left, also on the early
        // return, so the scope is already closed when the command is built.
        try( UserAccountScope scope = UserAccountScope.create( accountID ) )
        {
            if( !SystemPermissionChecker.checkAccess( HdPermissions.DISPATCHER ) )
            {
                return null;
            }
        }
        // A ticket matches only if both conditions hold. For example, statusid 100 with no
        // dispatching step matches, while statusid 300 fails the LT test.
        return OpenTicketViewDefinition.command( locale, new SearchCondition( "dispatchingreastepid", SearchCondition.SearchTermOperator.Equals, null ), OPEN );
    }
}
