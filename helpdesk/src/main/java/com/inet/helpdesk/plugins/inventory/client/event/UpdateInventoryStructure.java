/*
 * Rebuilds the structure-view settings from a client request and passes them to the asset view,
 * keyed by the connection's polling ID. The settings cover depth, flat-list mode, whether
 * groupings are listed, and sort direction and field.
 */
package com.inet.helpdesk.plugins.inventory.client.event;

import com.inet.helpdesk.plugins.inventory.client.data.UpdateStructureState;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldWithDefinition;
import com.inet.helpdesk.plugins.inventory.server.api.model.tree.settings.StructureViewSettings;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;

import java.io.IOException;

/**
 * Updates the settings for the structure view
 */
public class UpdateInventoryStructure extends AbstractInventoryEvent<UpdateStructureState> {

    @Override
    public void handleEvent(WebSocketEventHandler eventHandler, WebsocketConnection websocketConnection,
                            UpdateStructureState parseJson) throws IOException {
        // The client's depth is increased by one before it reaches the settings, so a depth of 2
        // from the client is stored as 3. The sorting field name is resolved through AssetFields
        // and cast to AssetFieldWithDefinition. A field of another type causes a
        // ClassCastException before structureSettingsChanged is called.
        StructureViewSettings structureViewSettings = new StructureViewSettings(parseJson.getDepth() + 1,
                                                                                parseJson.isFlatList(),
                                                                                parseJson.isListGroupings(),
                                                                                parseJson.isListSortingAscending(),
                                                                                (AssetFieldWithDefinition) AssetFields
                                                                                                                  .getFieldFor(
                                                                                                                               parseJson.getListSortingField()));
        AssetManager.getInstance().view().structureSettingsChanged(websocketConnection.getPollingID(),
                                                                   structureViewSettings);
    }

    @Override
    public String getEventName() {
        return "inventory.structure.update";
    }

}
