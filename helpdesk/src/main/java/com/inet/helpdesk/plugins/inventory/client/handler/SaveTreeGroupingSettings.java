/*
 * Turns the tree grouping descriptions sent by the client into InventoryTreeGroupEntry objects
 * that keep only the keys of their entries. These are stored as JSON under the grouping
 * configuration key, and the current grouping list is then pushed to every registered tree client
 * over the websocket. The list that is pushed is built once, after the configuration is written,
 * from LoadTreeGroupingSettings.GROUPING_LIST sorted by name ignoring case, so every client
 * receives the same list.
 */
package com.inet.helpdesk.plugins.inventory.client.handler;

import com.inet.config.ConfigurationManager;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.plugins.inventory.client.data.InventoryTreeGroupEntry;
import com.inet.helpdesk.plugins.inventory.client.data.InventoryTreeGroupEntryDescription;
import com.inet.helpdesk.plugins.inventory.client.data.SaveTreeGroupingSettingsRequest;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.plugin.InventoryServerPlugin;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.lib.json.Json;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Save the grouping settings of the asset tree
 */
public class SaveTreeGroupingSettings extends AbstractInventoryHandler<SaveTreeGroupingSettingsRequest, Void> {

  @Override
  public String getMethodName() {
    return "inventory.savetreegroupingsettings";
  }

  @Override
  public Void handle(HttpServletRequest req, HttpServletResponse resp, SaveTreeGroupingSettingsRequest payload) throws IOException {
    // Changing the groupings needs write permission, just like editing assets.
    if (!SystemPermissionChecker.checkAccess(InventoryServerPlugin.INVENTORY_READ_WRITE)) {
      throw new AccessDeniedException(InventoryServerPlugin.INVENTORY_READ_WRITE);
    }

    ArrayList<InventoryTreeGroupEntryDescription> groupignDesc = payload.getGroupingDescription();

    ArrayList<InventoryTreeGroupEntry> groupignConfig = new ArrayList<>();
    for (InventoryTreeGroupEntryDescription inventoryTreeGroupEntryDescription : groupignDesc) {
      InventoryTreeGroupEntry inventoryTreeGroupEntry =
          new InventoryTreeGroupEntry(inventoryTreeGroupEntryDescription.getKey(),
                                      inventoryTreeGroupEntryDescription.getName());
      final List<LocalizedKey> entries = inventoryTreeGroupEntryDescription.getEntries();
      // Only the key of each LocalizedKey is kept. The entry names shown in the client are not
      // stored.
      inventoryTreeGroupEntry.setGroupingKeys(entries.stream().map(e -> e.getKey()).collect(Collectors.toList()));
      groupignConfig.add(inventoryTreeGroupEntry);
    }

    // When the request contains no groups, null is stored instead of an empty JSON array "[]".
    ConfigurationManager.getInstance().getCurrent().put(InventoryServerPlugin.CONFIGKEY_GROUPING,
                                                        groupignConfig.size() == 0 ? null
                                                                                   : new Json().toJson(groupignConfig));

    // Sorting ignores case, so "alpha" comes before "Beta". Each key is converted with toString so
    // that clients get plain string keys.
    List<LocalizedKey> groupings = LoadTreeGroupingSettings.GROUPING_LIST.get()
                                                                         .stream()
                                                                         .sorted((a, b) -> a.getName()
                                                                                            .compareToIgnoreCase(b.getName()))
                                                                         .map(g -> new LocalizedKey(g.getKey()
                                                                                                     .toString(),
                                                                                                    g.getName()))
                                                                         .collect(Collectors.toList());
    // Every client in getTreeClients receives an "inventory.tree.groupings" event carrying the
    // same list.
    AssetManager.getInstance().view().getTreeClients().keySet().forEach(clientId -> {
      WebSocketEventHandler.getInstance().sendEvent(clientId, () -> {
        return new WebSocketEventData("inventory.tree.groupings", groupings);
      });
    });

    // The return type is Void, so there is no payload and null is returned.
    return null;
  }
}
