/*
 * Splits a ticket view into child nodes by the values of one ticket field, identified by the key
 * given to the constructor. Subclasses supply the child views through getSubViews, and
 * appendSubViewStates searches each child within the parent's result to build the tree of counts.
 * appendMarker adds a placeholder StartsWith condition on the key. patchSearchCommand and the
 * factory from getSearchCommandFactory later remove that placeholder and put an equality condition
 * for one child's value in its place. The same key drives the display name, the description lookup
 * and every condition built here.
 */
package com.inet.helpdesk.core.ticketview.subview;

import com.inet.helpdesk.core.ticketmanager.SlaveInfo;
import com.inet.helpdesk.core.ticketview.SubViewGroupingDefinition;
import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.helpdesk.core.ticketview.TicketViewManager;
import com.inet.helpdesk.core.ticketview.TicketViewSearchCommandFactory;
import com.inet.helpdesk.core.ticketview.TicketViewSearchEvaluationContext;
import com.inet.helpdesk.core.ticketview.TicketViewState;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.PhraseSearchExpression;
import com.inet.search.command.PrefilteredSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchExpression.Type;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Abstract class to add Subviews for any Ticketfields.
 *
 * All ticket-values for key <code>this.key</code> is taken as Subviews
 *
 */
public abstract class SimpleSubViewGrouping implements SubViewGroupingDefinition
{
    /**
     * Maximum number of subnodes that should be created per SimpleViewGrouping
     */
    public static final int MAX_NODE_COUNT = 100;

    /**
     * Ticket field key used as the left operand of every condition this grouping builds or
     * removes; the constructor rejects null.
     */
    @Nonnull
    private final String key;

    /**
     * @param key of the ticket field
     */
    protected SimpleSubViewGrouping( String key )
    {
        this.key = Objects.requireNonNull( key );
    }

    @Override
    @Nonnull
    public String getKey()
    {
        return key;
    }

    @Override
    @Nonnull
    public String getRelatedFieldKey()
    {
        return getKey();
    }

    @Override
    @Nonnull
    public String getDisplayName()
    {
        return HDFieldDisplayNameProvider.getStaticTicketFieldDisplayName( getKey() );
    }

    @Override
    @Nonnull
    public String getDescription()
    {
        // The description is looked up under the key with ".view" appended, not under the bare
        // key, so a key "x" reads the entry "x.view".
        return HDFieldDisplayNameProvider.getTicketFieldDisplayDescription( getKey() + ".view" );
    }

    @Override
    public void appendMarker( @Nonnull SearchCommand searchCommand )
    {
        // StartsWith with an empty text serves as a marker for this field; patchSearchCommand and
        // the factory's createSearchCommand strip exactly this operator on this key.
        SearchCondition expression = new SearchCondition( key, SearchTermOperator.StartsWith, "" );
        // On an empty command the marker becomes the main expression; otherwise it is only a
        // boosting expression, so existing conditions still decide what matches.
        if( searchCommand.getSearchExpression().isEmpty() )
        {
            searchCommand.getSearchExpression().add( expression );
        }
        else
        {
            searchCommand.addBoostingExpression( expression );
        }
    }

