package com.inet.helpdesk.core.ticketview;

import com.inet.helpdesk.core.ticketmanager.SlaveInfo;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.UserGroupField;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A TicketViewManager is responsible for maintaining and updating all
 * registered {@link TicketViewState} objects of currently connected clients.
 */
public interface TicketViewManager {

    /**
     * User parameter to store ticket view search phrases.
     */
    public static final UserField<String> TICKET_VIEW_USERFIELD = new UserField<String>( "ticketview" ) {

        // These fields are stored per user and have no label (null).
        @Override
        public String getLabel() {
            return null;
        }

    };

    /**
     * Stores the visibility property for each ticket view.
     */
    public static final UserField<String> TICKET_VIEW_VISIBILITY = new UserField<String>( "ticketview.visibility" ) {

        @Override
        public String getLabel() {
            return null;
        }

    };

    /**
     * Stores the global ticket views of a user group.
     */
    public static final UserGroupField<String> GLOBAL_TICKET_VIEW = new UserGroupField<String>( "ticketview" ) {

        @Override
        public String getLabel() {
            return null;
        }

    };

    /**
     * Get a singleton instance of the {@link TicketViewManager}.
     *
     * @return The singleton instance
     */
    public static @Nonnull TicketViewManager getInstance() {
        // Delegates to the lazily filled holder below.
        return Singleton.getInstance();
    }

    /**
     * Register all views for the specified user.
     * @param userID The users id
     * @return Collection of the newly created {@link TicketViewState} objects
     */
    @Nonnull
    public Collection<TicketViewState> registerTicketViews( @Nonnull String userID );

    /**
     * Unregister all views for the specified user and destroys all associated listener.
     * @param userID The users id
     */
    public void unregisterTicketViews( @Nonnull String userID );

    /**
     * Add a new view update listener (indicated by its view ID) to the manager
     * @param userID ID of the user corresponding to the listener
     * @param viewListener Listener that is notified, when ticket-information of the view changed.
     */
    public void addViewUpdateListener( @Nonnull String userID, @Nonnull ViewUpdateListener viewListener );

    /**
     * Register a new ticket list update listener. The state's search phrase will be used to perform the initial search
     * on the current selection. If the state to register contains a new phrase, use {@code setTicketListState} to change
     * the search.
     * @param userID ID of the user corresponding to the listener
     * @param listener listener to register
     * @param state the state of this list
     */
    public void registerTicketList( @Nonnull String userID, @Nonnull TicketListUpdateListener listener, @Nonnull TicketListState state );

    /**
     * Unregister a ticket list update listener.
     * @param userID The user this listener belongs to
     */
    public void unregisterTicketList( @Nonnull String userID );

    /**
     * Change the state of a ticket list associated with a view.
     *
     * @param userID The user this listener belongs to
     * @param state The new state
     */
    public void setTicketListState( @Nonnull String userID, @Nonnull TicketListState state );

    /**
     * Get the ticket condition for the given view.
     *
     * @param userID ID of the user corresponding to the listener
     * @param negate set to true if the precidate should be negated
     * @return the predicate for the tickets
     */
    Predicate<Integer> getTicketCondition( @Nonnull String userID, boolean negate );

    /**
     * All installed {@link TicketViewDefinition}s.
     *
     * @return A List that holds all TicketViewDefinitions which are supported on the server.
     */
    List<TicketViewDefinition> getViewDefinitions();

    /**
     * Creates a new CustomTicketViewDefinition
     *
     * @param id The ID of the view
     * @param parentId The id of the parent or null
     * @param displayName The display name of the view
     * @param description The description of the view
     * @param phrase The condition of the view
     * @param subViewGroupingKey The key of the grouping of the view
     * @param tokenizeGroupingValues true, if the grouping values should be tokenized
     * @param hideSubnodeTickets true, if the tickets of a node should not be displayed in subnodes
     * @param userGroups The UserGroups to which this ticket view should be visible
     * @param icondata icon data to use or null if the default icon should be used
     * @param originalCreator the original creator of this view
     * @return A new CustomTicketViewDefinition
     */
    @Nonnull
    CustomTicketViewDefinition createCustomView(@Nonnull String id, @Nullable String parentId, @Nullable String displayName, @Nullable String description, String phrase, String subViewGroupingKey, boolean tokenizeGroupingValues, boolean hideSubnodeTickets, @Nullable List<String> userGroups, byte[] icondata, GUID originalCreator);

