/*
 * Serves the websocket event that opens an asset's details view and keeps it up to date.
 * handleEvent drops the connection's previous asset registration, checks that the requested id
 * names a device, and registers an AssetClientListener that sends either an update or an error to
 * that connection whenever the asset changes. createAssetDetails builds the client payload from
 * the asset view: field values from the registered field definitions, inheritance sources,
 * hyperlinks, a parent summary, history and attachments. The close hook added by the constructor
 * and handleEvent both act on the registration keyed by the polling id, so it ends when the
 * websocket closes.
 */
package com.inet.helpdesk.plugins.inventory.client.event;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.plugins.inventory.client.InventoryAttachments;
import com.inet.helpdesk.plugins.inventory.client.data.AssetDetails;
import com.inet.helpdesk.plugins.inventory.client.data.AssetID;
import com.inet.helpdesk.plugins.inventory.client.data.HistoryEntry;
import com.inet.helpdesk.plugins.inventory.client.data.InitDetailsState;
import com.inet.helpdesk.plugins.inventory.client.data.InventoryAttachment;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView.ValueSource;
import com.inet.helpdesk.plugins.inventory.server.api.model.HistoryStep;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldDefinition;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldDefinitionLink;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.FieldEditInformation;
import com.inet.helpdesk.plugins.inventory.server.api.model.tree.AssetNodeIdentifier;
import com.inet.helpdesk.plugins.inventory.server.api.tree.AssetClientListener;
import com.inet.helpdesk.plugins.inventory.server.plugin.InventoryServerPlugin;
import com.inet.http.websocket.WebSocketConnectionListener;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Initialize the details view with the given asset.
 *
 *
 */
public class InitInventoryDetails extends AbstractInventoryEvent<InitDetailsState> {

