package com.inet.helpdesk.dashboard;

import com.inet.cache.MemoryStoreMap;
import com.inet.dashboard.api.ClientWidgetKey;
import com.inet.dashboard.api.WidgetsUtils;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.id.GUID;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class manages a value that is provided to multiple users and clients of a widget.
 *
 * @param <VALUETYPE>   the type of the resulting value. For search based values this mostly is a collection of IDs.
 * @param <LISTENERTYPE> the type of the listener to register at the system
 */
public abstract class WidgetDataDelegate<VALUETYPE, LISTENERTYPE>
{
    public static final Logger LOGGER = LogManager.getLogger( "Dashboard" );

    /**
     * Each client (browser window) has their own user to be able to cancel the query of the user left.
     */
    private Map<ClientWidgetKey, WidgetUser> users = new ConcurrentHashMap<>();

    /**
     * The cache-values of the active listeners.
     */
    @Nonnull
    private Map<WidgetUser, ClientCache> cache = new ConcurrentHashMap<>();

    /**
     * The cache-values of the inactive listeners. These entries will be removed after a timeout.
     */
    @Nonnull
    private Map<WidgetUser, ClientCache> cacheInactive = new MemoryStoreMap<>( 5 * 60 * 1000, true );

    /** true if on register the the query should immediately add the value, otherwise is should waite for a change */
    private boolean explicitlySendInitialData;

    public WidgetDataDelegate( boolean explicitlySendInitialData )
    {
        this.explicitlySendInitialData = explicitlySendInitialData;
    }

    /**
     * Register a new websocket client with a widget (the same widget instance can be used on two clients).
     * If the user uses more then one client the value doesn't need to be recalculated. The initial value will be sent
     * directly if it is cached.
     *
     * @param clientID the client id is used to unsubscribe if the websocket is closed
     * @param definition the widget description. A definition can only be used for one client.
     */
    public synchronized void register( @Nonnull String clientID, @Nonnull DashboardWidgetDefinition definition )
    {
        GUID accountID = UserManager.getInstance().getCurrentUserAccountID();
        // Registration requires a logged-in account and throws otherwise.
        Objects.requireNonNull( accountID );
        ClientWidgetKey clientKey = new ClientWidgetKey( clientID, definition.getID() );
        // The cache key holds only the settings from dataRelevantKeys. Clients of the same widget
        // and account with equal relevant settings share one listener and value.
        WidgetUser widgetUser = new WidgetUser( definition.getID(), accountID, getDataRelevantSettings( definition ) );

        ClientCache clientData = cache.get( widgetUser );
        boolean isNewListener = false;
        if( clientData == null )
        {
            // maybe the listener was not removed yet, in that case just reactivate it
            clientData = cacheInactive.get( widgetUser );
            if( clientData != null )
            {
                try( UserAccountScope scope = UserAccountScope.create( widgetUser.accountId ) )
                {
                    // A reactivated entry keeps its previous value but needs a new listener,
                    // because unregister cleared it.
                    clientData.listener = createAndRegisterListener( widgetUser, definition.getSettings() );
                    cacheInactive.remove( widgetUser );
                    cache.put( widgetUser, clientData );
                }
            }
        }
        if( clientData == null )
        {
            LOGGER.debug( "Create new cache entry for " + widgetUser );
            isNewListener = true;
            try( UserAccountScope scope = UserAccountScope.create( widgetUser.accountId ) )
            {
                LISTENERTYPE listener = createAndRegisterListener( widgetUser, definition.getSettings() );
                clientData = new ClientCache( listener );
                this.cache.put( widgetUser, clientData );
            }
        }
        else
        {
            LOGGER.debug( "Reuse existing cache entry for " + widgetUser );
        }

        // A second register with the same client and widget ID replaces the previous consumer.
        clientData.clients.put( clientKey, value -> {
            onDataChanged( value, clientKey, definition.getSettings() );
        } );
        users.put( clientKey, widgetUser );

        // By precedence this reads (isNewListener && !explicitlySendInitialData) || value == null.
        // A new entry without explicit initial data waits for the listener to report a change.
        // With no value, a query starts only when explicitlySendInitialData is set. In all other
        // cases the cached value goes to this client.
        if( isNewListener && !explicitlySendInitialData || clientData.value == null )
        {
            // there is no value for that widget, send the first query
            // or a listener is timed out and reregistered, start a change
            if( explicitlySendInitialData )
            {
                queryAndSendIfHasChanged( widgetUser, definition.getSettings() );
            }
        }
        else
        {
            // we have data but address it to the new widget 
            ClientCache clientDataF = clientData;
            // The cached value is delivered on another thread, so onDataChanged does not run while
            // the monitor is held. It runs in the account scope of the widget user.
            ForkJoinPool.commonPool().execute( () -> {
                try( UserAccountScope scope = UserAccountScope.create( widgetUser.accountId ) )
                {
                    onDataChanged( clientDataF.value, clientKey, definition.getSettings() );
                }
            } );
        }
    }

    private Map<String, Object> getDataRelevantSettings( @Nonnull DashboardWidgetDefinition definition )
    {
        HashMap<String, Object> hashMap = new HashMap<>();
        for( String key : dataRelevantKeys() )
        {
            hashMap.put( key, definition.getSettings().get( key ) );
        }
        return hashMap;
    }

