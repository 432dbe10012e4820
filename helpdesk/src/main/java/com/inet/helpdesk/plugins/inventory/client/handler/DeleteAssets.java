/*
 * Archives every asset whose id is listed in an "inventory.deleteasset" request through
 * AssetManager. Besides the read permission checked in invoke, it needs the read/write permission.
 */
package com.inet.helpdesk.plugins.inventory.client.handler;

import com.inet.helpdesk.plugins.inventory.client.data.DeleteAssetRequest;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.plugin.InventoryServerPlugin;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

public class DeleteAssets extends AbstractInventoryHandler<DeleteAssetRequest, Void> {

    @Override
    public String getMethodName() {
        return "inventory.deleteasset";
    }

    @Override
    public Void handle(HttpServletRequest req, HttpServletResponse resp, DeleteAssetRequest payload) throws IOException {
        // A stricter check on top of the read check that invoke already made.
        if ( !SystemPermissionChecker.checkAccess(InventoryServerPlugin.INVENTORY_READ_WRITE)) {
            throw new AccessDeniedException(InventoryServerPlugin.INVENTORY_READ_WRITE);
        }

        // Ids are handled in order. A malformed id ends the loop with a ClientMessageException,
        // and assets archived before it stay archived.
        for (String id : payload.getIds()) {
            try {
                GUID guid = GUID.valueOf(id);
                // An id that yields a null GUID is skipped without error.
                if (guid != null) {
                    AssetManager.getInstance().archiveAsset(guid);
                }
            } catch (IllegalArgumentException e){
                throw new ClientMessageException(e.getMessage());
            }
        }

        return null;
    }
}
