/*
 * Builds one ticket sub-view for each team the given account supervises, keyed by the team's
 * integer id, and filters tickets to those owned by members of that team. The filter is reached in
 * two ways: getConditionSupplier joins the owner field against a user search on the team id, while
 * patchSearchCommand swaps owner conditions in an existing command for one IN list of team
 * members. appendMarker adds an empty-prefix owner condition that patchSearchCommand later finds
 * and replaces. The class is used through the single INSTANCE, since its constructor is private.
 */
package com.inet.helpdesk.ticketview.subview;

import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserClassManager;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserClassVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.helpdesk.core.ticketview.TicketViewSearchEvaluationContext;
import com.inet.helpdesk.core.ticketview.subview.SimpleSubViewGrouping;
import com.inet.helpdesk.core.ticketview.subview.SubView;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.JoinSearchCondition;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchExpression.Type;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

/**
 * {@link SubViewGrouping} based on supervisors teams.
 *
 */
public class SupervisorSubViewGrouping extends SimpleSubViewGrouping
{
    /**
     * keyword for supervisor view
     */
    public static final String KEY = "supervisor";

    /**
     * Instance of this Views
     */
    public static final SupervisorSubViewGrouping INSTANCE = new SupervisorSubViewGrouping();

    private SupervisorSubViewGrouping()
    {
        super( KEY );
    }

    @Override
    public @Nonnull String getRelatedFieldKey()
    {
        UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
        // Only supporters get "ownerid" as the related field; every other account, including a
        // null current account if isSupporter accepts it, gets an empty string.
        return HDUsersAndGroups.isSupporter( userAccount ) ? "ownerid" : "";
    }

    @Override
    public String getDisplayName()
    {
        return Tickets.MSG.getMsg( "viewgroup.supervisor" );
    }

    @Override
    public String getDescription()
    {
        return Tickets.MSG.getMsg( "view.description." + KEY );
    }

    @Override
    public List<SubView<?>> getSubViews( @Nonnull TicketViewFactory parent, @Nonnull GUID accountID, Locale locale,
                                         @Nonnull Set<Integer> ticketIDs,
                                         @Nonnull TicketViewSearchEvaluationContext searchContext )
    {
        List<UserClassVO> supervisorGroups = UserClassManager.getInstance().getTeamsWhereUserIsSupervisor( accountID );
        if( supervisorGroups.isEmpty() )
        {
            // An account that supervises no team gets null rather than an empty list.
            return null;
        }

        ArrayList<SubView<Integer>> result = new ArrayList<>();
        for( UserClassVO userGroup : supervisorGroups )
        {
            Integer id = userGroup.getId();
            // The team id serves both as the sub-view value and, as a string, as the sub ID that
            // getConditionSupplier later parses back.
            result.add( new SubView<>( parent, this, id, userGroup.getDisplayValue(), null, id.toString() ) );
        }
        // The raw cast is needed because a List<SubView<Integer>> cannot be assigned to
        // List<SubView<?>> directly.
        return (List<SubView<?>>)(List)result;
    }

    @Override
    public void appendMarker( SearchCommand command )
    {
        SearchCondition marker = new SearchCondition( "ownerid", SearchTermOperator.StartsWith, "" );
        // An empty command takes the marker as its only AND condition; otherwise the marker goes
        // through addBoostingExpression and leaves the AND list unchanged.
        if( command.getSearchExpression().isEmpty() )
        {
            command.getSearchExpression().add( marker );
        }
        else
        {
            command.addBoostingExpression( marker );
        }
    }

    @Override
    public void patchSearchCommand( Object id, @Nonnull SearchCommand command, @Nonnull GUID accountID,
                                    @Nonnull TicketViewSearchEvaluationContext searchContext )
    {
        IndexSearchEngine<GUID> searchEngine = UserManager.getInstance().getSearchEngine();
        SearchCommand usersCommand =
            new SearchCommand( command.getLocale(), "groupid", SearchTermOperator.Equals, id );
        // The search result is copied into a HashSet so that retainAll below can narrow it.
        Set<GUID> users = new HashSet<>( searchContext.simpleSearch( searchEngine, usersCommand ) );
        AndSearchExpression expressions = command.getSearchExpression();
        // If no owner condition is found, pos stays at the end and the new IN condition is
        // appended.
        int pos = expressions.size();
        int i = 0;
        // i tracks the index of the current expression in the list, so that pos can record where a
        // removed condition stood.
        for( var it = expressions.iterator(); it.hasNext(); i++ )
        {
            SearchExpression expr = it.next();
            if( expr.getType() == Type.Condition )
            {
                SearchCondition cond = (SearchCondition)expr;
                if( "ownerid".equals( cond.getLeftOperand() ) )
                {
                    switch( cond.getOperator() )
                    {
                        case StartsWith:
                            it.remove();
                            // pos takes the index of the removed element, and i is then
                            // decremented so that the loop's i++ returns to the same index, now
                            // held by the next element. For example, removing the element at index
                            // 2 sets pos to 2 and leaves i at 2 on the next pass.
                            pos = i--;
                            break;
                        case IN:
                            // Intersects the team members with an earlier owner IN list, so with
                            // team {A, B, C} and an existing IN {B, D} only {B} remains.
                            users.retainAll( (Collection<GUID>)cond.getRightOperand() );
                            it.remove();
                            pos = i--;
                            break;
                    }
                }
            }
        }
        // The single merged owner condition goes back in at the position of the last removed owner
        // condition.
        expressions.add( pos, new SearchCondition( "ownerid", SearchTermOperator.IN, users ) );
    }

    @Override
    protected Supplier<SearchExpression> getConditionSupplier( String subID, boolean hideSubnodeTickets )
    {
        try
        {
            // A sub ID that is not an integer yields a null supplier.
            Integer value = Integer.valueOf( subID );
            return () -> {
                IndexSearchEngine<GUID> userEngine = UserManager.getInstance().getSearchEngine();
                SearchCommand groupsCommand =
                    new SearchCommand( "groupid", SearchTermOperator.Equals, value );
                return new JoinSearchCondition( "ownerid", userEngine, groupsCommand );
            };
        }
        catch( NumberFormatException e )
        {
            return null;
        }
    }
}
