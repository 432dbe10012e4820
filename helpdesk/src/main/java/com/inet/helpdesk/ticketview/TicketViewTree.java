package com.inet.helpdesk.ticketview;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.SlaveInfo;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketview.SubViewGroupingDefinition;
import com.inet.helpdesk.core.ticketview.TicketListState;
import com.inet.helpdesk.core.ticketview.TicketListUpdateListener;
import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.helpdesk.core.ticketview.TicketViewSearchCommandFactory;
import com.inet.helpdesk.core.ticketview.TicketViewSearchEvaluationContext;
import com.inet.helpdesk.core.ticketview.TicketViewState;
import com.inet.helpdesk.core.ticketview.TicketViewVisibility;
import com.inet.helpdesk.core.ticketview.ViewUpdateListener;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserAccountScope;

/**
 * The ticket views of one user in one language: the states of the views (ticket counts, unread counts and
 * sub views), kept up to date through shared searches, the listeners of the user's clients and the ticket lists
 * that the clients have open.
 */
public class TicketViewTree
{
    /** The tickets with steps that are unread for supporters */
    public static final SearchExpression UNREAD_SUPPORTER = new SearchCondition( Tickets.ATTRIBUTE_UNREAD_SUPPORTER.getKey(),
                                                                                 SearchCondition.SearchTermOperator.StartsWith, "" );

    /** The tickets with steps that are unread for end users */
    public static final SearchExpression UNREAD_ENDUSER   = new SearchCondition( Tickets.ATTRIBUTE_UNREAD_ENDUSER.getKey(),
                                                                                 SearchCondition.SearchTermOperator.StartsWith, "" );

    private final GUID                                             accountID;

    private final Locale                                           locale;

    private final SharedTicketViewSearchCoordinator                coordinator;

    private final Map<String, ViewUpdateListener>                  listeners     = new LinkedHashMap<>();

    private final Map<String, BaseTicketListChangeMonitor>         monitors      = new HashMap<>();

    private final Map<String, TicketViewFactory>                   factories     = new LinkedHashMap<>();

    private final Map<String, TicketViewState>                     states        = new HashMap<>();

    private final Map<String, SharedTicketViewSearchCoordinator.Registration> registrations = new HashMap<>();

    /**
     * @param accountID the user
     * @param locale the language
     * @param coordinator shares the searches of equal views
     */
    TicketViewTree( @Nonnull GUID accountID, Locale locale, @Nonnull SharedTicketViewSearchCoordinator coordinator )
    {
        this.accountID = accountID;
        this.locale = locale;
        this.coordinator = coordinator;
    }

    /**
     * @return the user
     */
    @Nonnull
    GUID getAccountID()
    {
        return accountID;
    }

    /**
     * Sets the views of the user and starts their searches. Views that the visibilities hide are left out.
     * @param viewFactories the views
     * @param visibilities the visibilities of the views; a view that is not listed is visible
     */
    void setFactories( List<TicketViewFactory> viewFactories, List<TicketViewVisibility> visibilities )
    {
        Map<String, Boolean> visible = new HashMap<>();
        if( visibilities != null )
        {
            for( TicketViewVisibility visibility : visibilities )
            {
                visible.put( visibility.getId(), Boolean.valueOf( visibility.isVisible() ) );
            }
        }
        List<SharedTicketViewSearchCoordinator.Registration> old;
        synchronized( this )
        {
            old = new ArrayList<>( registrations.values() );
            registrations.clear();
            factories.clear();
            states.clear();
            for( TicketViewFactory factory : viewFactories )
            {
                if( !Boolean.FALSE.equals( visible.get( factory.getID() ) ) )
                {
                    factories.put( factory.getID(), factory );
                }
            }
            for( BaseTicketListChangeMonitor monitor : monitors.values() )
            {
                TicketViewFactory factory = factories.get( monitor.getFactory().getID() );
                if( factory != null )
                {
                    monitor.updateFactory( factory );
                }
            }
        }
        old.forEach( SharedTicketViewSearchCoordinator.Registration::close );
        List<TicketViewFactory> started;
        synchronized( this )
        {
            started = new ArrayList<>( factories.values() );
        }
        for( TicketViewFactory factory : started )
        {
            startSearch( factory );
        }
        notifyStructureChanged();
    }

    /**
     * Registers the search of a view, whose results update the state of the view.
     */
    private void startSearch( TicketViewFactory factory )
    {
        IndexSearchEngine<Integer> engine = TicketManager.getReader().getSearchEngine();
        SearchCommand command;
        try( UserAccountScope scope = UserAccountScope.create( accountID ) )
        {
            command = factory.createSearchCommand( accountID, locale, engine );
        }
        catch( RuntimeException ex )
        {
            HDLogger.warn( "The view " + factory.getID() + " can't be searched: " + ex );
            return;
        }
        if( command == null )
        {
            return;
        }
        SharedTicketViewSearchCoordinator.Registration registration =
                        coordinator.register( engine, command, command, accountID, factory.getID(),
                                              ( result, context, generation ) -> updateState( factory, result, context ) );
        synchronized( this )
        {
            if( factories.get( factory.getID() ) == factory )
            {
                registrations.put( factory.getID(), registration );
                return;
            }
        }
        registration.close();
    }

