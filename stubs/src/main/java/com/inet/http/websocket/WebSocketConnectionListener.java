// Stand-in for the platform's WebSocketConnectionListener, written from the program's calls; not the maker's code.
package com.inet.http.websocket;

/**
 * Is told when a client's event connection opens or closes.
 */
public interface WebSocketConnectionListener {

    /**
     * @param pollingID the ID of the client's connection
     */
    void connectionOpened( String pollingID );

    /**
     * @param pollingID the ID of the client's connection
     */
    void connectionClosed( String pollingID );
}
