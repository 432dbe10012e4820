// Stand-in for the platform's WebsocketConnection, written from the program's calls; not the maker's code.
package com.inet.http.websocket;

import com.inet.id.GUID;

import java.util.ArrayList;
import java.util.List;

/**
 * The event connection of one browser client: its ID, its user and the events that wait for it.
 */
public class WebsocketConnection {

    private final String pollingID;
    private final GUID userID;
    private final List<WebSocketEventData> pending = new ArrayList<>();
    private volatile long lastAccess = System.currentTimeMillis();

    /**
     * @param pollingID the client's ID
     * @param userID the signed-in user, or null
     */
    public WebsocketConnection( String pollingID, GUID userID ) {
        this.pollingID = pollingID;
        this.userID = userID;
    }

    /**
     * @return the client's ID
     */
    public String getPollingID() {
        return pollingID;
    }

    /**
     * @return the signed-in user of the connection, or null
     */
    public GUID getUserID() {
        return userID;
    }

    /**
     * Queues an event for the client and wakes a waiting poll.
     * @param data the event
     */
    public synchronized void send( WebSocketEventData data ) {
        pending.add( data );
        notifyAll();
    }

    /**
     * Takes the queued events, waiting up to the given time for the first.
     * @param waitMillis the longest wait
     * @return the events, may be empty
     */
    public synchronized List<WebSocketEventData> takeEvents( long waitMillis ) {
        lastAccess = System.currentTimeMillis();
        long end = lastAccess + waitMillis;
        while( pending.isEmpty() ) {
            long rest = end - System.currentTimeMillis();
            if( rest <= 0 ) {
                break;
            }
            try {
                wait( rest );
            } catch( InterruptedException e ) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        List<WebSocketEventData> result = new ArrayList<>( pending );
        pending.clear();
        lastAccess = System.currentTimeMillis();
        return result;
    }

    /**
     * @return the time of the client's last poll
     */
    public long getLastAccess() {
        return lastAccess;
    }
}
