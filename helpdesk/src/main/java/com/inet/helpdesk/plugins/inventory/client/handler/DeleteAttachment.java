/*
 * Removes one attachment from an asset for the "inventory.deleteattachment" call and needs
 * read/write permission. It loads the asset, clears the asset's image field when the attachment
 * being removed is that image, and hands AssetManager.updateAsset an additional task. That task
 * deletes the attachment and records a history step, so both happen inside the update call and not
 * before it.
 */
package com.inet.helpdesk.plugins.inventory.client.handler;

import com.inet.helpdesk.plugins.inventory.client.InventoryAttachments;
import com.inet.helpdesk.plugins.inventory.client.data.DeleteAttachmentRequest;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.helpdesk.plugins.inventory.server.api.model.HistoryStep;
import com.inet.helpdesk.plugins.inventory.server.api.model.MutableAssetData;
import com.inet.helpdesk.plugins.inventory.server.plugin.InventoryServerPlugin;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class DeleteAttachment extends AbstractInventoryHandler<DeleteAttachmentRequest, Void> {

    public String getMethodName() {
        return "inventory.deleteattachment";
    }


    @Override
    public Void handle(HttpServletRequest req, HttpServletResponse resp, DeleteAttachmentRequest payload) throws IOException {
        if (!SystemPermissionChecker.checkAccess(InventoryServerPlugin.INVENTORY_READ_WRITE)) {
            throw new AccessDeniedException(InventoryServerPlugin.INVENTORY_READ_WRITE);
        }

        GUID assetId = payload.getAssetId();
        AssetView asset = AssetManager.getInstance().getAsset(assetId);
        // An unknown asset id ends the call quietly, and no attachment is removed.
        if (asset == null) {
            return null;
        }

        String image = asset.getValue(AssetFields.FIELD_IMAGE);
        MutableAssetData data = new MutableAssetData();
        // Only an exact match between the requested filename and the stored image value clears the
        // image. Otherwise the data map stays empty, and the update only runs the additional task.
        if (payload.getFilename().equals(image)) {
            data.put(AssetFields.FIELD_IMAGE, null);
        }

        // The task receives the asset view and a history adder from updateAsset. It deletes the
        // file by the payload's owner id and filename, not by the asset id.
        List<AssetManager.AdditionalTask> extData = Collections.singletonList((assetView, historyAdder) -> {
            InventoryAttachments.deleteAttachment(payload.getOwnerId(), payload.getFilename());
            //also create history entry
            long nowtime = System.currentTimeMillis();
            GUID userId = UserManager.getInstance().getCurrentUserAccountID();//get current user
            // The history step is tied to the asset's integer id and records the current time, the
            // current user, and a localized message naming the file.
            historyAdder.accept(new HistoryStep(assetView.getIntID(), nowtime, userId, AssetManager.MSG.getMsg("attachment.history.delete", payload.getFilename())));
        });
        AssetManager.getInstance().updateAsset(assetId, data, extData);

        return null;
    }
}
