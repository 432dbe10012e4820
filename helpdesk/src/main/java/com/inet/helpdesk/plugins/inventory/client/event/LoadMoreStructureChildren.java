/*
 * Handles "inventory.structure.loadmore", which has no payload, by asking the asset view to load
 * further structure-view nodes for the connection.
 */
package com.inet.helpdesk.plugins.inventory.client.event;

import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;

import java.io.IOException;

/**
 * Triggered when more nodes of the structure view should be loaded
 */
public class LoadMoreStructureChildren extends AbstractInventoryEvent<Void> {

    @Override
    public void handleEvent(WebSocketEventHandler eventHandler, WebsocketConnection websocketConnection, Void parseJson)
            throws IOException {
        // The connection's polling ID alone tells the view which client's structure view to
        // extend.
        AssetManager.getInstance().view().loadMoreStructureNodes(websocketConnection.getPollingID());
    }

    @Override
    public String getEventName() {
        return "inventory.structure.loadmore";
    }

}