    /**
     * Computes the state of a view from the result of its search and tells the clients.
     */
    private void updateState( TicketViewFactory factory, Set<Integer> result, TicketViewSearchEvaluationContext context )
    {
        IndexSearchEngine<Integer> engine = TicketManager.getReader().getSearchEngine();
        IndexSearchEngine<SlaveInfo> slaveEngine = TicketManager.getReader().getSlaveInfoEngine();
        TicketViewState state;
        try( UserAccountScope scope = UserAccountScope.create( accountID ) )
        {
            boolean supporter = HDUsersAndGroups.isSupporter( accountID );
            SearchCommand unreadCommand = new SearchCommand( locale, new SearchExpression[] { supporter ? UNREAD_SUPPORTER : UNREAD_ENDUSER } );
            Set<Integer> unread = new HashSet<>( context.simpleSearch( engine, unreadCommand ) );
            unread.retainAll( result );
            state = new TicketViewState( factory.getID(), result.size(), unread.size(), factory, factory.getMetaDataVersion() );
            SubViewGroupingDefinition grouping = factory.getSubViewGrouping();
            if( grouping != null )
            {
                grouping.appendSubViewStates( state, factory, accountID, unread, null, context, engine, slaveEngine );
            }
        }
        catch( RuntimeException ex )
        {
            HDLogger.warn( "The state of the view " + factory.getID() + " can't be computed: " + ex );
            return;
        }
        List<ViewUpdateListener> toNotify;
        synchronized( this )
        {
            if( factories.get( factory.getID() ) != factory )
            {
                return;
            }
            states.put( factory.getID(), state );
            toNotify = new ArrayList<>( listeners.values() );
        }
        for( ViewUpdateListener listener : toNotify )
        {
            listener.viewContentChanged( state );
        }
    }

    /**
     * @param clientID the client
     * @return the states of the views, in the order of the views; views without a result yet have no tickets
     */
    synchronized Collection<TicketViewState> getStates( String clientID )
    {
        List<TicketViewState> result = new ArrayList<>();
        for( TicketViewFactory factory : factories.values() )
        {
            TicketViewState state = states.get( factory.getID() );
            result.add( state != null ? state : new TicketViewState( factory.getID(), 0, 0, factory, factory.getMetaDataVersion() ) );
        }
        return result;
    }

    /**
     * @param clientID the client
     * @param listener gets the changes of the views
     */
    synchronized void putViewUpdateListener( String clientID, ViewUpdateListener listener )
    {
        listeners.put( clientID, listener );
    }

    /**
     * Removes a client and its ticket list. When no client is left, the searches of the views stop.
     * @param clientID the client
     * @return whether no client is left
     */
    boolean removeClient( String clientID )
    {
        unregisterTicketList( clientID );
        List<SharedTicketViewSearchCoordinator.Registration> toClose = new ArrayList<>();
        boolean empty;
        synchronized( this )
        {
            listeners.remove( clientID );
            empty = listeners.isEmpty() && monitors.isEmpty();
            if( empty )
            {
                toClose.addAll( registrations.values() );
                registrations.clear();
            }
        }
        toClose.forEach( SharedTicketViewSearchCoordinator.Registration::close );
        return empty;
    }

    /**
     * @param id the ID of a view, or of a sub view ("view.subview")
     * @return the search of the view, null if the user has no such view
     */
    @Nullable
    synchronized TicketViewSearchCommandFactory getTicketViewSearchFactory( String id )
    {
        if( id == null )
        {
            return null;
        }
        TicketViewFactory factory = factories.get( id );
        if( factory != null )
        {
            return factory;
        }
        // view ids hold dots too: the view is the longest one whose id and a dot start the id
        TicketViewFactory parent = null;
        for( TicketViewFactory view : factories.values() )
        {
            if( id.startsWith( view.getID() + '.' ) && ( parent == null || view.getID().length() > parent.getID().length() ) )
            {
                parent = view;
            }
        }
        if( parent != null && parent.getSubViewGrouping() != null )
        {
            return parent.getSubViewGrouping().getSearchCommandFactory( parent, id, id.substring( parent.getID().length() + 1 ) );
        }
        return null;
    }

