/*
 * Reports to the asset view which tree nodes a client has just expanded and which it has
 * collapsed. Both id lists are parsed and passed, keyed by the connection's polling ID.
 */
package com.inet.helpdesk.plugins.inventory.client.event;

import com.inet.helpdesk.plugins.inventory.client.data.TreeNodesChangedRequest;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.tree.AssetNodeIdentifier;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;

import java.io.IOException;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Updates the cache of opened nodes
 */
public class TreeNodesChanged extends AbstractInventoryEvent<TreeNodesChangedRequest> {

    @Override
    public void handleEvent(WebSocketEventHandler eventHandler, WebsocketConnection websocketConnection,
                            TreeNodesChangedRequest parseJson) throws IOException {
        // Collecting into sets drops repeated ids. Both lists are streamed directly, so the
        // request must carry them even when empty.
        Set<AssetNodeIdentifier> openNodes = parseJson.getOpenNodes().stream().map(this::getIdentifier)
                .collect(Collectors.toSet());
        Set<AssetNodeIdentifier> closedNodes = parseJson.getClosedNodes().stream().map(this::getIdentifier)
                .collect(Collectors.toSet());
        AssetManager.getInstance().view().treeNodesChanged(websocketConnection.getPollingID(), openNodes, closedNodes);
    }

    @Override
    public String getEventName() {
        return "inventory.tree.nodeschanged";
    }

    /**
     * Wraps AssetNodeIdentifier.valueOf so it can serve as the method reference for both
     * conversions above.
     */
    private AssetNodeIdentifier getIdentifier(String id) {
        return AssetNodeIdentifier.valueOf(id);
    }
}
