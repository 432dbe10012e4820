package com.inet.helpdesk.ticketview.standardviews;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserClassManager;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserClassVO;
import com.inet.helpdesk.core.ticketview.SubViewGroupingDefinition;
import com.inet.helpdesk.core.ticketview.TicketViewCategory;
import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.helpdesk.ticketview.subview.SupervisorSubViewGrouping;
import com.inet.id.GUID;
import com.inet.search.command.JoinSearchCondition;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The standard view "supervisor": the tickets owned by the members of the teams that the user supervises,
 * grouped by team.
 */
public class SupervisorTicketViewDefinition implements TicketViewFactory
{
    /** The ID of the view */
    public static final String KEY = "supervisor";

    @Override
    public @Nonnull String getID()
    {
        return KEY;
    }

    @Override
    public @Nonnull String getCategoryKey()
    {
        return TicketViewCategory.KEY_SUPERVISOR;
    }

    @Override
    public @Nullable SubViewGroupingDefinition getSubViewGrouping()
    {
        return SupervisorSubViewGrouping.INSTANCE;
    }

    @Override
    public @Nullable SearchCommand createSearchCommand( @Nonnull GUID accountID, @Nonnull Locale locale, @Nonnull IndexSearchEngine<Integer> searchEngine )
    {
        SearchExpression expression = createSearchExpression( accountID, locale );
        return expression == null ? null : new SearchCommand( locale, new SearchExpression[] { expression } );
    }

    /**
     * @param accountID the user
     * @param locale the language
     * @return the tickets owned by the members of the teams that the user supervises, null if the user supervises
     *         no team
     */
    public static @Nullable SearchExpression createSearchExpression( @Nonnull GUID accountID, @Nonnull Locale locale )
    {
        List<UserClassVO> teams = UserClassManager.getInstance().getTeamsWhereUserIsSupervisor( accountID );
        if( teams.isEmpty() )
        {
            return null;
        }
        OrSearchExpression or = new OrSearchExpression();
        for( UserClassVO team : teams )
        {
            SearchCommand members = new SearchCommand( "groupid", SearchCondition.SearchTermOperator.Equals, Integer.valueOf( team.getId() ) );
            or.add( new JoinSearchCondition( "ownerid", UserManager.getInstance().getSearchEngine(), members ) );
        }
        return or;
    }
}
