/*
 * Handles a request for more children of a single tree node, identified by the id string the
 * client sends.
 */
package com.inet.helpdesk.plugins.inventory.client.event;

import com.inet.helpdesk.plugins.inventory.client.data.LoadMoreChildrenRequest;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.tree.AssetNodeIdentifier;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;

import java.io.IOException;

/**
 * Triggered when more children of a single tree node should be loaded
 */
public class LoadMoreTreeChildren extends AbstractInventoryEvent<LoadMoreChildrenRequest> {

    @Override
    public void handleEvent(WebSocketEventHandler eventHandler, WebsocketConnection websocketConnection,
                            LoadMoreChildrenRequest parseJson) throws IOException {
        // The id is parsed to AssetNodeIdentifier, the same form used as open-node keys when the
        // tree is initialized. The view then loads more children of that node for this
        // connection's polling ID.
        AssetNodeIdentifier id = AssetNodeIdentifier.valueOf(parseJson.getId());
        AssetManager.getInstance().view().loadMoreTreeNodes(websocketConnection.getPollingID(), id);
    }

    @Override
    public String getEventName() {
        return "inventory.tree.loadmore";
    }

}
