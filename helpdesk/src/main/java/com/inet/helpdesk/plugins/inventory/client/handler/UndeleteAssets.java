/*
 * Unarchives each asset listed in the request, passing the subassets flag on to AssetManager. Ids
 * are handled in order, and an id that parses to null is skipped without an error.
 */
package com.inet.helpdesk.plugins.inventory.client.handler;

import com.inet.helpdesk.plugins.inventory.client.data.UndeleteAssetRequest;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.plugin.InventoryServerPlugin;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Restores archived assets.
 */
public class UndeleteAssets extends AbstractInventoryHandler<UndeleteAssetRequest, Void> {

  @Override
  public String getMethodName() {
    return "inventory.undeleteasset";
  }

  @Override
  public Void handle(HttpServletRequest req, HttpServletResponse resp, UndeleteAssetRequest payload) throws IOException {
    // first check permission
    if (!SystemPermissionChecker.checkAccess(InventoryServerPlugin.INVENTORY_READ_WRITE)) {
      throw new AccessDeniedException(InventoryServerPlugin.INVENTORY_READ_WRITE);
    }

    // A failure stops the loop at that id. Assets that were already restored stay restored.
    // IllegalArgumentException and AccessDeniedException are rethrown as ClientMessageException
    // with the same message.
    for (String id : payload.getIds()) {
      try {
        GUID guid = GUID.valueOf(id);
        if (guid != null) {
          AssetManager.getInstance().unarchiveAsset(guid, payload.isSubAssets());
        }
      } catch (IllegalArgumentException | AccessDeniedException e) {
        throw new ClientMessageException(e.getMessage());
      }
    }

    return null;
  }
}
