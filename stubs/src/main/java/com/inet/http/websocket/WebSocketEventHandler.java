// Stand-in for the platform's WebSocketEventHandler, written from the program's calls; not the maker's code.
package com.inet.http.websocket;

import com.inet.id.GUID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

/**
 * Keeps the event connections of the browser clients and sends events to them. The clients reach it
 * over HTTP (see {@link #openConnection}); the web server's event servlet polls the queued events.
 */
public class WebSocketEventHandler {

    private static final WebSocketEventHandler INSTANCE = new WebSocketEventHandler();

    /** A connection whose client did not poll for this long counts as closed. */
    private static final long STALE_MILLIS = 120_000;

    private final Map<String, WebsocketConnection> connections = new ConcurrentHashMap<>();
    private final List<WebSocketConnectionListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * @return the single instance
     */
    public static WebSocketEventHandler getInstance() {
        return INSTANCE;
    }

    /**
     * @param listener is told of opened and closed connections
     */
    public void addConnectionListener( WebSocketConnectionListener listener ) {
        listeners.add( listener );
    }

    /**
     * Opens the connection of a client or returns the one that is open.
     * @param pollingID the client's ID
     * @param userID the signed-in user, or null
     * @return the connection
     */
    public WebsocketConnection openConnection( String pollingID, GUID userID ) {
        long oldest = System.currentTimeMillis() - STALE_MILLIS;
        for( WebsocketConnection c : connections.values() ) {
            if( c.getLastAccess() < oldest ) {
                closeConnection( c.getPollingID() );
            }
        }
        WebsocketConnection existing = connections.get( pollingID );
        if( existing != null ) {
            return existing;
        }
        WebsocketConnection connection = new WebsocketConnection( pollingID, userID );
        if( connections.putIfAbsent( pollingID, connection ) == null ) {
            listeners.forEach( l -> l.connectionOpened( pollingID ) );
            return connection;
        }
        return connections.get( pollingID );
    }

    /**
     * Closes the connection of a client.
     * @param pollingID the client's ID
     */
    public void closeConnection( String pollingID ) {
        if( connections.remove( pollingID ) != null ) {
            listeners.forEach( l -> l.connectionClosed( pollingID ) );
        }
    }

    /**
     * @param pollingID the client's ID
     * @return the open connection or null
     */
    public WebsocketConnection getConnection( String pollingID ) {
        return connections.get( pollingID );
    }

    /**
     * Sends an event to one client, if it is connected.
     * @param pollingID the client's ID
     * @param eventFactory makes the event
     */
    public void sendEvent( String pollingID, Supplier<WebSocketEventData> eventFactory ) {
        WebsocketConnection connection = pollingID == null ? null : connections.get( pollingID );
        if( connection != null ) {
            connection.send( eventFactory.get() );
        }
    }

    /**
     * Sends an event to every connected client of a user.
     * @param userID the user
     * @param eventFactory makes the event
     */
    public void sendEvent( GUID userID, Supplier<WebSocketEventData> eventFactory ) {
        List<WebsocketConnection> list = getConnectionsForUser( userID );
        if( !list.isEmpty() ) {
            WebSocketEventData data = eventFactory.get();
            list.forEach( c -> c.send( data ) );
        }
    }

    /**
     * @param userID the user
     * @return the user's connections
     */
    public List<WebsocketConnection> getConnectionsForUser( GUID userID ) {
        List<WebsocketConnection> result = new ArrayList<>();
        for( WebsocketConnection c : connections.values() ) {
            if( userID != null && userID.equals( c.getUserID() ) ) {
                result.add( c );
            }
        }
        return result;
    }

    /**
     * @return the users that have a connection
     */
    public Set<GUID> getAllConnectedUserIDs() {
        Set<GUID> result = new HashSet<>();
        for( WebsocketConnection c : connections.values() ) {
            if( c.getUserID() != null ) {
                result.add( c.getUserID() );
            }
        }
        return result;
    }

    /**
     * @return all open connections
     */
    public Collection<WebsocketConnection> getAllConnections() {
        return new ArrayList<>( connections.values() );
    }
}
