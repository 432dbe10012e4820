package com.inet.helpdesk.ticketview.standardviews;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.helpdesk.core.ticketmanager.model.tickets.additionalaccess.AccessSearchTag;
import com.inet.helpdesk.core.ticketview.TicketViewCategory;
import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.helpdesk.ticketview.TicketViewTree;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;

/**
 * The standard view "sharedwithme": the tickets that are shared with the user or with one of the user's groups.
 */
public class SharedWithMeTicketViewDefinition implements TicketViewFactory
{
    /** The ID of the view */
    public static final String KEY = "sharedwithme";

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
        return new SearchCommand( locale, new SearchExpression[] { getSharedTickets( accountID, false ) } );
    }

    /**
     * @param accountID the user
     * @param forUnreadView whether only the shared tickets with steps that the user has not read are wanted
     * @return the tickets that are shared with the user or with one of the user's groups
     */
    public static @Nonnull SearchExpression getSharedTickets( @Nonnull GUID accountID, boolean forUnreadView )
    {
        OrSearchExpression or = new OrSearchExpression();
        or.add( new SearchCondition( AccessSearchTag.KEY_USERS, SearchCondition.SearchTermOperator.IN, Set.of( accountID ) ) );
        Set<GUID> groups = new HashSet<>();
        for( UserGroupInfo group : UserGroupManager.getInstance().getGroupsForUser( accountID ) )
        {
            groups.add( group.getID() );
        }
        if( !groups.isEmpty() )
        {
            or.add( new SearchCondition( AccessSearchTag.KEY_GROUPS, SearchCondition.SearchTermOperator.IN, groups ) );
        }
        if( !forUnreadView )
        {
            return or;
        }
        AndSearchExpression and = new AndSearchExpression();
        and.add( or );
        and.add( HDUsersAndGroups.isSupporter( accountID ) ? TicketViewTree.UNREAD_SUPPORTER : TicketViewTree.UNREAD_ENDUSER );
        return and;
    }
}
