/*
 * Holds the display data for one node of the asset tree: its AssetNodeIdentifier, its parent's
 * identifier, a display name, an icon, a field key, flags for children, asset, archived and
 * search-dummy state, and numOfMoreNodes. All values come in through the constructor and are only
 * read back through getters.
 */
package com.inet.helpdesk.plugins.inventory.server.api.model.tree;

import javax.annotation.Nullable;

public class TreeNodeInfo
{

    @Override
    public String toString()
    {
        // Prints the id, display name, icon, fieldKey and three of the flags; isArchived,
        // numOfMoreNodes and parentId are not included.
        return "TreeNode [id=" + id + ", displayName=" + displayName + ", icon=" + icon
                   + ", hasChildNodes=" + hasChildNodes + ", isAsset=" + isAsset
                   + ", isDummySearchNode=" + isDummySearchNode + ", fieldKey=" + fieldKey + "]";
    }

    private AssetNodeIdentifier id;
    private String displayName;
    private AssetFieldValue icon;
    private boolean hasChildNodes;
    private boolean isAsset;
    private boolean isArchived;
    private boolean isDummySearchNode;
    private String fieldKey;
    private int numOfMoreNodes;
    private AssetNodeIdentifier parentId;
    /**
     * fieldKey comes before the flags here, unlike the field order, and isDummy is stored in
     * isDummySearchNode; no argument is checked for null.
     */
    public TreeNodeInfo( AssetNodeIdentifier id, String displayName, AssetFieldValue icon, String fieldKey, boolean hasChildNodes,
                         boolean isAsset, boolean isArchived, boolean isDummy, int numOfMoreNodes, AssetNodeIdentifier parentId )
    {
        this.id = id;
        this.displayName = displayName;
        this.icon = icon;
        this.fieldKey = fieldKey;
        this.hasChildNodes = hasChildNodes;
        this.isAsset = isAsset;
        this.isArchived = isArchived;
        this.isDummySearchNode = isDummy;
        this.numOfMoreNodes = numOfMoreNodes;
        this.parentId = parentId;
    }

    public AssetNodeIdentifier getId()
    {
        return id;
    }

    public String getDisplayName()
    {
        return displayName;
    }
    public AssetFieldValue getIcon()
    {
        return icon;
    }

    public String getFieldKey()
    {
        return fieldKey;
    }

    public boolean isHasChildNodes()
    {
        return hasChildNodes;
    }

    public boolean isAsset()
    {
        return isAsset;
    }

    public boolean isArchived()
    {
        return isArchived;
    }

    public boolean isDummySearchNode()
    {
        return isDummySearchNode;
    }

    public int getNumOfMoreNodes()
    {
        return numOfMoreNodes;
    }

    /**
     * May be null, since the constructor accepts a null parentId.
     */
    @Nullable
    public AssetNodeIdentifier getParentId()
    {
        return parentId;
    }
}