    /**
     * A set of keys of the widget settings that have an influence on the generated data.
     * These settings are used to cache the value for different clients.
     *
     * @return the set of keys
     */
    protected abstract Set<String> dataRelevantKeys();

    /**
     * Unregister a websocket client from a widget. If no other client exists the listener will be stopped.
     *
     * @param clientID the client id is used to unsubscribe if the websocket is closed
     * @param definition the widget description. A definition can only be used for one client.
     */
    public synchronized void unregister( @Nonnull String clientID, @Nonnull DashboardWidgetDefinition definition )
    {
        ClientWidgetKey clientKey = new ClientWidgetKey( clientID, definition.getID() );
        WidgetUser widgetUser = users.remove( clientKey );
        if( widgetUser == null )
        {
            LOGGER.debug( "Cannot find user-cache entry for " + clientKey );
            return;
        }
        ClientCache listener = cache.get( widgetUser );
        if( listener != null )
        {
            listener.clients.remove( clientKey );
            if( listener.clients.isEmpty() )
            {
                unregisterListener( listener.listener );
                listener.listener = null; // we could delete the listener, but then removing and adding an listener multiple times would not work
                cache.remove( widgetUser );
                // The entry moves to the inactive map with its value, so a re-register within the
                // timeout can skip the first query.
                cacheInactive.put( widgetUser, listener );
            }
        }
        else
        {
            LOGGER.debug( "Cannot find client-cache entry for " + widgetUser );
        }
    }

    /**
     * Create the listener and register in the system.
     *
     * @param widgetUser the user and widget
     * @param settings the settings of the widget
     * @return the new listener
     */
    protected abstract LISTENERTYPE createAndRegisterListener( WidgetUser widgetUser,
                                                               @Nonnull Map<String, Object> settings );

    /**
     * Unregister the listener from the system.
     *
     * @param listener the listener
     */
    protected abstract void unregisterListener( LISTENERTYPE listener );

    /**
     * Query the raw data of the widget.
     *
     * @param widgetUser the user and widget
     * @param settings the settings of the widget
     * @return the raw data
     */
    protected abstract Object queryData( WidgetUser widgetUser, @Nonnull Map<String, Object> settings );

    protected abstract VALUETYPE convertToValue( Object rawData, @Nonnull Map<String, Object> settings );

    protected synchronized void queryAndSendIfHasChanged( WidgetUser widgetUser, @Nonnull Map<String, Object> settings )
    {
        // also prevent that we lock the caller if search takes long
        ClientCache clientData = cache.get( widgetUser );
        if( clientData == null )
        {
            return;
        }
        // The query runs outside the monitor. Comparing and publishing happen under it, so
        // concurrent results for one entry are applied one at a time, and clients are notified
        // only when the value differs by equals.
        WidgetsUtils.DASHBOARD_UPDATE_THREAD_EXECUTOR.execute( () -> {
            try( UserAccountScope scope = UserAccountScope.create( widgetUser.accountId ) )
            {
                Object rawData = queryData( widgetUser, settings );
                VALUETYPE newValue = convertToValue( rawData, settings );
                synchronized( this )
                {
                    if( !Objects.equals( clientData.value, newValue ) )
                    {
                        clientData.value = newValue;
                        clientData.clients.values().forEach( action -> action.accept( newValue ) );
                    }
                }
            }
        } );
    }

    public synchronized void queryAndSendAllIfHasChanged()
    {
        for( WidgetUser widgetUser : new ArrayList<>( cache.keySet() ) )
        {
            // Only the stored relevant settings reach the query here, not the full widget
            // settings.
            queryAndSendIfHasChanged( widgetUser, widgetUser.relevantSettings() );
        }
    }

    protected abstract void onDataChanged( @Nonnull VALUETYPE newValue, @Nonnull ClientWidgetKey clientKey,
                                           @Nonnull Map<String, Object> settings );

    /**
     * Returns the value of the search and retrieve it from the cache. If nothing is in the cache return null.
     *
     * @param clientKey the client to which the data is relevant
     * @return the current value. The value will not be cloned and has to be treated as read-only
     */
    public @Nullable VALUETYPE getValue( ClientWidgetKey clientKey )
    {
        // Returns null for an unknown client and for an entry that is currently inactive.
        WidgetUser widgetUser = users.get( clientKey );
        if( widgetUser == null )
        {
            return null;
        }
        ClientCache clientData = cache.get( widgetUser );
        return clientData == null ? null : clientData.value;
    }

    protected class ClientCache
    {
        public LISTENERTYPE listener;

        public Map<ClientWidgetKey, Consumer<VALUETYPE>> clients = new HashMap<>();

        /**
         * Volatile so that readers outside the monitor see the latest published value.
         */
        public volatile VALUETYPE value;

        public ClientCache( LISTENERTYPE listener )
        {
            this.listener = listener;
        }
    }

    /**
     * a key to cache search values for a widget with the same handling
     *
     * @param widgetId the widget (widget ID do not make an additional difference if a widget is configurated the same
     *            in two different pages)
     * @param accountId the account ID
     * @param relevantSettings the relevant settings
     */
    public record WidgetUser(@Nonnull GUID widgetId, @Nonnull GUID accountId, Map<String, Object> relevantSettings)
    {
    }
}
