/*
 * Starts a client's live inventory tree and keeps it updated over the websocket. The request
 * becomes tree settings plus a map of open nodes, and the connection's polling ID is registered
 * with the asset view together with a callback. The view calls that callback with a client id and
 * a change set, and the callback turns it into an "inventory.tree.update" event for that client.
 * Registration is removed in two cases: when a request has no tree filter, and when the connection
 * closes, through a listener added in the constructor. Changed nodes are resolved on a parallel
 * stream, so the caller's locale, time zone and user account are copied onto each worker for the
 * lookup.
 */
package com.inet.helpdesk.plugins.inventory.client.event;

import com.inet.helpdesk.plugins.inventory.client.data.AssetID;
import com.inet.helpdesk.plugins.inventory.client.data.AssetTreeNode;
import com.inet.helpdesk.plugins.inventory.client.data.InitTreeState;
import com.inet.helpdesk.plugins.inventory.client.data.InventoryTreeUpdateData;
import com.inet.helpdesk.plugins.inventory.client.handler.LoadTreeGroupingSettings;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.tree.AssetNodeIdentifier;
import com.inet.helpdesk.plugins.inventory.server.api.model.tree.TreeGrouping;
import com.inet.helpdesk.plugins.inventory.server.api.model.tree.TreeNodeInfo;
import com.inet.helpdesk.plugins.inventory.server.api.model.tree.settings.ClientTreeSettings;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.http.websocket.WebSocketConnectionListener;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;
import com.inet.lib.util.EncodingFunctions;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Triggered when the tree view of the inventory is initialized
 */
public class InitInventoryTree extends AbstractInventoryEvent<InitTreeState> {

    /**
     * Adds a connection listener to the singleton event handler, so each instance of this class
     * adds one more listener.
     */
    public InitInventoryTree() {
        WebSocketEventHandler.getInstance().addConnectionListener(new WebSocketConnectionListener() {
            @Override
            public void connectionOpened(String clientId) {
                // nothing to do
            }

            // Closing a connection unregisters its polling ID, the same key handleEvent registers
            // under, so the view drops that tree client. connectionOpened does nothing because
            // registration happens only when the init event arrives.
            @Override
            public void connectionClosed(String pollingID) {
                AssetManager.getInstance().view().unregisterTreeClient(pollingID);
            }
        });
    }

