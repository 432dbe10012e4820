package com.inet.helpdesk.plugins.inventory.server.api.model.tree;

import java.util.List;

/**
 * A node of the asset tree. isSearchDummy and hasMoreNodes both mean getChildren is incomplete:
 * the first because of search mode, the second for performance.
 */
public interface TreeNode
{

    /**
     * Returns whether or not the node children are limited due to a search only mode
     * @return true if the number of children are limited.
     */
    public boolean isSearchDummy();

    /**
     * Returns whether or not the node children are limited for performance reasons.
     * @return true if the number of children are limited.
     */
    public boolean hasMoreNodes();
    /**
     * Returns the children of this node.
     *
     * @return a list of children.
     */
    public List<TreeNode> getChildren();

    /**
     * Get the ID of this node
     *
     * @return the ID of this node
     */
    public AssetNodeIdentifier getId();
    /**
     * Get the display name of this node
     *
     * @return the display name
     */
    public String getDisplayName();

    /**
     * Get the icon of this node
     *
     * @return an icon for this node.
     */
    public AssetFieldValue getIcon();

    /**
     * check if the node is archived
     *
     * @return true if the node is archived
     */
    public boolean isArchived();



}
