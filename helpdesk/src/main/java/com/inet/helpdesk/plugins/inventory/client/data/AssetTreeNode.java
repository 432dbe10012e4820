package com.inet.helpdesk.plugins.inventory.client.data;

import com.inet.annotations.JsonData;

/**
 * It represent a node in the structure view of the assets. Such a node could be a 'real' node with a corresponding asset id, or a field of an
 * asset that was abstracted to a node.
 */
@JsonData
public class AssetTreeNode
{

    private AssetID id;

    private String displayName;

    private String iconKey;

    private boolean hasChildren;

    private boolean deleted;

    /**
     * Marks a placeholder node that reports a problem rather than a real asset.
     */
    private boolean dummySearchNode;

    /**
     * Only for json serialization
     */
    private AssetTreeNode()
    {
    }

    /**
     * Creates a value object representing an asset tree node
     * 
     * @param id the id of the node
     * @param displayName the current display name
     * @param iconKey the key of the icon
     * @param hasChildren if the node has children
     * @param deleted if the asset was marked deleted
     * @param dummySearchNode if the asset is a dummy to mark a problem
     */
    public AssetTreeNode( AssetID id, String displayName, String iconKey, boolean hasChildren, boolean deleted, boolean dummySearchNode )
    {
        this.id = id;
        this.displayName = displayName;
        this.iconKey = iconKey;
        this.deleted = deleted;
        this.hasChildren = hasChildren;
        this.dummySearchNode = dummySearchNode;
    }

}