    /**
     * Creates the instance and registers a listener to unregister the client on close.
     */
    public InitInventoryDetails() {
        // Added once per instance when it is created. On close, the polling id's asset
        // registration is removed, so listeners do not outlive the connection.
        WebSocketEventHandler.getInstance().addConnectionListener(new WebSocketConnectionListener() {

            @Override
            public void connectionOpened(String pollingId) {
            }

            // Opening a connection needs no action because registration only happens in
            // handleEvent.
            @Override
            public void connectionClosed(String pollingId) {
                AssetManager.getInstance().view().unregisterAssetClient(pollingId);
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleEvent(WebSocketEventHandler eventHandler, WebsocketConnection websocketConnection,
                            InitDetailsState initDetailsState) throws IOException
    {
        // Unregisters before anything else, so a new init replaces whatever asset this connection
        // followed. With a null id the method stops right after this, leaving the connection
        // following nothing.
        AssetManager.getInstance().view().unregisterAssetClient(websocketConnection.getPollingID());

        if (initDetailsState.getId() == null) {
            return;
        }

        AssetNodeIdentifier valueOf = null;
        try {
            // An id that cannot be parsed throws IllegalArgumentException; it is swallowed so that
            // valueOf stays null and the not-an-asset error below is sent.
            valueOf = AssetNodeIdentifier.valueOf(initDetailsState.getId());
        } catch (IllegalArgumentException ex) {

            // ignore
        }

        // Accepts the id only if it parses, denotes a device, and turns back into exactly the
        // requested string. An id that parses to a different form or to a non-device node gets the
        // same error.
        if (valueOf == null || !valueOf.isDevice() || !valueOf.toString().equals(initDetailsState.getId())) {
            // not a device
            eventHandler.sendEvent(websocketConnection.getPollingID(), () -> {
                return new WebSocketEventData("inventory.details.error", new LocalizedKey(initDetailsState.getId(),
                        InventoryServerPlugin.CLIENT_MSG.getMsg("inventory.notanasset")));
            });
            return;
        }

        // The device GUID and the client's syncWithTree flag go to the view, which calls the
        // listener below when the asset changes or fails.
        AssetManager.getInstance().view().registerAssetClient(websocketConnection.getPollingID(), valueOf.getDeviceId(),
                                                              initDetailsState.isSyncWithTree(),
                                                              new AssetClientListener() {

            @Override
            public void assetChanged(String pollingID, GUID id, @Nullable AssetView asset) {
                // The payload is built lazily when sendEvent calls the supplier. A null asset is
                // reported as the assetnotfound error, keyed by the asset id, instead of an
                // update.
                Supplier<WebSocketEventData> supplier = () -> {
                    if (asset == null) {
                        return new WebSocketEventData("inventory.details.error", new LocalizedKey(id.toString(),
                                InventoryServerPlugin.CLIENT_MSG.getMsg("inventory.assetnotfound")));
                    }
                    AssetDetails assetDetails = createAssetDetails(asset);
                    return new WebSocketEventData("inventory.details.update", assetDetails);
                };
                // Sends to the polling id of the connection that made the init, not to the
                // pollingID argument. sendError uses the argument instead.
                WebSocketEventHandler.getInstance().sendEvent(websocketConnection.getPollingID(), supplier);
            }

            @Override
            public void sendError(String pollingID, Throwable throwable, GUID assetID) {
                eventHandler.sendEvent(pollingID, () -> {
                    return new WebSocketEventData("inventory.details.error",
                            new LocalizedKey(assetID.toString(), StringFunctions.getUserFriendlyErrorMessage(throwable)));
                });
            }
        });
    }

    /**
     * Create the details of an asset.
     *
     * @param asset the asset this data is generated for
     * @return the generated data, never null
     */
    public static AssetDetails createAssetDetails(AssetView asset) {
        // The true flag marks the id as a device id, matching the isDevice() value used for
        // AssetIDs in the structure event.
        AssetID assid = new AssetID(true, asset.getId().toString());
        Map<String, String> values = new HashMap<>();
        Map<String, ValueSource> inheritedFields = new HashMap<>();
        Map<String, String> hyperLinks = new HashMap<>();

        // These fixed entries are written before the field definitions run, so a definition with
        // the same key would overwrite them.
        values.put(AssetFields.FIELD_INT_ID.getKey(), String.valueOf(asset.getIntID()));
        String imageFileName = asset.getValue(AssetFields.FIELD_IMAGE);
        values.put(AssetFields.FIELD_IMAGE.getKey(), imageFileName);
        Integer typeId = asset.getValue(AssetFields.FIELD_TYPE);
        values.put("typeid", typeId == null ? null : typeId.toString());

        // Each AssetFieldDefinition extension registered with DynamicExtensionManager adds its
        // value through addFieldValue, which looks its key up again in AssetFields.
        List<AssetFieldDefinition> definitions = DynamicExtensionManager.getInstance().get(AssetFieldDefinition.class);
        definitions.forEach(definition -> addFieldValue(values, inheritedFields, hyperLinks, asset,
                                                        definition.getFieldKey()));

        String icon = getAssetIconKey(asset);

        GUID parentID = asset.getParentID();
        AssetDetails parent = null;
        // The parent is sent only as a short summary, with nulls for its values and lists. An
        // AccessDeniedException leaves parent null, so the details still load without it.
        if (parentID != null) {
            try {
                AssetView parentAsset = AssetManager.getInstance().getAsset(parentID);
                if (parentAsset != null) {
                    String parentIcon = getAssetIconKey(parentAsset);
                    parent = new AssetDetails(new AssetID(true, parentAsset.getId().toString()), parentAsset.getName(),
                            parentIcon, parentAsset.isArchived(), null, null, null, null, null, null, true, true);
                }
            } catch (AccessDeniedException ex) {
                // do nothing
            }
        }
        // Both flags come from the same non-empty check on the child asset ids.
        boolean hasChildNodes = !asset.getChildAssetIDs().isEmpty();
        boolean hasSubAssets = hasChildNodes;

        List<HistoryStep> assetHistory;
        List<HistoryEntry> history = new ArrayList<>();
        assetHistory = AssetManager.getInstance().getAssetHistory(asset.getId());
        // A null history yields an empty list rather than null.
        if (assetHistory != null) {
            history = assetHistory.stream()
                    .map(step -> new HistoryEntry(step.getUser(), step.getChange(), step.getDate()))
                    .collect(Collectors.toList());
        }

        List<InventoryAttachment> attachments = new ArrayList<>();
        // Attachments are loaded only when the attachments plugin is present; otherwise the list
        // stays empty and the image value is left unchecked.
        if (ServerPluginManager.getInstance().isPluginLoaded("attachments")) {
            attachments = InventoryAttachments.getAttachments(asset.getId());
            // The first attachment whose file name matches the image decides. For example, image
            // a.png with attachments [b.png, a.png not available]: b.png is skipped, a.png is
            // checked, the loop breaks, and the image value is blanked to "".
            if (imageFileName != null) {
                boolean isImageAvailable = false;
                for (InventoryAttachment attachment : attachments) {
                    if (!imageFileName.equals(attachment.getFileName())) {
                        continue;
                    }
                    if (InventoryAttachments.isAttachmentAvailable(attachment)) {
                        isImageAvailable = true;
                    }
                    break;
                }
                if (!isImageAvailable) {
                    values.put(AssetFields.FIELD_IMAGE.getKey(), "");
                }
            }
        }

        AssetDetails details = new AssetDetails(assid, asset.getName(), icon, asset.isArchived(), values,
                                                inheritedFields, hyperLinks, attachments, history, parent,
                                                hasChildNodes, hasSubAssets);
        return details;
    }

    /**
     * Return the icon key for an asset.
     *
     * @param asset the asset
     * @return the key
     */
    private static String getAssetIconKey(AssetView asset) {
        // Builds a key of the form field=<encoded type field key>&value=<encoded type value>; both
        // parts are URL-parameter encoded.
        return "field=" + EncodingFunctions.encodeUrlParameter(AssetFields.FIELD_TYPE.getKey()) + "&value="
                + EncodingFunctions
                        .encodeUrlParameter(String.valueOf(asset.getValue(AssetFields.FIELD_TYPE)));
    }

    /**
     * Adds one field's serialized value, its hyperlink and its inheritance source to the shared
     * maps.
     */
    private static void addFieldValue(Map<String, String> values, Map<String, ValueSource> inheritedFields,
                                      Map<String, String> hyperLinks, AssetView asset, String fieldKey)
    {
        AssetFieldDefinition fieldDefinition = AssetFields.getFieldDefinitionFor(fieldKey);
        // Keys without a field definition add nothing. Fields without edit information add nothing
        // either, not even inheritance data.
        if (fieldDefinition == null) {
            return;
        }
        FieldEditInformation<?> deitInformation = fieldDefinition.getEditInformation();
        if (deitInformation != null) {

            String serializeValue = deitInformation.serializeValue(asset);
            // A null serialized value leaves the key out of values. A hyperlink is recorded only
            // for link definitions whose value is non-null and whose link is non-empty.
            if (serializeValue != null) {
                values.put(fieldKey, serializeValue);
                if (fieldDefinition instanceof AssetFieldDefinitionLink) {
                    AssetFieldDefinitionLink assetFieldDefinitionLink = ((AssetFieldDefinitionLink)fieldDefinition);
                    String hyperLink = assetFieldDefinitionLink.getHyperlink(asset);
                    if (!StringFunctions.isEmpty(hyperLink)) {
                        hyperLinks.put(fieldKey, hyperLink);
                    }
                }
            }
            // add inherited info
            AssetField<?> field = AssetFields.getFieldFor(fieldKey);
            ValueSource inherited = asset.isInherited(field);
            // Only sources other than Asset are recorded. A key missing from inheritedFields
            // therefore means the asset holds the value itself.
            if (inherited != ValueSource.Asset) {
                inheritedFields.put(fieldKey, inherited);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getEventName() {
        // The client name that routes websocket messages to this handler.
        return "inventory.details.init";
    }

}
