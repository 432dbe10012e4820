// Stand-in for the platform's AuthenticationRequiredWebSocketEvent, written from the program's calls; not the maker's code.
package com.inet.http.websocket;

import java.io.IOException;

/**
 * An event that only a signed-in client may send.
 * @param <INPUT> the type of the event's data
 */
public abstract class AuthenticationRequiredWebSocketEvent<INPUT> extends WebSocketEvent<INPUT> {

    /**
     * Refuses the event if the connection has no signed-in user.
     */
    @Override
    public void handle( WebSocketEventHandler eventHandler, WebsocketConnection websocketConnection, INPUT input ) throws IOException {
        if( websocketConnection == null || websocketConnection.getUserID() == null ) {
            throw new SecurityException( "Sign-in required for event " + getEventName() );
        }
    }
}