    @Override
    public void patchSearchCommand( Object subID, @Nonnull SearchCommand command, @Nonnull GUID accountID,
                                    @Nonnull TicketViewSearchEvaluationContext searchContext )
    {
        // Narrows the command to one child: first removes every StartsWith condition on this key,
        // then appends the child's condition. Other operators on the same key are kept, so they
        // still apply together with the equality.
        AndSearchExpression expressions = command.getSearchExpression();
        Iterator<SearchExpression> it = expressions.iterator();
        while( it.hasNext() )
        {
            SearchExpression expr = it.next();
            if( expr.getType() == Type.Condition )
            {
                SearchCondition cond = (SearchCondition)expr;
                if( key.equals( cond.getLeftOperand() ) )
                {
                    switch( cond.getOperator() )
                    {
                        case StartsWith:
                            // Removing through the iterator is needed because the expression list
                            // is changed while it is walked.
                            it.remove();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        expressions.add( getSearchCondition( subID ) );
    }

    @Nonnull
    private SearchExpression getSearchCondition( Object subID )
    {
        // An empty child ID stands for tickets with an empty value and is matched through a phrase
        // expression; any other ID becomes a plain Equals condition on the key.
        if( "".equals( subID ) )
        {
            return new PhraseSearchExpression( key, SearchTermOperator.Equals, "", Collections.emptyList() );
        }
        return new SearchCondition( key, SearchTermOperator.Equals, subID );
    }

    /**
     * Builds one TicketViewState per child view that still has tickets, or that has nested
     * children, and adds it to parentState. Each child is searched inside the parent's result set,
     * its unread count is the part of that set also in resultUnread, and nested groupings recurse
     * with the child state as the new parent.
     */
    @Override
    public void appendSubViewStates( TicketViewState parentState, @Nonnull TicketViewFactory parentFactory,
                                     @Nonnull GUID accountID, @Nonnull Set<Integer> result,
                                     @Nullable Set<Integer> resultUnread,
                                     @Nonnull TicketViewSearchEvaluationContext searchEvaluationContext,
                                     IndexSearchEngine<Integer> ticketIndex,
                                     @Nullable IndexSearchEngine<SlaveInfo> beeIndexOfMaster )
    {
        Locale locale = ClientLocale.getThreadLocale();
        List<SubView<?>> fields = getSubViews( parentFactory, accountID, locale, result, searchEvaluationContext );
        if( fields == null || fields.isEmpty() )
        {
            return;
        }

        // The prefilter limits every child search to the tickets already in the parent's result.
        PrefilteredSearchExpression prefilteredSearchExpression = searchEvaluationContext.getPrefilter( result );

        TicketViewManager instanceOfViewMgr = TicketViewManager.getInstance();

        for( SubView<?> view : fields )
        {
            // The cap is checked against the states already in parentState, so after 100 entries
            // the remaining child views are not searched at all.
            if( parentState.size() >= TicketFieldSubViewGrouping.MAX_NODE_COUNT )
            {
                break;
            }

            SearchCommand command =
                view.createSubSearchCommand( prefilteredSearchExpression, accountID, locale, searchEvaluationContext );
            if( command == null )
            {
                continue;
            }

            Set<Integer> resSet;

            // Each child search returns at most 20000 hits, so larger groups are counted at that
            // limit.
            command.setResultLimit( 20000 );
            Set<Integer> searchResult = new HashSet<>( searchEvaluationContext.simpleSearch( ticketIndex, command ) );
            // The hits are passed through the view manager's conversion with beeIndexOfMaster
            // before counting, the same step that is later applied to the unread subset.
            instanceOfViewMgr.convertToBunIdsIfNeeded( beeIndexOfMaster, searchResult, accountID );
            resSet = searchResult;
            int cnt = resSet.size();
            // A child with no hits is skipped only when the parent does not hide subnode tickets.
            // Otherwise the state is still built so that a nested grouping can add children, and
            // the check before parentState.add decides whether it is kept.
            if( cnt == 0 && !parentFactory.isHideSubnodeTickets() )
            {
                continue; // hide empty categories
            }

            int unread;
            Set<Integer> subresultUnread;
            // Without an unread set every child reports 0 unread and passes null down to nested
            // groupings.
            if( resultUnread == null )
            {
                unread = 0;
                subresultUnread = null;
            }
            else
            {
                subresultUnread = new HashSet<>( cnt );
                for( Integer id : resSet )
                {
                    if( resultUnread.contains( id ) )
                    {
                        subresultUnread.add( id );
                    }
                }
                instanceOfViewMgr.convertToBunIdsIfNeeded( beeIndexOfMaster, subresultUnread, accountID );
                unread = subresultUnread.size();
            }
            TicketViewState sub = new TicketViewState( view.getID(), cnt, unread, view, parentState );
            SubViewGroupingDefinition subViewGrouping = view.getSubViewGrouping();
            if( subViewGrouping != null )
            {
                Set<Integer> subRes;
                Set<Integer> subResUnread;
                // When the parent hides subnode tickets, nested groupings search the parent's
                // whole result and unread sets instead of only this child's tickets.
                if( parentFactory.isHideSubnodeTickets() )
                {
                    subRes = result;
                    subResUnread = resultUnread;
                }
                else
                {
                    subRes = resSet;
                    subResUnread = subresultUnread;
                }
                subViewGrouping.appendSubViewStates( sub, view, accountID, subRes, subResUnread, searchEvaluationContext,
                                                     ticketIndex, beeIndexOfMaster );
            }
            // A child with a count of zero is kept only if a nested grouping added states to it.
            if( cnt > 0 || !sub.isEmpty() )
            {
                parentState.add( sub );
            }
        }
    }

    /**
     * Gets a search expression supplier which generates the condition for the search. This method is used to define
     * the field key for which the subfilters are made and to add corresponding conditions to the SearchCommand.
     *
     * @param subID the ID of the subfilter
     * @param hideSubnodeTickets if the parent of this subfilter has hideSubnodeTickets set
     * @return the Supplier. Can be null
     */
    @Nullable
    protected Supplier<SearchExpression> getConditionSupplier( @Nonnull String subID, boolean hideSubnodeTickets )
    {
        // By default the hideSubnodeTickets flag is ignored. Because the method is protected,
        // subclasses can override it and return null, and getSearchCommandFactory then returns
        // null for that child.
        return () -> getSearchCondition( subID );
    }

    @Override
    @Nullable
    public TicketViewSearchCommandFactory getSearchCommandFactory( TicketViewSearchCommandFactory parentFactory,
                                                                   @Nonnull String fullID, @Nonnull String subID )
    {
        // Only a TicketViewFactory carries the hideSubnodeTickets flag; any other parent factory
        // counts as false.
        boolean hideSubnodeTickets;
        if( parentFactory instanceof TicketViewFactory )
        {
            hideSubnodeTickets = ( (TicketViewFactory)parentFactory ).isHideSubnodeTickets();
        }
        else
        {
            hideSubnodeTickets = false;
        }
        Supplier<SearchExpression> condition = getConditionSupplier( subID, hideSubnodeTickets );
        if( condition == null )
        {
            return null;
        }
        // The returned factory keeps the parent's ID chain through fullID and rebuilds its command
        // from the parent each time it is asked.
        return new TicketViewSearchCommandFactory()
        {
            @Nonnull
            @Override
            public String getID()
            {
                return fullID;
            }

            @Override
            public SearchCommand createSearchCommand( @Nonnull GUID accountID, @Nonnull Locale locale,
                                                      @Nonnull IndexSearchEngine<Integer> ticketIndex )
            {
                // A null command from the parent is returned as is, without adding a condition, so
                // an empty parent stays empty.
                SearchCommand res = parentFactory.createSearchCommand( accountID, locale, ticketIndex );
                if( res != null )
                {
                    AndSearchExpression exp = res.getSearchExpression();
                    Iterator<SearchExpression> it = exp.iterator();
                    while( it.hasNext() )
                    {
                        SearchExpression next = it.next();
                        if( next.getType() == Type.Condition )
                        {
                            SearchCondition cond = (SearchCondition)next;
                            if( key.equals( cond.getLeftOperand() ) )
                            {
                                switch( cond.getOperator() )
                                {
                                    case StartsWith:
                                        it.remove();
                                        break;
                                    default:
                                        // not changed
                                        break;
                                }
                            }
                        }
                    }
                    // The condition is built while a user account scope for accountID is open, and
                    // try-with-resources closes that scope once the expression has been added.
                    try( UserAccountScope scope = UserAccountScope.create( accountID ) )
                    {
                        exp.add( condition.get() );
                    }
                }
                return res;
            }
        };
    }
}
