/*
 * Serves the websocket event that sets up a client's inventory structure view and pushes later
 * changes to it. handleEvent turns the requested depth, list and sorting options into
 * StructureViewSettings and registers the connection's polling id with the AssetManager view. It
 * passes an AssetStructureListener that turns each AssetTreeUpdateEvent into an
 * inventory.structure.update payload: the parent node, the inserted ids, fully described changed
 * nodes and an ordered column list. Changed nodes are built on a parallel stream, so the supplier
 * captures the caller's locale, time zone and user account and sets them again on each worker. The
 * constructor adds a close hook that unregisters the structure client, so the registration ends
 * with the connection.
 */
package com.inet.helpdesk.plugins.inventory.client.event;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.plugins.inventory.client.data.AssetID;
import com.inet.helpdesk.plugins.inventory.client.data.AssetStructureNode;
import com.inet.helpdesk.plugins.inventory.client.data.InitStructureState;
import com.inet.helpdesk.plugins.inventory.client.data.InventoryStructureUpdateData;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldDefinition;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldWithDefinition;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldWithIcon;
import com.inet.helpdesk.plugins.inventory.server.api.model.tree.AssetNodeIdentifier;
import com.inet.helpdesk.plugins.inventory.server.api.model.tree.TreeNodeInfo;
import com.inet.helpdesk.plugins.inventory.server.api.model.tree.settings.StructureViewSettings;
import com.inet.helpdesk.plugins.inventory.server.api.tree.AssetStructureListener;
import com.inet.helpdesk.plugins.inventory.server.api.tree.AssetTreeUpdateEvent;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.http.websocket.WebSocketConnectionListener;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * This event initializes the inventory structure view of a client and registers it for structure changes.
 *
 *
 */
public class InitInventoryStructure extends AbstractInventoryEvent<InitStructureState> {

