/*
 * Handles the "inventory.saveasset" call by turning the submitted string values into a
 * MutableAssetData and then either creating a new asset or updating an existing one. The type
 * field is read first, because the type decides which dynamic AssetField extensions are visible
 * and therefore which values are taken from the map. When the attachments plugin is loaded, adding
 * and deleting attachments is queued as AdditionalTask lambdas and handed to AssetManager together
 * with the data, and each task records its history steps through the adder it is given. The
 * response carries the asset's GUID, which is the new one when an asset was created.
 */
package com.inet.helpdesk.plugins.inventory.client.handler;

import com.inet.helpdesk.plugins.inventory.client.InventoryAttachments;
import com.inet.helpdesk.plugins.inventory.client.data.InventoryAttachment;
import com.inet.helpdesk.plugins.inventory.client.data.SaveAssetRequest;
import com.inet.helpdesk.plugins.inventory.client.data.SaveAssetResponse;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.helpdesk.plugins.inventory.server.api.model.HistoryStep;
import com.inet.helpdesk.plugins.inventory.server.api.model.MutableAssetData;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldWithDefinition;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.FieldEditInformation;
import com.inet.helpdesk.plugins.inventory.server.api.model.tree.AssetNodeIdentifier;
import com.inet.helpdesk.plugins.inventory.server.plugin.InventoryServerPlugin;
import com.inet.http.ClientMessageException;
import com.inet.http.upload.AttachmentDescription;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SaveAsset extends AbstractInventoryHandler<SaveAssetRequest, SaveAssetResponse> {

  @Override
  public String getMethodName() {
    return "inventory.saveasset";
  }

  @Override
  public SaveAssetResponse handle(HttpServletRequest req, HttpServletResponse resp, SaveAssetRequest payload) throws IOException {
    // Write permission is checked before any asset is read or changed, so a read-only user gets no
    // information about whether the id exists.
    if (!SystemPermissionChecker.checkAccess(InventoryServerPlugin.INVENTORY_READ_WRITE)) {
      throw new AccessDeniedException(InventoryServerPlugin.INVENTORY_READ_WRITE);
    }

    AssetView asset = null;
    // An id that parses to null means a new asset is created. A non-null id must name an existing
    // asset, otherwise the request is rejected with the "noasset" client message.
    GUID id = GUID.valueOf(payload.getId());
    if (id != null) {
      asset = AssetManager.getInstance().getAsset(id);
      if (asset == null) {
        throw new ClientMessageException(InventoryServerPlugin.CLIENT_MSG.getMsg("inventory.saveasset.noasset"));
      }
    }
    AssetNodeIdentifier parentId = AssetNodeIdentifier.valueOf(payload.getParentId());
    Map<String, String> values = payload.getValues();

    // update the asset data
    MutableAssetData data = new MutableAssetData();

    // AssetFields
    AssetFields.FIELD_TYPE.getEditInformation()
                          .updateAssetData(data, values.get(AssetFields.FIELD_TYPE.getFieldKey()));
    // The type comes from the request first and falls back to the stored type, so an update that
    // omits the type keeps the existing one. A new asset without a type is refused.
    Integer typeId = data.get(AssetFields.FIELD_TYPE);
    if (typeId == null && asset != null) {
      typeId = asset.getValue(AssetFields.FIELD_TYPE);
    }
    if (typeId == null) {
      throw new ClientMessageException(InventoryServerPlugin.CLIENT_MSG.getMsg("inventory.saveasset.notype"));
    }

    // The image value is stored exactly as sent, without going through edit information.
    data.put(AssetFields.FIELD_IMAGE, values.get(AssetFields.FIELD_IMAGE.getKey()));

    List<AssetField> deviceFields = DynamicExtensionManager.getInstance().get(AssetField.class);
    for (AssetField<?> field : deviceFields) {
      // Only fields that have a definition and are visible for this type are parsed. A value sent
      // for a field of another type is ignored, and a field without edit information is skipped.
      if (field instanceof AssetFieldWithDefinition && ((AssetFieldWithDefinition)field).isVisibleInType(typeId)) {
        FieldEditInformation<?> editInformation = ((AssetFieldWithDefinition)field).getEditInformation();
        if (editInformation != null) {
          editInformation.updateAssetData(data, values.get(((AssetFieldWithDefinition)field).getFieldKey()));
        }
      }
    }

    // These tasks are passed to createAsset or updateAsset below, which call them with the saved
    // asset and a history consumer.
    List<AssetManager.AdditionalTask> extensionTasks = new ArrayList<>();
    if (ServerPluginManager.getInstance().isPluginLoaded("attachments")) {
      if (payload.getCopiedAttachments() != null) {
        // Copied attachments are saved in one call. Each attachment then gets one
        // "attachment.history.add" step, and all of these steps share one timestamp and user id.
        extensionTasks.add((updatedAsset, historyAdder) -> {
          InventoryAttachments.saveAttachment(updatedAsset, payload.getCopiedAttachments());
          long currentTimeMillis = System.currentTimeMillis();
          GUID currentUserAccountID = UserManager.getInstance().getCurrentUserAccountID();
          for (InventoryAttachment att : payload.getCopiedAttachments()) {
            historyAdder.accept(
                    new HistoryStep(updatedAsset.getIntID(), currentTimeMillis, currentUserAccountID,
                            AssetManager.MSG.getMsg("attachment.history.add", att.getFileName())));
          }
        });
      }
      // Uploaded attachments are saved the same way, except that the servlet request is also
      // passed on. An empty list adds no task.
      if (payload.getAttachments() != null && !payload.getAttachments().isEmpty()) {
        extensionTasks.add((updatedAsset, historyAdder) -> {
          InventoryAttachments.saveAttachment(updatedAsset, payload.getAttachments(), req);
          long currentTimeMillis = System.currentTimeMillis();
          GUID currentUserAccountID = UserManager.getInstance().getCurrentUserAccountID();
          for (AttachmentDescription att : payload.getAttachments()) {
            historyAdder.accept(
                    new HistoryStep(updatedAsset.getIntID(), currentTimeMillis, currentUserAccountID,
                            AssetManager.MSG.getMsg("attachment.history.add", att.getName())));
          }
        });
      }
      // Deletion only applies to an existing asset. The int id is captured from the asset loaded
      // before the update, and each deleted file gets its own timestamp and history step.
      if (asset != null && payload.getDeletedAttachments() != null && !payload.getDeletedAttachments().isEmpty()) {
        final int intID = asset.getIntID();
        extensionTasks.add((updatedAsset, historyAdder) -> {
          List<InventoryAttachment> deletedAttachments = payload.getDeletedAttachments();
          for (InventoryAttachment attachment : deletedAttachments) {
            InventoryAttachments.deleteAttachment(intID, attachment.getFileName());
            long currentTimeMillis = System.currentTimeMillis();
            GUID currentUserAccountID = UserManager.getInstance().getCurrentUserAccountID();
            historyAdder.accept(
                new HistoryStep(updatedAsset.getIntID(), currentTimeMillis, currentUserAccountID, AssetManager.MSG.getMsg("attachment.history.delete", attachment.getFileName())));
          }
        });
      }
    }

    // A parent is set only when creating and only when the parent node is a device. Other node
    // kinds leave the parent unset, and updates never change the parent here.
    if (id == null) {
      if (parentId != null && parentId.isDevice()) {
        data.put(AssetFields.FIELD_PARENT, parentId.getDeviceId());
      }

      AssetView device = AssetManager.getInstance().createAsset(data, extensionTasks);
      id = device.getId();
    } else {
      AssetManager.getInstance().updateAsset(id, data, extensionTasks);
    }

    return new SaveAssetResponse(id);
  }
}