    /**
     * Opens the ticket list of a client for the view that the listener names.
     * @param clientID the client
     * @param updateListener gets the changes of the list
     * @param state the search phrase, sorting and window of the list
     */
    void registerTicketList( String clientID, TicketListUpdateListener updateListener, TicketListState state )
    {
        TicketViewSearchCommandFactory factory = getTicketViewSearchFactory( updateListener.getViewID() );
        if( factory == null )
        {
            throw new IllegalArgumentException( "Unknown view: " + updateListener.getViewID() );
        }
        unregisterTicketList( clientID );
        IndexSearchEngine<Integer> engine = TicketManager.getReader().getSearchEngine();
        IndexSearchEngine<SlaveInfo> slaveEngine = TicketManager.getReader().getSlaveInfoEngine();
        TicketListChangeMonitor monitor = state.getKanbanColumnWindowSizes().isEmpty()
                        ? new TicketListChangeMonitor( clientID, updateListener, state, factory, engine, slaveEngine )
                        : new KanbanChangeMonitor( clientID, updateListener, state, factory, engine, slaveEngine );
        synchronized( this )
        {
            monitors.put( clientID, monitor );
        }
        TicketViewTicketEventListener.getInstance().register( monitor );
        TicketViewUserEventListener.getInstance().register( monitor );
        monitor.markAllVisibleTicketsChanged();
    }

    /**
     * Closes the ticket list of a client
     * @param clientID the client
     */
    void unregisterTicketList( String clientID )
    {
        BaseTicketListChangeMonitor monitor;
        synchronized( this )
        {
            monitor = monitors.remove( clientID );
        }
        if( monitor instanceof TicketListChangeMonitor )
        {
            TicketListChangeMonitor listMonitor = (TicketListChangeMonitor)monitor;
            TicketViewTicketEventListener.getInstance().unregister( listMonitor );
            TicketViewUserEventListener.getInstance().unregister( listMonitor );
            listMonitor.stop();
        }
    }

    /**
     * Changes the search phrase, sorting or window of the ticket list of a client
     * @param clientID the client
     * @param state the new state
     */
    void setTicketListState( String clientID, TicketListState state )
    {
        BaseTicketListChangeMonitor monitor = getChangeMonitor( clientID );
        if( monitor != null )
        {
            monitor.setTicketListState( state );
        }
    }

    /**
     * @param clientID the client
     * @return the ticket list of the client, null if it has none open
     */
    @Nullable
    synchronized BaseTicketListChangeMonitor getChangeMonitor( String clientID )
    {
        return monitors.get( clientID );
    }

    /**
     * Searches all views again, e.g. after bundles changed.
     */
    void onPossibleChange()
    {
        List<SharedTicketViewSearchCoordinator.Registration> list;
        synchronized( this )
        {
            list = new ArrayList<>( registrations.values() );
        }
        list.forEach( SharedTicketViewSearchCoordinator.Registration::refresh );
    }

    /**
     * Searches the views that use a grouping again, e.g. after the values of the grouping changed.
     * @param grouping the grouping
     */
    void onPossibleChange( SubViewGroupingDefinition grouping )
    {
        List<SharedTicketViewSearchCoordinator.Registration> list = new ArrayList<>();
        synchronized( this )
        {
            for( Map.Entry<String, SharedTicketViewSearchCoordinator.Registration> entry : registrations.entrySet() )
            {
                TicketViewFactory factory = factories.get( entry.getKey() );
                if( factory != null && factory.getSubViewGrouping() == grouping )
                {
                    list.add( entry.getValue() );
                }
            }
        }
        list.forEach( SharedTicketViewSearchCoordinator.Registration::refresh );
    }

    /**
     * The columns of a kanban view changed: the kanban lists of the view are sent again.
     * @param viewId the ID of the view
     */
    void notifyKanbanBoardDataChanged( @Nonnull String viewId )
    {
        for( BaseTicketListChangeMonitor monitor : monitorsOfView( viewId ) )
        {
            monitor.markAllVisibleTicketsChanged();
        }
    }

    /**
     * The order of the tickets of a kanban view changed: the kanban lists of the view check their tickets.
     * @param viewId the ID of the view
     */
    void notifyKanbanViewTicketsChanged( @Nonnull String viewId )
    {
        for( BaseTicketListChangeMonitor monitor : monitorsOfView( viewId ) )
        {
            monitor.checkForVisibleChanges();
        }
    }

    private synchronized List<BaseTicketListChangeMonitor> monitorsOfView( String viewId )
    {
        List<BaseTicketListChangeMonitor> result = new ArrayList<>();
        for( BaseTicketListChangeMonitor monitor : monitors.values() )
        {
            if( monitor instanceof KanbanChangeMonitor && viewId.equals( monitor.getFactory().getID() ) )
            {
                result.add( monitor );
            }
        }
        return result;
    }

    private void notifyStructureChanged()
    {
        Map<String, ViewUpdateListener> toNotify;
        synchronized( this )
        {
            toNotify = new LinkedHashMap<>( listeners );
        }
        for( Map.Entry<String, ViewUpdateListener> entry : toNotify.entrySet() )
        {
            entry.getValue().viewStructureChanged( getStates( entry.getKey() ) );
        }
    }
}
