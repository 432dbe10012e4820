package com.inet.helpdesk.plugins.ticketlist.server.ticketupdate;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.event.TicketRelatedChangeEventDispatcher;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.ChangedTicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEvent;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketRelatedChangeListener;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.http.websocket.WebSocketConnectionListener;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A dispatcher for all plugins and parts of plugins that need to handle ticket updates and that offer a registration.
 *
 */
public class TicketUpdateDispatcher implements TicketEventListener {


    /**
     * Registry per listener type. Every read and write of this map and of the maps inside it
     * happens while synchronized on this map.
     */
    private final HashMap<String, TypeSpecificListeners> typeListeners = new HashMap<>();

    private static volatile TicketUpdateDispatcher INSTANCE;

    /**
     * Created lazily once. The constructor registers a WebSocket connection listener, so every
     * extra instance would add another one.
     */
    @Nonnull
    public static TicketUpdateDispatcher getInstance() {
        if(INSTANCE == null) {
            synchronized( TicketUpdateDispatcher.class )
            {
                if(INSTANCE == null) {
                    INSTANCE = new TicketUpdateDispatcher();
                }
            }
        }
        return INSTANCE;
    }

    private TicketUpdateDispatcher() {
        //remove all listeners if a client closes its connection
        WebSocketEventHandler.getInstance().addConnectionListener( new WebSocketConnectionListener()
        {
            @Override
            public void connectionOpened( String sessionID )
            {
                // Don't need to add something here
            }

            @Override
            public void connectionClosed( String sessionID )
            {
                // A closed session loses its registrations under every type.
                removeAll( sessionID );
            }
        } );
    }

    /**
     * Removes the listener from the dispatcher for the given type and sessionID, if exist.
     * @param type The type of the listener
     * @param sessionID The session ID
     */
    public void remove(String type, String sessionID)
    {
        synchronized( typeListeners )
        {
            // An unknown type gets an empty registry entry, which then stays in the map.
            TypeSpecificListeners typeListener = typeListeners.computeIfAbsent( type, t -> new TypeSpecificListeners() );
            typeListener.listenerMap.remove( sessionID );
            typeListener.userMap.remove( sessionID );
            // The related-change listeners are kept per ticket of the session. Their tickets are the
            // keys needed to find the session in the reverse index extractMap, and the listeners are
            // detached too, or they would keep firing for the closed session.
            HashMap<Integer, TicketRelatedChangeListener> relatedChangeListeners = typeListener.ticketRelatedListenerMap.remove( sessionID );
            if(relatedChangeListeners != null) {
                for(Map.Entry<Integer, TicketRelatedChangeListener> entry : relatedChangeListeners.entrySet()) {
                    Set<String> clients = typeListener.extractMap.get( entry.getKey() );
                    if(clients != null) {
                        clients.remove( sessionID );
                        // Empty sets are dropped so extractMap does not keep entries for tickets
                        // nobody watches.
                        if(clients.isEmpty()) {
                            typeListener.extractMap.remove( entry.getKey() );
                        }
                    }
                    TicketRelatedChangeEventDispatcher.getInstance().removeChangeListener( entry.getValue() );
                }
            }
        }
    }

    /**
     * Removes all registered listeners from a sessionID,
     * @param sessionID The session ID
     */
    public void removeAll(String sessionID) {
        synchronized( typeListeners )
        {
            // remove re-enters the same monitor, which Java allows. Its computeIfAbsent only sees
            // existing keys here, so the key set is not changed during iteration.
            for(String type : typeListeners.keySet()) {
                remove( type, sessionID );
            }
        }
    }

    /**
     * Returns all clients for one ticket and user id and a type.
     * @param type The type of the clients
     * @param ticketId The ticket ID.
     * @param userId The user ID.
     * @return The related clients
     */
    public Set<String> getClientsforTicketAndUser(String type, int ticketId, GUID userId) {
        Set<String> clientIds;
        synchronized( typeListeners )
        {
            clientIds = new HashSet<>();
            TypeSpecificListeners typeListener = typeListeners.computeIfAbsent( type, t -> new TypeSpecificListeners() );
            Set<String> clients = typeListener.extractMap.get( ticketId );
            if(clients != null) {
                for(String clientID : clients) {
                    GUID registeredUserId = typeListener.userMap.get( clientID );
                    if(registeredUserId != null && registeredUserId.equals( userId )) {
                        clientIds.add( clientID );
                    }
                }
            }
        }
        return clientIds;
    }

