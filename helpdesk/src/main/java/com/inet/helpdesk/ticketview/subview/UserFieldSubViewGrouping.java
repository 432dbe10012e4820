/*
 * Groups tickets by the value of one user field of the ticket owner, such as a department,
 * building one view state for each distinct value found. Instead of getSubViews, which throws,
 * appendSubViewStates takes the highest remaining ticket id, reads the owner's field value, finds
 * every user with that value and then every remaining ticket owned by those users. Those tickets
 * form one state and are removed, and the loop repeats until no tickets remain or the parent holds
 * 100 states. getConditionSupplier later selects a state by joining the owner field against users
 * whose field equals the integer sub ID.
 */
package com.inet.helpdesk.ticketview.subview;

import com.inet.helpdesk.core.ticketmanager.SlaveInfo;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.helpdesk.core.ticketview.TicketViewManager;
import com.inet.helpdesk.core.ticketview.TicketViewSearchEvaluationContext;
import com.inet.helpdesk.core.ticketview.TicketViewState;
import com.inet.helpdesk.core.ticketview.subview.SimpleSubViewGrouping;
import com.inet.helpdesk.core.ticketview.subview.SubView;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.search.command.JoinSearchCondition;
import com.inet.search.command.PrefilteredSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.command.SearchExpression;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link SubViewGrouping} based on a user field of the ticket owner.
 *
 */
public class UserFieldSubViewGrouping extends SimpleSubViewGrouping
{
    /**
     * Supplies the key, display name, description key and value-to-name map that this grouping
     * uses.
     */
    private UserField<?> field;

    /**
     * Creates a {@link SubViewGrouping} based on the given field.
     *
     * @param field {@link UserField} to support
     */
    public UserFieldSubViewGrouping( @Nonnull UserField<?> field )
    {
        // The constructor passes "ownerid" to super, but getKey is overridden to return the
        // field's key.
        super( "ownerid" );
        this.field = field;
    }

    @Override
    public @Nonnull String getKey()
    {
        return field.getKey();
    }

    @Override
    public @Nonnull String getRelatedFieldKey()
    {
        UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
        return HDUsersAndGroups.isSupporter( userAccount ) ? "ownerid" : "";
    }

    @Override
    public @Nonnull String getDisplayName()
    {
        return field.getSearchTag().getDisplayName();
    }

    @Override
    public @Nonnull String getDescription()
    {
        return Tickets.MSG.getMsg( "view.description." + getKey() );
    }

    @Override
    public void appendMarker( @Nonnull SearchCommand command )
    {
        // Besides the parent's marker, this adds a boosting join on owners whose value for this
        // field starts with the empty string.
        super.appendMarker( command );
        IndexSearchEngine<GUID> userEngine = UserManager.getInstance().getSearchEngine();
        SearchCommand userCommand =
            new SearchCommand( field.getKey(), SearchTermOperator.StartsWith, "" );
        command.addBoostingExpression( new JoinSearchCondition( "ownerid", userEngine, userCommand ) );
    }

