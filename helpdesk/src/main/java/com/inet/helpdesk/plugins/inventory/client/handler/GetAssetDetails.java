/*
 * Returns details for a list of asset ids in the "inventory.getassetdetails" call, building each
 * entry with InitInventoryDetails.createAssetDetails. Ids whose asset cannot be found are dropped,
 * so the result can be shorter than the request while keeping the request's order. The read check
 * here repeats the one already made in invoke.
 */
package com.inet.helpdesk.plugins.inventory.client.handler;

import com.inet.helpdesk.plugins.inventory.client.data.AssetDetails;
import com.inet.helpdesk.plugins.inventory.client.data.GetAssetDetailsRequest;
import com.inet.helpdesk.plugins.inventory.client.data.GetAssetDetailsResponse;
import com.inet.helpdesk.plugins.inventory.client.event.InitInventoryDetails;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.helpdesk.plugins.inventory.server.plugin.InventoryServerPlugin;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class GetAssetDetails extends AbstractInventoryHandler<GetAssetDetailsRequest, GetAssetDetailsResponse> {

    @Override
    public String getMethodName() {
        return "inventory.getassetdetails";
    }

    @Override
    public GetAssetDetailsResponse handle(HttpServletRequest req, HttpServletResponse resp, GetAssetDetailsRequest payload) throws IOException {
        if ( !SystemPermissionChecker.checkAccess(InventoryServerPlugin.INVENTORY_READ)) {
            throw new AccessDeniedException(InventoryServerPlugin.INVENTORY_READ);
        }

        List<AssetDetails> details = new ArrayList<>();

        List<GUID> assetIds = payload.getAssetIds();
        // A null id list gives a response with an empty detail list.
        if (assetIds != null) {
            details = assetIds.stream().map(id -> {
                AssetView asset = AssetManager.getInstance().getAsset(id);
                // A missing asset maps to null and is filtered out below. For example, with three
                // ids where the second is unknown, the result holds the details of the first and
                // third.
                if (asset == null) {
                    return null;
                }
                return InitInventoryDetails.createAssetDetails(asset);
            }).filter(a -> a != null).collect(Collectors.toList());
        }

        return new GetAssetDetailsResponse(details);
    }
}
