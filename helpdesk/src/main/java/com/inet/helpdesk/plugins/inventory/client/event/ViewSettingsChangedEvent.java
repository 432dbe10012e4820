/*
 * Saves the view settings string the client sends into the current user's data, under the
 * inventory plugin's user field.
 */
package com.inet.helpdesk.plugins.inventory.client.event;

import com.inet.helpdesk.plugins.inventory.client.data.ViewSettingState;
import com.inet.helpdesk.plugins.inventory.server.plugin.InventoryServerPlugin;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;

/**
 * Triggered when the view settings have changed; stores them in the current user's data
 */
public class ViewSettingsChangedEvent extends AbstractInventoryEvent<ViewSettingState> {

    @Override
    public void handleEvent(WebSocketEventHandler eventHandler, WebsocketConnection websocketConnection,
            ViewSettingState parseJson) throws IOException {
        UserManager userManager = UserManager.getInstance();
        // A fresh MutableUserData holds only the view-settings entry, so this update carries just
        // that one field for the current user.
        MutableUserData userData = new MutableUserData();
        userData.put(InventoryServerPlugin.USERFIELD_INVENTORY_VIEWSETTINGS, parseJson.getViewSettings());
        userManager.updateUserData(userManager.getCurrentUserAccountID(), userData);
    }

    @Override
    public String getEventName() {
        // The client must send exactly this spelling for the handler to be chosen.
        return "inventory.viewettingschanged";
    }

}
