/*
 * Prepares a bulk edit of several assets for the "inventory.getassetfields" call and needs
 * read/write permission. It finds the field keys shared by every asset type in the selection and
 * keeps the editable definitions among them, sorted by priority and label. It then compares each
 * field's serialized value across the assets. The response reports the shared values, the keys
 * whose values differ, the fields whose value does not come from the asset itself, and the
 * attachments common to all assets.
 */
package com.inet.helpdesk.plugins.inventory.client.handler;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.plugins.inventory.client.InventoryAttachments;
import com.inet.helpdesk.plugins.inventory.client.data.DeviceFieldDescription;
import com.inet.helpdesk.plugins.inventory.client.data.GetAssetFieldsRequest;
import com.inet.helpdesk.plugins.inventory.client.data.GetAssetFieldsResponse;
import com.inet.helpdesk.plugins.inventory.client.data.InventoryAttachment;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldDefinition;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldWithFieldGroup;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.FieldEditInformation;
import com.inet.helpdesk.plugins.inventory.server.plugin.InventoryServerPlugin;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.DynamicExtensionManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class GetAssetFields extends AbstractInventoryHandler<GetAssetFieldsRequest, GetAssetFieldsResponse> {

    @Override
    public String getMethodName() {
        return "inventory.getassetfields";
    }

    @Override
    public GetAssetFieldsResponse handle(HttpServletRequest req, HttpServletResponse resp, GetAssetFieldsRequest payload) throws IOException {
        if ( !SystemPermissionChecker.checkAccess(InventoryServerPlugin.INVENTORY_READ_WRITE)) {
            throw new AccessDeniedException(InventoryServerPlugin.INVENTORY_READ_WRITE);
        }

        // Ids arrive as strings and are turned into GUIDs with the constructor, so a malformed
        // string fails here before any lookup.
        List<GUID> ids = payload.getIds().stream().map(GUID::new).collect(Collectors.toList());

        // Collects the types of the assets that exist. Unknown ids add no type, and duplicate
        // types collapse into one.
        Set<Integer> assetTypes = ids.stream().map(id -> AssetManager.getInstance().getAsset(id)).filter(asset -> asset != null).map(asset -> asset.getType()).collect(Collectors.toSet());

        List<DeviceFieldDescription> fields = new ArrayList<>();
        Map<String, String> values = new HashMap<>();
        List<String> differentValueKeys = new ArrayList<>();
        Map<String, AssetView.ValueSource> inheritedFields = new HashMap<>();

        // Field descriptions per asset type id, taken from InitialData. Only their keys are used
        // below.
        Map<Integer, List<DeviceFieldDescription>> deviceFieldsByTypeId = InitialData.getDeviceFieldsByTypeId();

        // Null means no type has been seen yet, which is different from an empty intersection.
        Set<String> commonFieldKeys = null;
        for (Integer assetType: assetTypes) {
            List<DeviceFieldDescription> fieldDescriptions = deviceFieldsByTypeId.get(assetType);
            Set<String> currentFieldKeys = new HashSet<>();
            for (DeviceFieldDescription fieldDescription: fieldDescriptions) {
                currentFieldKeys.add(fieldDescription.getKey());
            }

            // The first type seeds the set, and each later type narrows it. For example, a type
            // with {name, serial, ip} and a type with {name, serial, os} leave {name, serial}.
            if (commonFieldKeys == null) {
                commonFieldKeys = new HashSet<>(currentFieldKeys);
            } else {
                commonFieldKeys.retainAll(currentFieldKeys);
            }

            // Once the set is empty, later types cannot add keys back, so the loop stops early.
            if (commonFieldKeys.isEmpty()){
                break;
            }
        }

        // These views drive both the value comparison and the attachment intersection, separately
        // from the type lookup above.
        List<AssetView> assets = AssetManager.getInstance().getAssets(ids);

        // With no existing asset (null) or no shared key, the response carries only attachments
        // and empty field data.
        if (commonFieldKeys != null && !commonFieldKeys.isEmpty()) {
            List<AssetFieldDefinition> commonFieldDefinitions = new ArrayList<>();

            // Every registered definition is filtered down to the shared keys. The extension
            // manager's order is then replaced by the sort below.
            List<AssetFieldDefinition> definitions = DynamicExtensionManager.getInstance().get(AssetFieldDefinition.class);
            for (AssetFieldDefinition fieldDefinition: definitions) {
                if (commonFieldKeys.contains(fieldDefinition.getFieldKey())) {
                    commonFieldDefinitions.add(fieldDefinition);
                }
            }

            // Uses the same ordering as the additional details: ascending priority first, then a
            // case-insensitive label compare.
            commonFieldDefinitions.sort((o1, o2) -> {
                int comparePriority = Integer.compare(o1.getPriority(), o2.getPriority());
                if(comparePriority == 0) {
                    // sort by label
                    comparePriority = String.CASE_INSENSITIVE_ORDER.compare(o1.getLabel(), o2.getLabel());
                }
                return comparePriority;
            });

            // Assets form the outer loop, so the first asset sets each value and every later asset
            // is compared against it.
            for (AssetView assetView: assets) {
                for (AssetFieldDefinition fieldDefinition: commonFieldDefinitions) {
                    String fieldKey = fieldDefinition.getFieldKey();
                    // Once a key is known to differ, it is skipped for the remaining assets. The
                    // values map keeps the first asset's value for that key.
                    if (differentValueKeys.contains(fieldKey)) {
                        continue;
                    }

                    LocalizedKey fieldGroup = null;
                    if(fieldDefinition instanceof AssetFieldWithFieldGroup) {
                        fieldGroup = ((AssetFieldWithFieldGroup) fieldDefinition).getFieldGroup();
                    }

                    // get only editable fields
                    FieldEditInformation<?> editInformation = fieldDefinition.getEditInformation();
                    // Fields without edit information are left out completely, from the values as
                    // well as from the descriptions.
                    if(editInformation != null) {

                        //get serialized value
                        String serializedValue = editInformation.serializeValue(assetView);
                        if (values.containsKey(fieldKey)) {
                            String existingValue = values.get(fieldKey);
                            // The comparison is null-aware: null against null matches, while null
                            // against "x" or "x" against "y" differs. With values "A", "A", "B" on
                            // three assets, the key is marked as different at the third asset.
                            if ((existingValue == null && serializedValue != null) || (existingValue != null && !existingValue.equals(serializedValue))) {
                                differentValueKeys.add(fieldKey);
                                continue;
                            }
                        } else {
                            values.put(fieldKey, serializedValue);
                        }
                        AssetField<?> field = AssetFields.getFieldFor(fieldKey);
                        AssetView.ValueSource inherited = assetView.isInherited(field);
                        // Any source other than the asset itself is recorded. A later asset
                        // overwrites an earlier asset's entry for the same key.
                        if (inherited != AssetView.ValueSource.Asset) {
                            inheritedFields.put(fieldKey, inherited);
                        }

                        DeviceFieldDescription deviceFieldDescription = new DeviceFieldDescription(
                                fieldDefinition.getFieldKey()
                                , fieldDefinition.getDisplayType().toString()
                                , fieldDefinition.getLabel()
                                , fieldDefinition.getDescription()
                                , null
                                , fieldGroup
                                ,false);
                        // Each field is visited once per asset but described only once. This
                        // relies on DeviceFieldDescription equality, because contains uses equals.
                        if (!fields.contains(deviceFieldDescription)) {
                            fields.add(deviceFieldDescription);
                        }
                    }
                }
            }
        }

        GetAssetFieldsResponse response = new GetAssetFieldsResponse(values, fields, differentValueKeys, inheritedFields);
        // Attachments are computed over all loaded assets, whether or not any field keys were
        // shared.
        response.setAttachments(getCommonAttachment(assets));

        return response;
    }

    /**
     * Starts from the first asset's attachments and keeps only those that every other asset also
     * has, relying on InventoryAttachment equality. An empty asset list gives an empty list, and
     * the result order follows the HashSet.
     */
    private List<InventoryAttachment> getCommonAttachment(List<AssetView> assetsView) {
        if (assetsView.isEmpty()) {
            return Collections.emptyList();
        }
        Set<InventoryAttachment> common = new HashSet<>(InventoryAttachments.getAttachments(assetsView.get(0).getId()));

        for (int i = 1; i < assetsView.size(); i++) {
            common.retainAll(InventoryAttachments.getAttachments(assetsView.get(i).getId()));
        }
        return new ArrayList<>(common);
    }
}
