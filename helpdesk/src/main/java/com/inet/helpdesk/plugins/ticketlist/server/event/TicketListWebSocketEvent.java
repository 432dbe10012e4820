package com.inet.helpdesk.plugins.ticketlist.server.event;

import com.inet.annotations.InternalApi;
import com.inet.http.websocket.AuthenticationRequiredWebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;

import java.io.IOException;

/**
 * Web socket event of the ticket list which requires authentication and passes the polling id of the client
 * to {@link #handleEvent(String, Object)}.
 *
 * @param <INPUT> the expected type of the data that was send by the client for this event.
 */
@InternalApi
public abstract class TicketListWebSocketEvent<INPUT>
    extends AuthenticationRequiredWebSocketEvent<INPUT>
{

    @Override
    public void handle(final WebSocketEventHandler eventHandler,
                       final WebsocketConnection websocketConnection,
                       final INPUT payload)
            throws IOException
    {
        // The superclass call comes first so handleEvent runs only after its checks. An exception
        // from it skips handleEvent.
        super.handle(eventHandler, websocketConnection, payload);
        // The connection's polling ID serves as the client ID for registering, unregistering and
        // sending updates.
        handleEvent(websocketConnection.getPollingID(), payload);
    }

    /**
     * Called after the checks have been done and when this request is valid.
     * 
     * @param payload of the request
     * @param clientID the polling id of the client
     */
    protected abstract void handleEvent(String clientID, INPUT payload);
}