    @Override
    public List<SubView<?>> getSubViews( @Nonnull TicketViewFactory parent, @Nonnull GUID accountID, Locale locale,
                                         @Nonnull Set<Integer> ticketIDs,
                                         @Nonnull TicketViewSearchEvaluationContext searchContext )
    {
        // Sub-views of this grouping come only from appendSubViewStates, so any caller of this
        // method gets UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public void appendSubViewStates( TicketViewState parentState, @Nonnull TicketViewFactory parentFactory,
                                     @Nonnull GUID accountID, @Nonnull Set<Integer> result,
                                     @Nullable Set<Integer> unreadResult,
                                     @Nonnull TicketViewSearchEvaluationContext searchContext,
                                     IndexSearchEngine<Integer> engine,
                                     @Nullable IndexSearchEngine<SlaveInfo> slaveInfoEngine )
    {
        Locale locale = ClientLocale.getThreadLocale();

        Map<? extends Comparable<?>, String> displayNames = field.getSearchTag().getMapData();
        // This works on a copy, so the caller's result set is not changed while tickets are
        // consumed.
        HashSet<Integer> tickets = new HashSet<>( result );
        TicketViewManager manager = TicketViewManager.getInstance();
        UserManager userManager = UserManager.getInstance();
        IndexSearchEngine<GUID> userSearchEngine = userManager.getSearchEngine();
        // Once the parent holds 100 states, the loop stops and any remaining tickets get no state
        // of their own.
        while( tickets.size() > 0 && parentState.size() < 100 )
        {
            // The highest ticket id is taken as the seed of the next group.
            Integer ticketID = Collections.max( tickets );
            TicketVO ticket = TicketManager.getReaderForSystem().getTicket( ticketID );
            if( ticket != null )
            {
                GUID ownerGUID = ticket.getValue( Tickets.FIELD_OWNER_GUID );
                if( ownerGUID != null )
                {
                    UserAccount owner = userManager.getUserAccount( ownerGUID );
                    if( owner != null )
                    {
                        // This value is both the search term for fellow users and the key into
                        // displayNames and the state id.
                        Object fieldValue = owner.getValue( field );
                        Set<GUID> users =
                            searchContext.simpleSearch( userSearchEngine,
                                                        new SearchCommand( locale, field.getKey(),
                                                                           SearchTermOperator.Equals, fieldValue ) );
                        // The prefilter is a fresh copy of the remaining tickets, so the search
                        // only sees tickets not yet grouped and is not affected by later removals.
                        SearchCommand command = new SearchCommand( locale, new SearchExpression[] {
                                                                   new PrefilteredSearchExpression( new HashSet<>( tickets ) ),
                                                                   new SearchCondition( "ownerid", SearchTermOperator.IN, users ) } );
                        Set<Integer> subResult =
                            new HashSet<>( searchContext.simpleSearch( engine, command ) );
                        // Grouped tickets are removed before the bundle conversion, so removal
                        // uses the raw ticket ids and each ticket lands in at most one state.
                        tickets.removeAll( subResult );
                        manager.convertToBunIdsIfNeeded( slaveInfoEngine, subResult, accountID );
                        // The counts are taken after convertToBunIdsIfNeeded, so they reflect the
                        // converted id set.
                        int totalTicketCount = subResult.size();
                        if( totalTicketCount > 0 )
                        {
                            int unreadTicketCount = 0;
                            if( unreadResult != null )
                            {
                                for( Integer aufId : subResult )
                                {
                                    if( unreadResult.contains( aufId ) )
                                    {
                                        unreadTicketCount++;
                                    }
                                }
                            }
                            // A field value that is missing from the map gives a null name, which
                            // the final sort places last.
                            String displayName = displayNames.get( fieldValue );
                            // The state id joins the factory id and the field value, so a factory
                            // id "view" with value 5 gives "view.5".
                            TicketViewState subState = new TicketViewState( parentFactory.getID() + "."
                                + fieldValue, totalTicketCount, unreadTicketCount, parentFactory, parentState )
                            {

                                @Override
                                public String getDisplayName()
                                {
                                    return displayName;
                                }
                            };

                            parentState.add( subState );
                        }
                    }
                }
            }
            // The seed is removed even when its ticket, owner or account is missing or the search
            // found nothing, so every pass shrinks the set and the loop ends.
            tickets.remove( ticketID );
        }

        // States are ordered by display name, ignoring case. States without a name come last.
        parentState.sort( ( a, b ) -> Comparator.nullsLast( String.CASE_INSENSITIVE_ORDER ).compare( a.getDisplayName(), b.getDisplayName() ) );
    }

    @Override
    protected Supplier<SearchExpression> getConditionSupplier( @Nonnull String subID, boolean hideSubnodeTickets )
    {
        try
        {
            // Only sub IDs that parse as integers get a condition; any other sub ID yields null.
            Integer value = Integer.valueOf( subID );
            return () -> {
                IndexSearchEngine<GUID> userEngine = UserManager.getInstance().getSearchEngine();
                SearchCommand userCommand =
                    new SearchCommand( field.getKey(), SearchTermOperator.Equals, value );
                return new JoinSearchCondition( "ownerid", userEngine, userCommand );
            };
        }
        catch( NumberFormatException e )
        {
            return null;
        }
    }
}
