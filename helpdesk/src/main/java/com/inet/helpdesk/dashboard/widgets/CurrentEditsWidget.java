/*
 * Shows one number, the count of locked ticket bundles, and pushes it to every registered
 * dashboard client when ticket access changes. Registrations are kept in a map keyed by client and
 * widget id. The first registration installs a single access listener on the provider and starts a
 * full recount; later ones just receive the cached count. The lock guards the map, the listener
 * and the cached count, and the unregister that empties the map removes the listener and clears
 * the count.
 */
package com.inet.helpdesk.dashboard.widgets;

import com.inet.dashboard.api.AbstractSingleValueDashboardWidget;
import com.inet.dashboard.api.ClientWidgetKey;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.helpdesk.core.data.TicketAccessInformationsProvider;
import com.inet.id.GUID;
import com.inet.lib.ui.UIBuilder;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class CurrentEditsWidget extends AbstractSingleValueDashboardWidget implements AbstractTicketWidget
{
    /**
     * Guards listeners, accessListener and value; updateAllClients also synchronizes on this,
     * which is a separate monitor.
     */
    @Nonnull
    private final Object lock = new Object();
    @Nonnull
    private final Map<ClientWidgetKey, ClientData> listeners = new HashMap<>();
    /**
     * Set by the first register and cleared by the unregister that empties the listeners map.
     */
    @Nullable
    private TicketAccessInformationsProvider.TicketAccessChangedListener accessListener;
    /**
     * The last count sent. It is null until the first count and again after the last client
     * leaves, so the next count is always sent.
     */
    private Integer value;

    /**
     * Create a new instance of CurrentEditsWidget
     */
    public CurrentEditsWidget()
    {
        super( "helpdesk.currentedits", MSG, "helpdesk.currentedits." );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getIcon()
    {
        return getClass().getResource( "tickets_locked.svg" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void appendSetting( @Nonnull UIBuilder ui )
    {
        // nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void register( @Nonnull String clientID, @Nonnull DashboardWidgetDefinition definition )
    {
        GUID accountID = UserManager.getInstance().getCurrentUserAccountID();
        // Without a current user account, nothing is registered and the client gets no value.
        if( accountID == null )
        {
            return;
        }

        ClientWidgetKey clientKey = new ClientWidgetKey(clientID, definition.getID() );
        TicketAccessInformationsProvider provider = ServerPluginManager.getInstance()
                                                                  .getSingleInstance( TicketAccessInformationsProvider.class );

        boolean updateAll;
        synchronized( lock )
        {
            listeners.put( clientKey, new ClientData( definition ) );
            // Deciding and installing the listener inside the lock means two concurrent first
            // registrations add only one listener.
            updateAll = accessListener == null;
            if( updateAll )
            {
                accessListener = new TicketAccessInformationsProvider.TicketAccessChangedListener()
                {
                    @Override
                    public void ticketAccessChanged( TicketAccessInformationsProvider.TicketAccessChangedEvent changedTicket )
                    {
                        updateAllClients();
                    }
                };
                provider.addTicketAccessChangedListener( accessListener );
            }
        }

        // The work runs off the calling thread and outside the lock. A later client gets the
        // cached count, which may still be null if the first count has not finished.
        if( updateAll )
        {
            ForkJoinPool.commonPool().execute( () -> updateAllClients() );
        }
        else
        {
            ForkJoinPool.commonPool().execute( () -> updateClient( clientKey, definition.getSettings() ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unregister( @Nonnull String clientID, @Nonnull DashboardWidgetDefinition definition )
    {
        ClientWidgetKey clientKey = new ClientWidgetKey(clientID, definition.getID() );
        synchronized( this.lock )
        {
            this.listeners.remove( clientKey );
            // Only removing the last client detaches the listener. Clearing value makes the next
            // registration's count be sent even when it is unchanged.
            if( this.listeners.isEmpty() && this.accessListener != null )
            {
                TicketAccessInformationsProvider provider = ServerPluginManager.getInstance()
                                                                               .getSingleInstance( TicketAccessInformationsProvider.class );
                provider.removeTicketAccessChangedListener( this.accessListener );
                this.accessListener = null;
                this.value = null;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull String getDefaultLabel( @Nonnull Map<String, Object> settings )
    {
        return MSG.getMsg( getExtensionName() + ".name" );
    }

    /**
     * Synchronized, so the counts run one after the other and an older count never overwrites a newer one.
     */
    private synchronized void updateAllClients()
    {
        TicketAccessInformationsProvider provider = ServerPluginManager.getInstance()
                                                                       .getSingleInstance( TicketAccessInformationsProvider.class );
        Set<Integer> lockedBundleIds = provider.getAllLockedTicketBundleIds();

        List<Map.Entry<ClientWidgetKey, ClientData>> clients;
        synchronized( this.lock )
        {
            // No count is kept while no client is registered. An unchanged count is not re-sent,
            // because every client already holds it. A different set of the same size also counts
            // as unchanged.
            if( this.accessListener == null || this.value != null && this.value.intValue() == lockedBundleIds.size() )
            {
                return;
            }
            this.value = lockedBundleIds.size();
            // The client list is copied under the lock, so sending can run unlocked while register
            // and unregister change the map.
            clients = new ArrayList<>( listeners.entrySet() );
        }

        for( Map.Entry<ClientWidgetKey, ClientData> entry : clients )
        {
            ClientWidgetKey clientKey = entry.getKey();
            ClientData clientData = entry.getValue();
            if( clientData.definition != null )
            {
                updateClient( clientKey, clientData.definition.getSettings() );
            }
        }
    }

    private void updateClient( @Nonnull ClientWidgetKey clientKey, @Nonnull Map<String, Object> settings )
    {
        Integer currentValue;
        synchronized( this.lock )
        {
            // The value is read under the lock and sent outside it, so a slow send does not block
            // registration or the count.
            ClientData clientData = listeners.get( clientKey );
            if( clientData == null )
            {
                return; // client is not found, maybe unregister or too early
            }
            currentValue = this.value;
        }
        sendValue( clientKey, currentValue, settings );
    }

    /**
     * Holds the widget definition of one registered client, whose settings are passed along when
     * its value is sent.
     */
    private class ClientData
    {
        public DashboardWidgetDefinition definition;

        public ClientData( DashboardWidgetDefinition definition )
        {
            this.definition = definition;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendValue( @Nonnull ClientWidgetKey id, @Nullable Object value, @Nonnull Map<String, Object> settings )
    {
        super.sendValue( id, value, settings );
    }
}