    @Override
    public void handleEvent(WebSocketEventHandler eventHandler, WebsocketConnection websocketConnection,
                            InitTreeState parseJson) throws IOException {
        // A null filter means the client wants no tree updates, so the connection is unregistered
        // and nothing is parsed. This check must come before TreeFilter.valueOf below, which would
        // throw NullPointerException on null.
        if (parseJson.getTreeFilter() == null) {
            AssetManager.getInstance().view().unregisterTreeClient(websocketConnection.getPollingID());
            return;
        }
        // The grouping arrives as a key string, is parsed to a GUID and is then resolved to the
        // TreeGrouping the view applies.
        TreeGrouping treeGrouping = LoadTreeGroupingSettings.getTreeGrouping(GUID.valueOf(parseJson.getGroupingKey()));
        // Open nodes arrive keyed by string id, and each key is parsed to an AssetNodeIdentifier
        // while its Integer value is kept. Collectors.toMap throws IllegalStateException if two
        // strings parse to equal identifiers, and NullPointerException on a null value.
        final Map<AssetNodeIdentifier, Integer> openNodesMap = parseJson.getOpenNodes().entrySet().stream()
                .collect(Collectors.toMap(entry -> AssetNodeIdentifier.valueOf(entry.getKey()), Map.Entry::getValue));
        // Visibility and filter must be exact enum constant names, because valueOf throws
        // IllegalArgumentException on an unknown name. Any exception here stops the handler before
        // registerTreeClient, so registration is left as it was.
        ClientTreeSettings clientTree = new ClientTreeSettings(parseJson.getSearchPhrase(), treeGrouping,
                                                               ClientTreeSettings.TreeVisibility.valueOf(parseJson.getTreeVisibility()),
                                                               ClientTreeSettings.TreeFilter.valueOf(parseJson.getTreeFilter()));
        // Registers the polling ID with its settings, open nodes and change callback. The callback
        // does not build the event itself: it hands a supplier to sendEvent, so locale, time zone
        // and user are read on whatever thread runs that supplier.
        AssetManager.getInstance().view().registerTreeClient(websocketConnection.getPollingID(), clientTree,
                                                             openNodesMap, (clientId, changes) -> {

                                                                 // Builds one update payload from a single change
                                                                 // set. Every field except parentNode may leave the
                                                                 // payload's insert or change part empty.
                                                                 Supplier<WebSocketEventData> eventFactory = () -> {
                                                                     // The parent node must be non-null. Its device flag
                                                                     // and string form become the client-side id, and
                                                                     // every other node in the payload is converted the
                                                                     // same way.
                                                                     AssetID parent = new AssetID(
                                                                             changes.parentNode.isDevice(),
                                                                             changes.parentNode.toString());

                                                                     // Inserts and changed nodes default to empty
                                                                     // collections, so a null or empty field in the
                                                                     // change set becomes an empty collection, never
                                                                     // null, in the payload.
                                                                     List<AssetID> insertedAssetIDs = Collections.emptyList();
                                                                     if (changes.insertAssets != null
                                                                             && !changes.insertAssets.isEmpty()) {
                                                                         // A sequential stream and toList keep the order of
                                                                         // changes.insertAssets, so the ids line up with
                                                                         // positions counted from insertOffset.
                                                                         insertedAssetIDs = changes.insertAssets.stream()
                                                                                 .map(assetNodeID -> {
                                                                                     return new AssetID(
                                                                                             assetNodeID.isDevice(),
                                                                                             assetNodeID.toString());
                                                                                 }).collect(Collectors.toList());
                                                                     }

                                                                     Set<AssetTreeNode> changedAssets = Collections
                                                                             .emptySet();
                                                                     if (changes.changedAssets != null
                                                                             && !changes.changedAssets.isEmpty()) {
                                                                         // Locale, time zone and user are read once, on the
                                                                         // thread running the supplier, because
                                                                         // parallel-stream workers may be other threads that
                                                                         // don't hold these per-thread values.
                                                                         Locale locale = ClientLocale.getThreadLocale();
                                                                         TimeZone timeZone = ClientTimezone
                                                                                 .getTimeZone();
                                                                         GUID currentUserAccountID = UserManager
                                                                                 .getInstance()
                                                                                 .getCurrentUserAccountID();
                                                                         // Each changed node is looked up independently and
                                                                         // in parallel. Collecting into a set drops order,
                                                                         // and nodes that can't be resolved are removed by
                                                                         // the null filter after the map.
                                                                         changedAssets = changes.changedAssets
                                                                                 .parallelStream().map(assetNodeID -> {
                                                                                     // The worker's own values are saved because pool
                                                                                     // threads are reused, and the calling thread can
                                                                                     // also run elements. The finally block puts them
                                                                                     // back, so this client's locale and time zone don't
                                                                                     // carry over into later work on the same thread.
                                                                                     Locale oldLocale = ClientLocale
                                                                                             .getThreadLocale();
                                                                                     TimeZone oldTZ = ClientTimezone
                                                                                             .getTimeZone();
                                                                                     ClientLocale
                                                                                             .setThreadLocale(locale);
                                                                                     ClientTimezone
                                                                                             .setTimeZone(timeZone);
                                                                                     // The node lookup runs as the captured user.
                                                                                     // try-with-resources closes the scope before the
                                                                                     // finally block restores locale and time zone, even
                                                                                     // when getNodeInfo throws.
                                                                                     try (UserAccountScope scope = UserAccountScope
                                                                                             .create(currentUserAccountID)) {
                                                                                         TreeNodeInfo nodeInfo = AssetManager
                                                                                                 .getInstance().view()
                                                                                                 .getNodeInfo(clientId,
                                                                                                              assetNodeID,
                                                                                                              true);
                                                                                         // With no node info the node is left out of the
                                                                                         // update entirely, through the null filter, rather
                                                                                         // than sent as a partial entry.
                                                                                         if (nodeInfo == null) {
                                                                                             return null;
                                                                                         }

                                                                                         AssetID assetID = new AssetID(
                                                                                                 assetNodeID
                                                                                                         .isDevice(),
                                                                                                 assetNodeID
                                                                                                         .toString());
                                                                                         String displayName = nodeInfo
                                                                                                 .getDisplayName();

                                                                                         // The icon is sent as a query fragment built from
                                                                                         // its field key and value, each URL-parameter
                                                                                         // encoded so that an & or = inside them can't split
                                                                                         // the pair. For example, key "a" and value "b" give
                                                                                         // "field=a&value=b". Without an icon the value is
                                                                                         // null.
                                                                                         String fieldValue = nodeInfo
                                                                                                 .getIcon() == null
                                                                                                         ? null
                                                                                                         : "field="
                                                                                                                 + EncodingFunctions
                                                                                                                         .encodeUrlParameter(
                                                                                                                                 nodeInfo.getIcon()
                                                                                                                                         .getFieldKey())
                                                                                                                 + "&value="
                                                                                                                 + EncodingFunctions
                                                                                                                         .encodeUrlParameter(
                                                                                                                                 nodeInfo.getIcon()
                                                                                                                                         .getValue());
                                                                                         boolean hasChildren = nodeInfo
                                                                                                 .isHasChildNodes();
                                                                                         // The node's archived state is what the client
                                                                                         // receives as its deleted flag.
                                                                                         boolean isDeleted = nodeInfo
                                                                                                 .isArchived();
                                                                                         // Marks placeholder nodes the view creates for
                                                                                         // searches, so the client can show them differently
                                                                                         // from real assets.
                                                                                         boolean isDummySearchNode = nodeInfo
                                                                                                 .isDummySearchNode();
                                                                                         AssetTreeNode node = new AssetTreeNode(
                                                                                                 assetID, displayName,
                                                                                                 fieldValue,
                                                                                                 hasChildren,
                                                                                                 isDeleted,
                                                                                                 isDummySearchNode);
                                                                                         return node;
                                                                                     } finally {
                                                                                         ClientLocale.setThreadLocale(
                                                                                                                      oldLocale);
                                                                                         ClientTimezone.setTimeZone(
                                                                                                                    oldTZ);
                                                                                     }
                                                                                 }).filter(a -> a != null)
                                                                                 .collect(Collectors.toSet());
                                                                     }
                                                                     // The payload pairs a remove range (removeOffset and
                                                                     // lengthRemoved) with an insert range (insertOffset
                                                                     // and the inserted ids) under one parent. It also
                                                                     // carries the changed nodes, and initialData and
                                                                     // hasMore are copied unchanged from the change set.
                                                                     WebSocketEventData update = new WebSocketEventData(
                                                                             "inventory.tree.update",
                                                                             new InventoryTreeUpdateData(parent,
                                                                                     changes.removeOffset,
                                                                                     changes.lengthRemoved,
                                                                                     changes.insertOffset,
                                                                                     insertedAssetIDs, changedAssets,
                                                                                     changes.initialData,
                                                                                     changes.hasMore));
                                                                     return update;
                                                                 };
                                                                 // Sends to the client id the view passed in, and the
                                                                 // supplier builds the payload only when sendEvent
                                                                 // runs it.
                                                                 WebSocketEventHandler.getInstance()
                                                                         .sendEvent(clientId, eventFactory);
                                                             });
    }

    @Override
    public String getEventName() {
        // The client must send exactly this name for the handler to be chosen.
        return "inventory.tree.init";
    }

}
