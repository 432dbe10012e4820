/*
 * Changes the tree settings of a client that is already showing the tree. It builds
 * ClientTreeSettings the same way as the init event, but without open nodes and without a new
 * callback.
 */
package com.inet.helpdesk.plugins.inventory.client.event;

import com.inet.helpdesk.plugins.inventory.client.data.UpdateTreeState;
import com.inet.helpdesk.plugins.inventory.client.handler.LoadTreeGroupingSettings;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.tree.TreeGrouping;
import com.inet.helpdesk.plugins.inventory.server.api.model.tree.settings.ClientTreeSettings;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;

import java.io.IOException;

/**
 * Updates the settings for the tree view
 */
public class UpdateInventoryTree extends AbstractInventoryEvent<UpdateTreeState> {

    @Override
    public void handleEvent(WebSocketEventHandler eventHandler, WebsocketConnection websocketConnection,
                            UpdateTreeState parseJson) throws IOException {
        // Grouping, visibility and filter are parsed as at tree init. Here a null filter is not
        // treated as unregistering: it reaches TreeFilter.valueOf, so the filter must be a valid
        // constant name.
        TreeGrouping treeGrouping = LoadTreeGroupingSettings.getTreeGrouping(GUID.valueOf(parseJson.getGroupingKey()));
        ClientTreeSettings clientTree = new ClientTreeSettings(parseJson.getSearchPhrase(), treeGrouping,
                                                               ClientTreeSettings.TreeVisibility.valueOf(parseJson.getTreeVisibility()),
                                                               ClientTreeSettings.TreeFilter.valueOf(parseJson.getTreeFilter()));
        // Only the settings kept for this polling ID are replaced. The callback registered at init
        // is not passed again.
        AssetManager.getInstance().view().treeSettingsChanged(websocketConnection.getPollingID(), clientTree);
    }

    @Override
    public String getEventName() {
        return "inventory.tree.update";
    }

}