    /**
     * Creates the instance and registers a listener to unregister the client on close.
     */
    public InitInventoryStructure() {
        // Added once per instance. On close, the structure registration for the polling id is
        // removed so the view stops sending changes to a dead connection.
        WebSocketEventHandler.getInstance().addConnectionListener(new WebSocketConnectionListener() {

            @Override
            public void connectionOpened(String pollingId) {
            }

            // Only closing matters here; registration is done by handleEvent.
            @Override
            public void connectionClosed(String pollingId) {
                AssetManager.getInstance().view().unregisterStructureClient(pollingId);
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleEvent(WebSocketEventHandler eventHandler, WebsocketConnection websocketConnection,
                            InitStructureState initState) throws IOException
    {
        // The item count is passed to registerStructureClient unchanged.
        int itemCount = initState.getItemCount();

        int depth = initState.getDepth();
        boolean flatList = initState.isFlatList();
        boolean listGroupings = initState.isListGroupings();
        boolean listSortingAscending = initState.isListSortingAscending();
        // The sorting field key is resolved through AssetFields and cast to
        // AssetFieldWithDefinition, the type StructureViewSettings accepts.
        AssetFieldWithDefinition<?> listSortingField =
                (AssetFieldWithDefinition<?>)AssetFields.getFieldFor(initState.getListSortingField());
        // Unlike the details event, a parse failure here is not caught, so the exception leaves
        // handleEvent.
        AssetNodeIdentifier nodeId = AssetNodeIdentifier.valueOf(initState.getNodeId());
        // The client's depth is raised by one before it reaches the settings, e.g. a requested
        // depth of 2 becomes 3.
        StructureViewSettings settings = new StructureViewSettings(depth + 1, flatList, listGroupings,
                                                                   listSortingAscending, listSortingField);
        AssetManager.getInstance().view().registerStructureClient(websocketConnection.getPollingID(), nodeId, settings,
                                                                  itemCount, new AssetStructureListener() {

            @Override
            public void sendChanges(String clientId, AssetNodeIdentifier structureRoot,
                                    AssetTreeUpdateEvent changeData, List<AssetFieldDefinition> minimalFields)
            {
                // Nothing is built until sendEvent calls this supplier. Everything below runs at
                // that point, for the root and parent node named by the change.
                Supplier<WebSocketEventData> supplier = () -> {
                    AssetID structureId = new AssetID(structureRoot.isDevice(), structureRoot.toString());
                    AssetID parentID = new AssetID(changeData.parentNode.isDevice(), changeData.parentNode.toString());

                    AssetStructureNode parentNode = null;

                    // Captured once so the parallel workers below can apply the same locale, time
                    // zone and user as the thread running the supplier.
                    Locale threadLocale = ClientLocale.getThreadLocale();
                    TimeZone timeZone = ClientTimezone.getTimeZone();
                    GUID currentUserAccountID = UserManager.getInstance().getCurrentUserAccountID();
                    // Reads the parent node inside a scope for the current user account. The scope
                    // is closed once the parent node is built.
                    try (UserAccountScope userAccountScope = UserAccountScope.create(currentUserAccountID)) {
                        TreeNodeInfo parentInfo =
                                AssetManager.getInstance().view().getNodeInfo(clientId, changeData.parentNode, false);
                        // If no parent info is found, parentNode stays null in the payload.
                        if (parentInfo != null) {
                            String parentName = parentInfo.getDisplayName();
                            // Same field=...&value=... key format as the details icon. A node
                            // without an icon gets a null icon key and an empty nodeIconValue.
                            String parentIcon =
                                    parentInfo.getIcon() == null ? null
                                                                 : "field=" + EncodingFunctions
                                                                         .encodeUrlParameter(parentInfo.getIcon()
                                                                                 .getFieldKey())
                                                                           + "&value="
                                                                           + EncodingFunctions
                                                                                   .encodeUrlParameter(parentInfo
                                                                                           .getIcon().getValue());
                            String nodeIconField = parentInfo.getFieldKey();
                            String nodeIconValue =
                                    parentInfo.getIcon() == null ? "" : parentInfo.getIcon().getValue();
                            boolean hasChildNodes = parentInfo.isHasChildNodes();
                            int numOfMoreNodes = parentInfo.getNumOfMoreNodes();
                            boolean isDeleted = parentInfo.isArchived();
                            boolean isDummySearch = parentInfo.isDummySearchNode();
                            AssetNodeIdentifier grandParentID = parentInfo.getParentId();
                            AssetID grandParent = null;
                            // A parent at the top has no grandparent, so that field stays null.
                            if (grandParentID != null) {
                                grandParent = new AssetID(grandParentID.isDevice(), grandParentID.toString());
                            }
                            HashMap<String, String> values = new HashMap<>();
                            HashMap<String, String> iconValues = new HashMap<>();
                            // Only asset nodes get the typeid entry and the minimal field values.
                            // Other nodes send empty maps.
                            if (parentInfo.isAsset()) {
                                AssetView parentAsset =
                                        AssetManager.getInstance().getAsset(parentInfo.getId().getDeviceId(), true);
                                if (parentAsset != null) {
                                    Integer typeId = parentAsset.getValue(AssetFields.FIELD_TYPE);
                                    values.put("typeid", typeId == null ? null : typeId.toString());

                                    if (minimalFields != null) {
                                        for (AssetFieldDefinition assetFieldDefinition : minimalFields) {
                                            values.put(assetFieldDefinition.getFieldKey(),
                                                       assetFieldDefinition.getDisplayValue(parentAsset));
                                            // Fields with icons, except the type field, also get
                                            // an icon value. The type field's display value still
                                            // goes into values.
                                            if (assetFieldDefinition instanceof AssetFieldWithIcon
                                                && !AssetFields.FIELD_TYPE.getKey()
                                                        .equals(assetFieldDefinition.getFieldKey()))
                                            {
                                                iconValues.put(assetFieldDefinition.getFieldKey(),
                                                               ((AssetFieldWithIcon)assetFieldDefinition)
                                                                       .getIconValue(parentAsset,
                                                                                     (AssetField)assetFieldDefinition));
                                            }

                                        }
                                    }
                                }

                            }
                            // The parent node's last argument, hasSubAssets, is always true.
                            // Changed nodes instead work it out from their child asset ids.
                            parentNode =
                                    new AssetStructureNode(parentID, grandParent, parentName, nodeIconField,
                                                           nodeIconValue, parentIcon, hasChildNodes, numOfMoreNodes,
                                                           isDeleted, isDummySearch, values, iconValues, true);
                        }
                    }

                    List<AssetID> insertAssets = Collections.emptyList();
                    // Inserted node identifiers become AssetIDs in order. A null or empty insert
                    // list is sent as an empty list.
                    if (changeData.insertAssets != null && !changeData.insertAssets.isEmpty()) {
                        insertAssets = changeData.insertAssets.stream()
                                .map(inserted -> new AssetID(inserted.isDevice(), inserted.toString()))
                                .collect(Collectors.toList());
                    }

                    Set<AssetStructureNode> changedNodes = Collections.emptySet();
                    if (changeData.changedAssets != null && !changeData.changedAssets.isEmpty()) {
                        // Each worker saves its own locale and time zone, applies the captured
                        // ones and the user scope, and restores its own in finally. This leaves a
                        // pooled thread as it was found. Nodes whose info is missing map to null
                        // and are dropped by the filter before collecting into a set.
                        changedNodes = changeData.changedAssets.parallelStream().map(nodeId -> {
                            Locale oldLocale = ClientLocale.getThreadLocale();
                            TimeZone oldTimezone = ClientTimezone.getTimeZone();
                            ClientLocale.setThreadLocale(threadLocale);
                            ClientTimezone.setTimeZone(timeZone);
                            try (UserAccountScope userAccountScope = UserAccountScope.create(currentUserAccountID)) {
                                TreeNodeInfo nodeInfo =
                                        AssetManager.getInstance().view().getNodeInfo(clientId, nodeId, false);
                                if (nodeInfo == null) {
                                    return null;
                                }
                                AssetID id = new AssetID(nodeId.isDevice(), nodeId.toString());
                                String name = nodeInfo.getDisplayName();
                                String icon =
                                        nodeInfo.getIcon() == null ? null
                                                                   : "field=" + EncodingFunctions
                                                                           .encodeUrlParameter(nodeInfo.getIcon()
                                                                                   .getFieldKey())
                                                                             + "&value="
                                                                             + EncodingFunctions
                                                                                     .encodeUrlParameter(nodeInfo
                                                                                             .getIcon().getValue());
                                String nodeIconField = nodeInfo.getFieldKey();
                                String nodeIconValue =
                                        nodeInfo.getIcon() == null ? "" : nodeInfo.getIcon().getValue();
                                boolean hasChildNodes = nodeInfo.isHasChildNodes();
                                // Stays false for non-device nodes and for devices whose asset
                                // cannot be loaded. It is true only when the loaded asset has
                                // child assets.
                                boolean hasSubAssets = false;
                                int numOfMoreNodes = nodeInfo.getNumOfMoreNodes();
                                boolean isDeleted = nodeInfo.isArchived();
                                boolean isDummySearch = nodeInfo.isDummySearchNode();

                                Map<String, String> values = new HashMap<>();
                                Map<String, String> iconValues = new HashMap<>();
                                // The display name is always included under the name field key,
                                // even for nodes that are not devices.
                                values.put(AssetFields.FIELD_NAME.getKey(), name);
                                if (nodeId.isDevice()) {
                                    AssetView asset = AssetManager.getInstance().getAsset(nodeId.getDeviceId(), true);
                                    if (asset != null) {
                                        hasSubAssets = !asset.getChildAssetIDs().isEmpty();
                                        Integer typeId = asset.getValue(AssetFields.FIELD_TYPE);
                                        values.put("typeid", typeId == null ? null : typeId.toString());
                                        // Same fill-in as for the parent node: typeid, the display
                                        // value of each minimal field, and icon values for icon
                                        // fields other than the type field.
                                        if (minimalFields != null) {
                                            for (AssetFieldDefinition assetFieldDefinition : minimalFields) {
                                                values.put(assetFieldDefinition.getFieldKey(),
                                                           assetFieldDefinition.getDisplayValue(asset));
                                                if (assetFieldDefinition instanceof AssetFieldWithIcon
                                                    && !AssetFields.FIELD_TYPE.getKey()
                                                            .equals(assetFieldDefinition.getFieldKey()))
                                                {
                                                    iconValues.put(assetFieldDefinition.getFieldKey(),
                                                                   ((AssetFieldWithIcon)assetFieldDefinition)
                                                                           .getIconValue(asset, (AssetField)assetFieldDefinition));
                                                }
                                            }
                                        }
                                    }
                                }
                                // Every changed node gets the change's parent node as its parent,
                                // not the parent from its own node info.
                                return new AssetStructureNode(id, parentID, name, nodeIconField, nodeIconValue, icon,
                                        hasChildNodes, numOfMoreNodes, isDeleted, isDummySearch, values, iconValues,
                                        hasSubAssets);
                            } finally {
                                ClientLocale.setThreadLocale(oldLocale);
                                ClientTimezone.setTimeZone(oldTimezone);
                            }
                        }).filter(assetStructureNode -> assetStructureNode != null).collect(Collectors.toSet());
                    }

                    // Columns put the name field first, then sort by ascending priority, then by
                    // label ignoring case. For example, name (priority 50), Zone (10) and alpha
                    // (10) give name, alpha, Zone. With no minimal fields, columns is null.
                    List<LocalizedKey> columns = minimalFields == null ? null
                            : minimalFields.stream().sorted((f1, f2) -> {
                                if (AssetFields.FIELD_NAME.getKey().equals(f1.getFieldKey())) {
                                    return -1;
                                } else if (AssetFields.FIELD_NAME.getKey().equals(f2.getFieldKey())) {
                                    return 1;
                                }
                                int c = Integer.compare(f1.getPriority(), f2.getPriority());
                                if (c == 0) {
                                    c = String.CASE_INSENSITIVE_ORDER.compare(f1.getLabel(), f2.getLabel());
                                }
                                return c;
                            }).map(field -> new LocalizedKey(field.getFieldKey(), field.getLabel()))
                                    .collect(Collectors.toList());

                    // The offsets, removed length, initialData and hasMore come straight from the
                    // update event for the client to apply.
                    return new WebSocketEventData("inventory.structure.update",
                            new InventoryStructureUpdateData(structureId, parentID, parentNode, changeData.removeOffset,
                                    changeData.lengthRemoved, changeData.insertOffset, insertAssets, changedNodes,
                                    changeData.initialData, changeData.hasMore, columns));
                };
                // nothing is sent without a current user account
                if (UserManager.getInstance().getCurrentUserAccountID() == null) {
                    // Without a current user the supplier is discarded and never run, so no
                    // payload is built.
                    return;
                }
                // Sends to the clientId given by the view, which is the polling id registered
                // above.
                WebSocketEventHandler.getInstance().sendEvent(clientId, supplier);
            }

            @Override
            public void sendError(String pollingID, Throwable throwable) {
                // The structure error carries only the user-friendly message text. The details
                // error wraps it in a LocalizedKey with the asset id.
                WebSocketEventHandler.getInstance().sendEvent(pollingID, () -> {
                    return new WebSocketEventData("inventory.structure.error",
                            StringFunctions.getUserFriendlyErrorMessage(throwable));
                });
            }
        });

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getEventName() {
        // The client name that routes websocket messages to this handler.
        return "inventory.structure.init";
    }

}
