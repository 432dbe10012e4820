package com.inet.helpdesk.plugins.inventory.client.event;

import com.inet.helpdesk.plugins.inventory.server.plugin.InventoryServerPlugin;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;

import java.io.IOException;

/**
 * The {@link AbstractInventoryEvent} ensures that the user has the permission for inventory if he
 * can call a Websocket event for inventory plugin.
 *
 *
 * @param <INPUT> the type for the websocket event input
 */
public abstract class AbstractInventoryEvent<INPUT> extends WebSocketEvent<INPUT> {

    @Override
    public void handle(WebSocketEventHandler eventHandler, WebsocketConnection websocketConnection, INPUT input)
            throws IOException
    {
        // Every inventory websocket event checks the read permission here first. Subclasses
        // therefore never repeat the check, and a denied user gets an AccessDeniedException before
        // handleEvent runs.
        if (!SystemPermissionChecker.checkAccess(InventoryServerPlugin.INVENTORY_READ)) {
            throw new AccessDeniedException(InventoryServerPlugin.INVENTORY_READ);
        }
        // Only calls that passed the permission check above reach the subclass.
        handleEvent(eventHandler, websocketConnection, input);
    }

    /**
     * This implements the websocket event handler for the inventory plugin.
     *
     * @param eventHandler the eventhandler is where the event was called
     * @param websocketConnection the connection of the client
     * @param input the input for the event handler
     * @throws IOException when something fails on the sending of the event.
     */
    protected abstract void handleEvent(WebSocketEventHandler eventHandler, WebsocketConnection websocketConnection,
                                        INPUT input) throws IOException;
}