    /**
     * Registers a listener to the dispatcher
     * @param type The type of the listener
     * @param clientID The related sessionID of the browser
     * @param userId The related user ID
     * @param ticketID The ticket ID to be updated if the related ticket change.
     * @param listener The listener which will be called
     */
    public void put(String type, String clientID, GUID userId, int ticketID, TicketUpdateListener listener )
    {
        synchronized( typeListeners )
        {
            TypeSpecificListeners typeListener = typeListeners.computeIfAbsent( type, t -> new TypeSpecificListeners() );
            Integer ticketIDInstance = ticketID;
            Set<String> clients = typeListener.extractMap.computeIfAbsent( ticketIDInstance, k -> new HashSet<>() );
            clients.add( clientID );
            typeListener.listenerMap.put( clientID, listener );
            typeListener.userMap.put( clientID, userId );

            // The lambda captures clientID and ticketID. Field, owner, last-editor and user-field
            // changes pass an empty REA id set; reaSteps passes null.
            TicketRelatedChangeListener relatedChangeListener = event -> {
                switch( event.getType() ) {
                case "ticketField":
                    sendReloadTicketData(clientID, ticketID, listener, typeListener, Set.of());
                    break;
                case "ticketOwner":
                    sendReloadTicketData(clientID, ticketID, listener, typeListener, Set.of());
                    break;
                case "ticketLink":
                    listener.linksChanged( clientID );
                    break;
                case "userHistory":
                    listener.userHistoryChanged( clientID );
                    break;
                case "lastEditor":
                    sendReloadTicketData(clientID, ticketID, listener, typeListener, Set.of());
                    break;
                case "userField":
                    sendReloadTicketData(clientID, ticketID, listener, typeListener, Set.of());
                    break;
                case "reaSteps":
                    sendReloadTicketData(clientID, ticketID, listener, typeListener, null);
                    break;
                default:
                    TicketListServerPlugin.LOGGER.debug("No action on ticket related change of type or unknown type: " + event.getType());
                    break;
                }
            };
            // Kept per session and ticket so remove can detach exactly these listeners.
            TicketRelatedChangeEventDispatcher.getInstance().addListener(ticketID, relatedChangeListener );
            TicketRelatedChangeListener previousListener = typeListener.ticketRelatedListenerMap.computeIfAbsent( clientID, k -> new HashMap<>() ).put( ticketIDInstance, relatedChangeListener );
            if(previousListener != null) {
                TicketRelatedChangeEventDispatcher.getInstance().removeChangeListener( previousListener );
            }
        }
    }

    /**
     * Reloads the ticket inside the registered user's account scope and sends it. Does nothing
     * once the session has no user entry, e.g. when it was removed before the event arrived.
     */
    private void sendReloadTicketData(String clientID, int ticketID, TicketUpdateListener listener,
            TypeSpecificListeners typeListener, Set<Integer> reaStepIDs) {
        GUID accountID;
        synchronized( typeListeners )
        {
            accountID = typeListener.userMap.get( clientID );
        }
        if(accountID != null) {
            try( UserAccountScope userAccountScope = UserAccountScope.create( accountID ) ) {
                listener.ticketChanged( clientID, TicketManager.getReader().getTicket( ticketID ), reaStepIDs );
            }
        }
    }

    /**
     * Handle the event if a ticket changed
     * @param event The related ticket update event
     */
    @Override
    public void handleEvent( TicketEvent event )
    {
        // Notifies every session of every type that watches a changed ticket. Listeners run while
        // the lock is held, so other threads calling put or remove wait until they return.
        for(ChangedTicketVO changed : event.getChangedTickets()) {
            TicketVO newTicket = changed.getNewTicket();
            int id = changed.getTicketID();
            synchronized( typeListeners )
            {
                for(TypeSpecificListeners typeListener : typeListeners.values()) {
                    Set<String> clients = typeListener.extractMap.get( id );
                    if(clients != null) {
                        for(String clientID : clients) {
                            TicketUpdateListener listener = typeListener.listenerMap.get( clientID );
                            if(listener != null) {
                                // put always writes listenerMap and userMap together, so a found
                                // listener has a user entry.
                                try( UserAccountScope userAccountScope = UserAccountScope.create( typeListener.userMap.get( clientID ) )) {
                                    listener.ticketChanged( clientID, newTicket, changed.getReaStepIDs() );
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Per-type indexes: ticketRelatedListenerMap maps session to its tickets (with their related-change
     * listeners), and extractMap is the reverse index from ticket to sessions. Both must stay consistent
     * with each other.
     */
    private final static class TypeSpecificListeners {
        private final HashMap<String, GUID> userMap = new HashMap<>();
        private final HashMap<Integer, Set<String>> extractMap = new HashMap<>();
        private final HashMap<String, TicketUpdateListener> listenerMap = new HashMap<>();
        private final HashMap<String, HashMap<Integer, TicketRelatedChangeListener>> ticketRelatedListenerMap = new HashMap<>();
    }
}