    /**
     * Creates a new CustomTicketViewDefinition
     *
     * @param id The ID of the view
     * @param parentId The id of the parent or null
     * @param displayName The display name of the view
     * @param description The description of the view
     * @param phrase The condition of the view
     * @param subViewGroupingKey The key of the grouping of the view
     * @param tokenizeGroupingValues true, if the grouping values should be tokenized
     * @param hideSubnodeTickets true, if the tickets of a node should not be displayed in subnodes
     * @param userGroups The UserGroups to which this ticket view should be visible
     * @param icondata icon data to use or null if the default icon should be used
     * @param originalCreator the original creator of this view
     * @param viewSubtype the view subtype
     * @param subtypeProperties properties of the subtype
     * @return A new CustomTicketViewDefinition
     */
    default @Nonnull CustomTicketViewDefinition createCustomView(@Nonnull String id,
                                                           @Nullable String parentId,
                                                           @Nullable String displayName,
                                                           @Nullable String description,
                                                           String phrase,
                                                           String subViewGroupingKey,
                                                           boolean tokenizeGroupingValues,
                                                           boolean hideSubnodeTickets,
                                                           @Nullable List<String> userGroups,
                                                           byte[] icondata,
                                                           GUID originalCreator,
                                                           @Nullable String viewSubtype,
                                                           @Nullable Map<String, String> subtypeProperties) {
        // This default passes neither viewSubtype nor subtypeProperties on. An implementation that
        // stores them overrides this overload.
        return createCustomView(id, parentId, displayName, description, phrase, subViewGroupingKey, tokenizeGroupingValues, hideSubnodeTickets, userGroups, icondata, originalCreator);
    }

    /**
     * Add a new view to the definition list.
     * @param view The new view
     */
    void putView( @Nonnull CustomTicketViewDefinition view );

    /**
     * Removes the custom view with the given ID.
     * @param customViewID The ID of the view to be removed
     * @return true, if the view was removed successfully
     */
    boolean removeView( String customViewID );

    /**
     * Set the visibilities and ordering.
     *
     * @param visibilities the list of visibilities
     */
    void setViewVisibilities( List<TicketViewVisibility> visibilities );

    /**
     * Get a list of all custom view visibilities.
     *
     * @return List of all ticket visibilities
     */
    List<TicketViewVisibility> getViewVisibilities();

    /**
     * Get the registered extensions of {@link SubViewGroupingDefinition}
     *
     * @return list of implementations
     */
    @Nonnull
    List<SubViewGroupingDefinition> getSubViewGroupingDefinitions();

    /**
     * Both kanban notifications do nothing unless an implementation overrides them.
     */
    default void notifyKanbanBoardDataChanged( @Nonnull String viewId ) {
    }

    default void notifyKanbanViewTicketsChanged( @Nonnull String viewId ) {
    }

    /**
     * Convert local ids of a view qith bun ids
     *
     * @param slaveSearchEngine engine
     * @param ticketIDs ticketIDs
     * @param accountID account
     */
    void convertToBunIdsIfNeeded( @Nullable IndexSearchEngine<SlaveInfo> slaveSearchEngine,
                                  @Nonnull Set<Integer> ticketIDs,
                                  GUID accountID );

    /**
     * The singleton holder.
     */
    static class Singleton {

        /**
         * The singleton instance.
         */
        private static volatile TicketViewManager INSTANCE = null;

        /**
         * Get or create the singleton instance.
         *
         * @return the instance
         */
        public static @Nonnull TicketViewManager getInstance() {
            // The unlocked check skips locking once the instance is set. If the lookup yields
            // null, later calls try again.
            if( INSTANCE == null ) {
                synchronized( TicketViewManager.class ) {
                    // Threads that waited on the lock find the instance set and do not repeat the
                    // lookup.
                    if( INSTANCE == null ) {
                        INSTANCE = ServerPluginManager.getInstance().getSingleInstance( TicketViewManager.class );
                    }
                }
            }
            return INSTANCE;
        }
    }

}
