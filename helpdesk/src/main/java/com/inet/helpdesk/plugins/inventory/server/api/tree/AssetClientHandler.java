package com.inet.helpdesk.plugins.inventory.server.api.tree;

import com.inet.helpdesk.plugins.inventory.server.api.model.tree.AssetNodeIdentifier;
import com.inet.helpdesk.plugins.inventory.server.api.model.tree.TreeNode;
import com.inet.helpdesk.plugins.inventory.server.api.model.tree.TreeNodeInfo;
import com.inet.helpdesk.plugins.inventory.server.api.model.tree.settings.ClientTreeSettings;
import com.inet.helpdesk.plugins.inventory.server.api.model.tree.settings.StructureViewSettings;
import com.inet.helpdesk.plugins.inventory.server.internal.tree.TreeClientHandling;
import com.inet.id.GUID;

import java.util.Map;
import java.util.Set;

/**
 * Handles asset data, registering a client callback, after which changes are sent to the client.
 * 
 */
public interface AssetClientHandler
{

    /**
     * Returns info about a TreeNode
     * 
     * @param clientId for identifying the {@link WebSocketClient}
     * @param nodeIdentifier to get the information from
     * @param includeContextActions if we also should include information about contextActions
     * @return the TreeNodeInfo of the TreeNode
     */
    public TreeNodeInfo getNodeInfo( String clientId, AssetNodeIdentifier nodeIdentifier, boolean includeContextActions );

    /**
     * Fetch the top level nodes into a mocked top level TreeNode
     * 
     * @param clientTreeSettings the settings of this tree
     * @param maxNodes the amount of nodes we want
     * @return a TreeNode containing the result
     */
    public TreeNode searchAssets( ClientTreeSettings clientTreeSettings, int maxNodes );

    /**
     * Fetch nodes under a given node. To get the first nodes use {@link #searchAssets(ClientTreeSettings, int)}
     * 
     * @param clientTreeSettings the settings of this tree
     * @param parent the TreeNode to get the sub nodes of
     * @param nodesOffset the offset the entries have from the parent
     * @param limit the amount of nodes on this level we want
     * @return a TreeNode containing the nodes
     */
    public TreeNode searchAssets( ClientTreeSettings clientTreeSettings, AssetNodeIdentifier parent, int nodesOffset, int limit );

    /**
     * Register a client with a wantedSubNodes Map; any asset changes are later sent to {@link WebSocketClient}
     * 
     * @param clientId for identifying the {@link WebSocketClient} which registered for the callbacks
     * @param settings of this tree
     * @param wantedSubNodes Map of every node we want with a value for the amount of entries we want
     * @param callbacks the {@link AssetTreeListener} to send the updates to
     */
    public void registerTreeClient( String clientId,
                                    ClientTreeSettings settings,
                                    Map<AssetNodeIdentifier, Integer> wantedSubNodes,
                                    AssetTreeListener callbacks );

    /**
     * Unregister a tree client
     * 
     * @param clientId the clientId now removed from the client list
     */
    public void unregisterTreeClient( String clientId );

    /**
     * Get the clients currently used for the tree
     * 
     * @return a Map which maps an Id to a TreeClientHandling
     */
    public Map<String, TreeClientHandling> getTreeClients();

    /**
     * used for informing this service of removed and added nodes
     * 
     * @param connectionId the id of the connection
     * @param removed Nodes which we do not need anymore
     * @param added Nodes which we want to add
     */
    public void treeNodesChanged( String connectionId, Set<AssetNodeIdentifier> removed, Set<AssetNodeIdentifier> added );

    /**
     * load more tree nodes for a TreeNode which has more pages on its leaves
     * 
     * @param clientId the id of the client requesting the data
     * @param treeNode for which we want the data
     */
    public void loadMoreTreeNodes( String clientId, AssetNodeIdentifier treeNode );

    /**
     * Update a tree clients {@link ClientTreeSettings}
     * 
     * @param clientId the clients id
     * @param clientTreeSettings the updated tree settings
     */
    public void treeSettingsChanged( String clientId,
                                     ClientTreeSettings clientTreeSettings );

    /**
     * Register a client for listening to structure updates
     * 
     * @param clientId the clients id
     * @param selectedNode where we want to display the data
     * @param settings the structure settings
     * @param limit the max amount of data to be displayed
     * @param callbacks for informing the client of changes
     */
    public void registerStructureClient( String clientId, AssetNodeIdentifier selectedNode, StructureViewSettings settings, Integer limit, AssetStructureListener callbacks );

    /**
     * Unregister the client
     * 
     * @param clientId the clients id which has been removed
     */
    public void unregisterStructureClient( String clientId );

    /**
     * Update the {@link StructureViewSettings} of the structure listener
     * 
     * @param clientId the client which wants the settings updated
     * @param settings the update settings
     */
    public void structureSettingsChanged( String clientId, StructureViewSettings settings );

    /**
     * Tell the client that we want more data for the structure event
     * 
     * @param clientId the client id which wants the data
     */
    public void loadMoreStructureNodes( String clientId );

    /**
     * Register a client for listening to updates for this asset
     * 
     * @param clientId the clients id which requested changes
     * @param assetId the Id of the asset we want updates for
     * @param showFullInfoTable if detailed fieldinformations are needed
     * @param listener for informing the client of changes
     */
    public void registerAssetClient( String clientId,
                                     GUID assetId,
                                     boolean showFullInfoTable,
                                     AssetClientListener listener );

    /**
     * Unregister the client
     * 
     * @param clientId the clientId to unregister
     */
    public void unregisterAssetClient( String clientId );
}
